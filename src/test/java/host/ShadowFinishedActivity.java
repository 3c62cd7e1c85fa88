package host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's activities: as on Android, an activity hands back the result it had when it
 * finished; a result set after finish() (an alert's dismiss after its button) is not delivered.
 */
@Implements(Activity.class)
public class ShadowFinishedActivity extends ShadowActivity {

    @Implementation
    protected void setResult(int resultCode) {
        if (!realActivity.isFinishing()) {
            super.setResult(resultCode);
        }
    }

    @Implementation
    protected void setResult(int resultCode, Intent data) {
        if (!realActivity.isFinishing()) {
            super.setResult(resultCode, data);
        }
    }
}
