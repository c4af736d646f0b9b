package com.jallanor.json;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a URL off the main thread and hands its body, parsed as a JSONObject, to the listener on
 * the main thread; null when the call fails or the body is no JSON object.
 */
public class JSONClient extends AsyncTask<String, Void, JSONObject> {

    private JSONListener _listener;

    public JSONClient(Context aContext, JSONListener aListener) {
        _listener = aListener;
    }

    @Override
    protected JSONObject doInBackground(String... aUrls) {
        // Only the first URL is used. An empty array throws inside the try, so the listener gets
        // null.
        try (InputStream stream = new URL(aUrls[0]).openStream()) {
            // The body is read as UTF-8. A JSON array or plain text fails here and yields null.
            return new JSONObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject aResponse) {
        // This runs on the main thread, and the listener must accept null.
        _listener.onRemoteCallComplete(aResponse);
    }
}
