/*
 * Base class for the tests. It starts Servers before each test and launches MainActivity through
 * Robolectric's full lifecycle. It keeps the activity, its WebView and the object registered as
 * the PMApp JavaScript interface in fields for subclasses. Several helpers idle the main looper
 * before reading what the WebView last evaluated or which activity was started, so posted work has
 * run. Others build a PNG, poll a condition, feed a URL through the WebViewClient or answer the
 * last permission request.
 */
package kr.cyterel.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import kr.cyterel.stubs.Servers;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Starts MainActivity as the launcher does and reaches its WebView, bridge and started intents. */
abstract class Harness {
    static final String WEB = "https://web.pm-service.example";
    static final String API = "https://api.pm-service.example/api";
    Servers servers;
    /**
     * Robolectric's application for the running test; Robolectric builds a fresh one for each
     * test.
     */
    Application app = RuntimeEnvironment.getApplication();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    AppBridge bridge;

    @Before public void serve() throws Exception {
        // Runs before each test, ahead of any serve calls in the test body.
        servers = Servers.start();
    }

    void start(Intent intent) {
        // setup() drives the activity through create, start and resume and makes it visible before
        // returning.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Expects a single layout under the content view, with the WebView first and the splash
        // second.
        web = (WebView) root().getChildAt(0);
        // The bridge is the object registered under the name PMApp, cast to AppBridge.
        bridge = (AppBridge) shadowOf(web).getJavascriptInterface("PMApp");
    }

    void start() {
        // The same intent the launcher uses, so the manifest's launcher entry decides which
        // activity runs.
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    ViewGroup root() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    String script() {
        // Posted evaluateJavascript calls only take effect once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call removes the next started intent, so successive calls see intents in start
        // order, and null once none are left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A plain PNG image of the given size, for the server stand-in to serve as the splash. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms for up to 20 seconds; background threads need real time, while the
        // main looper needs explicit idling.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        // One last check after the deadline fails with "timed out" if the condition is still
        // false.
        assertTrue("timed out", done.getAsBoolean());
    }

    boolean route(WebView view, String url) {
        // Calls the client's shouldOverrideUrlLoading directly with a main-frame GET that has a
        // user gesture, no redirect and no headers; true means the app took the URL and the
        // WebView will not load it.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    ShadowActivity.PermissionsRequest answerPermissions(int result) {
        // Gives the latest request the same result for every permission it named; with no request
        // at all, reading its fields throws a NullPointerException.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request;
    }
}
