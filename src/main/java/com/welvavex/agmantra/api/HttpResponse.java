package com.welvavex.agmantra.api;

import com.library.http.ResponsePayload;

/**
 *         Holds various HTTP Response items.
 * 
 */
public class HttpResponse 
{

	/**
	 * Binary response data.
	 */
	public byte[] data = null;
	
	/**
	 * The HTTP status code or 0.
	 */
	public int statusCode = 0;
	
	/**
	 * Response payload.
	 */
	public  ResponsePayload payload= null;
	
	/**
	 * Error Message
	 */
	public String errorMessage = null;

	/**
	 * Text response data.
	 */
	public String text = null;

	/**
	 * Constructor to use for responses which are text.
	 * 
	 * @param text Response text
	 */
	public HttpResponse(String text, int statusCode, ResponsePayload payload) 
	{
		// Only text and payload are set. The data field stays null for text responses.
		this.text = text;
		this.statusCode = statusCode;
		this.payload = payload;
	}

	
	/**
	 * Constructor to use for responses which are binary.
	 * 
	 * @param data Response data
	 */
	public HttpResponse(byte[] data, int statusCode) 
	{
		// Payload stays null with this constructor. Text stays null for every binary response.
		this.data = data;
		this.statusCode = statusCode;
	}
	
	/**
	 * Constructor to use for responses which are binary.
	 * 
	 * @param data Response data
	 */
	public HttpResponse(byte[] data, int statusCode, ResponsePayload payload) 
	{
		this.data = data;
		this.statusCode = statusCode;
		this.payload = payload;
	}

}
