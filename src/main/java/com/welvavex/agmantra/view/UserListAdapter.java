package com.welvavex.agmantra.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welvavex.agmantra.entity.User;

import java.util.List;

/**
 * Adapter showing users (name and user name) found by a search; setItems shows a new result.
 */
public class UserListAdapter extends BaseAdapter {

    private List<User> items;
    private final Activity activity;

    /** A null list counts as empty. */
    public UserListAdapter(Activity activity, List<User> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setItems(List<User> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        User user = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(user.getFirstName() + " " + user.getLastName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(user.getUsername());
        return row;
    }
}
