/*
 * Supplies JobItem rows to an Android list view, each shown with the platform single-choice row
 * layout. getView inflates that layout only when no view is recycled and keeps its text view in a
 * ViewHolder stored as the view tag. bindView then fills it for the position. setItems swaps the
 * backing list and notifies observers so the list redraws. A null list counts as empty.
 */
package com.welvavex.agmantra.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class JobListAdapter extends BaseAdapter {

    private static final class ViewHolder {

        private TextView text;

        private ViewHolder() {
            super();

            text = null;
        }
    }

    private List<JobItem> mItems;
    private LayoutInflater mInflater;
    final Activity activity;

    public JobListAdapter(final List<JobItem> items, final Activity activity) {
        super();

        this.activity = activity;

        mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    public void setItems(final List<JobItem> items) {
        this.mItems = items;

        notifyDataSetChanged();
    }

    public JobItem getJobItem(final int position) {
        return mItems != null ? mItems.get(position) : null;
    }

    @Override
    public Object getItem(final int position) {
        return getJobItem(position);
    }

    /**
     * Every row reports id 0, so callers that need the job id should read
     * getJobItem(position).getId().
     */
    @Override
    public long getItemId(final int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = null;

        LayoutInflater inflater;

        inflater = mInflater;

        if (convertView == null) {
            view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);

            final ViewHolder vh = new ViewHolder();

            vh.text = (TextView)view.findViewById(android.R.id.text1);

            view.setTag(vh);
        } else {
            view = convertView;
        }

        // A recycled view already carries its ViewHolder tag from the inflate branch, so both
        // paths bind the same way.
        bindView(position, (ViewHolder)view.getTag(), mItems);

        return view;
    }

    private void bindView(final int position, final ViewHolder vh, final List<JobItem> items) {
        final JobItem item = items.get(position);

        // For example, a name of North with length 120 shows as "North - 120M". The M is appended
        // whatever the length text holds.
        vh.text.setText(item.getName() + " - " + item.getLength() + "M");
    }
}
