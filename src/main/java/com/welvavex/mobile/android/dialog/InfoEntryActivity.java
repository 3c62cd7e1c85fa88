/*
 * Shows one dialog with a text field configured from intent extras and hands the entry back to the
 * caller as the activity result. onCreate calls showDialog(1), which leads to onCreateDialog. That
 * method reads the label, initial text, hint, entry mode and the class name for the result intent.
 * It then sets the field's input type, key listener and length filter according to the mode. OK
 * returns the trimmed text with RESULT_OK, while cancel and any dismissal go through
 * checkGpsPrompt, which returns the original text with RESULT_CANCELED.
 */
package com.welvavex.mobile.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.text.method.QwertyKeyListener;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.projectcore.R;

public class InfoEntryActivity extends WelvavexBaseActivity implements DialogInterface.OnDismissListener{

	/**
	 * The same key carries the initial text passed in and the text returned in the result.
	 */
	public static final String KEY_ENTRY_TEXT = "entrytxt";
	public static final String KEY_ENTRY_NAME = "entryname";
	public static final String KEY_HINT = "hint";
	public static final String KEY_ENTRY_MODE = "entry_mode";
	public static final String KEY_RETURN_ACTIVITY = "returnactivity";
	
	/**
	 * The mode comes from KEY_ENTRY_MODE; any other value, including the default -1, leaves the
	 * field's input type and key listener as the layout defines them.
	 */
	public static final int MODE_TEXT = 0;
	public static final int MODE_URL = 1;
	public static final int MODE_NUMBER = 2;
	
	public static final String KEY_DATA_MODE = "datamode";
	
	/**Activity name to be invoked on selection of ok button*/
    private Class<?> returnActivity = null;
    
    /**Text entry field*/
    private EditText entryField = null;
    
    /**input mode of the entry field*/ 
    private transient int entryMode = -1;
    
    /**entry Value**/
    private String entryValue = null;
 
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		final View layout = getLayoutInflater().inflate(R.layout.newentity, null);
		
		// Set the custom layout to the builder
		builder.setView(layout);
		
		// The listener is kept in a variable so the show listener below can call it in place of
		// the button's default click handling.
		final DialogInterface.OnClickListener okListener =
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
						String entryTxt = entryField.getText().toString().trim();
						// URL mode accepts an empty entry; the other modes need at least one
						// non-space character, e.g. "  " trims to "" and shows a toast instead of
						// finishing.
						if(entryMode == MODE_URL || 
								entryTxt.length() > 0){	
							Intent intentData = new Intent(InfoEntryActivity.this, returnActivity);							
							intentData.putExtra(KEY_ENTRY_TEXT, entryTxt);
							setResult(RESULT_OK, intentData);
							InfoEntryActivity.this.finish();								
						}
						else {
							Toast.makeText(InfoEntryActivity.this, InfoEntryActivity.this.getString(
			        					R.string.entervalid), Toast.LENGTH_LONG).show();
						}		
					}
				};
		builder.setPositiveButton(android.R.string.ok, okListener);
			
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						checkGpsPrompt();		  		
					
					}
				});
		
		// Every step that configures the field sits inside this check; the dialog itself is built
		// either way.
		Bundle mapMemParams = getIntent().getExtras();
		if(mapMemParams != null){
			final String entryMsg = mapMemParams.getString(KEY_ENTRY_NAME);			
			String entryTxt = mapMemParams.getString(KEY_ENTRY_TEXT);
			String activityName = mapMemParams.getString(KEY_RETURN_ACTIVITY);
			String hint = mapMemParams.getString(KEY_HINT);
			
			try {
				// A class that cannot be found is only printed, and returnActivity stays null.
				returnActivity = Class.forName(activityName);
			} catch (ClassNotFoundException e) {				
				e.printStackTrace();
			}
			
						
			final TextView etxt = (TextView)layout.findViewById(R.id.entertext);
			etxt.setText(entryMsg);
			entryValue = entryTxt;
			entryField = (EditText)layout.findViewById(R.id.ednewvalue);
			// The default of -1 matches none of the cases below.
			entryMode = mapMemParams.getInt(KEY_ENTRY_MODE, -1);
						
			switch(entryMode){
				case MODE_URL:{
					
					// setting max length filter to 80
					InputFilter[] inputFilterArray = new InputFilter[1];
					// The 80-character cap applies only in URL mode.
					inputFilterArray[0] = new InputFilter.LengthFilter(80);
					entryField.setFilters(inputFilterArray);
					
					//Setting the Sub Title 
					TextView txtSubTitle = (TextView)layout.findViewById(R.id.infotxt);
					txtSubTitle.setVisibility(View.VISIBLE);
					txtSubTitle.setText(getString(R.string.dnt_eg)
							+ getString(R.string.dnt_example_URL));
					entryField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_URI);
					entryField.setKeyListener(QwertyKeyListener.getInstance(false,
	    					  	TextKeyListener.Capitalize.NONE));
					
					break;
				}
				
				case MODE_TEXT:{					
					entryField.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					entryField.setKeyListener(QwertyKeyListener.getInstance(false,
	    					  	TextKeyListener.Capitalize.NONE));
					
					break;
				}
				
				case MODE_NUMBER:{
					entryField.setInputType(InputType.TYPE_CLASS_NUMBER | 
							InputType.TYPE_NUMBER_FLAG_SIGNED);
					// Only digits and a minus sign are accepted, so -12 can be typed but not a
					// decimal point.
					entryField.setKeyListener(DigitsKeyListener.getInstance("0123456789-"));
					break;
				}					
			} //end switch case
			
			entryField.setEnabled(true);
			if(hint != null){//set hint
				entryField.setHint(hint);
			}
			// The text is set after the filters, so in URL mode a longer initial text is cut to 80
			// characters.
			entryField.setText(entryTxt);
			entryField.setSelectAllOnFocus(true);
			InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.showSoftInput(entryField, InputMethodManager.SHOW_IMPLICIT);				
		}//end if
		
		// A dismissal by any route, such as back or an outside tap, reports a cancel with the
		// original text.
		builder.setOnDismissListener(this);
		
		final AlertDialog alert = builder.create();
		// The OK button keeps the dialog open on invalid input so the entry can be corrected.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The button exists only once the dialog is shown, hence this runs in onShow;
				// replacing its listener stops the automatic dismiss an AlertDialog performs after
				// a positive click.
				alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								okListener.onClick(alert, DialogInterface.BUTTON_POSITIVE);
							}
						});
			}
		});
		return alert;
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//Remove title bar	    
		requestWindowFeature(Window.FEATURE_NO_TITLE);

	    super.onCreate(savedInstanceState);
	    
	    // onCreateDialog ignores the id, so 1 simply requests the single dialog.
	    showDialog(1); 
	}
	
	@Override
	protected int getRootViewId() {
		return R.layout.newentity;
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
	}
	
	/**
	 * The caller gets back the text it passed in (entryValue), not what was typed, together with
	 * RESULT_CANCELED.
	 */
	private void checkGpsPrompt(){		
		Intent intentData = new Intent(InfoEntryActivity.this, returnActivity);
		intentData.putExtra(KEY_ENTRY_TEXT, entryValue);
		setResult(RESULT_CANCELED, intentData);			
		InfoEntryActivity.this.finish();		
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		checkGpsPrompt();
		Log.d("test","on dismiss called");
		
	}
	
}
