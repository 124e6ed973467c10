/*
 * Lists the device's phone contacts, lets the user filter and tick them, and sends an SMS invite
 * for the event passed in the fragment arguments. onCreateView loads contacts into contactItems
 * through getAllContacts and binds them to a MyAdapter, which records ticks by row position in a
 * SparseBooleanArray. Each search builds a fresh adapter over the matching subset. The invite
 * button collects ticked numbers from the adapter currently shown, sendSms normalises them and
 * submits an SMSTask on a background executor, and the outcome arrives through the bus in
 * onSmsDone.
 */
package com.elvadex;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.torletor.entity.Event;
import com.torletor.net.SMSResponse;
import com.torletor.net.SMSTask;
import com.torletor.net.ThreadUtils;
import com.torletor.utility.BusProvider;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.UtillFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactFragmnet extends UtillFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "ContactFragmnet";
    /**
     * Full contact list; the unfiltered adapter and an empty search both use this same instance,
     * while non-empty searches wrap new filtered lists.
     */
    List<ContactItem> contactItems = new ArrayList<>();
    private ListView lv;
    private EditText searchContacts;
    MyAdapter contactAdapter;
    TextView invite;
    private Switch selectAll;
    private Event event;
    private ProgressDialog progressDialog;
    /**
     * Raw number strings already added, so getAllContacts skips a number seen before; the match is
     * on the exact text, so differently formatted forms of one number count as distinct.
     */
    private HashSet<String> totalNoSet = new HashSet<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with a Serializable "EVENT" argument; sendSms reads its
        // group name and id.
        event = (Event) getArguments().getSerializable("EVENT");
        // Registered for onSmsDone here and unregistered in onDestroy.
        BusProvider.getInstance().register(this);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.display, container, false);

        // Contacts are queried before the first adapter is built so it wraps a filled list;
        // because contactItems and totalNoSet are fields, a later onCreateView on the same
        // instance adds only numbers not already seen.
        getAllContacts(getActivity().getContentResolver());
        lv = (ListView) view.findViewById(R.id.lv);
        searchContacts = (EditText) view.findViewById(R.id.searchContacts);
        searchContacts.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke rebuilds the adapter, so ticks made before typing are dropped.
                searchContacts(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The raw cast is needed because MyAdapter takes an ArrayList; it holds because
        // contactItems is created as one.
        contactAdapter = new MyAdapter((ArrayList) contactItems);
        lv.setAdapter(contactAdapter);
        lv.setOnItemClickListener(this);
        lv.setItemsCanFocus(false);
        lv.setTextFilterEnabled(true);


        invite = (TextView) view.findViewById(R.id.inviteSms);

        selectAll = (Switch) view.findViewById(R.id.selectAll);

        selectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the rows of the adapter currently shown are ticked, so with a filter active
                // only the matching contacts are selected.
                contactAdapter.selectUnselectAll(isChecked);
            }
        });

        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A set, so a number ticked on more than one row is sent once.
                Set<String> numberSet = new HashSet<>();
                StringBuilder checkedcontacts = new StringBuilder();
                // Check states are keyed by position within this adapter's list, so the numbers
                // must be read from the same list and not from contactItems.
                final ArrayList<ContactItem> currentContacts = contactAdapter.contactItems;
                for (int i = 0; i < currentContacts.size(); i++) {
                    if (contactAdapter.mCheckStates.get(i)) {
                        numberSet.add(currentContacts.get(i).phone);
                        checkedcontacts.append(currentContacts.get(i).name);
                        checkedcontacts.append(currentContacts.get(i).phone);
                        checkedcontacts.append("\n");
                    }
                }
                sendSms(numberSet);
            }
        });
        return view;
    }

    private void searchContacts(CharSequence s) {
        ArrayList<ContactItem> newList = new ArrayList<>();
        // If the switch was on, unchecking it fires its listener against the outgoing adapter; the
        // new adapter starts with nothing ticked either way.
        selectAll.setChecked(false);
        if (!s.toString().isEmpty()) {
            for (int i = 0; i < contactItems.size(); i++) {
                // Matching is a case-insensitive substring test on the name or the raw number
                // text, e.g. a query of "98" keeps every number containing those two digits.
                String searchString = s.toString().toUpperCase();
                String name = contactItems.get(i).name.toUpperCase();
                String phone = contactItems.get(i).phone.toUpperCase();
                if (name.contains(searchString) || phone.contains(searchString)) {
                    newList.add(contactItems.get(i));
                }
            }
        } else {
            // An empty query shows the full list itself, not a copy.
            newList = (ArrayList) contactItems;
        }
        contactAdapter = new MyAdapter(newList);
        lv.setAdapter(contactAdapter);
        lv.setOnItemClickListener(this);
        lv.setItemsCanFocus(false);
        lv.setTextFilterEnabled(true);
    }


    private void sendSms(Set<String> numberSet) {
        // With nothing ticked only a toast appears; no dialog is shown and no request is made.
        if (numberSet.size() == 0) {
            Toast.makeText(getContext(), "No contact Selected.", Toast.LENGTH_LONG).show();
        } else {
            // The dialog cannot be cancelled by the user, so it stays up until onSmsDone dismisses
            // it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Sending Invite....");
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();


            StringBuilder builder = new StringBuilder();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            for (String mobileNo : numberSet) {
                try {
                    // "IN" is the default region applied to numbers without a leading '+'. Each
                    // result is written as country code then national number with no separator,
                    // e.g. country code 1 and national number 5551234567 give 15551234567. Numbers
                    // that fail to parse are only logged and left out, so fewer numbers may be
                    // sent than were ticked.
                    Phonenumber.PhoneNumber number = phoneUtil.parse(mobileNo, "IN");
                    Log.d(TAG, "" + number.getCountryCode() + number.getNationalNumber());
                    builder.append("," + number.getCountryCode() + number.getNationalNumber());
                } catch (NumberParseException e) {
                    e.printStackTrace();
                }
            }
            // drop the leading comma
            String numberString = builder.length() > 0 ? builder.toString().substring(1) : "";
            // The text is the stored user name, the event's group name, then the base link with
            // the group id appended.
            String message = TwistApplication.getInstance().getPrefManager().getUserName() + " has invited you to join " + event.getGroupName() + " ";
            message += HttpUtility.BASE_LINK_STRING + event.getGroupId();
            // Numbers go as one comma-separated string; if none parsed it is empty and the request
            // is still submitted.
            HashMap<String, String> params = new HashMap<>();
            params.put("mobileNo", numberString);
            params.put("message", message);
            Log.d(TAG, params.toString());
            // Nothing here waits for the task; the dialog is closed in onSmsDone when an
            // SMSResponse arrives on the bus.
            ThreadUtils.getDefaultExecutorService().submit(new SMSTask(params));
            Log.d(TAG, "No selected are " + numberString);
        }
    }

    /**
     * Dialog and toast work is moved onto the UI thread with runOnUiThread, so this handler works
     * whichever thread posts the response.
     */
    @Subscribe
    public void onSmsDone(final SMSResponse smsResponse) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Relies on sendSms having created progressDialog before the response arrives.
                progressDialog.dismiss();
                if (smsResponse.isSuccess()) {
                    Toast.makeText(getContext(), "Event invite sent successfully.", Toast.LENGTH_LONG).show();
                    // On success the fragment pops itself off the back stack; on failure it stays
                    // with the ticks intact so the invite can be sent again.
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getContext(), smsResponse.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Adapter over one list; check states belong to row positions in that list, not to contacts,
     * so they do not carry over when search replaces the adapter.
     */
    class MyAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        LayoutInflater mInflater;
        private ArrayList<ContactItem> contactItems;
        private SparseBooleanArray mCheckStates;

        MyAdapter(ArrayList<ContactItem> contactItems) {
            this.contactItems = contactItems;
            // The size is only an initial capacity; positions never set read as false.
            mCheckStates = new SparseBooleanArray(this.contactItems.size());
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void selectUnselectAll(boolean isChecked) {
            Log.d(TAG, "Size of Check Status " + contactItems.size() + "   is True " + isChecked);
            for (int i = 0; i < contactItems.size(); i++) {
                // A state is written for every position, including rows not yet drawn, so they
                // appear ticked when getView binds them later.
                mCheckStates.put(i, isChecked);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contactItems.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.contact_row, null);
                viewHolder.startChar = (TextView) convertView.findViewById(R.id.startChar);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.selected = (Switch) convertView.findViewById(R.id.selected);
                convertView.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.name.setText(contactItems.get(position).name);
            // The initial is set only for a non-empty name, since charAt(0) would throw on an
            // empty one.
            if (contactItems.get(position).name.length() > 0) {
                viewHolder.startChar.setText("" + contactItems.get(position).name.charAt(0));
            }

            // The tag must change before setChecked: a recycled switch keeps this listener, and
            // setChecked fires it, so setting the tag afterwards would write the new row's state
            // into the old row's position.
            viewHolder.selected.setTag(position);
            viewHolder.selected.setChecked(mCheckStates.get(position, false));
            viewHolder.selected.setOnCheckedChangeListener(this);
            return convertView;
        }

        public boolean isChecked(int position) {
            return mCheckStates.get(position, false);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The position tag set in getView maps the switch back to its row.
            mCheckStates.put((Integer) buttonView.getTag(), isChecked);
        }
    }

    public static class ContactItem {
        String name;
        String phone;
    }


    static class ViewHolder {
        TextView startChar;
        TextView name;
        Switch selected;
    }

    /**
     * Reads phone rows of visible contacts sorted by display name, keeping numbers of at least ten
     * characters that start with '+' or one of the listed digit patterns. A contact with several
     * qualifying numbers gives one ContactItem per number not already in totalNoSet.
     */
    public void getAllContacts(ContentResolver cr) {

        String selection = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + " = '1' AND LENGTH(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ") >= 10 AND (" + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '09%' OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '+%' OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '9%' OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '08%' OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '8%' OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '07%' OR " + ContactsContract.CommonDataKinds.Phone.NUMBER + " LIKE '7%')";

        Log.d(TAG, "selection " + selection);
        // A null projection returns all columns; the cursor is closed after the loop.
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, null, ContactsContract.Contacts.DISPLAY_NAME);
        while (phones.moveToNext()) {
            String name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
            String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            if (!totalNoSet.contains(phoneNumber)) {
                ContactItem contactItem = new ContactItem();
                contactItem.name = name;
                contactItem.phone = phoneNumber;
                contactItems.add(contactItem);
                totalNoSet.add(phoneNumber);
            }
        }
        phones.close();// close cursor
    }

    @Override
    public void fragmentVisible() {
        // If the host is DrawerActivity, its setTitle override puts this text in the custom title
        // bar.
        getActivity().setTitle("Contacts");

    }

    @Override
    public void placeFound(Place place) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so a destroyed fragment no longer receives SMS
        // responses.
        BusProvider.getInstance().unregister(this);
    }
}
