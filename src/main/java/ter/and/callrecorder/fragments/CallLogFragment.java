/*
 * Lists the recordings found as files in the "ter/callrecorder" folder of external storage,
 * building each row from the file name alone: caller name, contact photo URI and a formatted date.
 * loadData rescans the folder on each resume and on each local "refresh_call_adapter" broadcast
 * received while resumed. Tapping a row opens DialogFragmentCallLogOptions with the deleteCall
 * callback, which starts a five second undo window in showUndo. If the window runs out, delete
 * removes the file, updates the favorites through the data source and drops the list row. The
 * window is a fading animation from API 16 and a sleeping thread posting to handler below it.
 */
package ter.and.callrecorder.fragments;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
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

public class CallLogFragment extends Fragment{

    private final String TAG="CallLogFragment";
     private ListView listViewCallLog;
    private ArrayList<RecordingCall> list;
    private MySQLDataSource dataSource;
    /**
     * Built in onCreateView around the list made there; loadData must not run before that.
     */
    private CallLogAdapter adapter=null;
    /**
     * Last tapped row, read by showUndo to fix which call the undo window is for.
     */
    private RecordingCall call;

    private View viewContainer;
    private Button undo;
    /**
     * Set only below API 16; the undo button interrupts it to stop the pending delete.
     */
    private Thread undoThread;
    /**
     * Given to the options dialog; deleteRecord only opens the undo window, and the file is
     * removed when that window ends.
     */
    public DialogFragmentCallLogOptions.DeleteCall deleteCall=new DialogFragmentCallLogOptions.DeleteCall() {
        @Override
        public void deleteRecord() {
            showUndo(viewContainer);
        }
    };


