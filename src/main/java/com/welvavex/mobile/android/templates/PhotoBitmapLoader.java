package com.welvavex.mobile.android.templates;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a feature photo on an image view, upright as its EXIF orientation says. A photo given
 * without a bitmap is decoded from its uri.
 */
public class PhotoBitmapLoader {
	private final Resources resources;
	private final ContentResolver resolver;
	private ImageView imageView;
	private Uri uri;
	private Bitmap bitmap;

	public PhotoBitmapLoader(Resources resources, ImageView imageView, ContentResolver resolver) {
		this.resources = resources;
		this.imageView = imageView;
		this.resolver = resolver;
	}

	/** The clockwise rotation in degrees that the photo file's EXIF data asks for; 0 if none. */
	public static int getOrientation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			return 0;
		}
	}

	/** The bitmap turned clockwise by degrees; the same bitmap for 0 or null. */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

	public void setImage(Uri uri, Bitmap bitmap) {
		this.uri = uri;
		this.bitmap = bitmap;
	}

	public void display() throws IOException {
		if (bitmap == null && uri != null) {
			InputStream in = resolver.openInputStream(uri);
			try {
				bitmap = rotate(BitmapFactory.decodeStream(in), getOrientation(uri.getPath()));
			} finally {
				in.close();
			}
		}
		if (imageView != null && bitmap != null) {
			imageView.setImageDrawable(new BitmapDrawable(resources, bitmap));
		}
	}
}
