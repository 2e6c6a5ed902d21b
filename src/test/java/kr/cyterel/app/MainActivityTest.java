/*
 * JUnit tests under Robolectric that drive MainActivity through Harness. They cover startup and
 * the splash fade, deep links and push paths, URL routing by scheme and host, and the PMApp calls
 * for device info, sharing, permissions and settings. They also cover the WebChromeClient hooks
 * for geolocation, media and file upload, push registration and delivery, back navigation, and the
 * served splash and update dialog. Each test registers its server responses before start(), then
 * idles the main looper through Harness helpers so posted work and scripts land before it asserts.
 */
package kr.cyterel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The jobs that start in MainActivity or in the page's PMApp calls, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Harness {
    @Test public void startLoadsTheServicePageWithTheBridgeAndFadesTheSplash() {
        start();
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());
        assertEquals(WEB + "/tablet", loaded());
        String id = DeviceId.prefs(app).getString("device_id", "");
        assertFalse(id.isEmpty());
        // start() asks for POST_NOTIFICATIONS first; denying it makes the bridge report
        // notifications as blocked, while a permission never asked reads prompt, as the camera
        // check shows.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermissions(PackageManager.PERMISSION_DENIED).requestedPermissions[0]);
        assertEquals("blocked", bridge.permissions().replaceAll(".*\"notifications\":\"(\\w+)\".*", "$1"));

        View splash = root().getChildAt(1);
        // Calling onPageFinished by hand and advancing the clock 1.5 seconds lets the fade finish
        // and detach the splash view.
        shadowOf(web).getWebViewClient().onPageFinished(web, WEB + "/tablet");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(splash.getParent());
        assertEquals(View.VISIBLE, web.getVisibility());

        // A second launch in the same test shares the preferences, so both the id and the one-time
        // notification request are remembered.
        start();
        assertNull("notifications are asked once", shadowOf(activity).getLastRequestedPermission());
        assertEquals(id, DeviceId.prefs(app).getString("device_id", ""));
    }

    @Test public void deepLinksOpenTheirPath() {
        // The deep link's path query is appended to the web base.
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("cyterel://open?path=/matching")));
        assertEquals(WEB + "/matching", loaded());
        // With both present, the path extra wins over the URI's path query, giving /chat/7 and not
        // /a.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("cyterel://open?path=/a")).putExtra("path", "/chat/7"));
        assertEquals(WEB + "/chat/7", loaded());
        // A full URL on another host goes out as a started activity, and the page stays where it
        // was.
        controller.newIntent(new Intent().putExtra("path", "https://other.example/x"));
        assertEquals("https://other.example/x", started().getDataString());
        assertEquals(WEB + "/chat/7", loaded());
        // A path without a leading slash is not taken, and the start page /tablet loads instead.
        controller.newIntent(new Intent().putExtra("path", "matching"));
        assertEquals(WEB + "/tablet", loaded());
    }

    @Test public void linksAreRoutedByScheme() {
        start();
        // false lets the WebView load service pages itself; true means the app handed the URL
        // elsewhere.
        assertFalse(route(web, WEB + "/list"));
        assertTrue(route(web, "https://other.example/a"));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/a", browser.getDataString());
        // This login host opens in a Custom Tab, which the session extra reveals.
        route(web, "https://kauth.kakao.com/oauth/authorize");
        assertTrue(started().hasExtra(CustomTabsIntent.EXTRA_SESSION));
        // tel: links open the dialer and do not place a call.
        route(web, "tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        route(web, "mailto:help@pm-service.example");
        assertEquals("mailto:help@pm-service.example", started().getDataString());
        // The app's own scheme is loaded in place, like a deep link.
        route(web, "cyterel://open?path=/notice");
        assertEquals(WEB + "/notice", loaded());

        // The transport message mimics a window.open request; the popup WebView it returns sends
        // external URLs out of the app just like the main view.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, message);
        WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
        assertTrue(route(popup, "https://other.example/popup"));
        assertEquals("https://other.example/popup", started().getDataString());

        // With activity checks on, starting an intent that nothing resolves fails, so the
        // unhandled zxing intent: URL falls back to its browser_fallback_url.
        shadowOf(app).checkActivities(true);
        route(web, "intent://scan#Intent;scheme=zxing;package=com.example.scan;"
            + "S.browser_fallback_url=https%3A%2F%2Fweb.pm-service.example%2Fhelp;end");
        // A fallback on the service host is loaded in the WebView.
        assertEquals(WEB + "/help", loaded());
        // A fallback in another scheme is handed off even when it names the service's host.
        route(web, "intent://scan#Intent;scheme=zxing;S.browser_fallback_url=cyterel%3A%2F%2Fweb.pm-service.example%2F%3Fpath%3D%2Fnotice;end");
        assertEquals(WEB + "/help", loaded());
        assertEquals("cyterel://web.pm-service.example/?path=/notice", started().getDataString());
    }

    @Test public void infoAnswersTheDeviceJson() throws Exception {
        start();
        // appVersion 1.0 is the test build's versionName, which the version tests also rely on.
        JSONObject info = new JSONObject(bridge.info());
        assertEquals(DeviceId.prefs(app).getString("device_id", ""), info.getString("deviceId"));
        assertEquals("android", info.getString("platform"));
        assertEquals("1.0", info.getString("appVersion"));
    }

    @Test public void shareOpensTheChooserAndKakaoTargetsKakaoTalk() {
        start();
        bridge.share("제목", "본문", "https://web.pm-service.example/p/1");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Body and URL are joined by a newline in EXTRA_TEXT, and the title becomes the subject.
        assertEquals("본문\nhttps://web.pm-service.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("제목", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Empty title and body leave only the URL in the text, and the intent targets one package
        // directly instead of a chooser.
        bridge.shareKakao("", "", "https://web.pm-service.example/p/2");
        Intent kakao = started();
        assertEquals("com.kakao.talk", kakao.getPackage());
        assertEquals("https://web.pm-service.example/p/2", kakao.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void permissionsAreReportedRequestedAndAnswered() throws Exception {
        start();
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // Camera was never asked for, so it reads prompt.
        assertEquals("prompt", new JSONObject(bridge.permissions()).getString("camera"));
        bridge.requestPermissions();
        script();
        // Granting camera and then denying the whole request shows the report follows the actual
        // grant state: camera granted, location blocked.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // The result reaches the page as a __pmPermissions(...) call whose argument is the JSON.
        JSONObject published = new JSONObject(script().replaceAll("^.*__pmPermissions\\((.*)\\)$", "$1"));
        assertEquals("granted", published.getString("camera"));
        assertEquals("blocked", published.getString("location"));

        bridge.requestLocation();
        // Without a location grant the page callback gets false; coarse location alone is enough
        // for true.
        assertEquals("window.__pmLocationGranted&&window.__pmLocationGranted(false)", script());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bridge.requestLocation();
        assertTrue(script().endsWith("(true)"));

        bridge.openSettings();
        Intent settings = started();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:kr.cyterel.app", settings.getDataString());

        boolean[] allowed = {false};
        // Page geolocation prompts are allowed; of the media requests below, camera is granted and
        // microphone denied.
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(WEB,
            (GeolocationPermissions.Callback) (origin, allow, retain) -> allowed[0] = allow);
        assertTrue(allowed[0]);
        List<String> answers = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onPermissionRequest(webRequest(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        shadowOf(web).getWebChromeClient().onPermissionRequest(webRequest(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(List.of("grant", "deny"), answers);
    }

    /**
     * Records each grant or deny in answers so the order of replies can be asserted.
     */
    static PermissionRequest webRequest(List<String> answers, String resource) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(WEB); }
            @Override public String[] getResources() { return new String[] {resource}; }
            @Override public void grant(String[] resources) { answers.add("grant"); }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    /**
     * A single-file image chooser; capture decides between the camera and the gallery flow.
     */
    static WebChromeClient.FileChooserParams chooserParams(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test public void fileUploadReturnsTheCapturedPhotoOrNullOnCancel() {
        start();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // true tells the WebView that the app will answer the callback itself.
        assertTrue(chrome.onShowFileChooser(web, callback, chooserParams(true)));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera intent is the chooser's first initial intent, and it writes to a FileProvider
        // URI under /captures/.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("kr.cyterel.app.fileprovider", photo.getAuthority());
        assertTrue(photo.getPath().startsWith("/captures/cap_"));
        // RESULT_OK without data means the photo went to EXTRA_OUTPUT, so that URI is handed back.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(photo, answers.get(0)[0]);

        chrome.onShowFileChooser(web, callback, chooserParams(false));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Cancel still calls the callback, with null, which the WebView needs before it will open
        // another chooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    void push(String href) {
        // Starts the service with the intent as Firebase delivers it, so the extras arrive as the
        // message's data map.
        Robolectric.buildService(PushLink.class, new Intent("com.google.firebase.MESSAGING_EVENT")
            .putExtra("title", "새 메시지").putExtra("body", "안녕하세요").putExtra("href", href)
            .putExtra("senderType", "shop")).create().startCommand(0, 1);
    }

    @Test public void pushSyncsTheTokenAndShowsMessagesInThePageOrAsNotifications() throws Exception {
        start();
        // syncPush triggers the registration POST, and servers.posted gives back the bodies posted
        // to that URL.
        bridge.syncPush();
        JSONObject registered = new JSONObject(servers.posted(API + "/push/register").get(0));
        assertEquals(DeviceId.prefs(app).getString("device_id", ""), registered.getString("deviceId"));
        assertFalse(registered.getString("token").isEmpty());

        push("/chat/3");
        // While resumed, the message reaches the page as a pm-native-note event; the JSON escapes
        // slashes, hence \/chat\/3.
        String note = script();
        assertTrue(note, note.startsWith("window.dispatchEvent(new CustomEvent('pm-native-note'"));
        assertTrue(note, note.contains("\"href\":\"\\/chat\\/3\"") && note.contains("\"senderType\":\"shop\""));

        // Once paused, the same kind of message becomes a notification whose tap intent carries
        // the href as its path.
        controller.pause();
        push("/chat/4");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals("/chat/4", tap.getStringExtra("path"));
        // Delivering that intent after resume loads the path.
        controller.resume().newIntent(tap);
        assertEquals(WEB + "/chat/4", loaded());
    }

    @Test public void backGoesThroughHistoryFirst() {
        start();
        // With history, back steps back in the WebView and the activity stays; without it, back
        // finishes the activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void servedSplashReplacesTheBundledOneAndNewerVersionIsOffered() throws Exception {
        // The version 1.10 is newer than the installed 1.0 because the parts compare as numbers,
        // 10 against 0, and the 7 by 3 splash is easy to tell from the bundled one.
        servers.serve(API + "/system/site", "{\"splashUrl\":\"/img/splash.png\"}").serve(WEB + "/img/splash.png", png(7, 3))
            .serve(API + "/app/version", "{\"version\":\"1.10\",\"url\":\"" + WEB + "/app.apk\"}");
        start();
        ImageView splash = (ImageView) root().getChildAt(1);
        // The splash and version fetches run on background threads, so until polls with real
        // waits.
        until(() -> ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth() == 7);
        until(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button opens the served download URL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(WEB + "/app.apk", started().getDataString());
    }

    @Test public void splashWithoutUrlAndCurrentVersionChangeNothing() throws Exception {
        // An empty site JSON and an equal version must leave both the splash and the dialogs
        // untouched.
        servers.serve(API + "/system/site", "{}").serve(API + "/app/version", "{\"version\":\"1.0\",\"url\":\"" + WEB + "/app.apk\"}");
        start();
        ImageView splash = (ImageView) root().getChildAt(1);
        int bundled = ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth();
        // Gives the background fetches real time to finish, then idles once so anything they
        // posted would have shown.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bundled, ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
