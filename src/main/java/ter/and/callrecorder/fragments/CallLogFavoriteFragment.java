/*
 * Shows the favorite recorded calls kept in the database and lets the user delete one with a five
 * second undo window. Tapping a row opens DialogFragmentCallLogOptions with the deleteCall
 * callback. When that callback fires, showUndo shows the undo bar and, unless the undo button is
 * pressed in time, delete removes the recording file, then its favorite row and its list entry.
 * From API 16 the window is a view animation whose end action deletes; below that it is a sleeping
 * thread that posts to handler. While the fragment is resumed, a local
 * "refresh_call_favorite_adapter" broadcast reloads the list.
 */
package ter.and.callrecorder.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import ter.and.callrecorder.R;
import ter.and.callrecorder.adapters.CallLogAdapter;
import ter.and.callrecorder.dbbroker.MySQLDataSource;
import ter.and.callrecorder.services.PlayService;
import ter.and.callrecorder.utils.RecordingCall;

public class CallLogFavoriteFragment extends Fragment {

    private final String TAG="CallLogFavoriteFragment";
    /**
     * Opened only around each query and closed right after, both in loadData and in delete.
     */
    private MySQLDataSource dataSource;
    private CallLogAdapter adapter=null;
    /**
     * The adapter is built around the list created in onCreate; loadData later points this field
     * at a new list and hands that list to the adapter through addAll.
     */
    private ArrayList<RecordingCall> list;
    private ListView listViewFavoriteCallLog;
    /**
     * Last tapped row; showUndo reads it when the dialog reports a delete.
     */
    private RecordingCall call;

    private View viewContainer;
    private Button undo;
    /**
     * Set only below API 16 by showUndo; the undo button interrupts it so its sleep throws and no
     * delete message is sent.
     */
    private Thread undoThread;

    /**
     * Handed to the options dialog. Calling it deletes nothing yet: it only starts the undo window
     * for the call tapped last.
     */
    public DialogFragmentCallLogOptions.DeleteCall deleteCall=new DialogFragmentCallLogOptions.DeleteCall() {
        @Override
        public void deleteRecord() {
            showUndo(viewContainer);
        }
    };

    /**
     * Registered in onResume and removed in onPause, so a refresh broadcast reloads only while the
     * list is on screen and the adapter exists.
     */
    private BroadcastReceiver localNotif=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * Runs on the thread that created the fragment. Below API 16 it ends the undo window: it hides
     * the bar and deletes the call that the message carries.
     */
    Handler handler=new Handler() {

        @Override
        public void handleMessage(Message msg) {
            viewContainer.setVisibility(View.GONE);
            delete((RecordingCall) msg.obj);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataSource=new MySQLDataSource(getActivity());
        list=new ArrayList<RecordingCall>();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_favorite_call_log, null);

        listViewFavoriteCallLog=(ListView) view.findViewById(R.id.listViewFavoriteCallLog);


        viewContainer = view.findViewById(R.id.undobar);
        undo = (Button) view.findViewById(R.id.undobar_button);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    Toast.makeText(getActivity(),"Deletion undone",Toast.LENGTH_LONG).show();
                    viewContainer.setVisibility(View.GONE);
                    // Cancelling the animation keeps its end action from running, so the pending
                    // delete is dropped.
                    viewContainer.animate().cancel();
                } else {
                    Toast.makeText(getActivity(),"Deletion undone",Toast.LENGTH_LONG).show();
                    viewContainer.setVisibility(View.GONE);
                    // The interrupt wakes the thread's sleep early; the caught exception skips
                    // sending the message, so nothing is deleted.
                    undoThread.interrupt();
                }

            }
        });

        listViewFavoriteCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen row stays in call until the next click. showUndo keeps its own copy
                // for delete().
                call = (RecordingCall) adapter.getItem(position);

                DialogFragmentCallLogOptions dialog=DialogFragmentCallLogOptions.newInstance(true, R.string.recording_calls, call,adapter, getActivity(), deleteCall);
                dialog.show((getActivity().getSupportFragmentManager()), "call_log");
            }
        });
        // The adapter starts empty; rows arrive when onResume calls loadData.
        adapter=new CallLogAdapter(getActivity(), list);
        listViewFavoriteCallLog.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localNotif, new IntentFilter("refresh_call_favorite_adapter"));
        super.onResume();
        // Runs after onCreateView, so adapter is ready for addAll.
        loadData();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localNotif);
        super.onPause();
    }

    public void loadData(){
        dataSource.open();
        // The returned list replaces the field; the database is open only for this one query.
        list=dataSource.getAllFavoriteCalls();
        dataSource.close();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
    }
    //Animation

    public void showUndo(final View view){
        // Another tap may change call before the undo window ends.
        final RecordingCall deleted=call;

        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Resets opacity, since an earlier run may have left the bar at 0.4 or been cancelled
            // partway.
            view.setAlpha(1f);

            // Fades from full to 0.4 opacity over 5000 ms; only an animation that ends normally
            // hides the bar and deletes the call captured above.
            view.animate().alpha(0.4f).setDuration(5000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.GONE);
                    delete(deleted);
                   }
            });
        } else {
            undoThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        // what is 0 and obj is the call; handleMessage reads only obj.
                        handler.sendMessage(handler.obtainMessage(0, deleted));

                    } catch (Exception ex) {

                    }
                }
            });
            undoThread.start();
        }


    }


    private void playFile(String fName) {
        Log.i(TAG, "playFile: " + fName);

        Context context=getActivity();

        Intent playIntent=new Intent(context, PlayService.class);
        playIntent.putExtra("filename", "/ter/callrecorder/" + fName);

        ComponentName name=context.startService(playIntent);
        if (name==null) {
            Log.w(TAG, "CallLog unable to start PlayService with intent: " + playIntent.toString());

        } else {

            Log.i(TAG, "CallLog started service: " + name);
        }
    }

    @Override
    public void onDestroy() {
        Context context=getActivity();

        Intent playIntent=new Intent(context, PlayService.class);

        // Stops any running PlayService as this screen is destroyed.
        context.stopService(playIntent);
        super.onDestroy();
    }

    private void delete(RecordingCall call){
        // The path is the external storage root, then "/ter/callrecorder/", then the file name
        // stored in the call.
        String path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder/" + call.getRecordingFullName();

        File f=new File(path);
        boolean status=f.delete();
        // The database row and the list entry go only when the file was really deleted; if
        // File.delete returns false, the favorite stays listed.
        if (status){
            dataSource.open();
            dataSource.deleteFavoriteCall(call);
            dataSource.close();
            adapter.removeObject(call);
        }
    }

}
