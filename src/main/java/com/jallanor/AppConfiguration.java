package com.jallanor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.jallanor.json.JSONClient;
import com.jallanor.json.JSONListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a remote JSON config, may follow one "config=" redirect to a second config, then hands the
 * result to the calling activity by reflection.
 */
public class AppConfiguration {

    private JSONObject _configData;
    //the activity that called the class
    private Activity _caller;

    //name of the JSON node holding the default url
    private String _navigationNode;
    private String _configuration;
    private String _configurationDefault;
    private String _configurationCustomLeague;
    private String _userAgent;

    //loading animations
    private Animation _loadingHideAnimation;
    private Animation _loadingRevealAnimation;
    private RelativeLayout _loadingLayout;
    private WebView _webView;
    /**
     * Counts config passes: 0 before the first response, 1 after a redirect or a load, 2 once the
     * second response is loaded or a repeated "default" is seen.
     */
    private int _configSettingCounter = 0;

    /*
 * Initialize all the variables needed for the JSON remote call.
 *
 * @param aClass The calling Activity.
 * @param aConnection True if there is a network connection, false otherwise.
 * @param aNavigationNode The name of the JSON node we will extract the configuration from.
 * @param aUserAgent The user agent we need to inject into the WebView.
 * @param aConfiguration the url of the dynamically generated config.
 * @param aConfigurationDefault the url of the static LEAGUE specific default config
 * @param aConfigurationCustomLeague the url of the dynamically generated league config for a specific LEAGUE
 *
 * */
   public void init(Activity aClass, boolean aConnection, String aNavigationNode, String aUserAgent, String aConfiguration,  String aConfigurationDefault, String aConfigurationCustomLeague, WebView aWebView) {
       _caller = aClass;
       _navigationNode = aNavigationNode;
       _configuration = aConfiguration;
       _configurationDefault = aConfigurationDefault;
       _configurationCustomLeague = aConfigurationCustomLeague;
       _userAgent = aUserAgent;
       _webView = aWebView;

       // With no connection nothing is fetched and the WebView is left untouched.
       if(aConnection) {
           initJSON();
        } else {
          //show an alert to the user informing them of the network connection issue
          invokeCallerMethod("showConnectionStatusAlert",null);
        }
    }

    /**
     * This overload leaves the default and league URLs null, so a "config=" redirect in the
     * response is not followed: its URL is loaded as it stands.
     */
    public void init(Activity aClass, boolean aConnection, String aNavigationNode, String aUserAgent, String aConfiguration, WebView aWebView) {
        _caller = aClass;
        _navigationNode = aNavigationNode;
        _configuration = aConfiguration;
        _userAgent = aUserAgent;
        _webView = aWebView;

        if(aConnection) {
            initJSON();
        } else {
            //show an alert to the user informing them of the network connection issue
            invokeCallerMethod("showConnectionStatusAlert",null);
        }
    }

    /*
 * Initialize all the variables needed for the web view MANUALLY.
 *
 * @param hide Resource representing the animation to be used to fade out the loading screen.
 * @param reveal Resource representing the animation to be used to fade in the loading screen.
 * @param layout Layout representing the layer used for the loading layer.
 *
 * */

