/*
 * Callback for a finished remote JSON call; AppConfiguration's listener treats a null response as
 * failure.
 */
package com.jallanor.json;

import org.json.JSONObject;

public interface JSONListener {
	public void onRemoteCallComplete(JSONObject response);
}
