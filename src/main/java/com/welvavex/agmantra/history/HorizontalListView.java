package com.welvavex.agmantra.history;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that lays out its adapter's item views side by side in one row and scrolls them
 * sideways; it lays them out again whenever the adapter's data changes.
 */
public class HorizontalListView extends HorizontalScrollView {

	private final LinearLayout row;
	private ListAdapter adapter = null;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		row = new LinearLayout(context);
		addView(row);
	}

	public ListAdapter getListAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fill();
	}

	/** One item view for each of the adapter's items, in order; the adapter may reuse the views shown. */
	private void fill() {
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			View shown = row.getChildAt(i);
			View view = adapter.getView(i, shown, row);
			if (view != shown) {
				if (shown != null) {
					row.removeViewAt(i);
				}
				row.addView(view, i);
			}
		}
		if (row.getChildCount() > count) {
			row.removeViews(count, row.getChildCount() - count);
		}
	}

	/** Scrolls on with the speed of a fling (one that started on an item). */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		fling((int) -velocityX);
		return true;
	}
}
