package com.torletor.utility;

import android.support.v4.app.Fragment;

public class LocationFragment extends Fragment {

    public LocationFragment() {
        // Required empty public constructor
    }
}
