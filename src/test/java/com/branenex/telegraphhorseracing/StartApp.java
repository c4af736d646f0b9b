package com.branenex.telegraphhorseracing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Objects;

/**
 * Starts the app in its host, Robolectric, and prints what the screen then shows. No test: run it by
 * name, mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws InterruptedException {
        WebView webView = start().findViewById(R.id.webView);
        // This is null when no dialog was shown, and then the URL and agent are printed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog != null ? "Dialog: " + shadowOf(dialog).getMessage()
                : "URL: " + shadowOf(webView).getLastLoadedUrl() + "\nUser agent: " + webView.getSettings().getUserAgentString());
    }

    /** Creates MainActivity as Android does and waits until a URL is loaded or a dialog shows. */
    static MainActivity start() throws InterruptedException {
        // With shownUrl null, the first loaded URL of any kind ends the wait.
        return waitForPage(Robolectric.buildActivity(MainActivity.class).setup().get(), null);
    }

    /** Runs the main looper until the WebView loads a URL other than shownUrl or a dialog shows (5 s at most). */
    static MainActivity waitForPage(MainActivity activity, String shownUrl) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webView);
        // The loop runs at most 500 times 10 ms, which is 5 s. On timeout it returns without
        // failing, and the caller's assertions report the failure.
        for (int i = 0; i < 500 && Objects.equals(shadowOf(webView).getLastLoadedUrl(), shownUrl) && !dialogShowing(); i++) {
            // The sleep gives the background fetch time to finish. idle then runs its result on
            // the main looper.
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        return activity;
    }

    private static boolean dialogShowing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog stays the latest one, so isShowing keeps it from ending a later wait.
        return dialog != null && dialog.isShowing();
    }
}
