/*
 * Holds a farm's name, region-code description, client id and farm id, and turns them into a JSON
 * request body or a Farm entity. toJson looks up the client locally. When the conditions below
 * hold, it first uploads the client through the session as a FieldSummary and re-reads it. It then
 * uses the client's parent id as the "clientID" it writes.
 */
package com.welvavex.agmantra.boundary.service;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldDetails {

	private static final String LOG_TAG = "ACDC";

	private String description = null;
	private String name = null;
	private long clientId = -1;
	private long farmId = -1;
	private int type = 0;
	private long fieldId = -1;
	
	/**
	 * This form stores sourceId as the farm id. The name and description stay null and the client
	 * id stays -1, so toJson writes only a null name.
	 */
	public FieldDetails(long sourceId, int type) {
		this.farmId = sourceId;
		this.type = type;
	}
	
	public FieldDetails(String regionCode, String name, long clientSourceId, long farmSourceId, int type) {
		this.description = regionCode;
		this.name = name;
		this.clientId = clientSourceId;
		this.farmId = farmSourceId;
		this.type = type;
	}

	public String toJson(Context context, Session session) throws UnknownHostException, IOException {
		JSONObject jsonField = new JSONObject();

		try {
			AgDatabase database = AgDatabase.getInstance(context);

			Client client = database.getClient(this.clientId);
			if(client != null) {
				// Re-read the client once the session has accepted it, then use its server ID
				Client current = client;
				// The upload is attempted only when the parent id is not -2 and the client's
				// status is valid. The re-read happens only if the upload returns true.
				if(client.getParentId() != -2L && client.hasValidStatus()
						&& session.upload(new FieldSummary(this.description, client.getName(), 
								client.getId(), client.getStatus()))) {
					current = database.getClient(this.clientId);
				}
				// This overwrites the stored clientId with the parent id. A later toJson call
				// therefore looks the client up by the new value, not the original local id.
				this.clientId = current.getParentId();
			}
			
			// As in the boundary JSON, client ids of -1 and -2 leave the key out.
			if(this.clientId != -1 && this.clientId != -2) {
				jsonField.put("clientID", this.clientId);
			}
			jsonField.put("name", this.name);

		} catch (JSONException e) {
			Log.e(LOG_TAG, "paser error", e);
		}

		return jsonField.toString();
	}
	
	/**
	 * Only name, client id and region code are copied. farmId, fieldId and type are not set on the
	 * Farm.
	 */
	public Farm toModel() {		
		Farm farm = new Farm();
		farm.setName(this.name);
		farm.setClientId(this.clientId);
		farm.setRegionCode(this.description);
		
		return farm;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getClientId() {
		return this.clientId;
	}

	public void setClientId(long id) {
		this.clientId = id;
	}

	public long getFarmId() {
		return this.farmId;
	}

	public void setFarmId(long farmId) {
		this.farmId = farmId;
	}

	public long getFieldId() {
		return fieldId;
	}

	public void setFieldId(long fieldId) {
		this.fieldId = fieldId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
