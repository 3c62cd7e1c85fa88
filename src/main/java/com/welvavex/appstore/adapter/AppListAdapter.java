package com.welvavex.appstore.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvavex.ag.imagecache.DiskCache;
import com.welvavex.ag.imagecache.ImageLoader;
import com.welvavex.agmantra.api.Session;
import com.welvavex.appstore.R;
import com.welvavex.appstore.model.AppInfo;
import com.welvavex.appstore.network.AppListFetcher;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.view.FontLoader;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * This class represents the adapter for listing the apps.
 */
public class AppListAdapter extends BaseAdapter {

	/**
	 * Contains the list of apps to display.
	 */
	private List<AppInfo> apps = null;

	/**
	 * Reference to the activity.
	 */
	private final Activity activity;

	/**
	 * The layout inflater
	 */
	private final LayoutInflater inflater;

	/**
	 * The typeface used for icons
	 */
	private final Typeface typeface;

	/**
	 * The color list of download text
	 */
	private ColorStateList downloadTextColor;

	/**
	 * The color list of installed text
	 */
	private ColorStateList installedTextColor;
	
	/**
	 * The image loader component for asynchronously loading the images
	 */
	private ImageLoader imageLoader = null;

	/**
	 * The cache directory
	 */
	private File cacheDir = null;

	/**
	 * Constructs the adapter with the specified parameters.
	 * 
	 * @param apps
	 *            the apps to display.
	 * @param activity
	 *            the activity.
	 */
	public AppListAdapter(List<AppInfo> apps, Activity activity) {
		this.apps = apps;
		this.activity = activity;

		// get the cache directory
		cacheDir = DiskCache.getCacheDirectory(activity, "MoreApps");
		
		// get the icon font typeface
		typeface = FontLoader.getTypeface(WelvavexBaseApplication.FONT_ICONS_FILE,
			activity);

		// get the instance of image loader
		imageLoader = ImageLoader.getInstance(activity, null);
		
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		XmlResourceParser downloadXml = null;
		XmlResourceParser installedXml = null;
		try {
			int downloadColorId = R.color.selector_txt_download;
			int installedColorId = R.color.selector_txt_installed;

			downloadXml = activity.getResources().getXml(downloadColorId);
			installedXml = activity.getResources().getXml(installedColorId);

			downloadTextColor = ColorStateList.createFromXml(activity.getResources(), downloadXml);
			installedTextColor = ColorStateList.createFromXml(activity.getResources(), installedXml);

		} catch (Exception e1) {
			// the text colors stay unset
		} finally {
			if (downloadXml != null) {
				downloadXml.close();
			}
			if (installedXml != null) {
				installedXml.close();
			}
		}
	}

	@Override
	public int getCount() {
		return (apps != null) ? apps.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (apps != null && apps.size() > position) ? apps.get(position) : null;
	}

	public void setApps(List<AppInfo> apps) {
		this.apps = apps;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		View v = convertView;

		if (v == null) {
			v = inflater.inflate(R.layout.app_detail_layout, parent, false);

			holder = new ViewHolder();
			holder.title = (TextView) v.findViewById(R.id.app_title);
			holder.status  = (TextView) v.findViewById(R.id.app_download_status);
			holder.icon = (ImageView) v.findViewById(R.id.app_icon);
			holder.description = (TextView) v.findViewById(R.id.txt_description);
			
			holder.status.setTypeface(typeface);

			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// bind the data
		bindView(v, holder, apps.get(position));

		return v;
	}

	/**
	 * Binds the supplied data with the specified view.
	 * 
	 * @param view the view to bind.
	 * @param holder the viewholder
	 * @param app the object containing the data.
	 */
	private void bindView(View view, ViewHolder holder, AppInfo app) {

		if (app == null) {
			return;
		}

		holder.title.setText(app.name);
		holder.description.setText(app.description);
		app.installed = isPackageInstalled(app.packageName);

		if (app.iconUrl != null) {
			if (app.iconUrl.startsWith("http")) {
				imageLoader.load(app.iconUrl, holder.icon, -1, cacheDir,null, null);
			} else {
				imageLoader.load(Session.getInstance(activity).getFixedUrl(AppListFetcher.BASE_URL + app.iconUrl), holder.icon, -1, cacheDir,null, null);
			}
		} else {
			holder.icon.setImageDrawable(null);
		}

		if (app.current) {

			// the current app gets no status icon and no action
			holder.status.setText("\u0000");
			holder.status.setOnClickListener(null);
			holder.title.setOnClickListener(null);
			holder.description.setOnClickListener(null);
			holder.icon.setOnClickListener(null);
			((LinearLayout)view.findViewById(R.id.appCard)).setOnClickListener(null);

		} else {

			if (app.installed) {
				holder.status.setText("\uE70F");
				holder.status.setTextColor(installedTextColor);
			} else {
				holder.status.setText("\uE729");
				holder.status.setTextColor(downloadTextColor);
			}

			// create the click listener
			AppClickListener clickListener = new AppClickListener(app);

			holder.status.setOnClickListener(clickListener);
			holder.title.setOnClickListener(clickListener);
			holder.description.setOnClickListener(clickListener);
			holder.icon.setOnClickListener(clickListener);
			((LinearLayout)view.findViewById(R.id.appCard)).setOnClickListener(clickListener);
			
		}
	}

	/**
	 * Gets the drawable from the resources of the specified locale.
	 * 
	 * @param locale the locale.
	 * @param iconFileName the file name of the drawble icon.
	 * @return the drawable.
	 */
	public Drawable getDrawableByName(Locale locale, String iconFileName) {
		Drawable drawable = null;
		try {
			if (iconFileName != null) {
				String packageName = activity.getPackageName();
				int resId = activity.getResources().getIdentifier(iconFileName, "drawable", packageName);
				drawable = activity.getResources().getDrawable(resId);
			}
		} catch (Resources.NotFoundException e) {
			// do nothing
		}
		return drawable;
	}

	/**
	 * Checks if the version code of the specified app is newer than the version code of this app.
	 * 
	 * @param app the app object.
	 * @return true if the app needs update.
	 */
	private boolean isUpdateAvailable(AppInfo app) {

		if (app != null) {
			try {
				int metaFlags = PackageManager.GET_META_DATA;
				PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					metaFlags);

				if (current.versionCode < app.versionCode) {
					return true;
				}

			} catch (NameNotFoundException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Checks if the specified package is installed.
	 * 
	 * @param packagename the app package name.
	 * @return true if the package is installed.
	 */
	private boolean isPackageInstalled(String packagename) {
		boolean installed = true;

		PackageManager pm = activity.getPackageManager();
		
		try
		{
		    pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		}
		catch (NameNotFoundException e)
		{
		    installed = false;
		}
		return installed;
	}

	private void readVersionName(String packageName) throws NameNotFoundException {
		int metaFlags = PackageManager.GET_META_DATA;
		PackageInfo current = activity.getPackageManager().getPackageInfo(packageName, metaFlags);
		String version = current.versionName;
	}

	/**
	 * Represents the view holder class for holding the references to the components of list item
	 */
	private static final class ViewHolder {

		private TextView title = null;

		private ImageView icon = null;

		private TextView status = null;
		
		private TextView description = null;
	}

	/**
	 * Handles the status button click action.
	 */
	private class AppClickListener implements View.OnClickListener {

		private final AppInfo app;

		public AppClickListener(AppInfo app) {
			this.app = app;
		}

		@Override
		public void onClick(View v) {
			if (!app.installed) {
				Uri uri = Uri.parse(app.storeUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(app.appUrl));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
			}
		}
	}
}
