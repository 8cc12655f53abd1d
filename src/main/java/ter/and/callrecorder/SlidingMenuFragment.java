/*
 * Drawer menu fragment that turns taps on its rows into calls on the hosting MainContentFragment
 * activity. onCreateView finds each row and registers this fragment as its click listener, and
 * onClick routes each tap. Home, share, rate, recorded files and settings call an activity method
 * directly. About, shake-to-record, default contact recording and without-ads build a new fragment
 * for switchContent. Each helper does nothing when the fragment is detached or hosted by an
 * activity of another type.
 */
package ter.and.callrecorder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ter.and.callrecorder.fragments.AboutFragment;
import ter.and.callrecorder.fragments.DefaultContactRecordingFragment;
import ter.and.callrecorder.fragments.ShakeToRecordFragment;
import ter.and.callrecorder.fragments.WithoutAdsFragment;

public class SlidingMenuFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout defaultContactRecording;

    private RelativeLayout shakeToRecord;

    private RelativeLayout shareApp;

    private RelativeLayout rateApp;

    private RelativeLayout about;

    private RelativeLayout recordedFiles;

    private RelativeLayout settings;
    private RelativeLayout home;
    private RelativeLayout withoutAds;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // No parent is passed, so the view is not attached here; the fragment manager adds the
        // returned view to its container.
        View view = inflater.inflate(R.layout.sliding_menu2, null);

        home = (RelativeLayout) view.findViewById(R.id.relativeLayoutHome);
        shareApp = (RelativeLayout) view.findViewById(R.id.relativeLayoutShareApp);
        rateApp = (RelativeLayout) view.findViewById(R.id.relativeLayoutRateApp);
        about = (RelativeLayout) view.findViewById(R.id.relativeLayoutAbout);
        shakeToRecord = (RelativeLayout) view.findViewById(R.id.relativeLayoutShakeToRecord);
        defaultContactRecording = (RelativeLayout) view.findViewById(R.id.relativeLayoutDefaulteRecording);
        withoutAds = (RelativeLayout) view.findViewById(R.id.relativeLayoutWithoutAds);
        recordedFiles = (RelativeLayout) view.findViewById(R.id.relativeLayoutRecordedFile);
        settings = (RelativeLayout) view.findViewById(R.id.relativeLayoutSettings);

        // One listener serves all nine rows, so onClick tells them apart by view id.
        home.setOnClickListener(this);
        shareApp.setOnClickListener(this);
        rateApp.setOnClickListener(this);
        about.setOnClickListener(this);
        shakeToRecord.setOnClickListener(this);
        defaultContactRecording.setOnClickListener(this);
        withoutAds.setOnClickListener(this);
        recordedFiles.setOnClickListener(this);
        settings.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null for rows that act directly and return early, and for unknown ids, so
        // switchFragment runs only for the four fragment rows.
        Fragment newContent = null;

        switch (v.getId()) {

            case R.id.relativeLayoutHome:
                home();
                return;
            case R.id.relativeLayoutShareApp:
                shareApp();
                return;
            case R.id.relativeLayoutRateApp:
                rateApp();
                return;
            // The About row opens AboutFragment in the content frame, not the dialog from
            // aboutDevelopers.
            case R.id.relativeLayoutAbout:
                newContent = new AboutFragment();
                break;
            case R.id.relativeLayoutShakeToRecord:
                newContent = new ShakeToRecordFragment();
                break;
            case R.id.relativeLayoutDefaulteRecording:
                newContent = new DefaultContactRecordingFragment();
                break;
            case R.id.relativeLayoutWithoutAds:
                newContent = new WithoutAdsFragment();
                break;
            // Recorded files and settings show tab pages in the pager instead of a single
            // fragment.
            case R.id.relativeLayoutRecordedFile:
                callLogFragments();
                return;
            case R.id.relativeLayoutSettings:
                preferenceFragments();
                return;
            default:
                break;
        }

        if (newContent != null)
            switchFragment(newContent);
    }

    /**
     * Hands the fragment to switchContent, which skips the replace when a fragment of the same
     * class is already shown.
     */
    private void switchFragment(Fragment fragment) {

        // getActivity is null when the fragment is not attached to an activity, and the request is
        // then dropped.
        if (getActivity() == null)
            return;

        // Hosts of any other type are ignored, so this menu acts only inside MainContentFragment.
        if (getActivity() instanceof MainContentFragment) {
            MainContentFragment fca = (MainContentFragment) getActivity();
            fca.switchContent(fragment);
        }

    }

    /**
     * Shows the settings tabs through the host activity, with the same attachment and type checks.
     */
    private void preferenceFragments() {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainContentFragment) {
            MainContentFragment fca = (MainContentFragment) getActivity();
            fca.switchToPreference();
        }
    }

    /**
     * Shows the call log tabs through the host activity, with the same checks.
     */
    private void callLogFragments() {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainContentFragment) {
            MainContentFragment fca = (MainContentFragment) getActivity();
            fca.switchToCallLog();
        }
    }

    private void shareApp() {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainContentFragment) {
            MainContentFragment fca = (MainContentFragment) getActivity();
            fca.shareApp();
        }
    }

    private void rateApp() {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainContentFragment) {
            MainContentFragment fca = (MainContentFragment) getActivity();
            fca.rateApp();
        }
    }

    /**
     * Returns the pager to the home adapter through the host activity, with the same checks.
     */
    private void home() {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainContentFragment) {
            MainContentFragment fca = (MainContentFragment) getActivity();
            fca.home();
        }
    }

    /**
     * Shows the about dialog from aboutDevelopers through the host activity, with the same checks.
     */
    private void aboutApp() {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MainContentFragment) {
            MainContentFragment fca = (MainContentFragment) getActivity();
            fca.aboutDevelopers();
        }
    }

}
