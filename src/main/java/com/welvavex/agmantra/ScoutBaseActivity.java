/*
 * Shared base for the app's screens. onCreate gathers the app-wide singletons and takes the
 * organization id from the launching intent, falling back to the session. The alert helpers all
 * launch AlertDialogActivity for a result, and onActivityResult dispatches on request codes: 29
 * for exit, 100 for splash, 101 for settings and 102 for an organization pick. onResume sets up
 * the drawer and registers the data receiver while a refresh is pending, and onPause unregisters
 * it, so the two must stay paired. The drawing overrides render text over an optional circle or
 * rounded rectangle, leaving room for a shadow.
 */
package com.welvavex.agmantra;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;

import com.updatecheck.lib.core.AnalyticsTracker;
import com.welvavex.ag.AgBaseActivity;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.landmark.LandmarkManager;
import com.welvavex.agmantra.login.LoginResultHandler;
import com.welvavex.agmantra.picklist.PicklistFetcher;
import com.welvavex.agmantra.sync.SyncManager;
import com.welvavex.agmantra.sync.receiver.DataBackgroundReceiever;
import com.welvavex.agmantra.sync.service.SyncScheduler;
import com.welvavex.dealer.DealerCallback;
import com.welvavex.dealer.DealerManager;
import com.welvavex.dealer.store.DealerDataCache;
import com.welvavex.mobile.android.ScoutApplication;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.dialog.AlertDialogActivity;
import com.welvavex.mobile.android.dialog.JobCloseDialog;
import com.welvavex.mobile.view.FontLoader;

import java.io.File;

public abstract class ScoutBaseActivity extends AgBaseActivity implements DealerCallback{
	public static final String APP_KEY = "APP_KEY_PLACEHOLDER";
	public static final String ORG_ID_EXTRA = "org_id";
	public static final String APP_NAME = "AgMantra";
	public AgDatabase orgStore;
	
	/**
	 * Holds the last dialog returned from onCreateDialog.
	 */
	public Dialog currentDialog = null;
	/**
	 * When true, onResume registers the data receiver; a true checkGpsPrompt in onResume resets it
	 * to false first.
	 */
	private boolean refreshPending = false;
	
	public static final int DIALOG_ALERT = 1;
	public static final int DIALOG_PROGRESS = 3;
	private static final String DO_NOT_KEEP_ACTIVITY = "do_not_keep_activity";
	private static final String TAG4 = ScoutBaseActivity.class.getSimpleName();
	
	public Session prefs = null;
	public LandmarkManager licenseManager = null;
	protected AnalyticsTracker analytics = null;
	protected User currentUser = null;
	
	public PicklistFetcher dataStore = null;
	public SyncManager syncManager = null;
	/**
	 * Comes from the org_id intent extra when present, otherwise from the session; onUpdate
	 * re-reads it from the session.
	 */
	protected transient String orgId = null;
	private transient Session orgPrefs = null;
	private transient LoginResultHandler sessionHelper = null;
	
	private transient DataBackgroundReceiever dataReceiver = null;
	/**
	 * Tracks whether dataReceiver is currently registered, so it is registered at most once per
	 * resume and unregistered only when registered.
	 */
	private boolean receiverRegistered = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Analytics and the app key are set ahead of super.onCreate, so both are already in place
		// while the superclass setup runs.
		analytics = AnalyticsTracker.getInstance(getApplicationContext());
		analytics.setActivity(this);
		setAppKey(APP_KEY);
		
		Bundle extras = getIntent().getExtras();
		// With no extras, orgId stays null and displayMode keeps its default; the session fallback
		// at the end of onCreate then fills orgId.
		if(extras != null){
			orgId = extras.getString(ORG_ID_EXTRA);
			displayMode = extras.getInt("Menu_Selection");
		}
		
		super.onCreate(savedInstanceState);

		sessionHelper = new LoginResultHandler(this);
		prefs = Session.getInstance(this.getApplicationContext());
		orgStore = AgDatabase.getInstance(this.getApplicationContext());
		dealerManager = DealerDataCache.getInstance(this.getApplicationContext());
		appStateManager = DealerManager.getInstance(this.getApplicationContext());
		licenseManager = LandmarkManager.getInstance(this.getApplicationContext());
		orgPrefs = Session.getInstance(this.getApplicationContext());
		dataStore = PicklistFetcher.getInstance(this.getApplicationContext());
		syncManager = SyncManager.getInstance(this.getApplicationContext());
		
