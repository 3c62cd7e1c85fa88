/*
 * Opens DealerDetailsActivity for a dealer found in DealerDataCache after the daily update. It
 * checks that the call, mail and web buttons start dial, send-to and view intents carrying that
 * dealer's number, address and site. It then marks the dealer as a favorite and waits for the
 * favorite thread. Finally it raises the reseller version so the next update downloads the data
 * again, and expects the favorite to be kept.
 */
package com.welvavex.dealer.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.DealerUpdateTest;
import com.welvavex.dealer.R;
import com.welvavex.dealer.model.DealerInfo;
import com.welvavex.dealer.store.DealerDataCache;
import com.welvavex.mobile.android.util.DateFormatter;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DealerDetailsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        DealerUpdateTest.forgetDealers();
    }

    @Test
    public void detailsCallMailOpenTheSiteAndKeepAFavoriteAcrossAnUpdate() throws Exception {
        Map<String, Object> reseller = DealerUpdateTest.useStubDealers(app);
        // Creating the manager with no data schedules the alarm that runDailyUpdate fires.
        DealerManager.getInstance(app);
        DealerUpdateTest.runDailyUpdate(app);
        DealerInfo angola = DealerDataCache.getInstance(app).searchDealers("Angola", false).get(0);
        // The dealer's id goes in as the dealerID extra. setup takes the activity through create,
        // start and resume so that its views can be clicked.
        DealerDetailsActivity activity = Robolectric.buildActivity(DealerDetailsActivity.class,
                new Intent(app, DealerDetailsActivity.class).putExtra("dealerID", angola.getId())).setup().get();
        ShadowActivity screen = shadowOf(activity);
        activity.findViewById(R.id.dealer_call).performClick();
        Intent call = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("+1 260 555 0102", call.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.dealer_mail).performClick();
        Intent mail = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("info@angolaag.example", mail.getData().getSchemeSpecificPart());
        activity.findViewById(R.id.dealer_web).performClick();
        // getNextStartedActivity takes started intents off the shadow's queue in order, so each
        // click is checked against the intent it produced.
        assertEquals("https://angolaag.example", screen.getNextStartedActivity().getDataString());

        activity.findViewById(R.id.btn_favorite).performClick();
        Thread favorite = DateFormatter.getThread("updateDealerFavorite thread");
        if (favorite != null) {
            favorite.join(20000);
        }
        // Version 3 would not be downloaded again, so raising it to 4 makes the update replace the
        // data on which the favorite was set.
        reseller.put("version", 4L);
        DealerUpdateTest.runDailyUpdate(app);
        assertEquals("Angola Ag Center", DealerDataCache.getInstance(app).getFavorites().get(0).getName());
    }
}