    /**
     * Live only between onResume and onPause.
     */
    private BroadcastReceiver localNotif=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    };

    /**
     * Bound to the looper of the thread that builds the fragment. Below API 16 the timer thread
     * sends it the call to delete, so hiding the bar and deleting run back on that thread and not
     * on the timer thread.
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
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_call_log, null);
        listViewCallLog=(ListView) view.findViewById(R.id.listViewRecordedFiles);

        viewContainer = view.findViewById(R.id.undobar);
        undo = (Button) view.findViewById(R.id.undobar_button);
        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    Toast.makeText(getActivity(),"Deletion undone",Toast.LENGTH_LONG).show();
                    viewContainer.setVisibility(View.GONE);
                    // Cancelling stops the animation before it ends, so its end action and the
                    // delete never run.
                    viewContainer.animate().cancel();
                } else {
                    Toast.makeText(getActivity(),"Deletion undone",Toast.LENGTH_LONG).show();
                    viewContainer.setVisibility(View.GONE);
                    // Wakes the sleeping thread; its InterruptedException is caught and no message
                    // is sent.
                    undoThread.interrupt();
                }

            }
        });

        // The adapter keeps this first list; later scans reach it through addAll in loadData.
        list=new ArrayList<>();
        adapter=new CallLogAdapter(getActivity(), list);
        listViewCallLog.setAdapter(adapter);
        listViewCallLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                call = (RecordingCall) adapter.getItem(position);


                DialogFragmentCallLogOptions dialog=DialogFragmentCallLogOptions.newInstance(false, R.string.recording_calls, call,adapter, getActivity(),deleteCall);
                    dialog.show((getActivity().getSupportFragmentManager()), "call_log");

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(localNotif, new IntentFilter("refresh_call_adapter"));
        super.onResume();
        loadData();
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localNotif);
        super.onPause();
    }

    public void loadData(){
        // The scan clears the current field list and returns a new one, which then becomes the
        // field.
        list=loadRecordingsFromDir();
        adapter.addAll(list);
        adapter.notifyDataSetChanged();

    }

    /**
     * Expects file names of the form "name-contactId-p1_p2_p3_p4_p5.ext", where the name may hold
     * "-" too. Names with fewer than three "-" parts are skipped. The date part must hold at least
     * five "_" fields, or dateParts[j] throws.
     */
    private ArrayList<RecordingCall> loadRecordingsFromDir() {
        list.clear();
        // This local list shadows the field; below, this.list is the field and list is the one
        // returned.
        ArrayList<RecordingCall> list=new ArrayList<>();
        String path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder";
        File dir=new File(path);
        
         // File.list gives null when the folder is missing or cannot be read, which leaves the
         // result empty.
         String[] dlist=dir.list();
        
        if (dlist != null) {
            for (int i=0; i < dlist.length; i++) {
                RecordingCall record=new RecordingCall();
                // Splits only at the "-" before the id and the "-" before the date, which starts
                // with the year, so a "-" in the name stays part of the name.
                String[] rec=dlist[i].split("-(?=([^-]*-)?\\d{4}_)");
              // Example: "A-B-12-0000_11_22_33_44.mp3" splits into "A-B", "12" and
              // "0000_11_22_33_44.mp3", since the "-" after "A" is not followed by four digits and
              // "_".
              if(rec.length >=3) {
                    record.setName(rec[0]);
                  // An empty id leaves the image empty; otherwise the id must parse as a long for
                  // the photo URI to be built.
                  if (rec[1].equalsIgnoreCase("")) {
                      record.setImage(rec[1]);
                  } else {
                      try {
                          // The photo URI is the contact URI for that id with the photo directory
                          // appended.
                          Uri person=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(rec[1]));
                          Uri p=Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                          
                           record.setImage(p.toString());
                       } catch (Exception ex) {
                           record.setImage("");
                            
                        }
                    }



                    String ostalo=rec[2];
                    // Keeps the text before the first dot, so the extension is cut off.
                    String[] ostaloArray=ostalo.split("\\.");
                    String date=ostaloArray[0];


                    String[] dateParts=date.split("_");


                    // Example: "0000_11_22_33_44" becomes "0000/11/22 33:44"; parts after the
                    // fifth are ignored.
                    String dateToSet="";


                    // Joins the first five date parts as "a/b/c d:e"
                    for (int j=0; j < 5; j++) {
                        dateToSet+=dateParts[j];
                        if (j < 2) {
                            dateToSet+="/";
                        } else if (j == 2) {
                            dateToSet+=" ";
                        } else if (j < 4) {
                            dateToSet+=":";

                        }

                    }

                    record.setDate(dateToSet);
                    // Keeps the full file name, which delete uses to rebuild the path.
                    record.setRecordingFullName(dlist[i]);
                    // Each record goes to both the field list and the returned list.
                    this.list.add(record);
                    list.add(record);
                 
                    
                }
            }

        }
       
        return list;
    }


    @Override
    public void onDestroy() {
        Context context=getActivity();

        Intent playIntent=new Intent(context, PlayService.class);

        // Stops any running PlayService as the screen goes away.
        context.stopService(playIntent);
        super.onDestroy();
    }



    private void delete(RecordingCall call){
        // Rebuilds the absolute path from the stored file name of the call the undo bar was shown for.
        String path=Environment.getExternalStorageDirectory().getAbsolutePath() + "/ter/callrecorder/" + call.getRecordingFullName();
        
        File f=new File(path);
        boolean status=f.delete();
        
        // Only when File.delete succeeds are the favorites updated and the list row removed;
        // otherwise the row stays.
        if (status){
            dataSource.open();
            dataSource.checkIfExistsInFavoriteAndRemove(call);
            dataSource.close();
            adapter.removeObject(call);
        }
    }
    public void showUndo(final View view){
        // Another tap may change call before the undo window ends.
        final RecordingCall deleted=call;

        view.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Starts from full opacity even if a cancelled run left it faded.
            view.setAlpha(1f);

            // After fading to 0.4 over 5000 ms, a normal end hides the bar and deletes the call
            // captured at the start.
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
                        // Five seconds, the same window as the animation path.
                        Thread.sleep(5000);
                        // The message carries the call to delete. Any message ends the undo window.
                        Message m = new Message();
                        m.obj = deleted;
                        handler.sendMessage(m);

                    } catch (Exception ex) {

                    }
                }
            });
            undoThread.start();
        }


    }
    
    

}
