/*
 * Reacts to a call broadcast by saving the dialled number and starting to watch the phone's call
 * state. For any action it reads EXTRA_PHONE_NUMBER, stores it in the static PhoneListener.number,
 * and registers a new PhoneListener with the TelephonyManager for LISTEN_CALL_STATE.
 */
package ter.and.callrecorder.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import ter.and.callrecorder.utils.PhoneListener;

public class CallBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Log.d("CallRecorder", "CallBroadcastReceiver::onReceive got Intent: " + intent.toString());
		if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			String numberToCall = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			Log.d("CallRecorder", "CallBroadcastReceiver intent has EXTRA_PHONE_NUMBER: " + numberToCall);
		}
		// Read again for every action; getStringExtra returns null when the intent carries no
		// number, and that null is stored and passed on.
		String numberToCall = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		PhoneListener.number = numberToCall;
		PhoneListener phoneListener = new PhoneListener(context, numberToCall);
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		Log.d("PhoneStateReceiver::onReceive", "set PhoneStateListener and number:" + numberToCall);
	}
}
