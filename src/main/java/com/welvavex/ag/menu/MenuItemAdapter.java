/*
 * Adapts an array of MenuItem2 to rows inflated from one layout, each showing a title and either
 * an image icon or a text icon. getView reuses a recycled row through the ViewHolder stored as its
 * tag, then chooses which icon view to show from the item's type. The context must be an Activity,
 * because inflation casts it.
 */
package com.welvavex.ag.menu;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvavex.agcore.R;

/**
 * Provides home menu buttons.
 *
 */

public class MenuItemAdapter extends ArrayAdapter {
    protected int layoutResId;
    protected Context context;
    protected MenuItem2[] items = null;

    @Override
    public Object getItem(int index) {
        // Sends the base class's lookup through getMenuItem, so an index past the end of the array
        // gives null instead of an exception.
        return getMenuItem(index);
    }

    public MenuItemAdapter(Context context, int layoutResId, MenuItem2[] listStrings) {
        super(context, layoutResId, listStrings);
        this.layoutResId = layoutResId;
        this.context = context;
        items = listStrings;
    }

    public MenuItem2 getMenuItem(int index) {
        return items != null && items.length > index ? items[index] : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // Throws ClassCastException if the adapter was built with a non-Activity context.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResId, parent, false);

            holder = new ViewHolder();
            holder.iconView = (TextView) row.findViewById(R.id.homemenuicon);
            holder.titleView = (TextView) row.findViewById(R.id.homemenutxt);
            holder.imageView = (ImageView) row.findViewById(R.id.img_homemenuicon);

            // The holder is stored on the row so that later calls receiving it as convertView skip
            // the findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Reads the array directly rather than through getMenuItem, so position must lie within
        // items.
        MenuItem2 curItem = items[position];

        holder.titleView.setText(curItem.getTitle());
        // Both branches set both visibilities because a recycled row may still be showing the
        // other kind of icon.
        if (curItem.getType() == MenuItem2.TYPE_IMAGE) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.GONE);
            holder.imageView.setImageResource(curItem.getImageResId());
        } else {
            holder.imageView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.iconView.setTypeface(curItem.getTypeface());
            // The int overload resolves imageResId as a string resource, usually a glyph drawn in
            // the item's typeface.
            holder.iconView.setText(curItem.getImageResId());
        }

        return row;
    }

    static class ViewHolder {
        private ImageView imageView;
        private TextView iconView;
        private TextView titleView;
    }
}
