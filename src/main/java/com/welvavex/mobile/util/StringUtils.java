package com.welvavex.mobile.util;

import com.welvavex.mobile.log.DebugLog;

import java.util.Vector;

public class StringUtils
{

	/**
	 * Decodes "%XX" hexadecimal escapes.  A '%' that does not start a valid
	 * escape is dropped.
	 */
	public static String urlDecode(String s)
	{
		// Each escape becomes one char of that value, so "%41" gives "A". Multi-byte UTF-8
		// sequences are not combined, and '+' is kept as is.
		StringBuffer sb = new StringBuffer();
		int len = s.length();
		for (int i = 0; i < len;)
		{
			char c = s.charAt(i);
			if (c == '%')
			{
				// Two characters must follow the '%'. A trailing "%4" drops the '%' and keeps "4".
				if (s.length() >= i + 3)
				{
					try
					{
						c = (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
						i += 3;
						sb.append(c);
					}
					catch (NumberFormatException nfe)
					{
						// Not hex: the '%' is dropped and the next two characters are copied as
						// ordinary text.
						i++;
					}
				}
				else
				{
					i++;
				}
			}				
			else
			{
				sb.append(s.charAt(i));
				i++;
			}
		}
		return sb.toString();
	}	
	
	public static final String UTF8_CHARSET = "UTF-8";
	
	/**
	 * Splits the specified string based on an input delimiter and returns the result
	 * as a vector.  The return vector is guaranteed not to be null.
	 * @param input the string to split.
	 * @param delimiter the string delimiter to search for and use to create split points.
	 * @return a vector of the split data. This is guaranteed to be a valid, non-null vector.
	 */
	public static Vector<String> split(String input, String delimiter) {
		return splitWithCharset(input, delimiter, null);
	}

	/**
	 * Splits the specified string based on an input delimiter and returns the result
	 * as a vector.  The return vector is guaranteed not to be null.
	 * @param input the string to split.
	 * @param delimiter the string delimiter to search for and use to create split points.
	 * @param Charset charset used to convert each part, or null to keep the parts as they are.
	 * @return a vector of the split data. This is guaranteed to be a valid, non-null vector.
	 */
	public static Vector<String> splitWithCharset(String input, String delimiter, String Charset)
	{
		// Empty parts between delimiters are kept, but a trailing empty part is not. "a||b|" split
		// on "|" gives "a", "", "b", and an empty input gives an empty vector.
		Vector<String> results = new Vector<String>();
		int offset = 0;
		int patternOffset = input.indexOf(delimiter);

        while (patternOffset > -1)
		{
			String string = convertCharset(input.substring(offset, patternOffset), Charset);
			// convertCharset returns null for an empty part or a null charset, so the raw
			// substring is used then.
			if (string != null) {
				results.addElement(string);
			}
			else {
				results.addElement(input.substring(offset, patternOffset));
			}
			offset = patternOffset + delimiter.length();
			patternOffset = input.indexOf(delimiter, offset);
		}
		if (offset < input.length())
		{
			String string = convertCharset(input.substring(offset, input.length()), Charset);
			if (string != null) {
				results.addElement(string);
			}
			else {
				results.addElement(input.substring(offset, input.length()));
			}
		}
		return results;
	}
	
	/**
	 * Builds a string from the bytes of the input in the given charset.
	 * @return the converted string, or null if the input or the charset is empty
	 * or the conversion fails.
	 */
	public static String convertCharset(String input, String Charset) {
		String convertedString = null;
		if (input != null && input.length() != 0 && Charset != null && Charset.length() != 0) {
			try {
				// The bytes are decoded again with the platform default charset, so the result can
				// differ from input when that default is not Charset.
				convertedString = new String(input.getBytes(Charset));
			}
			catch (Exception e) {
				DebugLog.print("TU::GES ex: " + e);
			}
		}
		return convertedString;
	}

	/**
	 * Parses the specified table into rows of key/value pairs.
	 * The first dimension will be the number of rows.  Each row is a 2-element
	 * array holding the text before and after the delimiter.
	 * @param input  input string containing serialized data 
	 * @param delimiter character separating the key from the value on each line
	 * @param UTF8Encoding whether the parts are converted with the UTF-8 charset
	 * @return 2-dimensional array of strings for each line. If input
	 * is null or empty, the result is null.
	 */
	public static String[][] parseTable(String input, char delimiter, boolean UTF8Encoding)
	{
	    if (UTF8Encoding) {
	    	return parseTableWithCharset(input, delimiter, UTF8_CHARSET);
	    }
	    else {
	    	return parseTableWithCharset(input, delimiter, null);
	    }
	}
	
	/**
	 * Parses the specified table into rows of key/value pairs using the charset specified.
	 * The first dimension will be the number of rows.  Each row is a 2-element
	 * array holding the text before and after the delimiter.
	 * @param input  input string containing serialized data 
	 * @param delimiter character separating the key from the value on each line
	 * @param Charset charset used to convert and trim the parts, or null to keep them as they are
	 * @return 2-dimensional array of strings for each line. If input
	 * is null or empty, the result is null.
	 */
	public static String[][] parseTableWithCharset(String input, char delimiter, String Charset)
	{
		// Each CR and each LF ends a row by itself, so "\r\n" yields an extra row with a null key.
		// Without a charset the value keeps its line-end character; with one, trim removes it. A
		// line without the delimiter leaves its key null, and a second delimiter on a line
		// replaces the key.
		String[][] result = null;
	    if ((input != null) && (input.length() != 0))
	    {
	        int len = input.length();
	        int[] dim = {1, 2};
	        result = new String[1][2];
	        String[][] copy;
	        String string;

	        for (int i = 0, prev = 0, row = 0; i < len; i++)
	        {
	            if (input.charAt(i) == delimiter)
	            {
	                try {
	                	if (Charset != null && Charset.length() > 0)
	                		string = new String(input.substring(prev, i).getBytes(), Charset).trim();
	                	else
	                		string = input.substring(prev, i);
		                result[row][0] = string;
	                }
	                catch (Throwable t) {
	                	DebugLog.print("TU::SS ex1: " + t);
	                }
	                prev = i+1;
	            }
	            else if ((input.charAt(i) == 10) || (input.charAt(i) == 13) || (i == (len - 1))) 
	            {
	                try {
	                	if (Charset != null && Charset.length() > 0)
	                		string = new String(input.substring(prev, i+1).getBytes(), Charset).trim();
	                	else
	                		string = input.substring(prev, i+1);
		                result[row][1] = string;
	                }
	                catch (Throwable t) {
	                	DebugLog.print("TU::SS ex2: " + t);
	                }	                
	                row ++;
	                prev = i+1;
	                
	                // No empty row is added after the last character.
	                if (i == (len - 1))
	                    break;
	                
	                // Grows the array by one row per line, copying every existing row each time.
	                dim[0] = result.length + 1;
	                copy = new String[dim[0]][dim[1]];
	                
	                for (int j = 0; j < result.length; j++)
	                {
	                    copy[j][0] = result[j][0];
	                    copy[j][1] = result[j][1];
	                }
	                
	                result = copy;
	            }
	        }
	    }
	    return result;
	}
	
	/**
	 * Replaces all tokens in a string using the parameters specified.  
	 * @param original the input string
	 * @param token  the string as a delimiter that represents the token to be replaced
	 * @param value  the value with which to replace any occurrences of tokens
	 * @return the adjusted string output
	 */
	public static String replaceAll(String original, String token, String value) {
        // Joins the parts with value between them: "x@a@y" with token "@a@" and value "1" gives
        // "x1y".
        Vector parts = split(original, token);
        String output = "";

        for (int i = 0; i < parts.size(); i++) {
            output += (String) parts.elementAt(i);

            if ((parts.size() > 1) && (i < (parts.size() - 1))) {
            	output += value;
            }
        }
        // split drops the empty part after a trailing token
        if (original.endsWith(token)) {
        	// "x@a@" with token "@a@" and value "1" gives "x1".
        	output += value;
        }
        return output;
	}

	/**
	 * Formats a long as a human readable value.
	 * @param l input value to format
	 * @return the human readable string
	 */
	public static String formatLong(long l) {
		return Long.toString(l);
	}

	/**
	 * Pads a string by inserting the specified pad character on the left-hand
	 * side until the string is the specified width. 
	 * @param string input string to pad.
	 * @param padChar character to pad the string with.
	 * @param finalWidth minimum width. 
	 * @return the padded string.  If the input string value is already longer
	 * than the  specified length, it will be returned as an unaltered input.
	 */
	public static String padLeft(String string, char padChar, int finalWidth) {
		// padLeft("7", '0', 3) gives "007".
		for (; string.length() < finalWidth; string = padChar + string)
			;

        return string;
	}

	/**
	 * Parses a string containing an ip address of the form W.X.Y.Z and returns a binary format.  
	 * If the format is not correct, a IllegalArgumentException will be thrown.
	 * @param address input string to parse.
	 * @return the numeric value of the address.  
	 */
	public static int parseIpAddress(String address) {
		int retVal = 0;

		for (int i = 0; i < 3; i++) {
			int idx = address.indexOf('.');

			if (idx == -1) {
				throw new IllegalArgumentException("IP address format wrong");
			}

			int paramValue = Integer.parseInt(address.substring(0, idx));
			if ((paramValue < 0) || (paramValue > 255)) {
				throw new IllegalArgumentException("IP address format wrong");
			}

			retVal += paramValue << ((3 - i) * 8);

			address = address.substring(idx + 1);
		}

		// Extra dots leave text like "4.5" here. Integer.parseInt then throws
		// NumberFormatException, which is an IllegalArgumentException.
		int param = Integer.parseInt(address);
		if ((param < 0) || (param > 255)) {
			throw new IllegalArgumentException("IP address format wrong");
		}

		retVal += param;

		return retVal;
	}

	public static String join(Vector v, String s) {
		if (v.size() == 0) {
			return "";
		}

		// Elements must be Strings. The separator goes only between elements.
		StringBuffer buf = new StringBuffer((String) v.elementAt(0));

		for (int i = 1; i < v.size(); i += 1) {
			buf.append(s).append((String) v.elementAt(i));
		}

		return buf.toString();
	}

	public static String joinWithLast(Vector v, String s, String last) {
		if (v.size() == 0) {
			return "";
		}

		StringBuffer buf = new StringBuffer((String) v.elementAt(0));

		// Every element except the last is joined with s.
		for (int i = 1; i < v.size() - 1; i += 1) {
			buf.append(s).append((String) v.elementAt(i));
		}

		// the last element is joined with its own separator
		if (v.size() >= 2) {
			// ["a", "b", "c"] with ", " and " and " gives "a, b and c". A single element is
			// returned alone.
			buf.append(last).append((String) v.elementAt(v.size() - 1));
		}

		return buf.toString();
	}

	public static final String ELLIPSIS = "\u2026";

}
