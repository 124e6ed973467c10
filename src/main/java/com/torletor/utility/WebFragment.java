package com.torletor.utility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elvadex.R;
import com.google.android.gms.location.places.Place;

import java.util.Locale;

/**
 * Shows one of the app's local pages; the tag names the page, e.g. "About us" shows
 * assets/about_us.html.
 */
public class WebFragment extends UtillFragment {

	private String tag;

	/** The page goes in the arguments, so that a recreated fragment shows it again. */
	public void setTag(String tag) {
		Bundle arguments = new Bundle();
		arguments.putString("tag", tag);
		setArguments(arguments);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tag = getArguments().getString("tag");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.web_fragment, container, false);
		WebView webView = (WebView) view.findViewById(R.id.webView);
		webView.loadUrl("file:///android_asset/" + tag.toLowerCase(Locale.US).replace(' ', '_') + ".html");
		return view;
	}

	@Override
	public void fragmentVisible() {
		getActivity().setTitle(tag);
	}

	@Override
	public void placeFound(Place place) {

	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(tag);
	}
}