		if(this.orgId == null)
			orgId = orgPrefs.getOrgId();
	}

	public static String getAppDirectory() {
		// Appends the app folder to the external storage root: a root of /storage/emulated/0 gives
		// /storage/emulated/0/AgMantra.
		return Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+ APP_NAME;
	}
	
	@Override
	public Dialog onCreateDialog(int id){
		switch(id){
		case DIALOG_ALERT:
			// DIALOG_ALERT builds a JobCloseDialog with this activity as its callback;
			// DIALOG_PROGRESS builds a non-cancelable spinner showing the login-processing text.
			currentDialog = new JobCloseDialog(this, R.style.DialogAnimation2, this);
			break;
		case DIALOG_PROGRESS:
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.Login_Processing));
			dialog.setCancelable(false);
			currentDialog = dialog;
			break;
		default:
			currentDialog = super.onCreateDialog(id);
			break;
		}
		return currentDialog;
	}
	
	@Override
	public void showAlertDialog(int requestCode, int labelId, String message, int posBtnText, int cancelBtnText){
		showAlertDialogForActivity(null, requestCode, labelId, message, posBtnText, cancelBtnText);
	}
	
	@Override
	public void showAlertDialogForActivity(Activity parent, int requestCode, int labelId, String message, int posBtnText, int cancelBtnText){
		// The title, message and button labels travel as extras; CLEAR_TOP with SINGLE_TOP reuses
		// a dialog activity already on top instead of stacking another one.
		Intent dialog = new Intent(this, AlertDialogActivity.class);
		dialog.putExtra("title", labelId);
		dialog.putExtra("messageText", message);
		dialog.putExtra("pos", posBtnText);
		dialog.putExtra("neg", cancelBtnText);
		dialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// The dialog is launched from this activity only when parent is null, and its result
		// returns to onActivityResult under requestCode.
		if(parent == null)
			this.startActivityForResult(dialog, requestCode);
	}
	
	@Override
	public void showAlertDialogForActivity(Activity parent, int requestCode, int labelId, String message, int posBtnText){
		// Single-button variant: it sets the same extras but leaves out neg.
		Intent dialog = new Intent(this, AlertDialogActivity.class);
		dialog.putExtra("title", labelId);
		dialog.putExtra("messageText", message);
		dialog.putExtra("pos", posBtnText);
		dialog.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		if(parent == null)
			this.startActivityForResult(dialog, requestCode);
	}
	
	@Override
	public void showAlertDialogRes(int requestCode, int labelId, int messageId, int posBtnText, int cancelBtnText){
		showAlertDialogForActivity(null, requestCode, labelId, getString(messageId), posBtnText, cancelBtnText);
	}
	
	@Override
	public void showAlertDialogRes(int requestCode, int labelId, int messageId, int posBtnText){
		showAlertDialogForActivity(null, requestCode, labelId, getString(messageId), posBtnText);
	}
	
	@Override
	public void showAlertDialog(int requestCode, int labelId, String message, int posBtnText){
		showAlertDialogForActivity(null, requestCode, labelId, message, posBtnText);
	}
	
	protected void confirmExit(){
		// Request code 29 pairs with the onActivityResult case that closes the app when the dialog
		// returns result code 2.
		showAlertDialogRes(29, R.string.Exit_Title, R.string.Exit_Message, R.string.Yes, R.string.No);
	}
	
	protected void confirmCancelJob(int requestCode){
		showAlertDialogRes(requestCode, R.string.warning, R.string.cancelJobmsg, R.string.Yes, R.string.No);
	}
	
	public void setRefreshPending(boolean flag){
		this.refreshPending = flag;
	}
	
	public boolean isRefreshPending(){
		return this.refreshPending;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The drawer is set up on every resume, before the sync and receiver checks.
		setupWheels();
		// When checkGpsPrompt is true, all sync services stop and the pending refresh is dropped,
		// so the receiver block below is skipped.
		if(checkGpsPrompt()){
			SyncScheduler sync = SyncScheduler.getInstance(this.getApplicationContext());
			sync.stopAllServices();
			
			setRefreshPending(false);
		}
		
		if(refreshPending){
			// The receiver is created once and then reused across resumes.
			if(dataReceiver == null)
				dataReceiver = new DataBackgroundReceiever(this);
			
			// The receiverRegistered guard stops a second resume without a pause from registering
			// the receiver twice.
			if (!receiverRegistered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(DataBackgroundReceiever.ACTION);
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

				this.registerReceiver(dataReceiver, intentFilter);
				receiverRegistered = true;
			}
		}
	}
	
	private void setupWheels(){
		setupNavigationDrawer(R.id.fragment_navigation_drawer, R.drawable.drawer_shadow,
				R.string.navigation_drawer_open, R.string.navigation_drawer_close);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Unregisters only what onResume registered and clears the flag, so the next resume
		// registers again if a refresh is still pending.
		if(receiverRegistered) {
			this.unregisterReceiver(dataReceiver);
			receiverRegistered = false;
		}
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 29:
			// Result code 2 from the exit confirmation closes the app and logs under this class's
			// simple name.
			if (resultCode == 2)
				unregisterSource(TAG4);
			break;
		case 100:
			onSplashDone();
			break;
		case 101:
			if (resultCode == 2){
				// openSettings runs as a background task while a progress dialog shows; the
				// dismissal is posted back to the UI thread because views must be touched there.
				showProgressDialogRes(R.string.Processing);
				
				BackgroundTaskRunner.getInstance().runInBackground("PendingTaskCheck", new BackgroundTaskRunner.TaskCallback() {
					@Override
					public void onPrepare() {
					}

					@Override
					public int onExecute() {
						((ScoutApplication) getApplication()).openSettings(ScoutBaseActivity.this);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissProgressDialog();
							}
						});
						return 0;
					}
				});
			}
			break;
        case 102:
        	// Only an OK result that carries data selects an organization, and the login result
        	// handler is attached to the session before selectOrganization is called. Any other
        	// result is dropped without calling super.
        	if (resultCode == Activity.RESULT_OK && data != null) {
                Bundle extras = data.getExtras();
                String id = extras.getString("selected_org_id");
                orgPrefs.setResultHandler(sessionHelper);
                
                orgPrefs.selectOrganization(this, id);
            }
        	break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onUpdate() {
		// Re-reads the org id from the session before refreshing the menu, so getOrgId reflects a
		// newly selected organization.
		orgId = orgPrefs.getOrgId();
		navigationFragment.refreshMenu();
	}

	public String getOrgId(){
		return orgId;
	}

	public AgDatabase getOrgStore() {
		return orgStore;
	}
	
	@Override
	public Drawable createTextDrawable(String[] texts, Context context, int width, int height,
			int[] textSize, int[] textColor, Typeface fontType, int[] textStyle,
			int color, int borderColor, int typeOfShape, boolean showBorder, int borderSize,
			float radius, boolean addShadow, float blur, float dx, float dy, int shadowColor) {
		// The same shadow margin, dx+dy+blur, is added on both axes: dx=2, dy=2 and blur=4 give 8,
		// so a 48x48 request becomes a 56x56 bitmap.
		int totalDx = (int) (dx + dy + blur);
		int totalDy = (int) (dx + dy + blur);
		
		Drawable drawable = null;
		Rect bounds = new Rect();
		Paint paint = new Paint();
		
		int i = 0;
		// texts, textSize, textColor and textStyle are walked in step, so each array needs at
		// least texts.length entries. width and height grow to the widest and tallest text bounds:
		// a label 60 pixels wide in a 48-wide request gives width 60.
		for(String text : texts){
			paint.setTypeface(fontType);
			paint.setTextSize(textSize[i]);
			paint.getTextBounds(text, 0, text.length(), bounds);
			
			if(width < bounds.width())
				width = bounds.width();
			if(height < bounds.height())
				height = bounds.height();
			
			i++;
		}
		
		// The bitmap size is fixed here, after the measuring loop above may widen width and
		// height.
		Bitmap canvasBitmap = Bitmap.createBitmap(width + totalDx, height + totalDy, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		
		// -1 draws no shape, 0 draws a circle, and any other value draws a rounded rectangle.
		if(typeOfShape != -1){
			if(typeOfShape == 0)
				drawCircle(width, height, color, canvas, borderColor, showBorder, 
						borderSize, addShadow, blur, dx, dy, shadowColor);
			else
				drawRoundRect(width, height, color, canvas, borderColor, showBorder, 
						borderSize, radius, addShadow, blur, dx, dy, shadowColor);
		}
		
		i = 0;
		for(String text : texts){
			paint.setTypeface(fontType);
			paint.setColor(textColor[i]);
			paint.setTextSize(textSize[i]);
			paint.setAntiAlias(true);
			
			// Each text is drawn against the full bitmap size, including the shadow margin, and
			// the returned canvas is carried into the next pass.
			canvas = drawText(text, context, width + totalDx, height + totalDy, textSize[i], textColor[i],
					canvas, fontType, textStyle[i], paint, false);
			i++;
		}
		
		canvas.save();
		drawable = new BitmapDrawable(context.getResources(), canvasBitmap);
		// The bounds match the bitmap, so the drawable reports the widened, shadow-padded size.
		drawable.setBounds(0, 0, width + totalDx, height + totalDy);
		return drawable;
	}
	
	@Override
	protected Canvas drawCircle(int width, int height, int color, Canvas canvas, 
			int borderColor, boolean showBorder, int borderSize, boolean addShadow, float blur, float dx, float dy, int shadowColor) {
		Paint paint = new Paint();
        paint.setAntiAlias(true);
        float totalDiff = 0;
        
		// With a shadow, the center shifts by half of dx+blur+dy and the fill circle shrinks by
		// the full amount, leaving room for the shadow.
		if(addShadow){
			paint.setShadowLayer(blur, dx, dy, shadowColor);
			totalDiff = dx + blur + dy;
		}
        
        if(showBorder){
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(borderColor);
			// The radius comes from width only, halved with integer division. Example: width 48,
			// dx=2, dy=2, blur=4 and a border of 2 give center (28,28), border radius 28 and fill
			// radius 28-2-8=18, so the border shows as the ring between the two circles.
			canvas.drawCircle(width/2 + totalDiff/2, height/2 + totalDiff/2, width/2 + totalDiff/2, paint);
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawCircle(width/2 + totalDiff/2, height/2 + totalDiff/2, 
				(width/2 + totalDiff/2) - (showBorder ? borderSize : 0) - totalDiff, paint); 
		
		return canvas;
	}
	
	@Override
	protected Canvas drawRoundRect(int width, int height, int color, Canvas canvas, int borderColor,
			boolean showBorder, int borderSize, float radius, boolean addShadow, float blur, float dx,
			float dy, int shadowColor) {
		Paint paint = new Paint();
        paint.setAntiAlias(true);
        int totalDiffX = 0, totalDiffY = 0;
        
		if(addShadow){
			paint.setShadowLayer(blur, dx, dy, shadowColor);
			// The cast applies before the /2, so the offset is the integer half of the truncated
			// sum: 2+2+4 gives 4, which places a 48-wide rectangle at 4..52.
			totalDiffX = (int) (dx + dy + blur)/2;
			totalDiffY = (int) (dx + dy + blur)/2;
		}
        
        RectF out = new RectF(0 + totalDiffX, 0 + totalDiffY, width + totalDiffX, height + totalDiffY);
        
        if(showBorder){
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(borderColor);
			canvas.drawRoundRect(out, radius, radius, paint);
		}
		
        // Without a border the inset is zero, so the fill rectangle covers the outer one exactly.
        if(!showBorder)
        	borderSize = 0;
        
        RectF in = new RectF(0 + borderSize + totalDiffX, 0 + borderSize + totalDiffY, width - borderSize + totalDiffX
        		, height - borderSize + totalDiffY);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawRoundRect(in, radius, radius, paint);
        return canvas;
	}

	@Override
	public Drawable createActionBarIcon(int id, int font_size){
		Typeface iconTypeFace =  getAppTypeface();
		int numWidth = (int) getResources().getDimension(R.dimen.action_bar_action_item_size);
		int numHeight = numWidth;
		String iconText = new String(getString(id));
		
		Drawable normalDrawable = createTextDrawable(new String[] { iconText }, this, numWidth, numHeight,
				new int[] { font_size }, new int[] { -1 }, iconTypeFace, new int[] { 2 }, -1,
				-1, -1, false, -1, -1.0F);
		Drawable pressedDrawable = createTextDrawable(new String[] { iconText }, this, numWidth, numHeight,
				new int[] { font_size }, new int[] { getResources().getColor(R.color.welvavex_yellow) }, iconTypeFace, new int[] { 2 }, -1,
				-1, -1, false, -1, -1.0F);
		Drawable focusedDrawable = createTextDrawable(new String[] { iconText }, this, numWidth, numHeight,
				new int[] { font_size }, new int[] { getResources().getColor(R.color.welvavex_yellow) }, iconTypeFace, new int[] { 2 }, -1,
				-1, -1, false, -1, -1.0F);
		return createStateDrawable(normalDrawable, pressedDrawable, focusedDrawable);
	}
	
	public Typeface getAppTypeface() {
		return FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE, this.getApplicationContext());
	}

	/** Lets the toolbar's home button act (onOptionsItemSelected gets android.R.id.home). */
	public void setBackNavigationEnabled(boolean enabled) {
		// Does nothing when the activity has no support action bar.
		if (getSupportActionBar() != null) {
			getSupportActionBar().setHomeButtonEnabled(enabled);
		}
	}
}
