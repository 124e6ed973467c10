/*
 * Hosts a left navigation drawer with a custom title bar in place of the standard action bar,
 * which is hidden. onCreate inflates the layout, builds the drawer list in addProfileDrawer and
 * then wires the title bar. That order is required because createCustomActionBar uses the drawer
 * and adapter that addProfileDrawer sets up. ProfileAdapter chooses its menu by whether a user
 * name is stored and rechecks this on every drawer state change. Item clicks go to
 * profileItemClicked, which here only closes the drawer.
 */
package com.elvadex;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class DrawerActivity extends AppCompatActivity {

    public static final String TAG = DrawerActivity.class.getSimpleName();

    /**
     * These labels are both the text shown and the keys used in getView's switch and as row tags
     * for profileItemClicked, so changing a value changes all three.
     */
    public static final String PROFILE_ITEM = "Profile Item";
    public static final String CREATE_EVENT = "Create Event";
    public static final String MY_EVENTS = "My Events";
    public static final String ABOUT_US = "About us";
    public static final String PRIVACY_POLICY = "Privacy Policy";
    public static final String CONTACT_US = "Contact Us";


    protected DrawerLayout profileDrawer;
    private ListView profileListView;
    private ProfileAdapter profileAdapter;
    protected ImageView profileIcon, iconBack;
    private TextView upperCenterText;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_drawer);

        iconBack = (ImageView) findViewById(R.id.backIcon);
        // The back icon starts hidden but stays reachable through the protected iconBack field.
        findViewById(R.id.backIcon).setVisibility(View.GONE);
        getSupportActionBar().hide();
        addProfileDrawer();
        createCustomActionBar();
    }


    /**
     * With the drawer locked closed the user cannot swipe it open; startDrawer unlocks it again.
     */
    public void stopDrawer() {
        profileDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void startDrawer() {
        profileDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void addProfileDrawer() {
        profileDrawer = (DrawerLayout) findViewById(R.id.profileDrawer);
        profileListView = (ListView) findViewById(R.id.profileItemList);
        // The layout id passed to ArrayAdapter is not used for drawing, because getView inflates
        // its own layouts and getCount reads itemNames.
        profileAdapter = new ProfileAdapter(this, android.R.layout.simple_list_item_1);
        profileListView.setAdapter(profileAdapter);
        profileListView.setOnItemClickListener(profileAdapter);
    }

    public void createCustomActionBar() {

        profileIcon = (ImageView) findViewById(R.id.profileIcon);


        upperCenterText = (TextView) findViewById(R.id.currentContentTitle);


        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (profileDrawer.isDrawerOpen(Gravity.LEFT)) {
                    profileDrawer.closeDrawer(Gravity.LEFT);
                } else {
                    profileDrawer.openDrawer(Gravity.LEFT);
                }
            }
        });


        profileDrawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // Runs on every drawer state change (dragging, settling, idle), so a stored or
                // cleared user name shows up the next time the drawer moves.
                if (profileAdapter.refreshData()) {
                    profileAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    public class ProfileAdapter extends ArrayAdapter<String> implements AdapterView.OnItemClickListener {

        private String[] itemNames = new String[0];


        public ProfileAdapter(Context context, int resource) {
            super(context, resource);
            refreshData();
        }

        /**
         * Builds five items when no user name is stored and six, with PROFILE_ITEM first,
         * otherwise. It returns true only when the list was replaced.
         */
        public boolean refreshData() {
            String[] currentItemNames;
            if (TwistApplication.getInstance().getPrefManager().getUserName().isEmpty()) {
                currentItemNames = new String[]{
                        CREATE_EVENT,
                        MY_EVENTS,
                        ABOUT_US,
                        PRIVACY_POLICY,
                        CONTACT_US
                };
            } else {
                currentItemNames = new String[]{
                        PROFILE_ITEM,
                        CREATE_EVENT,
                        MY_EVENTS,
                        ABOUT_US,
                        PRIVACY_POLICY,
                        CONTACT_US
                };
            }
            // Comparing lengths is enough because the two possible lists differ in size; itemNames
            // starts empty, so the constructor's call always fills it.
            if (itemNames.length != currentItemNames.length) {
                itemNames = currentItemNames;
                return true;
            }
            return false;
        }

        @Override
        public int getCount() {
            return itemNames.length;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Row 0 gets the user layout only when a name is stored, which matches the list that
            // starts with PROFILE_ITEM.
            if (position == 0 && !TwistApplication.getInstance().getPrefManager().getUserName().isEmpty()) {
                // convertView is not reused; each call inflates a fresh row from one of the two
                // layouts.
                view = getLayoutInflater().inflate(R.layout.user_profile_item, parent, false);
            } else {
                view = getLayoutInflater().inflate(R.layout.profile_item, parent, false);
            }

            TextView textView = (TextView) view.findViewById(R.id.profileSectionName);
            ImageView icon = (ImageView) view.findViewById(R.id.iconImage);

            switch (itemNames[position]) {
                case PROFILE_ITEM:
                    icon.setImageResource(R.drawable.icon_user);
                    break;
                case CREATE_EVENT:
                    icon.setImageResource(R.drawable.icon_create_event);
                    break;
                case MY_EVENTS:
                    icon.setImageResource(R.drawable.icon_my_events);
                    break;
                case ABOUT_US:
                    icon.setImageResource(R.drawable.icon_about_us);
                    break;
                case PRIVACY_POLICY:
                    icon.setImageResource(R.drawable.icon_terms);
                    break;
                case CONTACT_US:
                    icon.setImageResource(R.drawable.icon_contact_us);
                    break;
            }

            textView.setText(itemNames[position]);

            // For the profile row the label is replaced by a greeting with the stored user name.
            if (position == 0 && !TwistApplication.getInstance().getPrefManager().getUserName().isEmpty()) {
                textView.setText(("Hi, ") + TwistApplication.getInstance().getPrefManager().getUserName());
            }


            // onItemClick reads this tag back as the section name.
            view.setTag(itemNames[position]);

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String section = (String) view.getTag();
            profileItemClicked(section, view, position, id, parent, false);
        }
    }


    public void profileItemClicked(String section, View view, int position, long id, AdapterView<?> profileListView, boolean closedrawer) {
        // Whatever the section or flag, this version only closes the drawer.
        profileDrawer.closeDrawer(Gravity.LEFT);
    }


    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the custom title view rather than the hidden action bar; this needs
        // createCustomActionBar to have run first, or upperCenterText is still null.
        upperCenterText.setText(title);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
