/*
 * Either shows a photo passed in or launches the camera app. The camera writes to a new file in
 * the job's flags directory, and on success that file's uri goes back to the caller as "photouri".
 * outputUri is saved with instance state, so a camera result arriving after recreation can still
 * name the file.
 */
package com.welvavex.agmantra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.welvavex.agmantra.codec.GeoImageUtils;
import com.welvavex.mobile.android.ScoutApplication;

import java.io.File;

/**
 * The photo of a feature: takes it with the camera app into the job's flags directory and hands
 * its uri back as "photouri". A photo given in "imguri" is shown; a tap takes a new one, except
 * for history photos, which are only shown.
 */
public class PhotoActivity extends JobBaseActivity implements View.OnClickListener {
	private static final int REQUEST_CAMERA = 44;
	private boolean isHistory = false;
	private String photoUri = null;
	private Uri outputUri = null;
	private ImageView photoView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isHistory = extras.getBoolean("history");
			photoUri = extras.getString("imguri");
			// jobId is NO_ID when the extra is missing; takePhoto builds its directory from this
			// value.
			jobId = extras.getLong("jobid", NO_ID);
		}
		photoView = new ImageView(this);
		photoView.setOnClickListener(this);
		setContentView(photoView);
		if (photoUri != null) {
			photoView.setImageURI(Uri.parse(photoUri));
		} else if (savedInstanceState == null) {
			takePhoto();
		}
	}

	private void takePhoto() {
		File dir = new File(GeoImageUtils.getFlagsDirectoryForId(jobId, this));
		dir.mkdirs();
		// The file name is the current time in milliseconds, so 12345 gives "12345.jpeg".
		outputUri = Uri.fromFile(new File(dir, System.currentTimeMillis() + ".jpeg"));
		((ScoutApplication) getApplication()).takePhoto(this, REQUEST_CAMERA, outputUri);
	}

	@Override
	public void onClick(View v) {
		// History photos can only be viewed; a tap does nothing.
		if (!isHistory) {
			takePhoto();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CAMERA) {
			super.onActivityResult(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent().putExtra("photouri", outputUri.toString()));
			finish();
		} else if (photoUri == null) {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("outputUri", outputUri);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		outputUri = savedInstanceState.getParcelable("outputUri");
	}

	@Override
	public void refreshJobView() {
	}
}
