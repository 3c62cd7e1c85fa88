/*
 * Backs a filter list of FilterItem rows, each a checkbox and label, reading from its own items
 * list so that getItem, getCount and getView all agree. Rows are reused through FilterViewHolder
 * tags, and clickable rows get a FilterCheckListener that holds their position. Index 0 is treated
 * as the All entry: setOthersChecked copies All's state to every other row, and
 * setAllOptionChecked unticks All when another row is unticked.
 */
package com.welvavex.agmantra.history.filter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.agmantra.R;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter to populate history list filters
 * 
 */
public class FilterAdapter extends ArrayAdapter {
	private Activity activity = null;

	private LayoutInflater inflater;
	private ListView listView;
	/**
	 * Every read goes through this list. It may be null, and getCount then reports zero rows.
	 */
	private ArrayList<FilterItem> items = null;

	public FilterAdapter(Activity activityArg, ArrayList<FilterItem> itemsArg,
			ListView listView) {
		super(activityArg, R.layout.filteritem, R.id.filterName, itemsArg);
		inflater = LayoutInflater.from(activityArg);
		this.listView = listView;
		this.activity = activityArg;
		this.items = itemsArg;
	}

	@Override
	public Object getItem(int position) {
		return getFilterItem(position);
	}

	@Override
	public int getPosition(Object item) {
		// indexOf relies on equals, which FilterItem does not override, so only the same instance
		// is found. Any other object gives -1.
		return indexOfItem((FilterItem) item);

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FilterItem item = getFilterItem(position);
		// A position past the end yields a null view instead of throwing.
		if (item == null) {
			convertView = null;
		} else {
			CheckBox filterCheckBox = null;
			TextView filterName = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.filteritem, parent,
						false);
				filterName = (TextView) convertView.findViewById(R.id.filterName);
				filterCheckBox = (CheckBox) convertView.findViewById(R.id.filtercheck);
				convertView.setTag(new FilterViewHolder(filterName,
						filterCheckBox));
			} else {
				FilterViewHolder holder = (FilterViewHolder) convertView.getTag();
				filterCheckBox = holder.getCheckBox();
				filterName = holder.getNameView();
			}
			// Only clickable rows get a listener. The stored position lets onClick look the item
			// up again.
			if (item.isClickable()) {
				FilterCheckListener listener = new FilterCheckListener(
						listView, this);
				listener.setPosition(position);
				filterCheckBox.setOnClickListener(listener);
			}
			filterCheckBox.setTag(item);
			convertView.setEnabled(item.isClickable());
			filterName.setEnabled(item.isClickable());
			filterCheckBox.setEnabled(item.isClickable());
			filterCheckBox.setChecked(item.isChecked());
			filterName.setText(item.getLabel());

		}

		return convertView;
	}

	/**
	 * Sets only index 0, the All entry. An empty list is left untouched.
	 */
	public void setAllOptionChecked(boolean checked, ListView list) {
		int totalItemsCount = list.getAdapter().getCount();

		if (totalItemsCount > 0) {
			FilterItem Allitem = (FilterItem) list.getAdapter().getItem(0);
			Allitem.setChecked(checked);
			notifyDataSetChanged();
		}

	}

	/**
	 * Sets every row except index pos. For example, pos 0 with checked true ticks rows 1 to n-1.
	 */
	public void setOthersChecked(boolean checked, ListView list, int pos) {
		int totalItemsCount = list.getAdapter().getCount();
		for (int i = 0; i < totalItemsCount; i++) {
			if (pos != i) {
				FilterItem currentItem = (FilterItem) list.getAdapter().getItem(i);
				currentItem.setChecked(checked);
				notifyDataSetChanged();
			}
		}

	}

	public int indexOfItem(FilterItem item) {
		return items.indexOf(item);
	}

	@Override
	public void clear() {
		// Only the backing list is emptied, and no change notification is sent.
		items.clear();
	}

	@Override
	public void addAll(Collection collection) {
		items.addAll(collection);
	}

	public FilterItem getFilterItem(int index) {
		// An index at or past the size gives null. Unlike getCount, this needs a non-null list.
		return (items.size() <= index ? null : items.get(index));
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	public void setItems(ArrayList<FilterItem> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	private class FilterCheckListener implements View.OnClickListener {
		private ListView listView = null;

		private FilterAdapter adapter = null;
		private int position = -1;

		public ArrayList<FilterItem> getItems() {
			return items;
		}

		private FilterCheckListener(ListView listViewArg,
				FilterAdapter adapterArg) {
			this.listView = listViewArg;
			this.adapter = adapterArg;
		}

		public void setPosition(int pos) {
			this.position = pos;
		}

		public int getPosition() {
			return position;
		}

		@Override
		public void onClick(View view) {
			final CheckBox cbox = (CheckBox) view;
			FilterItem clickItem = (FilterItem) cbox.getTag();
			// Only rows in filterlist1 react. If the row's value is ALL_FLAG, the box's new state
			// goes to every other row, skipping the item's own stored position. Any other row
			// follows its box, and unticking it also unticks All.
			switch (listView.getId()) {

			case R.id.filterlist1:
				FilterItem currentItem = adapter.getFilterItem(position);
				if (currentItem.getValue().equals(HistoryFeatureFilter.ALL_FLAG)) {
					setOthersChecked(cbox.isChecked(), listView,
							currentItem.getPosition());
					currentItem.setChecked(cbox.isChecked());
				} else {
					currentItem.setChecked(cbox.isChecked());
					if (!cbox.isChecked()) {
						setAllOptionChecked(cbox.isChecked(), listView);
					}
				}

				break;

			}

		}

	}
}
