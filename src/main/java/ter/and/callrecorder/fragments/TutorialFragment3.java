/*
 * Static tutorial page: returns fragment_tutorial_3 inflated without attaching it, leaving
 * attachment to the fragment manager.
 */
package ter.and.callrecorder.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ter.and.callrecorder.R;

public class TutorialFragment3 extends Fragment {


    /**
     * The framework needs this public no-argument constructor to recreate the fragment from saved
     * state.
     */
    public TutorialFragment3() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_tutorial_3, container, false);
    }

}
