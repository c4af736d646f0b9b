/*
 * Public callbacks an activity provides so AppConfiguration can find them by name through
 * reflection.
 */
package com.jallanor;

import org.json.JSONObject;

public interface IAppConfiguration {

    public void setConfigData(JSONObject config);
    public void loadURL(String url);
    public void showConnectionStatusAlert();
    public void showError(String error);
}
