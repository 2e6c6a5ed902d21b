/*
 * Hosts a full-screen WebView that loads the web origin behind a splash image and connects the
 * page to native features. Navigation from launch intents, link clicks and popup windows goes
 * through open, routePopup and handleUrl. These keep internal hosts inside the WebView and hand
 * every other URL to other apps or a custom tab. Permission launchers store "asked" and "blocked"
 * flags in DeviceId.prefs. permissionJson combines those flags with live permission checks and
 * pushes the result to page callbacks through evaluateJavascript. The static resumed and current
 * fields expose the foreground instance, and the package-visible methods give the rest of the
 * package a way to share, request permissions, show notes and relay USB events.
 */
package kr.cyterel.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
  private static final String ORIGIN = "https://web.pm-service.example";
  static final String API_BASE = "https://api.pm-service.example/api";
  private static final String SITE_API = "https://api.pm-service.example/api/system/site";
  private static final String START_PATH = "/tablet";
  /**
   * Set true in onResume and false in onPause; volatile so other threads see the latest foreground
   * state without locking.
   */
  static volatile boolean resumed;
  /**
   * Replaced with a weak reference to this instance on every onResume, so holders never keep a
   * destroyed activity alive.
   */
  static volatile WeakReference<MainActivity> current;
  private WebView web;
  private ImageView splashView;
  private UsbHost usb;
  private boolean splashHidden;
  /**
   * Inset values in pixels, written by the window-insets listener and applied as WebView margins
   * by applyInsets.
   */
  private int insetTop;
  private int insetBottom;
  private int insetLeft;
  private int insetRight;
  /**
   * Pending page file request; each one is answered once, with null on cancel or failure, and then
   * cleared.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Page camera request held while the system CAMERA dialog is showing; the cameraPermission
   * result grants or denies it.
   */
  private PermissionRequest webPermission;
  /**
   * FileProvider URI handed to the camera app as its output file; reused as the chooser result
   * when no data comes back.
   */
  private Uri cameraUri;
  private String fileType = "image/*";
  private boolean fileMultiple;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Stops a second location request from launching while one is in flight; the locationPermission
   * result clears it.
   */
  private boolean locationLaunching;
  private final ActivityResultLauncher<String> notePermission = registerForActivityResult(
    new ActivityResultContracts.RequestPermission(),
    ok -> {
      SharedPreferences prefs = DeviceId.prefs(this);
      boolean granted = Boolean.TRUE.equals(ok);
      // Blocked only when denied on API 33+ and no rationale is offered, which after a denial
      // means the system will not show the dialog again.
      prefs.edit().putBoolean("notif_asked", true).putBoolean("notif_blocked", !granted && Build.VERSION.SDK_INT >= 33 && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)).apply();
      publishPermissions();
    }
  );
  private final ActivityResultLauncher<String[]> appPermission = registerForActivityResult(
    new ActivityResultContracts.RequestMultiplePermissions(),
    result -> {
      markAsked();
      publishPermissions();
    }
  );

  /**
   * Handles location requests from the page. Blocked requires both fine and coarse rationale to be
   * false, and the page learns the outcome through notifyLocation.
   */
  private final ActivityResultLauncher<String[]> locationPermission = registerForActivityResult(
    new ActivityResultContracts.RequestMultiplePermissions(),
    result -> {
      locationLaunching = false;
      boolean granted = hasLocation();
      boolean blocked = !granted && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
      DeviceId.prefs(this).edit().putBoolean("loc_asked", true).putBoolean("loc_blocked", blocked).apply();
      notifyLocation(granted);
    }
  );
  /**
   * Serves two callers. If a page media request is pending in webPermission, that request is
   * granted or denied. Otherwise the request came from a capture file chooser, which then opens
   * with or without the camera option.
   */
  private final ActivityResultLauncher<String> cameraPermission = registerForActivityResult(
    new ActivityResultContracts.RequestPermission(),
    ok -> {
      SharedPreferences prefs = DeviceId.prefs(this);
      boolean granted = Boolean.TRUE.equals(ok);
      prefs.edit().putBoolean("cam_asked", true).putBoolean("cam_blocked", !granted && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)).apply();
      PermissionRequest pending = webPermission;
      // Cleared before answering so a new page request that arrives during the callback is not
      // overwritten or denied twice.
      webPermission = null;
      if (pending != null) {
        if (granted) pending.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        else pending.deny();
      } else {
        launchChooser(granted);
      }
    }
  );
  /**
   * Returns picked files to the page. If the camera app reports OK but gives no URI data, the
   * photo written to cameraUri becomes the single result.
   */
  private final ActivityResultLauncher<Intent> fileChooser = registerForActivityResult(
    new ActivityResultContracts.StartActivityForResult(),
    result -> {
      Uri[] parsed = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
      if ((parsed == null || parsed.length == 0) && result.getResultCode() == RESULT_OK && cameraUri != null) {
        parsed = new Uri[] { cameraUri };
      }
      ValueCallback<Uri[]> callback = fileCallback;
      if (callback != null) callback.onReceiveValue(parsed);
      // Both fields are reset so the next file request starts without a stale callback or capture
      // URI.
      fileCallback = null;
      cameraUri = null;
    }
  );

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DeviceId.ensure(this);
    // Asks for notification permission at most once per install; notif_asked stays true
    // afterwards, whatever the answer.
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !DeviceId.prefs(this).getBoolean("notif_asked", false)) notePermission.launch(Manifest.permission.POST_NOTIFICATIONS);
    // Draws edge-to-edge with transparent bars; system insets are handled by WebView margins
    // instead.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= 28) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
    }

    web = new WebView(this);
    web.setBackgroundColor(Color.WHITE);
    // Kept invisible until hideSplash reveals it, so partial loads never show through the splash.
    web.setVisibility(View.INVISIBLE);
    FrameLayout root = new FrameLayout(this);
    root.addView(web, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    splashView = new ImageView(this);
    splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    splashView.setBackgroundColor(Color.WHITE);
    splashView.setImageResource(R.drawable.splash_default);
    // Added after the WebView, so it sits on top of it in the FrameLayout.
    root.addView(splashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    loadRemoteSplash();
    // Fallback that removes the splash after 8 s even if no page ever finishes loading; hideSplash
    // ignores later calls.
    handler.postDelayed(this::hideSplash, 8000);

    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), web);
    if (controller != null) {
      controller.setAppearanceLightStatusBars(true);
      controller.setAppearanceLightNavigationBars(true);
    }
    ViewCompat.setOnApplyWindowInsetsListener(root, (v, raw) -> {
      Insets bars = raw.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
      Insets ime = raw.getInsets(WindowInsetsCompat.Type.ime());
      insetTop = bars.top;
      // The keyboard inset wins when it is larger. For example, a 48 px navigation bar with an 800
      // px keyboard open gives an 800 px bottom margin, which keeps focused inputs visible.
      insetBottom = Math.max(bars.bottom, ime.bottom);
      insetLeft = bars.left;
      insetRight = bars.right;
      applyInsets();
      // Consumed here so child views do not apply the same insets a second time.
      return WindowInsetsCompat.CONSUMED;
    });

    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setGeolocationEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setSupportMultipleWindows(true);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    // Appends a token to the default user agent so the server and page can tell requests from this
    // app.
    settings.setUserAgentString(settings.getUserAgentString() + " CyterelApp/1.0");
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(web, true);
    // With the tablet start path, the USB host is also started and DeskUpdate.check runs.
    if (START_PATH.equals("/tablet")) {
      usb = new UsbHost(this);
      usb.start();
      DeskUpdate.check(this);
    }
    // Page scripts reach the AppBridge instance as window.PMApp.
    web.addJavascriptInterface(new AppBridge(this), "PMApp");
    web.setWebChromeClient(new WebChromeClient() {
      // Geolocation is given to the page only if the app already holds a location permission; no
      // system dialog is shown here, and a refusal is reported to the page.
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        boolean allow = hasLocation();
        callback.invoke(origin, allow, allow);
        if (!allow) notifyLocation(false);
      }
      @Override public void onPermissionRequest(PermissionRequest request) {
        String[] resources = request.getResources();
        boolean wantsCamera = false;
        // Only video capture is served; requests without it are denied outright.
        for (String resource : resources) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) wantsCamera = true;
        if (!wantsCamera) { request.deny(); return; }
        // A different request still pending is denied, so at most one page camera request waits at
        // a time.
        if (webPermission != null && webPermission != request) webPermission.deny();
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
          webPermission = null;
          request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
          return;
        }
        webPermission = request;
        cameraPermission.launch(Manifest.permission.CAMERA);
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (webPermission == request) webPermission = null;
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // An unanswered earlier callback gets null first, since the WebView expects every chooser
        // callback to be answered.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        fileMultiple = params != null && params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
        String[] types = params == null ? new String[0] : params.getAcceptTypes();
        fileType = types.length > 0 && types[0] != null && !types[0].isEmpty() ? types[0] : "image/*";
        boolean camera = params != null && params.isCaptureEnabled();
        if (camera && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          // The chooser opens later, from the cameraPermission result.
          cameraPermission.launch(Manifest.permission.CAMERA);
          return true;
        }
        launchChooser(camera);
        return true;
      }
      // Popups are never shown. A throwaway WebView catches the popup's first navigation, passes
      // the URL to routePopup and then destroys itself.
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message resultMsg) {
        WebView popup = new WebView(MainActivity.this);
        popup.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView window, WebResourceRequest request) {
            routePopup(request.getUrl());
            window.destroy();
            return true;
          }
        });
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(popup);
        resultMsg.sendToTarget();
        return true;
      }
    });
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request == null) return false;
        String scheme = schemeOf(request.getUrl());
        // Main-frame loads and non-http(s) schemes go through handleUrl; http(s) subframe loads
        // always proceed inside the WebView.
        if (request.isForMainFrame() || (!"http".equals(scheme) && !"https".equals(scheme))) return handleUrl(request.getUrl());
        return false;
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { applyInsets(); }
      @Override public void onPageFinished(WebView view, String url) {
        applyInsets();
        if (usb != null) usb.publish();
        // Every page finish schedules hideSplash 1.2 s later; only the first call has any effect.
        handler.postDelayed(() -> hideSplash(), 1200);
      }
    });
    // Forces an insets pass before the first load so the margins are set early.
    ViewCompat.requestApplyInsets(root);
    openFromIntent(getIntent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    openFromIntent(intent);
  }

  /**
   * Null intents load the start page. A cyterel: link supplies the path through its "path" query
   * parameter.
   */
  private void openFromIntent(Intent intent) {
    if (intent == null) {
      open(null);
      return;
    }
    String path = intent.getStringExtra("path");
    Uri data = intent.getData();
    // A "path" extra wins over the query parameter of a cyterel: link.
    if ((path == null || path.isEmpty()) && data != null && "cyterel".equals(data.getScheme())) path = data.getQueryParameter("path");
    open(path);
  }

  /**
   * Resolves a route into a load. Absolute http(s) URLs load here only for internal hosts and are
   * otherwise passed to handleUrl. A path starting with "/" is appended to ORIGIN. Anything else,
   * including null, loads START_PATH. For example, "/orders" gives ORIGIN + "/orders", while
   * "orders" gives ORIGIN + "/tablet".
   */
  private void open(String path) {
    if (web == null) return;
    if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
      Uri url = Uri.parse(path);
      if (isInternal(url.getHost())) web.loadUrl(path);
      else handleUrl(url);
      return;
    }
    String route = path != null && path.startsWith("/") ? path : START_PATH;
    web.loadUrl(ORIGIN + route);
  }

  /**
   * Runs on page start, page finish and resume. Margins are reassigned only when a value changed,
   * which avoids needless relayouts.
   */
  private void applyInsets() {
    if (web == null) return;
    ViewGroup.LayoutParams lp = web.getLayoutParams();
    if (lp instanceof ViewGroup.MarginLayoutParams) {
      ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) lp;
      if (margins.topMargin != insetTop || margins.bottomMargin != insetBottom || margins.leftMargin != insetLeft || margins.rightMargin != insetRight) {
        margins.topMargin = insetTop;
        margins.bottomMargin = insetBottom;
        margins.leftMargin = insetLeft;
        margins.rightMargin = insetRight;
        web.setLayoutParams(margins);
      }
    }
    // Native margins already keep content clear of the bars. The script therefore rewrites
    // viewport-fit=cover to auto, zeroes the page's safe-area CSS variables and adds the
    // pm-app-safe class. It must run again after each load because a new document resets it.
    web.evaluateJavascript("(function(){var m=document.querySelector('meta[name=viewport]');if(m){var c=m.getAttribute('content')||'';c=c.replace(/viewport-fit\\s*=\\s*cover/gi,'viewport-fit=auto');if(c.indexOf('viewport-fit')<0)c+=(c?', ':'')+'viewport-fit=auto';m.setAttribute('content',c);}var s=document.documentElement.style;s.setProperty('--pm-sat','0px');s.setProperty('--pm-sab','0px');s.setProperty('--pm-sal','0px');s.setProperty('--pm-sar','0px');document.documentElement.classList.add('pm-app-safe');})();",
      null);
  }

  /**
   * Popup URLs for internal http(s) hosts load in the main WebView; everything else goes through
   * handleUrl.
   */
  private void routePopup(Uri uri) {
    if (uri == null) return;
    String scheme = schemeOf(uri);
    if (("http".equals(scheme) || "https".equals(scheme)) && isInternal(uri.getHost())) web.loadUrl(uri.toString());
    else handleUrl(uri);
  }

  /**
   * Returns false only for internal http(s) hosts, letting the WebView load them; true means the
   * URL was handed off. Unknown schemes fall through to a plain ACTION_VIEW.
   */
  private boolean handleUrl(Uri uri) {
    if (uri == null) return false;
    String scheme = schemeOf(uri);
    if ("http".equals(scheme) || "https".equals(scheme)) {
      String host = uri.getHost();
      if (isInternal(host)) return false;
      // The two auth hosts open in a custom tab; other external web links open in a viewer app.
      if (isKakaoAuth(host)) openCustomTab(uri);
      else openView(uri);
      return true;
    }
    if ("tel".equals(scheme)) {
      // ACTION_DIAL only fills in the number in the dialer, so no call-phone permission is needed.
      openView(new Intent(Intent.ACTION_DIAL, uri));
      return true;
    }
    if ("mailto".equals(scheme) || "sms".equals(scheme) || "smsto".equals(scheme)) {
      openView(uri);
      return true;
    }
    if ("intent".equals(scheme)) {
      openIntentScheme(uri.toString());
      return true;
    }
    if ("cyterel".equals(scheme)) {
      // cyterel: links are resolved by open, using the same path rules as launch intents.
      open(uri.getQueryParameter("path"));
      return true;
    }
    openView(uri);
    return true;
  }

  private void openCustomTab(Uri uri) {
    try {
      // If no custom-tab-capable browser can launch, the URL falls back to ACTION_VIEW.
      new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri);
    } catch (Exception ignored) {
      openView(uri);
    }
  }

  private void openView(Uri uri) {
    openView(new Intent(Intent.ACTION_VIEW, uri));
  }

  private void openView(Intent intent) {
    try {
      // A missing handler app is ignored silently.
      startActivity(intent);
    } catch (ActivityNotFoundException ignored) {
    }
  }

  /**
   * Parses an intent: URI. Adding BROWSABLE and clearing the component and selector limits the
   * launch to activities that accept browsable links. If nothing matches, browser_fallback_url is
   * tried, loaded in the WebView when its host is internal. Otherwise, if a package is named, its
   * store page opens. Parse errors are swallowed.
   */
  private void openIntentScheme(String raw) {
    try {
      Intent intent = Intent.parseUri(raw, Intent.URI_INTENT_SCHEME);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      intent.setComponent(null);
      intent.setSelector(null);
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        String fallback = intent.getStringExtra("browser_fallback_url");
        if (fallback != null && !fallback.isEmpty()) {
          Uri uri = Uri.parse(fallback);
          String scheme = schemeOf(uri);
          if (("http".equals(scheme) || "https".equals(scheme)) && isInternal(uri.getHost())) web.loadUrl(fallback);
          else openView(uri);
        } else if (intent.getPackage() != null) {
          openView(Uri.parse("market://details?id=" + intent.getPackage()));
        }
      }
    } catch (Exception ignored) {
    }
  }

  void shareFromWeb(String title, String text, String url) {
    // Always shows the system share chooser; the chooser title is the fixed string given here.
    runOnUiThread(() -> startActivity(Intent.createChooser(shareIntent(title, text, url), "공유")));
  }

  /**
   * Tries the fixed package set on the intent first; if that app is missing, the generic share
   * chooser opens instead.
   */
  void shareKakao(String title, String text, String url) {
    runOnUiThread(() -> {
      Intent intent = shareIntent(title, text, url);
      intent.setPackage("com.kakao.talk");
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        startActivity(Intent.createChooser(shareIntent(title, text, url), "공유"));
      }
    });
  }

  private Intent shareIntent(String title, String text, String url) {
    String body;
    if (text == null || text.isEmpty()) body = url;
    else if (url != null && !url.isEmpty()) body = text + "\n" + url;
    else body = text;
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("text/plain");
    send.putExtra(Intent.EXTRA_TEXT, body == null ? "" : body);
    if (title != null && !title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);
    return send;
  }

  /**
   * Fades the splash out over 180 ms, then removes it from the layout and shows the WebView.
   * splashHidden makes repeat calls from the timer and page finishes no-ops.
   */
  private void hideSplash() {
    if (splashHidden || splashView == null) return;
    splashHidden = true;
    splashView.animate().alpha(0f).setDuration(180).withEndAction(() -> {
      ViewGroup parent = splashView == null ? null : (ViewGroup) splashView.getParent();
      if (parent != null) parent.removeView(splashView);
      splashView = null;
      web.setVisibility(View.VISIBLE);
    }).start();
  }

  /**
   * Reads the stream to its end in 4 KB chunks and decodes the bytes as UTF-8; the caller still
   * owns the stream.
   */
  static String readText(InputStream input) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
    return output.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * Runs off the main thread. It fetches the site JSON, resolves splashUrl, downloads and decodes
   * the image and swaps it in on the UI thread. Any failure or non-200 response leaves the bundled
   * default image in place.
   */
  private void loadRemoteSplash() {
    new Thread(() -> {
      HttpURLConnection connection = null;
      HttpURLConnection imageConnection = null;
      try {
        connection = (HttpURLConnection) new URL(SITE_API).openConnection();
        connection.setConnectTimeout(4000);
        connection.setReadTimeout(4000);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        JSONObject site = new JSONObject(readText(connection.getInputStream()));
        String splashUrl = site.optString("splashUrl", "");
        if (splashUrl.isEmpty()) return;
        // A relative path is made absolute: "/img/s.png" becomes ORIGIN + "/img/s.png". Values
        // that do not start with http are dropped by the next check.
        if (splashUrl.startsWith("/")) splashUrl = ORIGIN + splashUrl;
        if (!splashUrl.startsWith("http")) return;
        imageConnection = (HttpURLConnection) new URL(splashUrl).openConnection();
        imageConnection.setConnectTimeout(4000);
        imageConnection.setReadTimeout(6000);
        if (imageConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          imageConnection.disconnect();
          return;
        }
        final Bitmap bitmap = BitmapFactory.decodeStream(imageConnection.getInputStream());
        imageConnection.disconnect();
        if (bitmap == null) return;
        runOnUiThread(() -> {
          // The splash may already be gone by the time the image arrives, so it is only set if the
          // view still exists.
          if (splashView != null) splashView.setImageBitmap(bitmap);
        });
      } catch (Exception ignored) {
      } finally {
        if (connection != null) connection.disconnect();
        if (imageConnection != null) imageConnection.disconnect();
      }
    }).start();
  }

  /**
   * Case-insensitive exact match against the hosts of ORIGIN and API_BASE; subdomains do not count
   * as internal.
   */
  private boolean isInternal(String host) {
    if (host == null) return false;
    return host.equalsIgnoreCase(hostOf(ORIGIN)) || host.equalsIgnoreCase(hostOf(API_BASE));
  }

  private boolean isKakaoAuth(String host) {
    if (host == null) return false;
    String value = host.toLowerCase(Locale.US);
    return "kauth.kakao.com".equals(value) || "accounts.kakao.com".equals(value);
  }

  /**
   * A null scheme becomes "", so callers can compare with equals without null checks.
   */
  private String schemeOf(Uri uri) { String value = uri.getScheme(); return value == null ? "" : value.toLowerCase(Locale.US); }

  private String hostOf(String url) { String host = Uri.parse(url).getHost(); return host == null ? "" : host; }

  /**
   * Builds a GET_CONTENT chooser for fileType, allowing multiple picks when the page asked for
   * them. When camera is true, a capture intent writing to a new cameraUri is offered alongside
   * it. If the launch throws, the page callback gets null.
   */
  private void launchChooser(boolean camera) {
    Intent content = new Intent(Intent.ACTION_GET_CONTENT);
    content.addCategory(Intent.CATEGORY_OPENABLE);
    content.setType(fileType == null || fileType.isEmpty() ? "*/*" : fileType);
    if (fileMultiple) content.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    Intent capture = null;
    if (camera) {
      try {
        cameraUri = createCaptureUri();
        capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (Exception ignored) {
        // If the capture URI cannot be created, the chooser still opens, just without the camera
        // option.
        cameraUri = null;
        capture = null;
      }
    }
    Intent chooser = Intent.createChooser(content, "파일 선택");
    if (capture != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { capture });
    try {
      fileChooser.launch(chooser);
    } catch (Exception ignored) {
      if (fileCallback != null) fileCallback.onReceiveValue(null);
      fileCallback = null;
    }
  }

  /**
   * Returns a URI for cache/captures/cap_<millis>.jpg; the file itself is left for the camera app
   * to write. The authority must match the FileProvider declared for this package.
   */
  private Uri createCaptureUri() {
    File dir = new File(getCacheDir(), "captures");
    if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("capture dir");
    File file = new File(dir, "cap_" + System.currentTimeMillis() + ".jpg");
    return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
  }

  /**
   * Either fine or coarse permission counts as having location.
   */
  private boolean hasLocation() {
    return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }
  /**
   * Asking is allowed only while location is missing, and only if it was never asked or the last
   * answer was not a permanent block.
   */
  private boolean canAskLocation() { return !hasLocation() && (!DeviceId.prefs(this).getBoolean("loc_asked", false) || !DeviceId.prefs(this).getBoolean("loc_blocked", false)); }

  /**
   * Requests every missing permission in one batch; if none are missing, it just republishes the
   * current state to the page.
   */
  void requestAppPermissions() {
    runOnUiThread(() -> {
      ArrayList<String> permissions = new ArrayList<>();
      if (!hasLocation()) {
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
      }
      if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.POST_NOTIFICATIONS);
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) permissions.add(Manifest.permission.CAMERA);
      if (permissions.isEmpty()) publishPermissions();
      else appPermission.launch(permissions.toArray(new String[0]));
    });
  }

  /**
   * Check order matters: an existing grant reports true at once, an in-flight request is left
   * alone, and a permanent block reports false without launching.
   */
  void askLocationFromWeb() {
    runOnUiThread(() -> {
      if (hasLocation()) { notifyLocation(true); return; }
      if (locationLaunching) return;
      if (!canAskLocation()) { notifyLocation(false); return; }
      locationLaunching = true;
      locationPermission.launch(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });
    });
  }

  void openAppSettings() {
    runOnUiThread(() -> {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(Uri.parse("package:" + getPackageName()));
      try { startActivity(intent); } catch (ActivityNotFoundException ignored) { }
    });
  }

  /**
   * Produces, for example,
   * {"location":"granted","notifications":"prompt","camera":"blocked","photos":"picker"}. On API
   * levels below 33, notifications always count as granted, and photos is always the fixed value
   * picker.
   */
  String permissionJson() {
    JSONObject out = new JSONObject();
    try {
      out.put("location", permissionState(hasLocation(), "loc_asked", "loc_blocked"));
      out.put("notifications", permissionState(Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED, "notif_asked", "notif_blocked"));
      out.put("camera", permissionState(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED, "cam_asked", "cam_blocked"));
      out.put("photos", "picker");
    } catch (Exception ignored) { }
    return out.toString();
  }

  /**
   * Maps a permission to granted, prompt (never asked), blocked (denied with no rationale) or
   * denied.
   */
  private String permissionState(boolean granted, String asked, String blocked) {
    if (granted) return "granted";
    if (!DeviceId.prefs(this).getBoolean(asked, false)) return "prompt";
    return DeviceId.prefs(this).getBoolean(blocked, false) ? "blocked" : "denied";
  }

  /**
   * After a batch request, all three asked flags become true, and each blocked flag is recomputed
   * from the current grant and rationale state.
   */
  private void markAsked() {
    boolean locationBlocked = !hasLocation() && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION);
    boolean notificationBlocked = Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    boolean cameraBlocked = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED && !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
    DeviceId.prefs(this).edit().putBoolean("loc_asked", true).putBoolean("notif_asked", true).putBoolean("cam_asked", true).putBoolean("loc_blocked", locationBlocked).putBoolean("notif_blocked", notificationBlocked).putBoolean("cam_blocked", cameraBlocked).apply();
  }

  private void publishPermissions() {
    // The page handler is optional; the && guard makes the call a no-op when the page has not
    // defined it.
    if (web != null) web.evaluateJavascript("window.__pmPermissions&&window.__pmPermissions(" + permissionJson() + ")", null);
  }

  boolean showLiveNote(String title, String body, String href) { return showLiveNote(title, body, href, ""); }

  /**
   * Applies defaults of the fallback title, an empty body and "/matching" as href, and omits
   * senderType when empty. Returns false only when there is no WebView or building the JSON
   * throws.
   */
  boolean showLiveNote(String title, String body, String href, String senderType) {
    if (web == null) return false;
    // Serialising through JSONObject escapes the values, so they reach the page as a JS object
    // literal.
    try {
      JSONObject note = new JSONObject();
      note.put("title", title == null ? "폰매칭" : title);
      note.put("body", body == null ? "" : body);
      note.put("href", href == null || href.isEmpty() ? "/matching" : href);
      if (senderType != null && !senderType.isEmpty()) note.put("senderType", senderType);
      web.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('pm-native-note',{detail:" + note + "}))", null);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void notifyLocation(boolean granted) {
    // The boolean is written into the script as the literal true or false.
    if (web != null) web.evaluateJavascript("window.__pmLocationGranted&&window.__pmLocationGranted(" + granted + ")", null);
  }

  /**
   * Insets are reapplied here because the page may have changed while the activity was in the
   * background.
   */
  @Override protected void onResume() { super.onResume(); resumed = true; current = new WeakReference<>(this); applyInsets(); }
  /**
   * The flag is cleared before super.onPause so other threads stop treating this instance as
   * foreground as early as possible.
   */
  @Override protected void onPause() { resumed = false; super.onPause(); }
  /**
   * The USB host is stopped before the activity is torn down.
   */
  @Override protected void onDestroy() { if (usb != null) usb.stop(); super.onDestroy(); }
  /**
   * Returns "{}" when no USB host was started.
   */
  String usbStatus() { return usb == null ? "{}" : usb.statusJson(); }
  void openOnPhone(String url) { if (usb != null) usb.openOnPhone(url); }
  void factoryReset() { if (usb != null) usb.factoryReset(); }
  /**
   * JSONObject.quote turns the raw JSON into a JS string literal, which the page parses back with
   * JSON.parse; null input is ignored.
   */
  void deliverUsb(String json) { if (json == null) return; runOnUiThread(() -> { if (web != null) web.evaluateJavascript("window.onPmUsb&&window.onPmUsb(JSON.parse(" + JSONObject.quote(json) + "))", null); }); }

  /**
   * Back walks the WebView history first and leaves the activity only when there is none.
   */
  @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
}
