/*
 * Abstract fragment base whose subclasses receive a found Place and a notice when they are shown.
 */
package com.torletor.utility;

import android.support.v4.app.Fragment;

import com.google.android.gms.location.places.Place;

public abstract class UtillFragment extends Fragment{

	public abstract void placeFound(Place place);
	
	public abstract void fragmentVisible();
}
