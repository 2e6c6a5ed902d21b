/*
 * Exposes methods to JavaScript in a WebView. Calls that need the screen are forwarded to a
 * MainActivity held through a WeakReference, so the bridge does not keep the activity alive. When
 * the activity is gone, void calls do nothing and the JSON calls return "{}". info and syncPush
 * use the application context and work without the activity. WebView invokes these methods off the
 * UI thread, so the host methods handle their own threading.
 */
package kr.cyterel.app;

import android.content.Context;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class AppBridge {
    private final Context context;
    private final WeakReference<MainActivity> activity;

    public AppBridge(MainActivity host) {
        context = host.getApplicationContext();
        activity = new WeakReference<>(host);
    }

    @JavascriptInterface public String info() { return DeviceId.infoJson(context); }

    @JavascriptInterface public void share(String title, String text, String url) {
        MainActivity host = activity.get();
        if (host != null) host.shareFromWeb(title, text, url);
    }

    @JavascriptInterface public void shareKakao(String title, String text, String url) {
        MainActivity host = activity.get();
        if (host != null) host.shareKakao(title, text, url);
    }

    @JavascriptInterface public String permissions() {
        MainActivity host = activity.get();
        return host == null ? "{}" : host.permissionJson();
    }

    @JavascriptInterface public void requestPermissions() {
        MainActivity host = activity.get();
        if (host != null) host.requestAppPermissions();
    }

    @JavascriptInterface public void requestLocation() {
        MainActivity host = activity.get();
        if (host != null) host.askLocationFromWeb();
    }

    @JavascriptInterface public void openSettings() {
        MainActivity host = activity.get();
        if (host != null) host.openAppSettings();
    }

    @JavascriptInterface public void syncPush() {
        PushLink.sync(context);
    }

    @JavascriptInterface public String usbStatus() {
        MainActivity host = activity.get();
        return host == null ? "{}" : host.usbStatus();
    }

    @JavascriptInterface public void openOnPhone(String url) {
        MainActivity host = activity.get();
        if (host != null) host.openOnPhone(url);
    }

    @JavascriptInterface public void factoryReset() {
        MainActivity host = activity.get();
        if (host != null) host.factoryReset();
    }

    /**
     * Always returns true; the live connection state comes from usbStatus.
     */
    @JavascriptInterface public boolean hasUsb() { return true; }
}
