/*
 * Signals a response that could not be accepted, carrying a message, one of the two listed codes
 * and an optional cause; message and code live in this class's own fields and can be replaced
 * later.
 */
package com.welvavex.agmantra.error;

/**
 * Error codes:
 * <ul>
 * <li>InvalidResponse</li>
 * <li>InvalidResponseFromServer</li>
 * </ul>
 * 
 */
public class InvalidResponseException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public static final String CODE_INVALID_RESPONSE = "InvalidResponse";
	
	public static final String CODE_INVALID_RESPONSE_FROM_SERVER = "InvalidResponseFromServer";
	
	private String message = null;
	
	private String code = null;
	
	public InvalidResponseException()
	{
	}
	
	public InvalidResponseException(String message)
	{
		this(message, null, null);
	}

    public InvalidResponseException(String message, String code)
    {
        this(message, code, null);
    }

    public InvalidResponseException(String message, String code, Exception exception)
    {
        super(exception);
        this.code = code;
        this.message = message;
    }

    @Override
	public String getMessage()
	{
		// Returns the stored field, null after the no-argument constructor, rather than the
		// cause's text that super(exception) would report.
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}
}
