/*
 * Dialog-style settings screen with one toggle that turns the base class's list on or off, and
 * that returns the toggle state and the list index to the settings screen. The flag arrives in
 * EXTRA_AUTO_CLOSE, drives isListEnabled, and changes on each toggle tap, which then rebuilds the
 * list through setupList. Pressing back and touching outside the dialog both go through
 * finishWithSelection, which puts "index" and the toggle state into a RESULT_OK intent and
 * finishes.
 */
package com.welvavex.agmantra;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.welvavex.ag.settings.SettingsActivity;
import com.welvavex.ag.settings.SettingsDialogActivity;

public class AutoCloseBoundaryActivity extends SettingsDialogActivity
{
    public static final String EXTRA_AUTO_CLOSE = "auto_close";

    /**
     * Starts false, so a missing extras bundle leaves the list disabled.
     */
    private transient boolean autoClose = false;
    private transient ToggleButton toggleButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // autoClose is set before super.onCreate runs, so isListEnabled reports the passed value
        // from the start of base setup.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            autoClose = extras.getBoolean(EXTRA_AUTO_CLOSE);
        }

        super.onCreate(savedInstanceState);

        toggleButton = (ToggleButton)findViewById(R.id.toggle_autocloseboundary);
        toggleButton.setChecked(autoClose);
        toggleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag mirrors the toggle's new state; setupList then redraws the list so it
                // follows isListEnabled.
                if (toggleButton.isChecked())
                {
                    autoClose = true;
                }
                else
                {
                    autoClose = false;
                }
                setupList();
            }
        });
    }

    @Override
    protected boolean isListEnabled()
    {
        return autoClose;
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.settings_auto_close;
    }

    @Override
    protected void finishWithSelection()
    {
        // Set up the return intent for the calling activity
        Intent returnIntent = new Intent(this, SettingsActivity.class);
        // selectedIndex is kept by the base class; the caller reads it back under the "index" key.
        returnIntent.putExtra("index", selectedIndex);

        ToggleButton toggleButton = (ToggleButton)findViewById(R.id.toggle_autocloseboundary);
        // The toggle is read again here rather than using autoClose, so the returned value is
        // whatever the button shows at exit.
        returnIntent.putExtra(EXTRA_AUTO_CLOSE, toggleButton.isChecked());

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = false;
        // Only the first back event is handled, so holding the key does not call
        // finishWithSelection again for each repeat.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
        {
            finishWithSelection();
            ret = true;
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void onClick(View sourceView)
    {
        switch (sourceView.getId())
        {
        case R.id.toggle_autocloseboundary:
            autoClose = true;
            setupList();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Take this opportunity to see if the user tapped outside the dialog and close it if they
        // did.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int)ev.getX(), (int)ev.getY()))
        {
            // Only ACTION_DOWN finishes, so one outside gesture ends the dialog once; the event is
            // still passed on below either way.
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
            {
                finishWithSelection();
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