   public void initWebView(int hide, int reveal, int layout) {
       _loadingHideAnimation = AnimationUtils.loadAnimation(_caller, hide);
       _loadingRevealAnimation = AnimationUtils.loadAnimation(_caller, reveal);
       // Must run after init, since it needs _caller, and before any page load, since the client
       // below uses these animations.
       _loadingLayout = _caller.findViewById(layout);
       _loadingLayout.startAnimation(_loadingHideAnimation);

       _webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                //show loading
                _loadingLayout.startAnimation(_loadingRevealAnimation);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                //hide loading image
                _loadingLayout.startAnimation(_loadingHideAnimation);
            }
        });
    }

    /*
     * Attempt to call an activity method by name, optionally
     * with a String or JSONObject parameter. Failures are
     * only printed.
     * 
     * @param String method The name of the method to call.
     * @param Object param optional String or JSONObject parameter to be passed to the method.
    */
    @SuppressWarnings("unchecked")
	private void invokeCallerMethod(String aMethod, Object aParams) {
        try {
        	if(aParams != null) {
                if(String.class.isInstance(aParams)) {
                	_caller.getClass().getMethod(aMethod,String.class).invoke(_caller, aParams);
                } else if(JSONObject.class.isInstance(aParams)) {
                	_caller.getClass().getMethod(aMethod,JSONObject.class).invoke(_caller, aParams);
                }
            } else {
            	_caller.getClass().getMethod(aMethod).invoke(_caller);
            }       		
        } catch(Exception e) {
            System.out.println("Cannot access the caller function using : " + aMethod);
            // getCause is null for NoSuchMethodException, so a missing method prints "null" here.
            System.out.println(e.getCause());
        }
    }
    
    /**
     * Initialise the remote call to build the JSON configuration.
     */
    private void initJSON() {
    	JSONClient menuConfigClient = new JSONClient(_caller, listenForConfig);    	
        menuConfigClient.execute(_configuration);
    }
    
    /*
     * Create the onRemoteCallComplete method that will return our
     * JSONObject once the remote call completes.
     */
    JSONListener listenForConfig = new JSONListener() {
        
    	@Override
        public void onRemoteCallComplete(JSONObject jsonResponse) {
            if(jsonResponse == null) {
                invokeCallerMethod("showError","Unable to contact servers at this time, please check your network configuration");
            } else {
                try {
                    _configData = jsonResponse;

                    // The user agent is set before the URL is read, so a response with no
                    // navigation node still changes the WebView settings.
                    createUserAgent(_configData.getJSONObject("config"));

                    JSONObject jsonConfig = _configData.getJSONObject("config");
                    String defaultURL = jsonConfig.getJSONObject(_navigationNode).getString("default");

                    // Only the first response may redirect; a second "config=" URL is loaded as it
                    // stands, so redirects cannot loop.
                    if(_configSettingCounter == 0) {
                        if(defaultURL.contains("config=") && _configurationDefault != null && _configurationCustomLeague != null) {

                            setNewConfigNameFromUrl(defaultURL);
                            // The fetch starts before the counter rises, which relies on the
                            // response arriving later on the callback thread.
                            initJSON();
                            _configSettingCounter++;
                        } else {
                            updateConfig(defaultURL,jsonConfig);
                        }
                    } else if(_configSettingCounter == 1) {
                        updateConfig(defaultURL,jsonConfig);
                    }


                } catch (JSONException e) {
                    invokeCallerMethod("showError","Unable to load configuration data");
                }
            }
        }
    };

    /**
     * Example: "a?config=xyz&b=1" gives "xyz", and the league URL has "NEWLEAGUE" replaced by
     * "xyz". The URL is only passed here when it contains "config=", so index 1 exists.
     */
    private void setNewConfigNameFromUrl(String url) {
        String[] urlSeparatedParts = url.split("config=");
        String newConfigurationName = urlSeparatedParts[1].split("&")[0];
        // The listener only calls this at count 0, so this branch is not reached from it.
        if (_configSettingCounter == 1 && newConfigurationName.equals("default")) {
            _configSettingCounter++;
        } else if(newConfigurationName.equals("default")) {
            _configuration = _configurationDefault;
        } else {
            _configuration = _configurationCustomLeague.replace("NEWLEAGUE",newConfigurationName);
        }
    }

    private void updateConfig(String urlToLoad, JSONObject jsonConfig) {
        //trigger the activity to store the data locally to be use throughout the application
        invokeCallerMethod("setConfigData",jsonConfig);

        //load the default value into our web view
        invokeCallerMethod("loadURL",urlToLoad);
        // Raising the counter here blocks any later response from loading again.
        _configSettingCounter++;
    }

    private void createUserAgent(JSONObject configData) {
        String tempUserAgent = _userAgent;
        if (configData.has("useragent")) {
            try {
                // The config value is appended to the base agent given to init, never to an
                // earlier combined agent, so repeat calls do not stack.
                tempUserAgent = _userAgent + " " + configData.getString("useragent");
            } catch (JSONException ignored) {

            }
        }
        //set the newly created user agent
        WebSettings webSettings = _webView.getSettings();
        webSettings.setUserAgentString(tempUserAgent);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAppCachePath(_caller.getApplicationContext().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
