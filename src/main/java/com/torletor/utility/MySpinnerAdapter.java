/*
 * An ArrayAdapter of strings that, when it is also set as the spinner's item-selected listener,
 * records the last selected position for getSelectedPos; the position reads 0 until the first
 * selection callback, and onNothingSelected leaves it unchanged.
 */
package com.torletor.utility;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter that is also the spinner's selection listener and keeps the selected position.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> implements AdapterView.OnItemSelectedListener {

    private int selectedPos;

    public MySpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    public int getSelectedPos() {
        return selectedPos;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedPos = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
