/*
 * Settings screen with rows for recording calls, audio source, file format and notification. The
 * two checkbox settings live in the "voice_recorder_preference" file under PREF_RECORD_CALLS and
 * PREF_NOTIFICATION, and both default to true. Audio source and file format are edited in separate
 * dialog fragments. Tapping a whole row toggles its checkbox, and the checkbox listener then
 * stores the new value, so the stored setting follows what is shown. onCreate must set preferences
 * before onCreateView reads it.
 */
package ter.and.callrecorder.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import ter.and.callrecorder.R;

/**
 * Preference screen for multiple settings
 */
public class PreferenceFragment extends Fragment implements View.OnClickListener {
    private RelativeLayout recordCalls;
    private CheckBox recordCallsCheckBox;
    private RelativeLayout audioSource;
    private RelativeLayout fileFormat;
    private RelativeLayout notification;
    private CheckBox checkBoxNotification;

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preference file name as the other fragments, so they all read and write the same
        // keys.
        preferences = getActivity().getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preference, null);
        recordCalls = (RelativeLayout) view.findViewById(R.id.relativeLayoutRecordCalls);
        audioSource = (RelativeLayout) view.findViewById(R.id.relativeLayoutAudioSource);
        fileFormat = (RelativeLayout) view.findViewById(R.id.relativeLayoutFileFormat);
        notification = (RelativeLayout) view.findViewById(R.id.relativeLayoutNotification);

        recordCallsCheckBox = (CheckBox) view.findViewById(R.id.checkBoxRecordCalls);
        checkBoxNotification = (CheckBox) view.findViewById(R.id.checkBoxNotification);
        recordCalls.setOnClickListener(this);
        audioSource.setOnClickListener(this);
        fileFormat.setOnClickListener(this);
        notification.setOnClickListener(this);

        // With no saved value, call recording counts as on.
        boolean checked = preferences.getBoolean("PREF_RECORD_CALLS", true);
        recordCallsCheckBox.setChecked(checked);

        boolean checkedNotif = preferences.getBoolean("PREF_NOTIFICATION", true);
        checkBoxNotification.setChecked(checkedNotif);

        // The listener is attached after the initial setChecked, so loading the saved state does
        // not write it back.
        recordCallsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PREF_RECORD_CALLS", isChecked);
                editor.apply();
            }
        });

        checkBoxNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("PREF_NOTIFICATION", isChecked);
                editor.apply();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the stored format and source, where -1 means no value has been saved yet.
        Log.i(getTag(), "PREF FORMAT:" + preferences.getInt("PREF_AUDIO_FORMAT", -1) +
                "    SOURCE:" + preferences.getInt("PREF_AUDIO_SOURCE", -1));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relativeLayoutRecordCalls:
                onCheckboxClicked();
                break;
            case R.id.relativeLayoutAudioSource:
                // The choice dialogs are shown through the activity's fragment manager under fixed
                // tags.
                DialogFragment newFragment = new DialogFragmentAudioSource();
                newFragment.show(getActivity().getSupportFragmentManager(), "audio_source");
                break;
            case R.id.relativeLayoutFileFormat:
                DialogFragment fileFormatFragment = new DialogFragmentsFileFormat();
                fileFormatFragment.show(getActivity().getSupportFragmentManager(), "file_format");
                break;
            case R.id.relativeLayoutNotification:
                onCheckboxNotificationClicked();
                break;
        }
    }

    /**
     * Stores the state from before the toggle, then flips the box. Because toggle fires the check
     * listener, that listener stores the new state right after. Example: checked true, so true is
     * written, the box toggles to false, and the listener writes false.
     */
    public void onCheckboxClicked() {
        boolean checked = recordCallsCheckBox.isChecked();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREF_RECORD_CALLS", checked);
        editor.apply();
        recordCallsCheckBox.toggle();
    }

    /**
     * Same pattern as onCheckboxClicked for the notification box: the toggle's listener stores the
     * final value.
     */
    public void onCheckboxNotificationClicked() {
        boolean checked = checkBoxNotification.isChecked();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PREF_NOTIFICATION", checked);
        editor.apply();
        checkBoxNotification.toggle();
    }
}
