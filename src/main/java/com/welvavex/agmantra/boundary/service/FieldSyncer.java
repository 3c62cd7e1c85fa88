/*
 * Downloads a region's fields from the FarmResources service page by page and stores them, and
 * posts one new field. syncFields gathers every page into in-memory field and feature lists
 * through FieldSync. It then writes them to AgDatabase and clears the cached boundary snapshots in
 * a single step at the end. addNewField serializes a FieldRecord, which may upload its client and
 * farm first, posts it, and saves the server's reply. Both methods need a ticket on the Session,
 * and both call themselves again after a 400 ticket error once the ticket has been refreshed.
 */
package com.welvavex.agmantra.boundary.service;

import android.content.Context;
import android.util.Log;

import com.welvavex.ag.imagecache.DiskCache;
import com.welvavex.agmantra.api.HttpClient;
import com.welvavex.agmantra.api.HttpRequest;
import com.welvavex.agmantra.api.HttpResponse;
import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.field.response.FieldSync;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Feature;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.login.RefreshResult;
import com.welvavex.mobile.android.util.DateFormatter;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;

public class FieldSyncer 
{
	private Context context					= null;

	private static final String logTag		= "ACDC";

	private static final String fieldsUrlWithRetired		= "%s://%s/FarmResources/v1/Fields?includeRetired=true";

	/**
	 * Filled with scheme, host, skip and take; syncFields always asks for 500 per page.
	 */
	private static final String fieldsPageUrl				= "%s://%s/FarmResources/v2/Fields?includeRetired=true&skip=%s&take=%s";
	
	private static final String addFieldUrl					= "%s://%s/FarmResources/v1/Fields";
	
	public FieldSyncer(Context context) 
	{
		this.context = context;
	}

	/**
	 * Synchronized so two syncs on one instance do not interleave. Returns false with no ticket,
	 * on a failed page or on a null body; an interrupt stops the loop and skips saving, but leaves
	 * the result true.
	 */
	public synchronized boolean syncFields(Session session, String description) throws UnknownHostException, IOException 
	{
		boolean bStatus 									= true;
		if(session.getTicket()!= null )
		{
			String url										= null;
			HttpClient client								= null;
			HttpRequest request								= null;
			HttpResponse response							= null;
			FieldSync fieldSync 							= null;
			String responseOutput 							= null;
			boolean hasMoreField							= false;
			int iSkip										= 0;
			int iCurrentTake 								= 0;

			// Both lists grow across pages and are written only after the loop, so the database
			// gets the entries from every page at once. Nothing is written when any page fails or
			// the thread is interrupted.
			ArrayList<Feature> features = new ArrayList<Feature>();
			ArrayList<Field2> fields = new ArrayList<Field2>();

			client=new HttpClient(context);
			fieldSync=new FieldSync();
			do
			{
				if (Thread.currentThread().isInterrupted()) 
				{
					break;
				}

				// Get Fields By page
				url = String.format(fieldsPageUrl, session.getScheme(), session.getHost(), iSkip, 500);


				Log.i(logTag,"Get Fields URL:"+url);
				request			= new HttpRequest(url, null, HttpRequest.METHOD_GET, HttpRequest.CONTENT_NONE, session.getTicket(), false);
				response		= client.execute(request);
				try
				{
					responseOutput		= client.readBody(response.text);
					if(responseOutput != null)
					{
						Log.i(logTag,"Get Fields  Response code:"+response.statusCode);
						Log.i(logTag,"Get Fields  Response:"+responseOutput);

						if(200 == response.statusCode)
						{

							if (Thread.currentThread().isInterrupted()) {
								break;
							}
							// parseFields adds this page's entries to features and fields and
							// returns a count that is compared with the page size of 500.
							iCurrentTake = fieldSync.parseFields(responseOutput, context, description, features, fields);

							// a full page means there may be more fields to sync
							if (iCurrentTake >= 500) {
								hasMoreField = true;
							} else {
								hasMoreField = false;
							}

							// If parseFields returns 500, then 500, then 200, skip goes 0, 500,
							// 1000 and the loop ends after the third page.
							if (hasMoreField) {
								iSkip += iCurrentTake;
							}

							Log.i(logTag,"Get Fields hasMoreField :" + hasMoreField + " , iSkip:" + iSkip + " ,iCurrentTake:" + iCurrentTake);
						}
						else
						{
							bStatus= false;
							Log.i(logTag,"Get Fields Exception-ErrorCode:"+response.statusCode);
							// After a 400 ticket error and a successful refresh, the sync restarts
							// from skip 0 in a new call with empty lists and its result is
							// returned; the pages read in this call are dropped.
							if(response.statusCode == 400 && fieldSync.isTicketError(responseOutput))
							{
								RefreshResult result = session.refreshSession(false);
								if(result != null && result.success == true)
								{
									//recursive call after refresh of ticket
									return syncFields(session, description);
								}
							}
							// Any other error ends the loop with bStatus false, so nothing is
							// saved.
							hasMoreField = false;
						}
						fieldSync.toString();
						Log.i(logTag,"Get Fields -Responsecode:"+response.statusCode+";Response:");
					}
					else
					{
						// A null body also ends the loop and blocks saving.
						bStatus = false;
						hasMoreField = false;
					}
				}
				finally
				{
				}	
			}
			while(hasMoreField);

			//Start SnapShot Boundary Key
			if (!Thread.currentThread().isInterrupted() && bStatus) 
			{
				// Fields are saved, then stale ones are removed against the same full list, then
				// features are saved, all under the region description.
				AgDatabase db = AgDatabase.getInstance(context);
				db.saveFields(fields, description);
				db.removeStaleFields(fields, description);
				db.saveFeatures(features, description);
				//In-case of boundary removal all snapshots under Field cache
				DateFormatter.deleteFile(DiskCache.getCacheDirectory(context, "Field").getAbsolutePath());
				// Joins the map tile base path with the description and a fixed suffix;
				// description "NA" gives <base>/NA_boundaryboundary.
				String key = org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants.getBasePath().getAbsolutePath() + File.separator + description + "_" + "boundary" + "boundary"	;				
				DateFormatter.deleteFile(key);
			}
			//END SnapShot Boundary Key
		}
		else
		{
			//No Ticket is available
			Log.i(logTag,"Get Fields Return No ticket found");
			bStatus= false;
		}
		return bStatus;
	}


