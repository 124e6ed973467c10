/*
 * Lists the names of an event's participants. onCreate reads the Event from the "EVENT" argument.
 * onCreateView passes its member list to TwistDb.getAllUser and shows the returned users' names in
 * a plain list, in the order they are returned.
 */
package com.elvadex;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.location.places.Place;
import com.torletor.entity.Event;
import com.torletor.entity.User;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UtillFragment;

import java.util.ArrayList;

/**
 * Lists by name the event's members that are stored locally. Requires an Event under the "EVENT"
 * argument.
 */
public class ParticipantFragment extends UtillFragment {

    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an Event stored under "EVENT"; onCreateView uses it
        // without a null check.
        event = (Event) getArguments().getSerializable("EVENT");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.participant_fragment, container, false);
        ArrayList<String> names = new ArrayList<>();
        // Only users that TwistDb returns for the member ids are shown, so the list can be shorter
        // than the member list.
        for (User user : new TwistDb(getActivity()).getAllUser(event.getMembersArrayList())) {
            names.add(user.getName());
        }
        ListView participantList = (ListView) view.findViewById(R.id.participantList);
        // The stock single-line row layout shows each name as plain text.
        participantList.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        return view;
    }

    @Override
    public void fragmentVisible() {
        // Set when the fragment becomes visible, not in onResume.
        getActivity().setTitle("Participants");
    }

    @Override
    public void placeFound(Place place) {

    }
}
