/*
 * Shows the options for a single recording: play, add to or remove from favorites, delete, share
 * and delete all. newInstance has to be used to create it, because it fills the fields that the
 * click handlers read: the record, the adapter, the favorites flag, the data source and the
 * callback. Each option cancels the dialog and then acts. File actions build the path from the
 * external storage root, then "/ter/callrecorder/", then the recording's full name. Database
 * actions open the data source, make their calls and close it again. List changes go to the given
 * adapter, and a local broadcast asks the other list to refresh.
 */
package ter.and.callrecorder.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

import ter.and.callrecorder.R;
import ter.and.callrecorder.adapters.CallLogAdapter;
import ter.and.callrecorder.dbbroker.MySQLDataSource;
import ter.and.callrecorder.utils.RecordingCall;

/**
 * Dialog fragment for showing different options for one calling recording
 */
public class DialogFragmentCallLogOptions extends DialogFragment implements View.OnClickListener {
    private final String TAG = "DialogFragmentCallLogOptions";
    private RelativeLayout play;
    private RelativeLayout favoriteStatus;
    private RelativeLayout delete;
    private RelativeLayout share;
    private RelativeLayout deleteAll;
    /**
     * True when the dialog was opened from the favorites list. It picks the favorite label, what
     * delete-all removes and which refresh broadcast is sent.
     */
    private boolean favorite = false;
    private TextView favoriteText;
    private int title;
    private CallLogAdapter adapter;
    private RecordingCall call;
    private MySQLDataSource dataSource;
    /**
     * Holds the context passed to newInstance, not getActivity(). It feeds the data source, the
     * confirmation dialog and the broadcast manager.
     */
    private Context context;

    private SharedPreferences preferences;
    /**
     * Callback that performs a single delete for the caller. This dialog never deletes that
     * record's file or rows itself.
     */
    public DeleteCall deleteCall;

