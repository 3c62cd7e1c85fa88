package com.welvavex.appstore.network;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.appstore.model.AppList;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Android API client is responsible for invoking the network calls for retrieving the data and parsing the JSON results.
 */
public class AppListFetcher {

    /**
     * The adapter also prefixes icon URLs that do not start with "http" with this base.
     */
    public static final String BASE_URL = "https://cdn.example/v1/mobile/cfapps/v1/";

    private final static String APPS_JSON_URL = BASE_URL + "androidapps.json";

    private final static String TAG = AppListFetcher.class.getSimpleName();

    /**
     * Reference to the http connection.
     */
    private HttpURLConnection connection = null;

    /**
     * This holds the status of the last download and is copied into the parsed AppList.
     */
    private int responseCode = 0;

    private String packageName = null;

    private Context context = null;

    /**
     * The package name is passed to the parser so it can mark and drop the running app.
     */
    public AppListFetcher(String packageName, Context context) {
        this.packageName = packageName;
        this.context = context;
    }


    /**
     * Sends the http request and gets the result.
     * 
     * @return the result.
     * @throws IOException if an exception occurs while processing the http request.
     */
    public AppList fetch() throws IOException {
        AppList apps = null;
        try {
            final String fileResult = download(Session.getInstance(context).getFixedUrl(APPS_JSON_URL));
            apps = parseAppList(fileResult);
            if (apps != null) {
                apps.responseCode = responseCode;
            }
        } finally {
            // Disconnect runs even when download or parsing throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return apps;
    }

    /**
     * Deserializes the json response to an AppList object
     * 
     * @param jsonString json response to deserialize
     */
    private AppList parseAppList(String jsonString) {
        return AppList.parse(jsonString, packageName);
    }

    /**
     * @param jsonURL
     * @return the string with the contents.
     * @throws IOException
     */
    private String download(String jsonURL) throws IOException {
        InputStream is = null;
        int len = 0;
        try {
            final URL url = new URL(jsonURL);
            connection = (HttpURLConnection)url.openConnection();
            // The read timeout is 10 seconds and the connect timeout is 15 seconds.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            // Starts the query
            connection.connect();
            // For error statuses, getInputStream throws an IOException, so a non-success response
            // never reaches readStream.
            responseCode = connection.getResponseCode();

            Log.d(TAG, "The response is: " + responseCode);

            is = connection.getInputStream();

            // Length of the response body
            len = connection.getContentLength();

            // The content length is -1 when the server sends no length, and readStream handles
            // that case.
            Log.d(TAG, "The len is: " + len);

            return readStream(is, len);
        }
        // Makes sure that the InputStream is closed after the app is
        // finished using it.
        finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Reads an input stream into a string
     * 
     * @param stream the inputstream.
     * @param len the len of the inputstream
     * @return The string with the contents
     * @throws java.io.IOException
     * @throws java.io.UnsupportedEncodingException
     */
    public String readStream(InputStream stream, int len) throws IOException, UnsupportedEncodingException {
        final Reader reader = new InputStreamReader(stream, "UTF-8");
        final StringBuilder builder = new StringBuilder();
        char[] buffer = new char[1024];
        // A length of 0 returns an empty string without reading. A length of -1 drops below zero
        // and never returns to 0, so reading stops only at end of stream, for example -1 becomes
        // -301 after 300 chars.
        while (len != 0) {
            final int count = reader.read(buffer, 0, 1024);
            if (count < 0) {
                break;
            }
            len -= count;
            builder.append(new String(buffer, 0, count));
        }
        return builder.toString();
    }
}
