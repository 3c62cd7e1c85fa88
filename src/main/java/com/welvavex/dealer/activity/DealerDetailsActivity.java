/*
 * Shows one dealer's details in a window anchored to the bottom right. The dealer id from the
 * launching intent builds a DealerDetailsFragment, and a press outside the window closes it
 * through the fragment's finishWithResult.
 */
package com.welvavex.dealer.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.MotionEvent;

import com.welvavex.dealer.R;
import com.welvavex.dealer.fragment.DealerDetailsFragment;

public class DealerDetailsActivity extends DealerBaseActivity {

    public static final String EXTRA_DEALER_ID = "dealerID";
    private transient DealerDetailsFragment detailsFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setGravity(Gravity.BOTTOM | Gravity.RIGHT);
		// should be set by previous activity
		Intent intent = getIntent();
        // -1 is the fallback when the extra is absent; in that case no fragment is added and the
        // activity finishes.
        long dealerId = intent.getLongExtra(EXTRA_DEALER_ID, -1);
        if(dealerId != -1){
        	detailsFragment = DealerDetailsFragment.newInstance(dealerId);
        	FragmentManager fm = getSupportFragmentManager();
        	fm.beginTransaction()
        	.add(android.R.id.content, detailsFragment)
        	.commit();
        }else{
        	// it shouldn't happen, but check proactively
        	finish();
        }
	}

	@Override
	public String getScreenName() {
        return getString(R.string.ResellerScreen_DetailsView);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect dialog_bounds = new Rect();
		getWindow().getDecorView().getHitRect(dialog_bounds);
		// Only a touch-down outside the decor view's hit rectangle closes the screen; the event is
		// still passed on to super either way.
		if (!dialog_bounds.contains((int) ev.getX(), (int) ev.getY()))
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				detailsFragment.finishWithResult();
			}
		return super.dispatchTouchEvent(ev);
	}
	
}
