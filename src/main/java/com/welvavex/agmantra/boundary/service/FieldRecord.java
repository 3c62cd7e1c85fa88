/*
 * Holds one field's names, local client and farm ids, area and status, and turns it into a JSON
 * body for the server or into a Field2 model. toJson reads the local client and farm from
 * AgDatabase and uploads each one first through the Session when its marker and status allow. It
 * then replaces the record's clientId and farmId with the values from getParentId and getOwnerId.
 * Because of that rewrite, a caller that may send the record again must keep the local ids itself.
 */
package com.welvavex.agmantra.boundary.service;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.Client;
import com.welvavex.agmantra.entity.Farm;
import com.welvavex.agmantra.entity.Field2;

import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class FieldRecord 
{
	private static final String logTag = "ACDC";
	
	private String shortName 		= null;

	private String name 			= null;
	
	/**
	 * -1 is the default for no client; toJson treats both -1 and -2 as no id and leaves such an id
	 * out of the JSON.
	 */
	private long clientId			= -1L;
	
	private long farmId 			= -1L;

	private long sourceId 			= -1L;
	
	private long modifiedTime 		= -1L;
	private int status		 		= 0;
	
	/**
	 * Starts at 0.0, so toJson sends an area of 0 unless a negative value has been set, and it
	 * leaves a negative area out.
	 */
	private double area		 		= 0.0;
	
	/**
	 * Set only by the full constructor and its setter; toJson rewrites farmId but not this, so it
	 * keeps the farm id the record was built with.
	 */
	private long originalFarmId		= -1L;

	/**
	 * Leaves both names null and the client and farm ids at -1, and toJson never writes -1 ids to
	 * the JSON.
	 */
	public FieldRecord(long sourceId, int status)
	{
		this.status= status;
		this.sourceId = sourceId;
	}
	
	public FieldRecord(String shortName, String name, long farmId, long clientId, long sourceId, int status)
	{
		this.shortName = shortName;
		this.name = name;
		this.farmId = farmId;
		this.originalFarmId = farmId;
		this.clientId = clientId;
		this.sourceId = sourceId;
		this.status= status;
	}
	public String toJson(Context context, Session session) throws UnknownHostException, IOException
	{
		JSONObject json 				= new JSONObject();
			
			try
			{
				AgDatabase db=AgDatabase.getInstance(context);
				Client client=db.getClient(clientId);

				if(client!=null)
				{
					
					// A parent id of -2 or an invalid status skips the upload, but clientId is
					// still replaced below.
					if(client.getParentId()==-2||!client.hasValidStatus())
					{
						 
					}
					else if(session.upload(new FieldSummary(this.shortName, client.getName(), client.getId().longValue(), client.getStatus().intValue())))
					{
						// Reads the client again so that the parent id taken below is the one
						// stored after the upload.
						client = db.getClient(clientId);
					}
					
					// For example, a local client 7 whose parent id is 4512 turns clientId into
					// 4512.
					clientId=client.getParentId();
				}
				
				// The client step runs before the farm step because FieldDetails is given
				// clientId, which by this point holds the client's parent id and not the local
				// one.
				Farm farm=db.getFarm(farmId);
				
				if(farm!=null)
				{
					if(farm.getOwnerId()==-2||!farm.hasValidFarmType())
					{
					}
					else if(session.upload(new FieldDetails(this.shortName, farm.getName(), clientId, farm.getId().longValue(), farm.getFarmType().intValue())))
					{
						farm = db.getFarm(farmId);
					}
					
					farmId=farm.getOwnerId();
				
				}

				json.put("name", this.name);
				// -1 and -2 both mean no id, so the key is left out; a farm with owner id -2 sends
				// no farmID.
				if(farmId != -1 && farmId != -2 )
				{
					json.put("farmID", farmId);
				}
				if(clientId != -1 && clientId != -2 )
				{
					json.put("clientID", clientId);
				}
				if(area >= 0)
				{
					json.put("area", area);
				}
			}
			catch (JSONException e) {
				// Only logged, and the JSON built up to this point is still returned.
				Log.e(logTag, "paser error", e);
			}
	
		return json.toString();
	}
	
	public Field2 toModel()
	{
		Field2 field = new Field2();
		field.setName(this.name);
		// The farm id goes into the crop id and the short name into the product code.
		field.setCropId(Long.valueOf(this.farmId));
		field.setProductCode(this.shortName);
		// Clamps a negative area to 0 on the record itself, so a later toJson sends area 0 instead
		// of leaving it out; -2.5 becomes the label "0.0".
		if(area < 0)
			area = 0;
		field.setLabel(String.valueOf(this.area));
		return field;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public long getClientId() {
		return clientId;
	}

	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	public long getFarmId() {
		return farmId;
	}

	public void setFarmId(long farmId) {
		this.farmId = farmId;
	}
	
	public long getSourceId() {
		return sourceId;
	}

	public void setSourceId(long sourceId) {
		this.sourceId = sourceId;
	}

	public long getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(long modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getArea() {
		return area;
	}

	public void setArea(double area) {
		this.area = area;
	}

	public long getOriginalFarmId() {
		return originalFarmId;
	}

	public void setOriginalFarmId(long originalFarmId) {
		this.originalFarmId = originalFarmId;
	}

}
