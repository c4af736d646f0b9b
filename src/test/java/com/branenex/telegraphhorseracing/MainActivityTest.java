/*
 * Runs MainActivity under Robolectric against a local HttpServer on the port taken from
 * config_url. Each test fills the pages map by URL path, starts the app through StartApp, and
 * checks the loaded URL, the user agent, the shown dialog or the loading-layer animation. The
 * server is created before each test and stopped after it, so pages served in one test are not
 * left over for the next.
 */
package com.branenex.telegraphhorseracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallanor.AppConfiguration;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** Starts MainActivity as Android does, against a config server on the port that the settings name. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Expected both when the body is not JSON and when no server answers.
     */
    private static final String CONTACT_ERROR = "Unable to contact servers at this time, please check your network configuration";

    private final Map<String, String> pages = new HashMap<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Binding to the port in config_url means the app's real config requests reach this server
        // and not the network.
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(string(R.string.config_url)).getPort()), 0);
        server.createContext("/", exchange -> {
            // Lookup is by path alone, so a query such as ?config=default&x=1 does not change
            // which page is served.
            byte[] body = pages.getOrDefault(exchange.getRequestURI().getPath(), "").getBytes(StandardCharsets.UTF_8);
            // An unknown path gets 404 with length -1, which tells HttpServer no body follows; a
            // 5-byte page gets 200 with length 5.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void loadsTheDefaultUrlWithTheConfigUserAgent() throws Exception {
        serve(R.string.config_url, "{\"config\":{\"navigation\":{\"default\":\"http://localhost/home\"},\"useragent\":\"Racing/2\"}}");
        WebView webView = StartApp.start().findViewById(R.id.webView);

        assertEquals("http://localhost/home", shadowOf(webView).getLastLoadedUrl());
        // With a default agent D, the expected agent is "D Racing/2", the default joined to the
        // config's useragent by one space.
        assertEquals(new WebView(RuntimeEnvironment.getApplication()).getSettings().getUserAgentString() + " Racing/2",
                webView.getSettings().getUserAgentString());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void followsAConfigRedirectToTheDefaultOrTheLeagueConfig() throws Exception {
        // config=default in the loaded URL makes the app fetch config_default_url and load that
        // config's default URL.
        serve(R.string.config_url, config("http://localhost/?config=default&x=1"));
        serve(R.string.config_default_url, config("http://localhost/default"));
        assertEquals("http://localhost/default", loadedUrl(StartApp.start()));

        serve(R.string.config_url, config("http://localhost/?config=derby&x=1"));
        // The league URL's NEWLEAGUE placeholder is replaced by the config value, here "derby", to
        // find the path the app will request.
        pages.put(URI.create(string(R.string.config_league_url).replace("NEWLEAGUE", "derby")).getPath(), config("http://localhost/derby"));
        MainActivity activity = StartApp.start();
        assertEquals("http://localhost/derby", loadedUrl(activity));

        // The short init has no default or league URL, so the redirect URL is loaded as it stands.
        new AppConfiguration().init(activity, true, string(R.string.navigation_node), "", string(R.string.config_url), activity.findViewById(R.id.webView));
        // The wait passes the derby URL as already shown, so it ends only once a different URL is
        // loaded.
        assertEquals("http://localhost/?config=derby&x=1", loadedUrl(StartApp.waitForPage(activity, "http://localhost/derby")));
    }

    @Test
    public void withoutANetworkShowsTheConnectionAlertAndLoadsNothing() throws Exception {
        // A null active network makes the activity pass false for connectivity.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = StartApp.start();

        assertEquals(string(R.string.no_connection), shownMessage());
        assertNull(loadedUrl(activity));
    }

    @Test
    public void showsAnErrorForABadBodyAConfigWithoutTheNodeOrNoServer() throws Exception {
        serve(R.string.config_url, "not json");
        StartApp.start();
        assertEquals(CONTACT_ERROR, shownMessage());

        // Valid JSON without the navigation node gives a different message from a fetch failure.
        serve(R.string.config_url, "{\"config\":{}}");
        StartApp.start();
        assertEquals("Unable to load configuration data", shownMessage());

        // After the stop, the connection is refused, so no page is loaded and the contact error
        // shows.
        server.stop(0);
        MainActivity activity = StartApp.start();
        assertEquals(CONTACT_ERROR, shownMessage());
        assertNull(loadedUrl(activity));
    }

    @Test
    public void pageStartRevealsTheLoadingLayerAndPageFinishHidesIt() {
        // No page is served and no wait runs; only the WebViewClient's callbacks are exercised.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        View loadingLayout = activity.findViewById(R.id.loadingLayout);

        client.onPageStarted(webView, "http://localhost/home", null);
        // The fill-after flag tells apart the animation set on page start from the one set on page
        // finish.
        assertFalse(loadingLayout.getAnimation().getFillAfter());
        client.onPageFinished(webView, "http://localhost/home");
        assertTrue(loadingLayout.getAnimation().getFillAfter());
    }

    /** The showing dialog's message; the dialog is dismissed so that the next start waits for its own. */
    private static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each start leaves its dialog showing, and the dismiss below makes a later call read only
        // a newer dialog.
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    private static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * No useragent key is written, so only the default URL is varied.
     */
    private static String config(String defaultUrl) {
        return "{\"config\":{\"navigation\":{\"default\":\"" + defaultUrl + "\"}}}";
    }

    private void serve(int urlId, String body) {
        pages.put(URI.create(string(urlId)).getPath(), body);
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
