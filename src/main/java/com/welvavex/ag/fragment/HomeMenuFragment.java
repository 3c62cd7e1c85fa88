/*
 * Drives a navigation drawer whose list has a header row (logo, avatar, user name) above menu
 * entries, and opens the screen behind a tapped entry. onViewCreated wires the list, header and
 * click listener, and setupDrawer must come after it, since it returns early while listView is
 * null. Data comes from hooks that return null or do nothing here: nothing in this class assigns
 * adapter, and the user, logo and extra values come from overridable getters. A tap flows through
 * onItemClick, isSameActivity, launchSelectedItem and startSelectedActivity, which finishes the
 * host activity unless the entry uses LAUNCH_TYPE_SPECIAL.
 */
package com.welvavex.ag.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.ag.AgBaseActivity;
import com.welvavex.ag.imagecache.ImageLoader;
import com.welvavex.ag.menu.MenuItem2;
import com.welvavex.ag.menu.MenuItemAdapter;
import com.welvavex.ag.view.RoundedImageView;
import com.welvavex.agcore.R;
import com.welvavex.agmantra.api.Session;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.util.DateFormatter;
import com.welvavex.mobile.view.FontLoader;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HomeMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
	
	/**
	 * setupHeader fills %s with md5Hex of the user email, and its load callback treats error 404
	 * as no avatar and restores the fallback icon.
	 */
	public static final String AVATAR_URL_FORMAT = "http://www.gravatar.com/avatar/%s?d=404";
	public static final int REQUEST_CODE_MENU = 102; 
	
	// iLauncherID
	public static final int LAUNCH_TYPE_ACTIVITY = 10;
	/**
	 * These work out to 14, 15 and 16. startSelectedActivity compares them with a menu item's
	 * getExtra(), and isSameActivity compares that extra with the activity's display mode.
	 */
	public static final int LAUNCH_TYPE_SETTINGS = LAUNCH_TYPE_ACTIVITY + 4;
	public static final int LAUNCH_TYPE_WITH_DATA = LAUNCH_TYPE_ACTIVITY + 5;
	public static final int LAUNCH_TYPE_SPECIAL = LAUNCH_TYPE_ACTIVITY + 6;
		
	protected MenuItem2[] menuItems = null;
	
	protected MenuItemAdapter adapter = null;
	
	/**
	 * onItemClick sets this before the launch methods run; launchSelectedItem and
	 * startSelectedActivity dereference it without a null check.
	 */
	protected transient MenuItem2 selectedItem = null;
	
	protected ListView listView = null;
	
	protected DrawerLayout drawerLayout = null; 
	
	protected WelvavexBaseActivity activity = null;
		
	private transient String logTag = HomeMenuFragment.class.getSimpleName();
			
	/**
	 * Built only by setupDrawer when a toolbar is given; every use below checks it for null first.
	 */
	protected android.support.v7.app.ActionBarDrawerToggle drawerToggle = null;
	
	protected Toolbar toolbar = null;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The host must be a WelvavexBaseActivity or this cast throws; startSelectedActivity and
		// isSameActivity read this field, so they need this callback to have run.
		activity = (WelvavexBaseActivity) this.getActivity();
		super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Re-sets the adapter and notifies it so the list redraws from current data; before
	 * onViewCreated it does nothing.
	 */
	public void refreshMenu(){
		if(this.listView != null){
			MenuItemAdapter mAdapter = this.getAdapter();
			this.listView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		this.listView = (ListView) view.findViewById(R.id.left_drawer);
		this.listView.setCacheColorHint(android.R.color.transparent);
		this.listView.setScrollingCacheEnabled(false);
		
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing listView as parent with attachToRoot false gives the header list layout params
		// without adding it yet; addHeaderView adds it below.
		View rootView = inflater.inflate(R.layout.menu_list_fragment_header, listView, false);
		if(rootView != null){
			ImageView logo = (ImageView) rootView.findViewById(R.id.logo);
			if(logo != null){
				logo.setImageDrawable(this.getLogoDrawable());
			}
		}
		
		// The header takes list position 0, so every menu entry sits one position above its
		// adapter index; onItemClick subtracts one for that.
		this.listView.addHeaderView(rootView);
		this.listView.setAdapter(getAdapter());
		this.listView.setOnItemClickListener(this);
		
		// setupHeader looks views up through getView(), which is available here because
		// onCreateView has already returned the layout.
		setupHeader();
		this.updateHeader();
		
		this.onMenuReady();
	}
	
	protected void onMenuReady(){
		
	}
	
	/**
	 * drawerLayout and toolbar are stored even on the early return. The toolbar only decides
	 * whether a toggle is built, and the toggle uses the constructor without it. drawerOpen and
	 * drawerClose are string resource ids passed to ActionBarDrawerToggle.
	 */
	public void setupDrawer(DrawerLayout drawerLayout, Toolbar toolbar, int drawerOpen, int drawerClose) {
		this.drawerLayout = drawerLayout;
		this.toolbar = toolbar;
		if(drawerLayout == null || this.listView == null){
			return;
		}
		
		this.listView.setAdapter(getAdapter());
		
		if(toolbar != null){
			this.drawerToggle = new ActionBarDrawerToggle(this.getActivity(), drawerLayout, drawerOpen, drawerClose ) {
		        @Override
		        public void onDrawerClosed(View drawerView) {
		            super.onDrawerClosed(drawerView);
		        }
		        @Override
		        public void onDrawerOpened(View drawerView) {
		            super.onDrawerOpened(drawerView);
		            // Refreshing on open makes the list show the adapter's latest data each time
		            // the drawer appears.
		            refreshMenu();
		        }
		        @Override
		        public void onDrawerSlide(View drawerView, float slideOffset) {
		        	((AgBaseActivity) HomeMenuFragment.this.getActivity()).onMenuStateChanged();
		        	super.onDrawerSlide(drawerView, slideOffset);
		        	refreshMenu();		        
		        }        
		    }; 
		    drawerLayout.setDrawerListener(drawerToggle);
		}        
	    
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Without a toggle the fragment reports the item as unhandled.
	    if(drawerToggle != null){
	    	return drawerToggle.onOptionsItemSelected(item);
	    }
	    return false;
	}
	
	public void openDrawer(){
		if(this.drawerLayout == null || this.listView == null){
			return;
		}
		
		// If the drawer is already open it is closed first, so the reopen below and the manual
		// onDrawerOpened call (which runs refreshMenu) always happen.
		if(this.isDrawerOpen()){
			this.closeDrawer();
		}
		this.drawerLayout.openDrawer(Gravity.START);
		if(this.drawerToggle != null){
			this.drawerToggle.onDrawerOpened(this.drawerLayout);
		}
	}
	
	public void closeDrawer(){
		if(this.drawerToggle != null){
			// The toggle is told first, then every drawer in the layout is closed.
			this.drawerToggle.onDrawerClosed(this.drawerLayout);
		}		
		if(this.drawerLayout != null){
			this.drawerLayout.closeDrawers();
		}
	}
	
	public void collapseDrawer(){
		this.closeDrawer();
	}

	protected MenuItemAdapter getAdapter() {
		return adapter;
	}
	
	public boolean isDrawerOpen(){
		return this.drawerLayout == null ? false : this.drawerLayout.isDrawerOpen(Gravity.START);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header and is ignored. For example, position 3 picks adapter item 2; a
		// null item does nothing.
		if(position != 0){
			// first one is header
			this.listView.setItemChecked(position, true);
			this.listView.setSelection(position);
			this.selectedItem = this.adapter.getMenuItem(position - 1);	
			if(this.selectedItem != null){
				// If the entry's extra equals the current activity's display mode, nothing is
				// launched and the drawer just closes.
				if(this.isSameActivity()){
					Log.i(this.logTag, "same activity launch again");	
					this.closeDrawer();
				} else {
					this.launchSelectedItem();
				}
			}
		}
	}

	protected void launchSelectedItem() {
		this.closeDrawer();
		Class<?> targetClass = this.selectedItem.getTargetClass();
		
		// An entry with no target class only closes the drawer.
		if(targetClass != null){
			this.startSelectedActivity(targetClass, this.selectedItem.getExtra());
		}
	}

	/**
	 * iLauncherID is the entry's getExtra(). 10 and any unmatched value (14 included) start the
	 * target with CLEAR_TOP. 15 starts it without CLEAR_TOP and adds arrData built from the
	 * secondary and primary extras, both null here unless overridden. 16 hands off to
	 * onExtraLaunch.
	 */
	protected void startSelectedActivity(Class<?> targetClass, int iLauncherID) {
		if(iLauncherID == LAUNCH_TYPE_ACTIVITY){	
			Intent intent = new Intent(this.getActivity(), targetClass);
			intent.putExtra("Menu_Selection", this.selectedItem.getExtra());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.activity.startActivity(intent);			
		} else if (iLauncherID == LAUNCH_TYPE_WITH_DATA){ 			
			// this is special case, need passing data
			Intent intent = new Intent(this.getActivity(), targetClass);			
			intent.putExtra("arrData", DateFormatter.getLogPaths(this.getActivity(), this.getSecondaryExtra(), this.getPrimaryExtra()));
			intent.putExtra("Menu_Selection", this.selectedItem.getExtra());
			this.activity.startActivity(intent);								
		} else if (iLauncherID == LAUNCH_TYPE_SPECIAL){
			// need subclass implementation here
			this.onExtraLaunch();			
		} else {
			Intent intent = new Intent(this.getActivity(), targetClass);
			intent.putExtra("Menu_Selection", this.selectedItem.getExtra());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.activity.startActivity(intent);
		}
		// Every branch except 16 plays the slide animation and finishes the current activity, so
		// the menu replaces the screen rather than stacking on it.
		if (iLauncherID != LAUNCH_TYPE_SPECIAL) {
			this.activity.overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
			this.activity.finish();
		}
	}
	
	protected String getPrimaryExtra(){
		return null;
	}
	
	protected String getSecondaryExtra(){
		return null;
	}
	
	protected void setupHeader(){
		final RoundedImageView avatar = (RoundedImageView) getView().findViewById(R.id.gravtar);
		final String email = this.getUserEmail();
		
		// getDimension returns pixels as a float; the cast drops the fraction.
		int textSize = (int)getResources().getDimension(R.dimen.action_bar_action_item_text_size);
		final Drawable fallbackIcon = this.createMenuIcon(R.string.fa_user, textSize, this.getActivity());
		// setBackground exists from API 16, so older devices use setBackgroundDrawable.
		if(Build.VERSION.SDK_INT < 16){
			avatar.setBackgroundDrawable(fallbackIcon);
		} else {
			avatar.setBackground(fallbackIcon);
		}
		
		// A null or blank email hashes to "", which still yields a URL; the request then fails and
		// the fallback stays.
		String finalUrl = Session.getInstance(this.getActivity()).getFixedUrl(String.format(AVATAR_URL_FORMAT, this.md5Hex(email)));
		
		ImageLoader loader = ImageLoader.getInstance(this.getActivity().getApplicationContext(), null);
		// The fallback icon stays as background while loading; on a 404 the image and background
		// are cleared, then the fallback is set again.
		loader.load(finalUrl, avatar, 90, null, null, new ImageLoader.LoadCallback() {
			
			@Override
			public void onLoaded(String url, boolean ok, int error) {
				if(error == 404){
					avatar.setImageDrawable(null);
					avatar.setBackgroundDrawable(null);
					if(Build.VERSION.SDK_INT < 16){
						avatar.setBackgroundDrawable(fallbackIcon);
					} else {
						avatar.setBackground(fallbackIcon);
					}
				}
			}
		}); 
				
		TextView userName = (TextView) getView().findViewById(R.id.username);
		// Falls back to the email when there is no display name; with the base getters both are
		// null.
		userName.setText(this.getDisplayName() != null ? this.getDisplayName() : email);
		this.updateHeader();
	}
	
	protected String getUserEmail(){
		return null;
	}
	
	protected String getDisplayName(){
		return null;
	}
	
	public void updateHeader(){
		
	}
	
	protected String getDefaultTitle(){
		return null;
	}
	
	protected void onExtraLaunch(){
		
	}
	
	protected Drawable getLogoDrawable(){
		return null;
	}
	
	public void syncDrawerToggle(){
		if(this.drawerToggle != null){
			this.drawerToggle.syncState();
		}
	}
	
	/**
	 * True only when the selected entry's extra equals the activity's display mode, for example
	 * both 10.
	 */
	protected boolean isSameActivity(){
		if(this.selectedItem != null){
			int iLauncherID = this.selectedItem.getExtra();
			int iMyLauncherId = this.activity.getDisplayMode();			
			Log.i(this.logTag, "iMyLauncherId, iLauncherID :" + iMyLauncherId + "," + iLauncherID);
			if(iMyLauncherId == iLauncherID){
				return true;
			}			
		}
		return false;
	}

	/**
	 * Returns "" for null or blank input or when MD5 is unavailable, otherwise 32 lowercase hex
	 * digits. The 0xFF mask turns a signed byte -13 into 243, giving "f3", and the loop pads byte
	 * 10's "a" to "0a". getBytes() uses the platform default charset.
	 */
	public static final String md5Hex (String message) { 
		if(message == null || message.trim().length() == 0){
			return ""; 
		}
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			if(md == null){
				return "";
			}
			
			md.update(message.getBytes());
			byte[] array = md.digest();
			StringBuilder sb = new StringBuilder();
			for (byte element : array) {
				String hex = Integer.toHexString((0x000000FF & (int)element));
				while(hex.length() < 2){
					hex = "0" + hex;
				}
				sb.append(hex); 
			}
			return sb.toString(); 
		} catch (NoSuchAlgorithmException e){
			e.printStackTrace();
			return ""; 
		}
	}
	
	/**
	 * Builds a selector from one Font Awesome glyph for the normal, selected and disabled states.
	 * context must be a WelvavexBaseActivity, or the casts throw ClassCastException.
	 */
	public Drawable createMenuIcon(int fontAwesomeResource, int iconSize, Context context){
		Typeface iconFace = FontLoader.getTypeface(WelvavexBaseApplication.FONT_AWESOME_FILE, this.getActivity());
		
		// The same dimension sets both the width and the height, so each icon is square.
		int size = (int)this.getResources().getDimension(R.dimen.action_bar_action_item_size);
		final Drawable normal = ((WelvavexBaseActivity)context).createTextDrawable(new String[]{HomeMenuFragment.this.getString(fontAwesomeResource)}, 
				context, size, size, new int[]{iconSize},
				new int[]{getResources().getColor(R.color.welvavex_gray4)}, iconFace, new int[]{2}, 
				getResources().getColor(android.R.color.white), getResources().getColor(R.color.welvavex_gray4), 0,
				true, 2, -1.0f);
		
		final Drawable selected = ((WelvavexBaseActivity)context).createTextDrawable(new String[]{HomeMenuFragment.this.getString(fontAwesomeResource)}, 
				context, size, size, new int[]{iconSize},
				new int[]{getResources().getColor(R.color.welvavex_gray4)}, iconFace, new int[]{2}, 
				getResources().getColor(android.R.color.white), getResources().getColor(R.color.welvavex_gray4), 0,
				true, 2, -1.0f);
		
		final Drawable disabled = ((WelvavexBaseActivity)context).createTextDrawable(new String[]{HomeMenuFragment.this.getString(fontAwesomeResource)}, 
				context, size, size, new int[]{iconSize},
				new int[]{getResources().getColor(R.color.welvavex_gray4)}, iconFace, new int[]{2}, 
				getResources().getColor(android.R.color.white), getResources().getColor(R.color.welvavex_gray4), 0,
				true, 2, -1.0f);
		// createStateDrawable takes normal, disabled and selected in that order, which differs
		// from the order they are built above.
		return ((WelvavexBaseActivity)context).createStateDrawable(normal, disabled, selected);
	}
}
