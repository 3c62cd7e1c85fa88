/*
 * Builds a PopupWindow from the map_info_popup layout and fills it from a target object. A
 * FlagRecord target shows its name and an optional photo. A DealerInfo target shows its name and
 * first address line, shows the logo and hides the photo. The constructor stores the target before
 * setupPopup runs, because setupPopup and updateContent choose their branch by the target's
 * runtime type. showAt places the content invisibly at the raw point, and 100 ms later
 * updatePosition centres it on the anchor using its measured width and makes it visible.
 */
package com.welvavex.mobile.android.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.agcore.R;
import com.welvavex.dealer.model.DealerInfo;
import com.welvavex.mobile.android.templates.PhotoBitmapLoader;

/**
 * Popup window showing the info of a polygon or a dealer on the map.
 */
public class MapInfoPopup {
	/** pop up window shown on the map **/
	private PopupWindow popup;
	/** info text **/
	private TextView infoText = null;
	/** dealer address text **/
	private TextView addressText = null;
	/** attribute image **/
	private ImageView attribImage = null;
	/** dealer logo **/
	private ImageView logoImage = null;
	/**
	 * The FlagRecord or DealerInfo this popup describes, or null, in which case setup dismisses
	 * the popup instead of filling it.
	 */
	private Object info;
	/**
	 * Screen point last given to showAt; updatePosition centres the popup horizontally on anchorX
	 * and puts its top at anchorY.
	 */
	public int anchorX;
	public int anchorY;

	/**
	 * Creates the popup for the given polygon or dealer info.
	 * 
	 * @param context
	 */
	public MapInfoPopup(Context context, Object target) {
		info = target;

		setupPopup(context);
	}

	/**
	 * The listener is set on the inflated content view, so a tap anywhere on the popup body fires
	 * it.
	 */
	public void setOnClickListener(View.OnClickListener clickListener) {
		popup.getContentView().setOnClickListener(clickListener);
	}

	private void setupPopup(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = null;

		layout = inflater.inflate(R.layout.map_info_popup, null);

		popup = new PopupWindow(context);
		popup.setContentView(layout);

		popup.setBackgroundDrawable(new BitmapDrawable());
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setClippingEnabled(true);
		popup.setOutsideTouchable(true);

		popup.setAnimationStyle(R.style.Animations_PopUpMenu_Center);
		infoText = (TextView) layout.findViewById(R.id.info_text);
		addressText = (TextView) layout.findViewById(com.welvavex.agmantra.R.id.dealer_address);
		logoImage = (ImageView) layout.findViewById(com.welvavex.agmantra.R.id.dealer_trim_logo);
		attribImage = (ImageView) layout.findViewById(R.id.attrib_img);
		
		// Only the two known target types fill the views; any other non-null target leaves the
		// layout as inflated but still gets the outside-touch handler.
		if (info != null) {
			if (info instanceof org.osmdroid.views.overlay.FlagRecord) {
				org.osmdroid.views.overlay.FlagRecord polygon = (org.osmdroid.views.overlay.FlagRecord) info;

				if (polygon != null) {
					updateContent(polygon.name, polygon.photoPath, context, null);
				}
			} else if (info instanceof DealerInfo) {
				DealerInfo dealerDetails = (DealerInfo) info;
				// Dealer mode shows the address and logo and hides the photo; the polygon branch
				// leaves photo visibility to updateContent.
				addressText.setVisibility(View.VISIBLE);
				logoImage.setVisibility(View.VISIBLE);
				attribImage.setVisibility(View.GONE);
				updateContent(dealerDetails.getName(), null, context,
						dealerDetails.getLine1());
			}
			// An outside touch dismisses and is consumed; every other touch returns false so
			// PopupWindow handles it as usual.
			popup.setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popup.dismiss();
						return true;
					}
					return false;
				}
			});
		} else {
			dismiss();
		}

	}

	public void dismiss() {
		popup.dismiss();
	}

	public void updatePosition() {

		// Example: anchorX 300 and a measured width of 200 give x = 200, so the popup spans 200 to
		// 400, centred on the anchor; -1, -1 keep the current size.
		popup.update(anchorX - popup.getContentView().getWidth() / 2, anchorY,
				-1, -1, true);
		popup.getContentView().setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the call-out balloon-like dialog
	 * 
	 * @param parent
	 *            The parent view
	 * @param x
	 *            The x-position of the balloon
	 * @param y
	 *            The y-position of the balloon
	 */
	public void showAt(View parent, int x, int y) {
		this.anchorX = x;
		this.anchorY = y;
		// The content has no measured width before layout, so it stays invisible until the delayed
		// updatePosition can centre it.
		popup.getContentView().setVisibility(View.INVISIBLE);
		popup.showAtLocation(parent, Gravity.NO_GRAVITY, x, y);
		// Handler() binds to the calling thread's Looper, so showAt must be called from a thread
		// that has one, such as the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				updatePosition();

			}
		}, 100);

	}

	public Object getInfo() {
		return info;
	}

	/**
	 * Sets the title, then either sets the dealer address or writes the name and photo path back
	 * into the FlagRecord target, so getInfo later returns the edited values.
	 */
	public void updateContent(String name, String imagePath, Context context,
			String line1) {
		
		if (infoText != null) {
			infoText.setText(name);

			if (info instanceof DealerInfo) {
				addressText.setText(line1);
			} else {
				((org.osmdroid.views.overlay.FlagRecord) info).name = name;

				if (attribImage != null) {
					// A null or empty path clears the stored photoPath and hides the image.
					if (imagePath == null || imagePath.length() == 0) {
						if (info != null)
							((org.osmdroid.views.overlay.FlagRecord) info).photoPath = null;
						attribImage.setVisibility(View.GONE);

					} else {

						if (info != null)

							((org.osmdroid.views.overlay.FlagRecord) info).photoPath = imagePath;
						try {

							attribImage.setVisibility(View.VISIBLE);
							loadImage(Uri.parse(imagePath).getPath());

						} catch (OutOfMemoryError e) {
							attribImage.setBackgroundDrawable(null);
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Reads the image bounds first, then decodes a subsampled bitmap and rotates it by the
	 * orientation PhotoBitmapLoader reads from the same file.
	 */
	private void loadImage(String imagePath) {

		int newWidth = attribImage.getWidth();
		int newHeight = attribImage.getHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, BitmapFactory returns no bitmap and only fills outWidth and
		// outHeight.
		Bitmap bmp = BitmapFactory.decodeFile(imagePath, options);

		int originalImageWidth = options.outWidth;
		int originalImageHeight = options.outHeight;

		options.inJustDecodeBounds = false;

		// Each side is cut to 1/16, so a 4096×3072 photo decodes to 256×192.
		options.inSampleSize = 16;
		options.inPurgeable = true;
		int imageOrientation = PhotoBitmapLoader.getOrientation(imagePath);

		bmp = BitmapFactory.decodeFile(imagePath, options);

		Bitmap rotatedBMP = PhotoBitmapLoader.rotate(bmp, imageOrientation);
		attribImage.setImageBitmap(rotatedBMP);

	}

	/**
	 * Returns 0 when there is no polygon info.
	 */
	public long getInfoId() {
		// A dealer or null target yields 0, so callers cannot tell those cases apart by id.
		return info instanceof org.osmdroid.views.overlay.FlagRecord ? ((org.osmdroid.views.overlay.FlagRecord) info).featureId
				: 0;
	}

}
