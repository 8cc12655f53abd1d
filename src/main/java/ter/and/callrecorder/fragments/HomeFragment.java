package ter.and.callrecorder.fragments;

import android.support.v4.app.Fragment;

/**
 * Stands for the home page in MainContentFragment.switchContent's class comparison. The home page
 * itself is the tutorial pager, so this fragment is never shown.
 */
public class HomeFragment extends Fragment {

}
