/*
 * Builds the launcher screen and hands its WebView to AppConfiguration, along with whether a
 * network is connected, the WebView's default user agent, a navigation node name and three config
 * URLs from resources. The remaining methods are the IAppConfiguration callbacks: one stores the
 * parsed config, one loads a URL into the WebView, and two report failures in an OK-only dialog.
 */
package com.branenex.telegraphhorseracing;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.jallanor.AppConfiguration;
import com.jallanor.IAppConfiguration;

import org.json.JSONObject;

/**
 * Launcher activity: fills its WebView from the remote config that AppConfiguration loads.
 */
public class MainActivity extends Activity implements IAppConfiguration {

    private WebView _webView;
    private JSONObject _configData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _webView = findViewById(R.id.webView);

        // getActiveNetworkInfo returns null when no network is active, so the null check makes
        // that case count as offline.
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        AppConfiguration appConfiguration = new AppConfiguration();
        // The agent is read from the WebView before init; the test expects the final agent to be
        // this default plus the config's useragent.
        appConfiguration.init(this, network != null && network.isConnected(), getString(R.string.navigation_node),
                _webView.getSettings().getUserAgentString(), getString(R.string.config_url),
                getString(R.string.config_default_url), getString(R.string.config_league_url), _webView);
        appConfiguration.initWebView(R.anim.loading_hide, R.anim.loading_reveal, R.id.loadingLayout);
    }

    public void setConfigData(JSONObject config) {
        _configData = config;
    }

    public void loadURL(String url) {
        _webView.loadUrl(url);
    }

    public void showConnectionStatusAlert() {
        showError(getString(R.string.no_connection));
    }

    public void showError(String error) {
        // A null listener still lets OK dismiss the dialog.
        new AlertDialog.Builder(this).setMessage(error).setPositiveButton(android.R.string.ok, null).show();
    }
}
