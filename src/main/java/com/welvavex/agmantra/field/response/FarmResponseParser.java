/*
 * Turns the server's farm list JSON into Farm entities stored per region in AgDatabase, and saves
 * a single farm reply. parseFarmResponse parses each farmList entry with parseFarm, then saves the
 * list and removes stale farms for that region. parseFarm keeps the server id in the owner id and
 * reuses the local id of a farm already stored under that id. It links a client only when parsing
 * the list; saveFarm links the client itself from its FieldDetails.
 */
package com.welvavex.agmantra.field.response;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.agmantra.boundary.service.FieldDetails;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FarmResponseParser extends ResponseParser
{

	private static final String logTag = "ACDC";
	/**
	 *  FarmList object.
	 */
	private static final String farmListKey            	= "farmList";

	/**
	 *  farm ID.  
	 */
	private static final String idKey               	= "iD";

	/**
	 *  farm name 
	 */
	public static final String nameKey            		= "name";

	/**
	 *  farm ClientID 
	 */
	public static final String clientIdKey         		= "clientID";


	/**
	 *   farm is Retired
	 */
	public static final String isRetiredKey         	= "isRetired";
	/**
	 * parser the user farm
	 * @param result
	 * @param context
	 */
	public void parseFarmResponse(String result, Context context, String description)
	{
		// Null or empty input is only logged.
		if(result != null && result.length() != 0)
		{
			try {
				// The outer object is parsed before the user name check, so malformed JSON is
				// logged as a parse error even when no user name is stored.
				JsonObject jsonObject					= new JsonObject(result);

				String mobUuid							= Session.getInstance(context).getUserName();
				if(mobUuid == null)
				{
					Log.e(logTag," No username are stored in readAlertResponse");
				}
				else
				{

					String data								= jsonObject.getString(farmListKey);


					JsonArray jsonArray						= new JsonArray(data);
					List<Farm> list
					= new ArrayList<Farm>(jsonArray.length());
					AgDatabase db = AgDatabase.getInstance(context);

					for (int i = 0, j = jsonArray.length(); i < j; i++) 
					{
						data				= jsonArray.getString(i);
						Farm farm			= parseFarm(data, context, description, false);
						if(farm != null)
						{
							list.add(farm);
						}
					}					

					// Saving and stale removal both use the full parsed list and run only after
					// every entry has been parsed.
					db.saveFarms(list, description);
					db.removeStaleFarms(list, description);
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
	/**
	 * Returns null when parsing fails before the Farm is created. Otherwise the id, name, client
	 * id, client and region come from the FieldDetails, with the client being the one stored under
	 * that client id for the region, and the farm is saved and returned.
	 */
	public Farm saveFarm(String result, Context context, FieldDetails field)
	{
		Farm farm = parseFarm(result, context, field.getDescription(), true);
		if(farm == null)
		{
			return null;
		}
		
		AgDatabase db=AgDatabase.getInstance(context);
		
		farm.setName(field.getName());
		farm.setId(Long.valueOf(field.getFarmId()));
		long clientId=field.getClientId();
		farm.setClientId(Long.valueOf(clientId));
		Client client=db.findClientById(clientId, field.getDescription());
		farm.setClient(client);
		farm.setRegionCode(field.getDescription());
		db.saveFarm(farm);
		
		return farm;
	}
	
	/**
	 * bSync true skips the client lookup here because saveFarm sets the client from its
	 * FieldDetails.
	 */
	private Farm parseFarm(String data, Context context, String description, boolean bSync)
	{
		Farm farm=null;
		try {
			JsonObject object = new JsonObject(data);
			String sFarmID = null;
			if(useFixedId())
			{
				sFarmID = String.valueOf(fixedId);
			}
			else
			{
				sFarmID					= object.getString(idKey);
			}
			String name				= object.getString(nameKey);
			// A missing key or a wrong type throws JSONException before the Farm exists, so null
			// is returned.
			long clientId			= object.getLong(clientIdKey);
			boolean enabled			= object.getBoolean(isRetiredKey);

			AgDatabase db=AgDatabase.getInstance(context);
			farm = new Farm();
			long farmId = Long.parseLong(sFarmID);

			// The server id is kept as the owner id and the farm type is fixed at 3; the isRetired
			// value is stored through setArchived.
			farm.setOwnerId(farmId);
			farm.setFarmType(3);
			farm.setName(name);
			farm.setClientId(clientId);
			farm.setArchived(enabled);
			
			if(!bSync)
			{
				Client client=db.findClientById(clientId, description);
				// A farm whose client is not stored for the region is attached to a client made by
				// createUnknownClient instead of being dropped.
				if(client==null)
				{
					client=db.createUnknownClient(description);
				}
				farm.setClient(client);
			}
			
			// A match by server id within the region lends its local id, so the saved farm carries
			// the existing row's id.
			Farm farm_=db.findFarmById(farmId, description);
			if(farm_!=null)
			{
				farm.setId(farm_.getId());
			}
			farm.setRegionCode(description);

		} catch (JSONException e)
		{
			Log.e(logTag, "paser error", e);
		}
		
		return farm;
	}
}
