package com.welvavex.mobile.e.strings;

import com.welvavex.mobile.util.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

public class ResourceStrings
{
  private static final char KEY_VALUE_SEPARATOR = '=';
	
  /**
   * Created by the first putString call. While it is null or empty, every lookup returns a
   * fallback instead.
   */
  private static Hashtable strings;
  
  /**
   * Add a key/value pair to the hashtable.
   */
  public static void putString(String key, String string) {
	  if (strings == null) {
		  strings = new Hashtable();
	  } // end of if (strings == null) {
	  
	  // Hashtable rejects a null key or value with a NullPointerException.
	  strings.put(key, string);
  } // end of putString() method
  
  /**
   * Returns a string with any newlines expanded in the string.  Replaces the token "\n" with 
   * the newline character '\n'
   */
	private static String expandNewlines(String token) {
		StringBuffer sb = new StringBuffer();
		final String NEWLINE = "\\n";
		int index = token.indexOf(NEWLINE);

		if (index == -1) {
			return token;
		}
		// The text after each two-character "\n" is handled recursively, so "a\nb\nc" becomes
		// three lines.
		sb.append(token.substring(0, index));
		sb.append("\n");
		return sb.append(
				expandNewlines(token.substring(index + NEWLINE.length()))).toString();
	}

  /**
   *  Retrieve a string from the resource hashtable.
   *  Returns "#key#" if no string is stored for the key.
   */
  public static String getString(String key) {
    String string;
    
    if ((strings == null) || (strings.size() == 0)) {
      return "#" + key + "#";
    }
    else {
      string =  (String) strings.get(key);
      if (string == null) {
    	  string =  ("#" + key + "#");
      }
      else {
        return string;
      }
    }
    return string;
  }
  
  /**
   *  Retrieve a string from the resource hashtable and replace every "@name@" token
   *  with the value stored for "name" in the parameters.
   *  Returns the key itself if no strings are loaded, and "#key#" if the key is not found.
   */
  public static String getFormattedString(String key, Hashtable parameters) {
    String string;
	String token;
	// Unlike getString, an empty table returns the bare key, not "#key#".
	if ((strings == null) || (strings.size() == 0)) {
      return key;
    }
    else {
      string = (String) strings.get(key);
      if (string != null) {
    	// Only placeholders named in parameters are replaced; other "@name@" text stays as it is.
    	// parameters is only read when the key is found.
    	Enumeration keys = parameters.keys();
        while (keys.hasMoreElements()) {
          token = (String) keys.nextElement();
          string = StringUtils.replaceAll(string, "@" + token + "@", (String) parameters.get(token));
        } // end of while (keys.hasMoreElements()) {
      } // end of if (string != null) {
      else {
		string = "#" + key + "#";
      } // end of else {

      return string;
    } // end of else {
  } // end of getFormattedString() method
  
} // end of class
