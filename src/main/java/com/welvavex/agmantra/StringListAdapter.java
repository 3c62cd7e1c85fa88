/*
 * Shows a list of strings as single-choice dialog rows. Count and items come straight from the
 * list given to the constructor, with a null list treated as empty, and getView inflates the
 * platform single-choice row only for a new view, keeping its label in a ViewHolder tag so a
 * recycled row only needs its text reset.
 */
package com.welvavex.agmantra;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter showing a list of strings as single-choice rows.
 */

public class StringListAdapter extends BaseAdapter {

    /**
     * The displayed strings.
     */
    private List<String> items;
    /**
     * The Activity variable;
     */
    private Activity activity = null;

    /**
     * Constructor for the adapter.
     * 
     * @param propList
     *            the strings to show.
     * @param activity
     *            the activity used to inflate the rows.
     */
    public StringListAdapter(final List<String> propList,
            final Activity activity) {
        // The list is stored as given, not copied.
        items = propList;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(final int position) {
        Object value = null;
        // Returns null for a null list or a position at or past the end.
        if (items != null && (position < items.size())) {
            value = items.get(position);
        }
        return value;
    }

    @Override
    public long getItemId(final int position) {
        // Row ids are the positions themselves.
        return position;
    }

    @Override
    public View getView(final int position, final View view,
            final ViewGroup parent) {
        // Returns null instead of a view for an empty or null list, and for a position at or past
        // the end.
        if ((null == items) || (items != null && items.size() == 0)) {
            return null;
        }

        View convertView = view;
        if (position >= items.size()) {
            return null;
        }
        final String propName = items.get(position);
        // Rows are inflated without a parent, and the holder stored in the tag lets a recycled
        // view skip the findViewById lookup.
        if (convertView == null) {
            final LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice,
                    null);
            final ViewHolder viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView
                    .findViewById(android.R.id.text1);
            viewHolder.label.setText(propName);
            convertView.setTag(viewHolder);
        } else {
            final ViewHolder holder = (ViewHolder) convertView.getTag();
            holder.label.setText(propName);
        }
        return convertView;
    }

    private class ViewHolder {
        private TextView label = null;
    }
}
