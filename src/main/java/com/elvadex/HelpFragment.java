package com.elvadex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.location.places.Place;
import com.torletor.utility.UtillFragment;

/**
 * First screen of a new user: a short help text and a button that goes on to the login.
 */
public class HelpFragment extends UtillFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.help_fragment, container, false);
		Button next = (Button) view.findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SplashActivity) getActivity()).checkName();
			}
		});
		return view;
	}

	@Override
	public void fragmentVisible() {

	}

	@Override
	public void placeFound(Place place) {

	}
}
