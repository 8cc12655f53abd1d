/*
 * Follows the states of one call. Ringing records the incoming number, off-hook starts
 * RecordService with that number, and idle stops the service and unregisters the listener once
 * ringing or off-hook has been seen. The static number is shared by all instances and serves
 * outgoing calls whose listener got no number.
 */
package ter.and.callrecorder.utils;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import ter.and.callrecorder.services.RecordService;

/**
 * Starts RecordService when a call goes off-hook and stops it when the call goes idle.
 * CallBroadcastReceiver creates one for every broadcast it gets.
 */
public class PhoneListener extends PhoneStateListener {

	private static final String TAG = "PhoneListener";

	/** The number of the last broadcast, set by CallBroadcastReceiver. */
	public static String number;

	private final Context context;
	private String callNumber;
	/**
	 * Set by ringing or off-hook. An idle that comes first stops the service but keeps this
	 * listener registered for the call.
	 */
	private boolean inCall = false;

	public PhoneListener(Context context, String number) {
		this.context = context;
		this.callNumber = number;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		Log.d(TAG, "state:" + state + " incoming:" + incomingNumber + " number:" + callNumber);
		// The same explicit intent serves both the start and the stop.
		Intent service = new Intent(context, RecordService.class);
		switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// An incoming call's number arrives only with the ringing state.
				inCall = true;
				if (incomingNumber != null && incomingNumber.length() > 0)
					callNumber = incomingNumber;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				inCall = true;
				// Example: an outgoing call whose listener was built with a null number records
				// under PhoneListener.number.
				String phone = callNumber != null ? callNumber : number;
				// RecordService records nothing without a number, and a start without one would
				// keep it from taking the start that carries the number.
				if (phone != null) {
					service.putExtra("phone", phone);
					context.startService(service);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				context.stopService(service);
				// The call this listener followed is over, so it stops listening and a later call
				// is not started under this call's number.
				if (inCall) {
					TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					telephony.listen(this, PhoneStateListener.LISTEN_NONE);
				}
				break;
		}
	}
}
