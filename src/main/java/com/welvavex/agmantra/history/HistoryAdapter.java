package com.welvavex.agmantra.history;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.agmantra.FarmMapActivity;
import com.welvavex.agmantra.R;
import com.welvavex.agmantra.model.Task;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.Date;
import java.util.List;

/**
 * Adapter to populate history task list
 *
 */
public class HistoryAdapter extends BaseAdapter {
	// Task type values

	public static final int FLAG = 0;
	/**
	 * Codes compared against Task.getType() in getTypeLabelRes; each one picks the label drawn on
	 * the type icon.
	 */
	public static final int AREA_ICON = 1;
	public static final int LINE_ICON = 2;
	public static final int LINE_AREA = 3;
	public static final int FLAG_AREA = 4;
	public static final int FLAG_LINE = 5;
	public static final int FLAG_LINE_AREA = 6;
	/**
	 * CANCEL is the only negative code.
	 */
	public static final int CANCEL = -1;

	// Have reference to host activity context
	private FarmMapActivity activity = null;

	// Have reference to list of items (tasks) that must be rendered on
	// HorizontalListView(HistoryList)
	private List<Task> items;

	// Have reference to the typeface used when drawing the task type icon
	private Typeface typeface = null;

	// Have reference to List view that is backing this adapter
	private HorizontalListView horizontalList = null;

	/**
	 * Constructor
	 *
	 */
	public HistoryAdapter(FarmMapActivity activityArg, List<Task> itemsArg,
			HorizontalListView horizontalListArg) {
		// The activity must be non-null, since the icon typeface is read from it here and then
		// kept for the adapter's lifetime.
		this.activity = activityArg;
		this.items = itemsArg;
		this.horizontalList = horizontalListArg;
		this.typeface = activity.getAppTypeface();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list can be attached before any tasks are set.
		return items == null ? 0 : items.size();
	}

	/**
	 * Swaps the list by reference and redraws; later edits to the same list need their own
	 * notifyDataSetChanged.
	 */
	public void setItems(List<Task> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		return (items != null && items.size() > position ? items.get(position)
				: null);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever the list changes.
		return position;
	}

	/**
	 * Custom View Holder that caches reference to view in the list.
	 * 
	 * 
	 */
	private static final class ViewHolder {
		private TextView title;
		private TextView cropSeason;
		private TextView endTime;
		private ToggleButton typeToggle;
	}

