/*
 * Turns a user-search JSON response into User objects, reading the users array and copying each
 * entry's trimmed first name, last name and username plus its numeric iD.
 */
package com.welvavex.agmantra.user.parse;

import com.welvavex.agmantra.entity.User;
import com.welvavex.agmantra.sync.remote.ResponseParser;
import com.welvavex.mobile.android.util.JsonArray;
import com.welvavex.mobile.android.util.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Parses the users from the response for user search by name
 * 
 *
 */
public class UserListParser extends ResponseParser {
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_ID = "iD";
    private static final String KEY_USERS   = "users";

    /**
     * Null passes through unchanged, so a missing name is stored as null rather than failing.
     */
    private String trim(String key){
        return key != null ? key.trim() : key;
    }
    
    public List<User> parseUsers(String responseString) {
        List<User> users = null;
        JsonObject responseObj;
        try {
            responseObj = new JsonObject(responseString);
            JsonArray usersArray = responseObj
                    .getArray(KEY_USERS);
            // The list is created only after the array is read, so an exception before this point
            // returns null.
            int size = usersArray.length();
            users = new ArrayList<User>(size);
            for (int i = 0; i < size; i++) {
                JsonObject userObj = usersArray.getObject(i);
                User user = new User();
                user.setFirstName(trim(userObj.getString(KEY_FIRST_NAME)));
                user.setLastName(trim(userObj.getString(KEY_LAST_NAME)));
                user.setUsername(trim(userObj.getString(KEY_USERNAME)));
                user.setId(Long.valueOf(userObj.getLong(KEY_ID)));
                users.add(user);
            }
        } catch (JSONException e) {
            // An exception inside the loop returns the users parsed so far, not null.
            e.printStackTrace();
        }
        return users;
    }

}