	/**
	 * Returns false for a null record or a missing ticket. A null response body counts as success.
	 * So do 200, 201, or a body that FieldSync reports as already existing, and in those cases the
	 * reply is saved against the record.
	 */
	public boolean addNewField(FieldRecord record, Session session)throws SocketException, IOException, JSONException {

		boolean status 									= false;
		if(record != null)
		{
			if(session.getTicket()== null )
			{
				//No Ticket is available
				Log.i(logTag," addNewField Return No ticket found");
			}
			else
			{
				//Post the field by REST and parse the response.
				String url 										= String.format(addFieldUrl, session.getScheme(), session.getHost());
				HttpClient client 								= new HttpClient(context);
				HttpRequest request 							= null;
				HttpResponse response 							= null;
				Log.i(logTag,"addNewFieldURL:"+url);

				// toJson may register the client and farm first, and it rewrites the record's
				// client and farm ids; the local ones are kept for a retry.
				long localClientId 								= record.getClientId();
				long localFarmId 								= record.getFarmId();
				String httpEntity 								= record.toJson(context, session);
				Log.i(logTag,"addNewField - JsonString = "+httpEntity);

				// The ticket sent is the one current after toJson's own uploads.
				request 										= new HttpRequest(url, httpEntity, HttpRequest.METHOD_POST, HttpRequest.CONTENT_JSON, session.getTicket(), false);
				response 										= client.execute(request);
				String responseOutput 							= client.readBody(response.text);

				if(responseOutput == null)
				{
					status = true;
				}
				else
				{
					Log.i(logTag,"addNewField  Response code:"+response.statusCode);
					Log.i(logTag,"addNewField  Response:"+responseOutput);

					FieldSync fieldSync 							= new FieldSync();
					if(200 == response.statusCode || 201 == response.statusCode || fieldSync.isAlreadyExists(responseOutput))
					{
						// saveField is given session.getContext(), not this instance's context.
						fieldSync.saveField(responseOutput, session.getContext(), 
								record);
						status = true;
					}
					else
					{
						status= false;
						Log.i(logTag,"addNewField Exception-ErrorCode:"+response.statusCode);
						if(response.statusCode == 400 && fieldSync.isTicketError(responseOutput))
						{
							// After a refresh, the saved local ids are put back so that the
							// retried toJson looks up the local client and farm again instead of
							// the server ids it wrote.
							RefreshResult result = session.refreshSession(false);
							if(result != null && result.success == true)
							{
								//recursive call after refresh of ticket
								record.setClientId(localClientId);
								record.setFarmId(localFarmId);
								return addNewField(record,session);
							}
						}
					}
					responseOutput = fieldSync.toString();
					Log.i(logTag,"addNewField -Responsecode:"+response.statusCode+";Response:"+responseOutput);
				}
			}
		}
		return status;
	}


}
