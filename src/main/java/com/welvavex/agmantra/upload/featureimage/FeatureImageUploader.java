/*
 * Uploads one image file to the feature image endpoint on the session's host and reports whether
 * the server answered 200.
 */
package com.welvavex.agmantra.upload.featureimage;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.login.RefreshResult;

import java.io.File;
import java.io.IOException;

public class FeatureImageUploader {
	
	private static final String FEATURE_IMAGE_URL_FORMAT = "%s://%s/FarmResources/v1/FieldFeatures/%s/FeatureImage";
	private static final String TAG = "ACDC";
	
	private Context context = null;
	
	public FeatureImageUploader(Context context){
		this.context = context;
	}
	
	/**
	 * fileName fills the FieldFeatures path segment before /FeatureImage. Returns false when there
	 * is no ticket, on any status other than 200, or when the retry fails; if the refresh itself
	 * fails, the first false result is kept.
	 */
	public boolean uploadFeatureImage(String featureImagePath, Session session, String fileName )throws IOException{
		boolean status = true;
		if(session.getTicket()==null){
			status = false;
			Log.i(TAG, "uploadFeatureImage Return No ticket found");
		}else{
			String endPointUrl = String.format(FEATURE_IMAGE_URL_FORMAT, session.getScheme(),session.getHost(), fileName);
			Log.i(TAG, "uploadFeatureImage URL:"+endPointUrl);
			File file = new File(featureImagePath);
			HttpClient client = new HttpClient(context);		
			int code = client.uploadFile(session.getTicket(), endPointUrl, file);
			status = code == 200;
			// A 400 means the ticket is stale: refresh the session once and retry
			if(code==400) {
				RefreshResult refreshResult = session.refreshSession(false);
				if (refreshResult != null && refreshResult.success) {
					status = client.uploadFile(session.getTicket(), endPointUrl, file) == 200;
				}
			}
			
		}
		return status;
	}
	
}
