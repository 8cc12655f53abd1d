/*
 * Lets the user toggle ad visibility and start a purchase. The toggle state is stored in private
 * shared preferences under PREF_WITHOUT_ADS and passed to the host activity through
 * setVisibilityAds. onCreate opens the preferences and registers a local receiver for
 * "purchased_status", which onDestroy removes. When that broadcast reports a successful payment,
 * the receiver hides the buy button, forces the toggle off and stores false. The host activity
 * must be a MainContentFragment, because both the toggle listener and the receiver cast to it.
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
import android.widget.ToggleButton;

import ter.and.callrecorder.CallRecorderApp;
import ter.and.callrecorder.MainAppData;
import ter.and.callrecorder.MainContentFragment;
import ter.and.callrecorder.R;
import ter.and.callrecorder.utils.PaymentManager;

public class WithoutAdsFragment extends Fragment{

    private ToggleButton ads;
    private boolean adsStatus;
    private SharedPreferences preferences;
    private ImageView buy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE);

        // This pairs with the unregister call in onDestroy, so the receiver stays active for the
        // fragment's whole lifetime and not only while it is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paymentReceiver, new IntentFilter("purchased_status"));

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_without_ads,null);
        ads = (ToggleButton)view.findViewById(R.id.toggleButtonAds);
        buy = (ImageView) view.findViewById(R.id.imageViewWithoutAdsBuy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentManager.getInstance().startPayment(getActivity());
            }
        });

        // With no stored value the toggle starts checked. Setting it before the listener is
        // attached keeps this restore from writing back or calling the activity.
        adsStatus = preferences.getBoolean("PREF_WITHOUT_ADS", true);
        ads.setChecked(adsStatus);
        ads.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((MainContentFragment) getActivity()).setVisibilityAds(isChecked);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("PREF_WITHOUT_ADS", isChecked);
                edit.commit();
            }
        });

        MainAppData mad = MainAppData.getInstance(CallRecorderApp.getInstance().getApplicationContext());
        boolean purchased = mad.isPremium();
        // A premium account hides the buy button each time the view is created, apart from the
        // broadcast path.
        if(purchased)
            buy.setVisibility(View.GONE);

        return view;
    }

    private BroadcastReceiver paymentReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A missing extra counts as false, so only an explicit true changes anything.
            boolean res = intent.getBooleanExtra("payment_status_change", false);
            Log.i("PaymentManager", "Action:"+action+"    ----  Extra:"+ res);

            if(res) {
                buy.setVisibility(View.GONE);
                // If the toggle was checked, this also fires the change listener, which writes
                // false and calls setVisibilityAds(false) as well.
                ads.setChecked(false);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("PREF_WITHOUT_ADS", false);
                edit.commit();
                ((MainContentFragment) getActivity()).setVisibilityAds(false);
            }
        }
    };
}