    /**
     * Builds the options dialog for one recording. favorite selects the list the dialog acts on:
     * true for the favorites list, false for all recordings. The values are kept in fields, not in
     * an arguments bundle, so a dialog that the system recreates closes at once. context must be
     * non-null because the data source is created from it here.
     */
    public static DialogFragmentCallLogOptions newInstance(boolean favorite, int title, RecordingCall item,
                                                           CallLogAdapter adapter, Context context, DeleteCall deleteRecord) {
        DialogFragmentCallLogOptions fragment = new DialogFragmentCallLogOptions();
        fragment.favorite = favorite;
        fragment.title = title;
        fragment.call = item;
        fragment.adapter = adapter;
        fragment.deleteCall = deleteRecord;
        fragment.context = context;
        fragment.dataSource = new MySQLDataSource(context);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getActivity().getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE);
        // Recreated by the system (on rotation, say): the fields set by newInstance are gone.
        if (call == null) dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_fragment_call_log, null);
        play = (RelativeLayout) view.findViewById(R.id.relativeLayoutPlayFile);
        favoriteStatus = (RelativeLayout) view.findViewById(R.id.relativeLayoutFavorite);
        delete = (RelativeLayout) view.findViewById(R.id.relativeLayoutDelete);
        share = (RelativeLayout) view.findViewById(R.id.relativeLayoutShare);
        favoriteText = (TextView) view.findViewById(R.id.textViewFavoriteText);
        deleteAll = (RelativeLayout) view.findViewById(R.id.relativeLayoutAll);
        play.setOnClickListener(this);
        favoriteStatus.setOnClickListener(this);
        delete.setOnClickListener(this);
        share.setOnClickListener(this);
        deleteAll.setOnClickListener(this);
        // In the favorites list the toggle can only remove the record, and elsewhere it can only
        // add it, so the label follows the flag.
        if (favorite) {
            favoriteText.setText("Remove");
        } else {
            favoriteText.setText("Add");
        }
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // Clears the window background so that only the inflated layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Every case cancels the dialog first, so the options view is gone before a player,
        // chooser or confirmation dialog opens.
        switch (v.getId()) {
            case R.id.relativeLayoutPlayFile:
                getDialog().cancel();
                play();
                break;
            case R.id.relativeLayoutFavorite:
                getDialog().cancel();
                // From favorites, the record's favorite row is deleted and the row is dropped from
                // this adapter at once. Otherwise a favorite row is created and the broadcast with
                // favorite false ("refresh_call_favorite_adapter") tells the favorites list to
                // reload.
                if (favorite) {
                    dataSource.open();
                    dataSource.deleteFavoriteCall(call);
                    dataSource.close();
                    adapter.removeObject(call);
                } else {
                    dataSource.open();
                    dataSource.createFavoriteRecording(call);
                    dataSource.close();
                    sendBroadcast();
                }
                break;
            case R.id.relativeLayoutDelete:
                getDialog().cancel();
                // The callback takes no arguments, so whoever implements it must already know
                // which record this dialog was opened for.
                deleteCall.deleteRecord();
                break;
            case R.id.relativeLayoutShare:
                getDialog().cancel();
                share();
                break;
            case R.id.relativeLayoutAll:
                getDialog().cancel();
                showAlertForDeleteAll();
                break;
        }
    }


    /**
     * Nothing is deleted unless the positive button is pressed. That handler chooses
     * favorites-only or everything from the favorite flag.
     */
    private void showAlertForDeleteAll() {
        new MaterialDialog.Builder(context)
                .title(R.string.dialog_delete_all_title)
                .content(R.string.dialog_delete_all_text)
                .positiveText(R.string.ok_button)
                .negativeText(R.string.cancel_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.cancel();
                        if (favorite)
                            deleteAllFavorite();
                        else
                            deleteAll();
                    }
                })
                .show();
    }

    /**
     * Deletes each entry listed in the recordings folder, skipping the loop when listFiles returns
     * null. Results of single deletions are not checked. The favorites table is then cleared as
     * well, since its rows name files that are gone. Finally the adapter is emptied and the
     * favorites list is told to refresh.
     */
    private void deleteAll() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder/";
        File f = new File(path);
        File[] files = f.listFiles();
        if (files != null) { // directory may not exist yet
            for (File file : files) {
                file.delete();
            }
        }

        dataSource.open();
        dataSource.deleteAllFavorite();
        dataSource.close();

        adapter.removeAll();
        sendBroadcast();
    }

    /**
     * Deletes only the files named by favorite rows, building one path per row, while the data
     * source stays open for both the read and the table clear. The adapter is then emptied and,
     * with favorite true, "refresh_call_adapter" asks the main list to reload.
     */
    private void deleteAllFavorite() {
        dataSource.open();
        ArrayList<RecordingCall> calls = dataSource.getAllFavoriteCalls();
        for (int i = 0; i < calls.size(); i++) {
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder/";
            path += calls.get(i).getRecordingFullName();
            File f = new File(path);
            f.delete();
        }
        dataSource.deleteAllFavorite();
        dataSource.close();
        adapter.removeAll();
        sendBroadcast();
    }

    /**
     * Each list notifies the other one. With favorite true the intent is "refresh_call_adapter",
     * and with false it is "refresh_call_favorite_adapter".
     */
    private void sendBroadcast() {
        Intent intent;
        if (favorite)
            intent = new Intent("refresh_call_adapter");
        else
            intent = new Intent("refresh_call_favorite_adapter");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

    }

    private void play() {
        Intent it = new Intent(Intent.ACTION_VIEW);
        String path = "file:///" + Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder/";
        path += call.getRecordingFullName();
        Uri uri = Uri.parse(path);
        it.setDataAndType(uri, "audio/*");
        startActivity(it);
    }

    private void delete() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder/";
        path += call.getRecordingFullName();
        File f = new File(path);
        boolean status = f.delete();
        if (status) { // file deleted
            dataSource.open();
            if (favorite)
                dataSource.deleteFavoriteCall(call);
            else
                dataSource.checkIfExistsInFavoriteAndRemove(call);
            dataSource.close();
            adapter.removeObject(call);
        }
        Log.i(TAG, "deleteFile: " + status);
    }

    private void share() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder/";
        path += call.getRecordingFullName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("audio/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///" + path));
        startActivity(Intent.createChooser(share, "Share Recorded File"));
    }


    /**
     * Implemented by the owner of the list. deleteRecord is the only path that a single delete
     * takes from this dialog.
     */
    public interface DeleteCall {
        void deleteRecord();
    }
}
