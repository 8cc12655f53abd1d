/*
 * Static screen that inflates fragment_about and returns it unattached, because the fragment
 * manager adds the returned view to the container itself.
 */
package ter.and.callrecorder.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ter.and.callrecorder.R;

/**
 * Shows what the app is and does.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

}
