/*
 * Keeps the list of contacts stored in the "default_contacts" table: it loads them when the
 * fragment is created, adds a contact chosen in the system contact picker, and deletes one on a
 * long press, updating the database before the adapter each time. A buy image starts a purchase
 * through PaymentManager. The image is hidden when the stored premium flag is set, or when a
 * "purchased_status" broadcast reports a payment change, which also turns ads off in the hosting
 * activity. The payment receiver is registered in onCreate and removed in onDestroy.
 */
package ter.and.callrecorder.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import ter.and.callrecorder.CallRecorderApp;
import ter.and.callrecorder.MainAppData;
import ter.and.callrecorder.MainContentFragment;
import ter.and.callrecorder.R;
import ter.and.callrecorder.adapters.ContactsAdapter;
import ter.and.callrecorder.dbbroker.MySQLDataSource;
import ter.and.callrecorder.utils.Contact;
import ter.and.callrecorder.utils.PaymentManager;

public class DefaultContactRecordingFragment extends Fragment implements View.OnClickListener{

    private Button addContact;
    private MySQLDataSource dataSource;
    /**
     * Loaded in onCreate and given to the adapter; a long press looks the contact up here by
     * position.
     */
    private ArrayList<Contact> list;
    private ContactsAdapter adapter;
    private ListView defaultContactsListView;
    private ImageView buy;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataSource=new MySQLDataSource(getActivity());
        // The list is read before any view exists, so onCreateView can hand it straight to the
        // adapter.
        dataSource.open();
        list=dataSource.getAllContacts("default_contacts");
        dataSource.close();
        // Paired with the unregister in onDestroy, so it outlives each pause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(paymentReceiver, new IntentFilter("purchased_status"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_default_contact_recording, null);


        defaultContactsListView=(ListView) view.findViewById(R.id.listViewDefaultListContacts);
        addContact=(Button) view.findViewById(R.id.buttonAddToDefaultList);

        buy=(ImageView) view.findViewById(R.id.imageViewDefaultContactRecordingBuy);

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentManager.getInstance().startPayment(getActivity());
            }
        });

        addContact.setOnClickListener(this);
        adapter=new ContactsAdapter(getActivity(), list);
        defaultContactsListView.setAdapter(adapter);
        defaultContactsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deletes the database row for the contact at that position, then removes it from
                // the adapter; returning true marks the long press as handled.
                dataSource.open();
                dataSource.deleteContact(list.get(position), "default_contacts");
                dataSource.close();
                adapter.removeContact(position);
                return true;
            }
        });

        // The premium flag is read once per view; later purchases reach the view through
        // paymentReceiver.
        MainAppData data=MainAppData.getInstance(CallRecorderApp.getInstance().getApplicationContext());
        boolean purchased=data.isPremium();

        if (purchased){
            buy.setVisibility(View.GONE);
        }


        return view;
    }


    @Override
    public void onClick(View v) {
        // Only the add button is wired to this listener.
        switch (v.getId()) {
            case R.id.buttonAddToDefaultList:
                Intent intent=new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 1001 is the one onActivityResult matches.
                startActivityForResult(intent, 1001);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1001:
                // A cancelled pick gives another result code and adds nothing.
                if (resultCode == Activity.RESULT_OK) {
                    Contact contact = new Contact();
                    Cursor phones = null;

                    try {
                        Uri result=data.getData();
                        // The picked contact URI ends with the contact id, which keys both the
                        // phone query and the photo URI.
                        String id=result.getLastPathSegment();

                        contact.setIdx(id);

                        phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                new String[]{id}, null);
                        int phoneIdx = 0;
                        int size = phones.getCount();
                        String phone = "";
                        String name = "";
                        // Joins all numbers of the contact with "&"
                        while (phones.moveToNext()) {
                            phoneIdx++;
                            String number = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                            phone += number;
                            if (phoneIdx < size)
                                phone += "&";

                            // The name is read from every phone row, so the last row's value is
                            // kept.
                            name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        }
                        contact.setName(name);
                        contact.setPhone(phone);

                        // Long.parseLong throws for a non-numeric id; the catch below then skips
                        // the insert.
                        Uri contactUri=ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));

                        Uri p=Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

                        String uri=p.toString();

                        contact.setImage(uri);

                        dataSource.open();
                        long insert=dataSource.createContact(contact, "default_contacts");
                        // The row id lets a long press delete this contact again.
                        contact.setId(insert);
                        // A failed insert is reported with a toast and the list is left as it is.
                        if (insert == -1) {
                            Toast.makeText(getActivity(), "Contact is not inserted!", Toast.LENGTH_LONG).show();
                        }
                        dataSource.close();
                        // Only a stored contact is added to the shown list: -1 is an error and -2
                        // a contact that is already listed.
                        if (insert >= 0) {
                            adapter.addContactToList(contact);
                        }

                    } catch (Exception e) {
                        // Any failure in the lookup or the insert is printed and the contact is
                        // not added.
                        e.printStackTrace();
                    } finally {
                        // Closes the cursor whether the lookup succeeded or failed.
                        if (phones != null) {
                            phones.close();
                        }
                    }

                }
                break;

        }
    }

    private BroadcastReceiver paymentReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action=intent.getAction();
            // A missing extra counts as false, which leaves the buy image shown.
            boolean extra=intent.getBooleanExtra("payment_status_change", false);

            Log.i("PaymentManager", "Action:" + action + "    ----  Extra:" + extra);
            // A true status hides the buy image and turns ads off; the hosting activity must be a
            // MainContentFragment, or the cast throws.
            if (extra) {
                buy.setVisibility(View.GONE);
                ((MainContentFragment) getActivity()).setVisibilityAds(false);
            }
        }
    };


}
