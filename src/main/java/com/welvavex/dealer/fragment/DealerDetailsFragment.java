package com.welvavex.dealer.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.R;
import com.welvavex.dealer.model.DealerInfo;

/**
 * One dealer's name, address and contacts, with call, mail, web and favorite buttons. Shown by
 * DealerDetailsActivity and, on tablets, as the dealer list's details panel.
 */
public class DealerDetailsFragment extends Fragment implements View.OnClickListener {

	private static final String ID_KEY = "dealerID";
	private transient DealerInfo dealer = null;

	public static DealerDetailsFragment newInstance(long dealerId) {
		DealerDetailsFragment fragment = new DealerDetailsFragment();
		Bundle args = new Bundle();
		args.putLong(ID_KEY, dealerId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dealer_details, container, false);
		for (int id : new int[] { R.id.dealer_call, R.id.dealer_mail, R.id.dealer_web, R.id.btn_favorite }) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setDealerId(getArguments().getLong(ID_KEY, -1));
	}

	/** Shows the dealer with this id (none for -1). */
	public void setDealerId(long dealerId) {
		getArguments().putLong(ID_KEY, dealerId);
		View view = getView();
		if (view == null) {
			return;
		}
		dealer = DealerManager.getInstance(getActivity().getApplicationContext()).getDealerById(dealerId);
		view.setVisibility(dealer == null ? View.GONE : View.VISIBLE);
		if (dealer != null) {
			((TextView) view.findViewById(R.id.dealer_name)).setText(dealer.getName());
			((TextView) view.findViewById(R.id.address)).setText(join(dealer.getLine1(), dealer.getLine2(), dealer.getCity(),
					dealer.getState(), dealer.getPostalCode(), dealer.getCountry()));
			((TextView) view.findViewById(R.id.dealer_contacts)).setText(join(dealer.getPhone(), dealer.getEmail(), dealer.getWebsite()));
			view.findViewById(R.id.dealer_call).setEnabled(dealer.getPhone() != null);
			view.findViewById(R.id.dealer_mail).setEnabled(dealer.getEmail() != null);
			view.findViewById(R.id.dealer_web).setEnabled(dealer.getWebsite() != null);
			((ToggleButton) view.findViewById(R.id.btn_favorite)).setChecked(Boolean.TRUE.equals(dealer.getFavorite()));
		}
	}

	private static String join(String... parts) {
		StringBuilder text = new StringBuilder();
		for (String part : parts) {
			if (part != null && part.length() != 0) {
				text.append(text.length() == 0 ? "" : ", ").append(part);
			}
		}
		return text.toString();
	}

	@Override
	public void onClick(View v) {
		if (dealer == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.dealer_call) {
			dialPhone(dealer.getPhone(), getActivity());
		} else if (id == R.id.dealer_mail) {
			startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", dealer.getEmail(), null)));
		} else if (id == R.id.dealer_web) {
			String site = dealer.getWebsite();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(site.contains("://") ? site : "http://" + site)));
		} else {
			// the store flips the dealer's flag, as the button just did
			DealerManager.getInstance(getActivity().getApplicationContext()).updateFavorite(dealer.getId(), getActivity());
		}
	}

	/** Ends the details screen, handing back the dealer's favorite flag as "isDealerFavorite". */
	public void finishWithResult() {
		Intent result = new Intent();
		result.putExtra("isDealerFavorite", getView() != null && ((ToggleButton) getView().findViewById(R.id.btn_favorite)).isChecked());
		getActivity().setResult(Activity.RESULT_OK, result);
		getActivity().finish();
	}

	/** Opens the dialer with the number. */
	public static void dialPhone(String number, Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
	}
}