	/**
	 * Get view of each item in list. when it does for first time, inflate a
	 * layout (history item) and initialize view holder object.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled row already holds its ViewHolder in its tag, so inflation and view lookups
		// happen only for new rows.
		if (convertView == null) {
			final LayoutInflater inflater = LayoutInflater.from(parent
					.getContext());
			convertView = inflater.inflate(R.layout.history_list_item, parent,
					false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.task_title);
			viewHolder.cropSeason = (TextView) convertView
					.findViewById(R.id.task_cropseason);
			viewHolder.endTime = (TextView) convertView
					.findViewById(R.id.task_endtime);
			viewHolder.typeToggle = (ToggleButton) convertView
					.findViewById(R.id.task_type);
			convertView.setTag(viewHolder);
		}

		ViewHolder viewHolder = (ViewHolder) convertView.getTag();

		// Expects a non-null list and an in-range position, which holds for positions below
		// getCount.
		Task task = items.get(position);

		if (Build.VERSION.SDK_INT >= 11) {
			// render the toggle button with a software layer
			viewHolder.typeToggle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The icon is rebuilt on every bind because a recycled row may now show a task of another
		// type.
		viewHolder.typeToggle.setBackgroundDrawable(createTypeDrawable(getTypeLabelRes(task)));

		if (Build.VERSION.SDK_INT >= 11) {
			viewHolder.typeToggle.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		// The checked state is read from the task, not the view, so a recycled row never keeps the
		// previous task's selection.
		viewHolder.typeToggle.setChecked(task.selected);

		// A new listener per bind ties clicks to this position's task and replaces the one left on
		// a recycled row.
		viewHolder.typeToggle.setOnClickListener(new ToggleClickListener(task,
				this));
		// Override the onTouch to have fling effect on toggle button
		final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(activity,
				new GestureListener());
		// Touches go only through the gesture detector; onDown returns false, so the toggle still
		// handles its own click.
		viewHolder.typeToggle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				return gestureDetector.onTouchEvent(arg1);
			}
		});

		// The crop season line is collapsed when the task has none.
		if (task.getCropSeason() == null) {
			viewHolder.cropSeason.setVisibility(View.GONE);
		} else {
			viewHolder.cropSeason.setVisibility(View.VISIBLE);
		}
		viewHolder.cropSeason.setText(task.getCropSeason());

		// The end time is taken as epoch milliseconds.
		viewHolder.endTime.setText(DateFormatter.formatDate(
				new Date(task.getEndTime()), activity));
		viewHolder.title.setText(task.getTitle());
		if (!WelvavexBaseActivity.isProVersion(activity)) {
			viewHolder.title.setVisibility(View.GONE);
			viewHolder.cropSeason.setVisibility(View.GONE);
		} else {
			viewHolder.title.setVisibility(View.GONE);
			viewHolder.cropSeason.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Class to override onTouch event to make fling effect on toggle button
	 * 
	 * 
	 */
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false; // if we set return value false from each of these
							// methods, then it will not intercept any touch
							// events.

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Forward the fling to the HorizontalListView so that it slides
			// when the fling starts on the toggle button.
			return horizontalList.onFling(e1, e2,
					velocityX, velocityY);
		}

	}

	/**
	 * Get String label resource id for the task type.
	 *
	 */
	public int getTypeLabelRes(Task task) {
		// Stays 0 for any code without a case, so only tasks with one of the codes above should be
		// passed.
		int iconString = 0;
		switch (task.getType()) {
		case FLAG:
			iconString = R.string.f_flag;
			break;
		case AREA_ICON:
			iconString = R.string.f_area_icon;
			break;
		case LINE_ICON:
			iconString = R.string.f_line_icon;
			break;
		case LINE_AREA:
			iconString = R.string.f_line_area;
			break;
		case FLAG_AREA:
			iconString = R.string.f_flag_area;
			break;
		case FLAG_LINE:
			iconString = R.string.f_flag_line;
			break;
		case FLAG_LINE_AREA:
			iconString = R.string.f_flag_line_area;
			break;
		case CANCEL:
			iconString = R.string.f_cancel_btn;
			break;
		}
		return iconString;
	}

	/**
	 * Draw type icon based on label string resource
	 */
	private Drawable createTypeDrawable(int typeLabelRs) {
		// Dimensions are truncated to whole pixels; the icon is square, imageSize by imageSize.
		int imageSize = (int) activity.getResources().getDimension(
				R.dimen.image_size);

		int fontSize = (int) activity.getResources().getDimension(
				R.dimen.offset_innertext_size);
		return buildIcon(typeLabelRs, imageSize, imageSize, fontSize, typeface,
				activity.getResources().getColor(R.color.welvavex_blue), activity
						.getResources().getColor(android.R.color.white));
	}

	private Drawable buildIcon(int resTxtId, int width, int height,
			int fontSize, Typeface font, int fillColor, int txtColor) {

		// Shared by all four states; only the text colour, the colour after fillColor and the last
		// colour differ between them.
		final int TEXT_ALIGN_ID = 2;
		final int STROKE_FLAG = 1;
		final float TEXT_SIZE = 10;
		final float SHADOW_RADIUS = 2;
		final float SHADOW_DXY = 1;

		int strokeWidth = (int) activity.getResources().getDimension(
				R.dimen.circle_border_width);

		int blueColor = activity.getResources().getColor(
				R.color.welvavex_blue);

		Drawable normalState = activity.createTextDrawable(
				new String[] { activity.getString(resTxtId) }, activity,
				width, height, new int[] { fontSize },
				new int[] { txtColor }, font, new int[] { TEXT_ALIGN_ID },
				fillColor, Color.BLACK, STROKE_FLAG, false, strokeWidth, 0.0f,
				true, TEXT_SIZE, SHADOW_RADIUS, SHADOW_DXY, Color.TRANSPARENT);

		Drawable selctedState = activity.createTextDrawable(
				new String[] { activity.getString(resTxtId) }, activity,
				width, height, new int[] { fontSize },
				new int[] { activity.getResources().getColor(
						R.color.welvavex_yellow) }, font, new int[] { TEXT_ALIGN_ID },
				fillColor, blueColor, STROKE_FLAG, false, strokeWidth, 0.0f,
				true, TEXT_SIZE, SHADOW_RADIUS, SHADOW_DXY, Color.BLACK);

		Drawable pressedState = activity.createTextDrawable(
				new String[] { activity.getString(resTxtId) }, activity,
				width, height, new int[] { fontSize },
				new int[] { 0xffeccc41 }, font,
				new int[] { TEXT_ALIGN_ID }, fillColor, blueColor, STROKE_FLAG,
				false, strokeWidth, 0.0f, true, TEXT_SIZE, SHADOW_RADIUS,
				SHADOW_DXY, Color.BLACK);

		Drawable focusState = activity.createTextDrawable(new String[] { activity
				.getString(resTxtId) }, activity, width, height,
				new int[] { fontSize }, new int[] { 0xffbf6b00 }, font,
				new int[] { TEXT_ALIGN_ID }, fillColor, blueColor, STROKE_FLAG,
				false, strokeWidth, 0.0f, true, TEXT_SIZE, SHADOW_RADIUS,
				SHADOW_DXY, Color.TRANSPARENT);

		// States are passed in the order normal, selected, pressed, focus.
		return activity.createStateDrawable(normalState, selctedState, pressedState,
				focusState);
	}

	/**
	 * Stores the toggle state on the task and refreshes the list
	 */
	private class ToggleClickListener implements View.OnClickListener {
		private Task task = null;
		private HistoryAdapter adapter = null;

		public ToggleClickListener(Task taskArg, HistoryAdapter adapterArg) {
			task = taskArg;
			adapter = adapterArg;
		}

		@Override
		public void onClick(View v) {
			ToggleButton button = (ToggleButton) v;
			// Copies the button's new state onto the task so it survives row recycling and later
			// binds.
			task.selected = button.isChecked();
			// Redraws all rows so the toggle is re-bound from task.selected.
			adapter.notifyDataSetChanged();

		}
	}
}
