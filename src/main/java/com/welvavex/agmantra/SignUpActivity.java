package com.welvavex.agmantra;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welvavex.agmantra.fragment.SignUpFragment;

/**
 * Activity for displaying sign up page
 *
 */
public class SignUpActivity extends ScoutBaseActivity {

    private static final String fragmentTag = SignUpFragment.class.getSimpleName();
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        // The fragment manager keeps fragments when the activity is recreated. The tag lookup
        // below stops a second sign up fragment from being added.
        FragmentManager manager = getSupportFragmentManager();
        
        // Skip fragment creation if it already exists.
        if (manager.findFragmentByTag(fragmentTag) == null) {
            // Create the sign up fragment.
            SignUpFragment signUpFragment = new SignUpFragment();
            
            // Add the sign up fragment to the activity.
            FragmentTransaction trans = manager.beginTransaction();
            // The fragment goes into android.R.id.content, the activity's root content area, so no
            // layout file is needed.
            trans.add(android.R.id.content, signUpFragment, fragmentTag);
            trans.commit();
        }
    }

    /**
     * @see ScoutBaseActivity#getScreenName()
     */
    @Override
    public String getScreenName() {
        return getString(R.string.ScoutScreen_Registration);
    }
}
