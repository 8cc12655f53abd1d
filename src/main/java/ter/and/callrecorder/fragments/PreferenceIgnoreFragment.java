/*
 * Manages the contacts that are not recorded, kept in the data source under the list name
 * "ignore". The rows are loaded once in onCreate into list, which is handed to ContactsAdapter.
 * Adding goes through the system contact picker, and onActivityResult inserts the chosen contact.
 * A long press deletes a contact at once. showUndo offers delayed deletion instead: the undo bar
 * is shown for five seconds, then the contact is removed unless undo was pressed. On Jelly Bean
 * and later an animation's end action does this; on older versions a background thread and the
 * handler do.
 */
package ter.and.callrecorder.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import ter.and.callrecorder.R;
import ter.and.callrecorder.adapters.ContactsAdapter;
import ter.and.callrecorder.dbbroker.MySQLDataSource;
import ter.and.callrecorder.utils.Contact;

/**
 * Class for showing contacts that should not be recorded
 */
public class PreferenceIgnoreFragment extends Fragment implements View.OnClickListener {
    private Button addContact;
    private ListView ignoreContactsListView;
    private MySQLDataSource dataSource;
    private ArrayList<Contact> list;
    private ContactsAdapter adapter;
    private View viewContainer;
    private Button undo;
    private Thread undoThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataSource = new MySQLDataSource(getActivity());
        dataSource.open();
        // The list is read before any views exist, and onCreateView gives this list to the
        // adapter. Positions in the list view are used as indexes into it.
        list = dataSource.getAllContacts("ignore");
        dataSource.close();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preference_ignore, null);
        ignoreContactsListView = (ListView) view.findViewById(R.id.listViewIgnoreListContacts);
        addContact = (Button) view.findViewById(R.id.buttonAddToIgnoreList);
        undo = (Button) view.findViewById(R.id.undobar_button);
        viewContainer = view.findViewById(R.id.undobar);
        addContact.setOnClickListener(this);
        undo.setOnClickListener(this);
        adapter = new ContactsAdapter(getActivity(), list);
        ignoreContactsListView.setAdapter(adapter);

        // Deletes right away, without the undo bar. Returning true consumes the long press.
        ignoreContactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dataSource.open();
                // The contact is read from list before the adapter removes that position.
                dataSource.deleteContact(list.get(position), "ignore");
                dataSource.close();
                adapter.removeContact(position);
                return true;
            }
        });

        return view;
    }

    public void showUndo(final View viewContainer, final int position) {
        viewContainer.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            viewContainer.setAlpha(1f);
            // Fades the bar from full to 0.4 alpha over 5000 ms, and the end action performs the
            // deletion. A ViewPropertyAnimator does not run its end action when it is cancelled,
            // which is how undo stops the delete.
            viewContainer.animate().alpha(0.4f).setDuration(5000).withEndAction(new Runnable() {
                @Override
                public void run() {
                    viewContainer.setVisibility(View.GONE);
                    dataSource.open();
                    dataSource.deleteContact(list.get(position), "ignore");
                    dataSource.close();
                    adapter.removeContact(position);
                }
            });
        } else {
            // Before Jelly Bean, a thread sleeps 5000 ms and then sends the position in arg1 to
            // the handler. Interrupting it during the sleep throws, the exception is caught, and
            // no message is sent.
            undoThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                        Message m = new Message();
                        m.arg1 = position;
                        handler.sendMessage(m);
                    } catch (Exception e) {

                    }
                }

            });
            undoThread.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.undobar_button:
                // Undo cancels whichever mechanism showUndo started for this API level, and hides
                // the bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    Toast.makeText(getActivity(), "Deletion undone", Toast.LENGTH_LONG).show();
                    viewContainer.setVisibility(View.GONE);
                    viewContainer.animate().cancel();
                } else {
                    Toast.makeText(getActivity(), "Deletion undone", Toast.LENGTH_LONG).show();
                    viewContainer.setVisibility(View.GONE);
                    undoThread.interrupt();
                }
                break;
            case R.id.buttonAddToIgnoreList:
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 1001 is the one onActivityResult matches.
                startActivityForResult(intent, 1001);
                break;
        }
    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that constructs the
     * fragment, so the view and adapter changes run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewContainer.setVisibility(View.GONE);
            dataSource.open();
            dataSource.deleteContact(list.get(msg.arg1), "ignore");
            dataSource.close();
            adapter.removeContact(msg.arg1);
        }
    };

    /**
     * Adds the picked contact to the ignore list
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                if (resultCode == Activity.RESULT_OK) {
                    Contact contact = new Contact();
                    Cursor phones = null;
                    try {
                        // The last path segment of the picked contact's URI is its id, used both
                        // for the phone query and for the photo URI.
                        Uri result = data.getData();
                        String id = result.getLastPathSegment();
                        contact.setIdx(id);
                        phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null);
                        // Joins every phone number with "&", where i counts rows so there is no
                        // trailing separator. Example: two rows "111" and "222" give "111&222".
                        // The name comes from the last row read. With no rows, phone and name stay
                        // empty.
                        int i = 0;
                        int size = phones.getCount();
                        String phone = "";
                        String name = "";
                        while (phones.moveToNext()) {
                            i++;
                            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            phone += phoneNumber;

                            if (i < size) phone += "&";

                            name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        }
                        contact.setName(name);
                        contact.setPhone(phone);
                        // The photo URI is the contact URI for this id with the photo directory
                        // appended. parseLong throws on a non-numeric id, and the catch below
                        // handles that.
                        Uri pathUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
                        Uri photoUri = Uri.withAppendedPath(pathUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                        String uri = photoUri.toString();
                        contact.setImage(uri);
                        dataSource.open();
                        long insert = dataSource.createContact(contact, "ignore");
                        // The row id lets a long press delete this contact again.
                        contact.setId(insert);
                        // -1 shows an error. Neither -1 nor -2 (already listed) adds it to the list.
                        if (insert == -1) {
                            Toast.makeText(getActivity(), "Contact is not inserted!", Toast.LENGTH_LONG).show();
                        }
                        dataSource.close();
                        // Only a real row id adds the contact to the adapter, so the list matches
                        // the table.
                        if (insert >= 0)
                            adapter.addContactToList(contact);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (phones != null) {
                            phones.close();
                        }
                    }
                }
                break;
        }
    }
}
