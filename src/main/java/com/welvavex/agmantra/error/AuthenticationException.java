/*
 * Carries an authentication failure's message, one of the listed codes and an optional cause;
 * message and code live in this class's own fields and both can be changed after construction.
 */
package com.welvavex.agmantra.error;

/**
 * Error codes:
 * <ul>
 * <li>TicketInvalid</li>
 * <li>DeviceNotRegistered</li>
 * </ul>
 * 
 */
public class AuthenticationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public static final String CODE_TICKET_INVALID = "TicketInvalid";

    public static final String CODE_DEVICE_NOT_REGISTERED = "DeviceNotRegistered";

    private String message = null;

    private String code = null;

    /**
     * Leaves message, code and cause all null, so getMessage returns null.
     */
    public AuthenticationException()
    {
    }

    public AuthenticationException(String message)
    {
        this(message, null, null);
    }

    public AuthenticationException(String message, String code)
    {
        this(message, code, null);
    }

    public AuthenticationException(String message, String code, Exception exception)
    {
        // The cause goes to super so getCause and stack traces show it, while getMessage still
        // returns the field set here.
        super(exception);
        this.code = code;
        this.message = message;
    }

    @Override
    public String getMessage()
    {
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
