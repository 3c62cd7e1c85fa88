package com.welvavex.agmantra.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter of country names; each row is the given layout, whose root is a TextView.
 */
public class CountryAdapter extends ArrayAdapter<String> {

    public CountryAdapter(Context context, int layoutResId, List<String> names) {
        super(context, layoutResId, names);
    }
}
