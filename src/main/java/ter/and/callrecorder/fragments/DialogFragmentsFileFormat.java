/*
 * Same choose-and-store dialog as the audio-source one; only the preference key, its default, the
 * title and the label and value arrays differ.
 */
package ter.and.callrecorder.fragments;

import android.media.MediaRecorder;

import ter.and.callrecorder.R;

/**
 * Single-choice list of the file formats. The chosen MediaRecorder.OutputFormat is stored as
 * PREF_AUDIO_FORMAT, which RecordService reads with MPEG_4 as the default.
 */
public class DialogFragmentsFileFormat extends DialogFragmentAudioSource {

    /**
     * The framework recreates the dialog through this constructor, so every recreation gets the
     * same file-format arguments.
     */
    public DialogFragmentsFileFormat() {
        super("PREF_AUDIO_FORMAT", MediaRecorder.OutputFormat.MPEG_4,
                R.string.file_format, R.array.file_formats, R.array.file_format_values);
    }
}
