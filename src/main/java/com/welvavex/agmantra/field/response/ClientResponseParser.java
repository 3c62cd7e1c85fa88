/*
 * Turns the server's client list JSON into Client entities and stores them in AgDatabase for one
 * region code. parseClientResponse reads the clientList array and parses each entry with
 * parseClient. It then saves the result and removes stale clients for that region. saveClient
 * handles a single client reply and writes it over the local row named by a FieldSummary.
 * parseClient keeps the server id in the parent id and reuses the local id of a client already
 * stored under that server id.
 */
package com.welvavex.agmantra.field.response;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.agmantra.boundary.service.FieldSummary;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ClientResponseParser extends ResponseParser
{
	
	private static final String logTag = "ACDC";
	
	/**
	 *  ClientList object.
	 */
	private static final String clientListKey               	= "clientList";
	
	/**
	 *  Client ID.  
	 */
	private static final String idKey               	= "iD";
	
	/**
	 *  Client name 
	 */
	public static final String nameKey             		= "name";
	
	/**
	 *   Client is Retired
	 */
	public static final String isRetiredKey         	= "isRetired";
	
	/**
	 * parser the user client
	 * @param result
	 * @param context
	 */
	public void parseClientResponse(String result, Context context, String regionCode)
	{
		// Null or empty input is only logged.
		if(result != null && result.length() != 0)
		{
			try {
				String mobUuid	=Session.getInstance(context).getUserName();
				// Without a stored user name nothing is parsed or saved.
				if(mobUuid == null)
				{
					Log.e(logTag," No username are stored in readAlertResponse");
				}
				else 
				{
					JsonObject jsonObject	= new JsonObject(result);
					String data				= jsonObject.getString(clientListKey);
					
					
					JsonArray jsonArray						= new JsonArray(data);
					List<Client> clientList
									= new ArrayList<Client>(jsonArray.length());
					
					AgDatabase db = AgDatabase.getInstance(context);
					for (int i = 0, j = jsonArray.length(); i < j; i++) 
					{
						data	= jsonArray.getString(i);
						Client client		= parseClient(data, context, regionCode);
						// parseClient returns null after a JSON error, and that client is skipped.
						if(client != null)
						{
							clientList.add(client);
						}
					}
					// Saving and stale removal run only after every entry has been parsed, and
					// both use the same list; a JSONException on the outer object or array skips
					// both.
					db.saveClients(clientList, regionCode);
					db.removeStaleClients(clientList, regionCode);						
				}
				
			} 
			catch (JSONException e) 
			{
				Log.e(logTag, "paser error", e);
			}
		}
		else
		{
			Log.i(logTag,"json string is null");
		}
	}
	
	public void saveClient(String result, Context context, FieldSummary field)
	{
		AgDatabase db=AgDatabase.getInstance(context);
		Client client = parseClient(result, context, field.getDescription());
		if(client == null)
		{
			return;
		}
		// The parsed client's id, name and region are replaced with the FieldSummary's, so the
		// local client row gains the server id as its parent id.
		client.setId(Long.valueOf(field.getId()));
		client.setName(field.getName());
		client.setRegionCode(field.getDescription());
		db.saveClient(client);
	}
	
	private Client parseClient(String data, Context context, String description){
		Client client=null;
		try {
			AgDatabase db=AgDatabase.getInstance(context);
			JsonObject object = new JsonObject(data);
			String sClientID=null;
			// When the inherited useFixedId() is true, fixedId is used instead of the iD value.
			if(useFixedId())
			{
				sClientID=String.valueOf(fixedId);
			}
			else
			{
				sClientID=object.getString(idKey);
			}
			
			String name=object.getString(nameKey);
			// A missing key or a wrong type throws JSONException before the Client exists, so null
			// is returned.
			boolean enabled=object.getBoolean(isRetiredKey);
			
			client = new Client();
			
			// A non-numeric id throws NumberFormatException, which the catch below does not
			// handle.
			long m_clientID= Long.parseLong(sClientID);
			
			// Status is fixed at 3 and the server id goes into the parent id; the isRetired value
			// is stored through setEnabled.
			client.setStatus(Integer.valueOf(3));
			client.setEnabled(enabled);
			client.setParentId(m_clientID);
			client.setName(name);
			// Looks up by server id within the region, and a match lends its local id: server id
			// 4512 stored locally as 7 gives id 7.
			Client client_m=db.findClientById(m_clientID, description);
			if(client_m!=null)
			{
				client.setId(client_m.getId());
			}	
			client.setRegionCode(description);
			
		} catch (JSONException e) {
			Log.e(logTag, "paser error", e);
		}
		return client;
	}
}
