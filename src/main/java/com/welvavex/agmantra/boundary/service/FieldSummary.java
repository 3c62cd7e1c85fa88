/*
 * Carries a client's name, region code, id and a status code held in type. toJson writes only the
 * name. toModel builds a Client with the name, the region code and type as its status.
 * FieldDetails builds one from a stored client and passes it to session.upload.
 */
package com.welvavex.agmantra.boundary.service;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.entity.Client;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldSummary {

	private static final String LOG_TAG = "ACDC";
	
	private String description = null;
	private int type = 0;
	private String name = null;
	private long id = -1;
	
	/**
	 * Kept separate from id. Both constructors put their sourceId argument into id, so this field
	 * changes only through setSourceId.
	 */
	private long sourceId = -1; 
	
	public FieldSummary(long sourceId, int type) {
		this.id = sourceId;
		this.type = type;
	}
	
	public FieldSummary(String regionCode, String name, long sourceId, int type) {
		this(sourceId, type);
		this.description = regionCode;
		this.name = name;
	}
	
	/**
	 * The context and session are not used. Only "name" is written, and a null name leaves the
	 * object empty.
	 */
	public String toJson(Context context, Session session) throws UnknownHostException, IOException {
		JSONObject jsonField = new JSONObject();
    	
    	try {
			jsonField.put("name", this.name);
    	} catch (JSONException e) {
			Log.e(LOG_TAG, "paser error", e);
		}
    	
    	return jsonField.toString();
	}
	
	public Client toModel() {		
		Client client = new Client();
		client.setName(this.name);
		client.setRegionCode(this.description);
		client.setStatus(this.type);
				
		return client;
	}
	
	public  String getName() {
		return name;
	}

	
	public  String getDescription() {
		return description;
	}


	public  void setDescription(String description) {
		this.description = description;
	}


	public  long getId() {
		return id;
	}


	public  void setId(long id) {
		this.id = id;
	}


	public int getType() {
		return type;
	}


	public void setType(int type) {
		this.type = type;
	}


	public void setName(String name) {
		this.name = name;
	}


	public long getSourceId() {
		return sourceId;
	}


	/**
	 * The Long is unboxed on assignment, so passing null throws NullPointerException.
	 */
	public void setSourceId(Long sourceId) {
		this.sourceId = sourceId;
	}
}
