/*
 * Shake-to-record settings: an on/off toggle and a seek bar for the shake count, stored as
 * PREF_SHAKE_TO_RECORD and PREF_SHAKE_COUNT, plus a buy button that starts the premium purchase.
 * The seek bar starts at zero while the count starts at 3, so progress and count differ by 3. A
 * receiver for the local "purchased_status" broadcast is registered for the fragment's whole life,
 * from onCreate to onDestroy. When the payment status is positive, it hides the buy button, turns
 * the feature on and hides ads in the host activity.
 */
package ter.and.callrecorder.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import ter.and.callrecorder.CallRecorderApp;
import ter.and.callrecorder.MainAppData;
import ter.and.callrecorder.MainContentFragment;
import ter.and.callrecorder.R;
import ter.and.callrecorder.utils.PaymentManager;

/**
 * Class for shake to record preference
 */
public class ShakeToRecordFragment extends Fragment {

    private SeekBar shakeIntensity;
    private ToggleButton shake;
    private boolean shakeStatus;
    private TextView shakeIntensityValue;
    private SharedPreferences preferences;
    private ImageView buy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE);
        // Registered before onCreateView runs, while the receiver uses the buy and shake views
        // that onCreateView sets.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paymentReceiver, new IntentFilter("purchased_status"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shake_to_record, null);
        shake = (ToggleButton) view.findViewById(R.id.toggleButtonShake);
        shakeIntensity = (SeekBar) view.findViewById(R.id.seekBarShakeIntensity);
        shakeIntensityValue = (TextView) view.findViewById(R.id.textViewShakeIntensity);
        buy = (ImageView) view.findViewById(R.id.imageViewShakeToRecordBuy);

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentManager.getInstance().startPayment(getActivity());
            }
        });

        // The seek bar shows the count minus 3. Example: a stored count of 5 gives progress 2, and
        // the default of 3 gives 0.
        int value = preferences.getInt("PREF_SHAKE_COUNT", 3);
        shakeIntensity.setProgress(value - 3);

        shakeIntensityValue.setText("" + value);

        shakeStatus = preferences.getBoolean("PREF_SHAKE_TO_RECORD", false);
        shake.setChecked(shakeStatus);

        shake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor e = preferences.edit();
                // commit writes synchronously, so the value is on disk when the listener returns.
                e.putBoolean("PREF_SHAKE_TO_RECORD", isChecked).commit();
            }
        });

        shakeIntensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the offset: progress 0 stores a count of 3. This listener is attached
                // after the initial setProgress, so loading does not trigger a write.
                int value = progress + 3;
                shakeIntensityValue.setText("" + value);
                SharedPreferences.Editor e = preferences.edit();
                e.putInt("PREF_SHAKE_COUNT", value).commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Premium users never see the buy button.
        MainAppData appData = MainAppData.getInstance(CallRecorderApp.getInstance().getApplicationContext());
        boolean premium = appData.isPremium();
        if (premium) {
            buy.setVisibility(View.GONE);
        }

        return view;
    }

    private BroadcastReceiver paymentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The extra defaults to false, so a broadcast without it changes nothing.
            boolean extra = intent.getBooleanExtra("payment_status_change", false);
            Log.i("PaymentManager", "Action:" + action + "    ----  Extra:" + extra);
            if (extra) {
                buy.setVisibility(View.GONE);
                SharedPreferences.Editor e = preferences.edit();
                e.putBoolean("PREF_SHAKE_TO_RECORD", true);
                e.putBoolean("PREF_WITHOUT_ADS", false);
                e.commit();
                // Setting the toggle fires its listener, which commits true again. The cast on the
                // next line requires the host activity to be MainContentFragment.
                shake.setChecked(true);
                ((MainContentFragment) getActivity()).setVisibilityAds(false);
            }
        }
    };
}
