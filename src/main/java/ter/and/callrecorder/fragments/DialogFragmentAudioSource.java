/*
 * Builds a single-choice dialog from a title, a label array and a matching int array of values. It
 * preselects the label whose value equals the stored preference, and on a tap writes that row's
 * value back under the key and closes. Subclasses reuse the whole flow by passing their own key,
 * default and resources to the package-private constructor.
 */
package ter.and.callrecorder.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ter.and.callrecorder.R;

/**
 * Single-choice list of the audio sources. The chosen item's value from audio_source_values is
 * stored as PREF_AUDIO_SOURCE, which RecordService reads with VOICE_CALL as the default.
 */
public class DialogFragmentAudioSource extends DialogFragment {

    private final String key;
    private final int defaultValue;
    private final int title;
    private final int items;
    private final int values;

    /**
     * The framework recreates dialog fragments through this no-argument constructor, so the
     * arguments are fixed here rather than passed in a bundle.
     */
    public DialogFragmentAudioSource() {
        this("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL,
                R.string.audio_source, R.array.audio_sources, R.array.audio_source_values);
    }

    DialogFragmentAudioSource(String key, int defaultValue, int title, int items, int values) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.title = title;
        this.items = items;
        this.values = values;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences preferences = getActivity().getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE);
        final int[] stored = getResources().getIntArray(values);
        int current = preferences.getInt(key, defaultValue);
        // Stays -1 when the stored value is not among the values, so no row is checked. With a
        // repeated value the last match wins, because the loop does not break.
        int checked = -1;
        for (int i = 0; i < stored.length; i++) {
            if (stored[i] == current)
                checked = i;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is an index into items but is used on values, so both arrays need
                        // the same length and order.
                        preferences.edit().putInt(key, stored[which]).apply();
                        dismiss();
                    }
                })
                .create();
    }
}
