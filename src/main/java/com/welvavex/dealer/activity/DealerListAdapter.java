/*
 * Binds a list of NearbyDealer objects to rows showing the name, a city/state/country line, the
 * converted distance and a favorite toggle. The distance unit and the toggle's typeface are read
 * once in the constructor. Each bind attaches a fresh click listener that flips the dealer's
 * favorite flag, hands the change to DealerManager and redraws the list. A helper also assembles a
 * four-state marker drawable through DealerMapActivity's drawable factories.
 */
package com.welvavex.dealer.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.NearbyDealer;
import com.welvavex.dealer.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.view.FontLoader;
import com.welvavex.units.UnitFormatter;

import java.util.List;

public class DealerListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private String distanceUnit = null;	
	private Typeface typeface = null;
	/**
	 * Can be null or replaced through setDealers; getCount reports 0 for null.
	 */
	private List<NearbyDealer> dealers;
	private Activity activity;

	public DealerListAdapter(List<NearbyDealer> dealers, Activity activity) {
		this.dealers = dealers;
		this.activity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		distanceUnit = UnitFormatter.getDistanceUnit(activity.getApplicationContext());
		typeface = FontLoader.getTypeface(WelvavexBaseApplication.RESELLER_FONT_FILE, activity);
	}

	@Override
	public int getCount() {
		return dealers != null ? dealers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return dealers != null && position < dealers.size() ? dealers.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so an id does not stay with a dealer when the list is
		// replaced.
		return position;
	}
	
	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the rows to redraw.
	 */
	public void setDealers(List<NearbyDealer> dealers) {
		this.dealers = dealers;
	}

    /**
     * Requires the adapter's activity to be a DealerMapActivity, since it casts to it. All four
     * variants render the same label with the same size, typeface and background and differ only
     * in font color. createStateDrawable combines the regular, selected, favorite and
     * selected-favorite variants into one drawable.
     */
    private Drawable buildMarkerDrawable(int labelLabel, int width, int height, int size,
                                         Typeface tf, int bgColor, int fontColor) {
        DealerMapActivity dma = (DealerMapActivity)activity;
        Drawable marker = null;
        
        Drawable regularMarker = dma.createTextDrawable(new String[] {dma.getString(labelLabel)},
                dma, width, height,
                new int[] {size}, new int[] {fontColor}, tf, new int[] {2},
                bgColor, -1, -1, false, 0, 0);                

        Drawable selectedMarker = dma.createTextDrawable(new String[] {dma.getString(labelLabel)},
                dma, width, height,
                new int[] {size}, new int[] {dma.getResources().getColor(R.color.welvavex_yellow)}, tf,
                new int[] {2},
                bgColor, -1, -1, false, 0, 0);

        Drawable regularFavMarker = dma.createTextDrawable(new String[] {dma.getString(labelLabel)},
                dma, width, height,
                new int[] {size}, new int[] {-1258431}, tf, new int[] {2},
                bgColor, -1, -1, false, 0, 0);

        Drawable selectedFavMarker = dma.createTextDrawable(new String[] {dma.getString(labelLabel)},
                dma, width, height,
                new int[] {size}, new int[] {-4232448}, tf, new int[] {2},
                bgColor, -1, -1, false, 0, 0);

        marker = dma.createStateDrawable(regularMarker, selectedMarker, regularFavMarker, selectedFavMarker);
        
        return marker;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (dealers != null && dealers.size() >= position) {
			NearbyDealer dealer = dealers.get(position);
			// Recycled rows are reused as they are; every field below is rewritten, so no value
			// from a previous dealer remains.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.activity_dealer_list_item, parent, false);
			}

			TextView name = (TextView) convertView.findViewById(R.id.dealer_name);
			TextView address = (TextView) convertView.findViewById(R.id.address);
			TextView distance = (TextView) convertView.findViewById(R.id.distance);
			ToggleButton favorite = (ToggleButton) convertView.findViewById(R.id.btn_favorite);
			favorite.setTypeface(typeface);

			// Parts are added only when non-empty, with ", " before state and country: city
			// Toledo, state OH and country US give Toledo, OH, US.
			StringBuffer addr = new StringBuffer();
			if (dealer.getCity() != null && dealer.getCity().length() != 0) {
				addr.append(dealer.getCity());
			}
			if (dealer.getState() != null && dealer.getState().length() != 0) {
				addr.append(", ").append(dealer.getState());
			}
			if (dealer.getCountry() != null && dealer.getCountry().length() != 0) {
				addr.append(", ").append(dealer.getCountry());
			}
			name.setText(dealer.getName());
			address.setText(addr);
			// The raw distance is converted to the user's unit and formatted by
			// DateFormatter.formatDecimal with 2 as its first argument. The unit string read in
			// the constructor is then appended.
			distance.setText(DateFormatter.formatDecimal(2, UnitFormatter.convertDistance(activity.getApplicationContext(), dealer.getDistance())) + distanceUnit);
			favorite.setChecked(dealer.getFavorite());
			// A new listener on each bind keeps the stored position matched to the dealer now
			// shown in this recycled row.
			favorite.setOnClickListener(new FavoriteClickListener(position, this));
		}
		return convertView;
	}

	/**
	 * Toggles the favorite for the row position captured when the row was bound.
	 */
	private class FavoriteClickListener implements View.OnClickListener {
		private int position;
		private DealerListAdapter adapter = null;

		public FavoriteClickListener(int position, DealerListAdapter adapter) {
			this.position = position;
			this.adapter = adapter;
		}

		@Override
		public void onClick(View view) {
			// Checked again at click time because the list may have been replaced or shortened
			// since binding.
			if (dealers != null && position < dealers.size()) {
				NearbyDealer dealer = dealers.get(position);
				final DealerManager dealerManager = DealerManager.getInstance(activity.getApplicationContext());
				if (dealer != null) {
					// The in-memory flag is flipped before updateFavorite is called, and
					// notifyDataSetChanged then redraws the toggle from that flag.
					boolean isFavorite = !dealer.getFavorite();
					dealer.setFavorite(isFavorite);
					dealerManager.updateFavorite(dealer.getId(), activity);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
