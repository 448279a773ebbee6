/*
 * Hosts a full-screen WebView that loads the shop site and connects it to native Android features.
 * onCreate stacks the WebView, a thin top progress bar, a splash card and a pull-to-refresh
 * indicator, then starts the first load. Client and Chrome callbacks update the shared pageLoaded
 * and offline flags, and timers on the ui Handler use those flags to decide when to show
 * slow-network text or switch to a bundled offline or error page. The JavaScript Bridge, exposed
 * as AndroidApp, lets the page save or share images, start native speech recognition and request
 * notification or location access, and results go back to the page through evaluateJavascript.
 * File chooser, camera, voice and update flows park their state in fields until onActivityResult,
 * onRequestPermissionsResult or onResume picks it up again.
 */
package com.bratenia.imagestudio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * شيل تطبيق لوحة القدس:
 *  - يفتح الموقع في WebView
 *  - يدعم رفع الصور (اختيار من المعرض + كاميرا), تنزيل, مشاركة
 *  - صفحة خطأ أوفلاين في حالة مفيش نت أو الموقع واقع
 */
public class MainActivity extends Activity {

  public static final String SITE_URL  = "https://shop-site.example/";
  public static final String SITE_HOST = "shop-site.example";

  // 🔄 تحديث OTA: التطبيق يراجع version.json ويعرض رسالة تحديث.
  public static final int    APP_VERSION_CODE  = 3;
  /**
   * Saved to prefs to detect the first launch after a version change, appended as a cache-busting
   * query on that launch, and returned to the page by Bridge.version. APP_VERSION_CODE is what
   * checkForUpdate compares against the remote versionCode.
   */
  public static final String APP_VERSION_NAME  = "1.0.2";
  /**
   * checkForUpdate appends a timestamp query to this URL on every request so that no cached copy
   * of the feed is served. The system property bratenia.versionUrl points the check elsewhere.
   */
  public static final String VERSION_URL = "https://release-feed.example/version.json";

  private WebView web;
  private FrameLayout root;
  private ProgressBar loadBar;
  private View splash;
  /**
   * All timers and hand-offs from worker threads or bridge threads post here, so view and WebView
   * calls always run on the main thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Holds at most one pending load timeout. startTimeout cancels the previous one before arming a
   * new one.
   */
  private Runnable timeoutRun;
  /**
   * Set to false in onPageStarted for site pages and back to true in onPageFinished. The splash,
   * slow-network and timeout runnables all check it to see whether a load is still in progress.
   */
  private boolean pageLoaded = true;
  /**
   * True while a bundled file: page is shown. While it is true, pull-to-refresh and WebView back
   * navigation are disabled, slow messages are suppressed, and repeat calls to showOffline or
   * showErrorPage return early instead of reloading the asset.
   */
  private boolean offline = false;

  // —— سحب للتحديث ————————————————————————————————————————————
  private LinearLayout pullBox;
  /**
   * The same label and spinner also carry the slow-network messages, so showSlow, doRefresh and
   * onPageFinished all change their text or visibility.
   */
  private TextView pullLabel;
  private ProgressBar pullSpin;

  /**
   * Request codes route the callbacks. The 100x codes come back through onActivityResult, the 200x
   * codes through onRequestPermissionsResult, and REQ_VOICE through onActivityResult. Values must
   * stay distinct within each callback.
   */
  private static final int REQ_FILE = 1001;
  private static final int REQ_CAMERA = 1002;
  private static final int REQ_NOTIF = 2001;
  private static final int REQ_LOC   = 2002;
  private static final int REQ_MIC   = 2003;
  private static final int REQ_CAM_PERM = 2004;
  private static final int REQ_STORE = 2005;
  private static final int REQ_VOICE = 3001;
  /**
   * Callback for the file chooser that is currently open. WebView opens no new chooser until it
   * receives a value, so every path completes it exactly once, with null on cancel or failure.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Holds the chooser callback while the CAMERA runtime permission is being asked. The
   * REQ_CAM_PERM branch either hands it to launchCamera or completes it with null.
   */
  private ValueCallback<Uri[]> pendingCamCallback;
  /**
   * A page permission request that is waiting for an Android runtime permission. The mic and
   * camera paths share this field, so a newer request overwrites an older one that has not been
   * answered yet.
   */
  private PermissionRequest pendingWebPermission;
  /**
   * camUri is the content URI handed to the camera app, and camOutput is the cache file behind it.
   * In onActivityResult, a non-empty camOutput is what shows that a photo was written.
   */
  private Uri camUri;
  private File camOutput;

  private static final String CHANNEL_ID = "bratenia_orders";
  private SharedPreferences prefs;
  /**
   * Guards scheduleNotificationAsk so that it runs at most once per activity instance.
   */
  private boolean notifTimerDone = false;
  /**
   * JSON text of the last resolved location, or the literal "null" before any fix. It is returned
   * as-is to the page by getLocation, and askLocation checks it to decide whether to fetch.
   */
  private String geoJson = "null";
  /**
   * Shared by the one-shot location listener and its 20 s timeout so that only one of them handles
   * a request. Both run on the main looper, so the flag needs no locking.
   */
  private boolean gotFirstFix = false;
  /**
   * Set when installApk sends the user to the unknown-sources settings screen. onResume checks it
   * to resume the install once the permission is granted.
   */
  private boolean waitingInstallPermission = false;
  private boolean firstPageDone = false; // عشان نسأل عن الإشعارات بعد أول صفحة

  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    // Must be loaded first because the version check near the end of onCreate reads and writes it.
    prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
    getWindow().setStatusBarColor(CREAM);
    getWindow().setNavigationBarColor(CREAM);
    try {
      // Light bar flags switch the status and navigation icons to dark so they stay visible on the
      // cream bars. The navigation-bar flag is only applied on API 26 and up, and any failure
      // leaves the default look.
      int fl = getWindow().getDecorView().getSystemUiVisibility();
      fl |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) fl |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
      getWindow().getDecorView().setSystemUiVisibility(fl);
    } catch (Throwable ignored) {}

    root = new FrameLayout(this);
    root.setBackgroundColor(CREAM);

    web = new WebView(this);
    WebSettings ws = web.getSettings();
    // The site and the AndroidApp bridge both need JavaScript. DOM storage and database support
    // let the site keep its client-side state between pages.
    ws.setJavaScriptEnabled(true);
    ws.setDomStorageEnabled(true);
    ws.setDatabaseEnabled(true);
    ws.setUseWideViewPort(true);
    ws.setLoadWithOverviewMode(true);
    ws.setSupportZoom(false);
    ws.setBuiltInZoomControls(false);
    ws.setDisplayZoomControls(false);
    // Blocks any http subresource on an https page instead of loading it.
    ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    ws.setCacheMode(WebSettings.LOAD_DEFAULT);
    ws.setSupportMultipleWindows(false);
    // Appends an app marker to the default user agent so the server can tell requests made from
    // this shell.
    ws.setUserAgentString(ws.getUserAgentString() + " BrateNiaApp/" + APP_VERSION_NAME);
    web.setBackgroundColor(CREAM);
    web.setOverScrollMode(View.OVER_SCROLL_NEVER);

    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
    // The name "AndroidApp" is what injectVoiceShim's script calls, so renaming it here breaks
    // voice search.
    web.addJavascriptInterface(new Bridge(), "AndroidApp");
    web.setWebViewClient(new Client());
    web.setWebChromeClient(new Chrome());

    // The order of addView sets the z-order: the WebView is at the bottom, then the load bar, then
    // the splash covering everything, and the pull indicator on top.
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // ⚡ شريط تحميل رفيع فوق (زي يوتيوب) بدل شاشة بيضا
    loadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // The maximum matches WebView progress, which runs from 0 to 100, so onProgressChanged can
    // pass values straight through.
    loadBar.setMax(100);
    try { if (loadBar.getProgressDrawable() != null)
            loadBar.getProgressDrawable().setColorFilter(ORANGE, PorterDuff.Mode.SRC_IN); }
    catch (Throwable ignored) {}
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(3));
    lp.gravity = Gravity.TOP;
    loadBar.setLayoutParams(lp);
    loadBar.setVisibility(View.GONE);
    root.addView(loadBar);

    // ⚡ splash فوري — يختفي مع أول كام رسمة من الموقع
    splash = buildSplash();
    root.addView(splash, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // 🔄 مؤشر "سحب للتحديث" فوق (يظهر عند سحب السكرول لفوق)
    pullBox = new LinearLayout(this);
    pullBox.setOrientation(LinearLayout.VERTICAL);
    pullBox.setGravity(Gravity.CENTER_HORIZONTAL);
    pullSpin = new ProgressBar(this);
    pullSpin.setIndeterminate(true);
    pullBox.addView(pullSpin, new LinearLayout.LayoutParams(dp(34), dp(34)));
    pullLabel = new TextView(this);
    pullLabel.setText("اسحب للتحديث");
    pullLabel.setTextColor(INK);
    pullLabel.setTextSize(12);
    pullLabel.setGravity(Gravity.CENTER);
    pullBox.addView(pullLabel);
    FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    plp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    // The indicator sits 28 dp below the top, centered, and starts INVISIBLE so it keeps its
    // layout without being drawn.
    plp.topMargin = dp(28);
    pullBox.setLayoutParams(plp);
    pullBox.setVisibility(View.INVISIBLE);
    root.addView(pullBox);
    setupPullToRefresh();

    setContentView(root);

    // جدّد الكاش تلقائياً لما الإصدار يتغيّر (يمشي أول مرة بس)
    boolean freshVersion = !APP_VERSION_NAME.equals(prefs.getString(KEY_LAST_VER, ""));
    if (freshVersion) {
      // Drops cached site assets so the first load after an update does not reuse responses cached
      // for the old version.
      try { web.clearCache(true); } catch (Throwable ignored) {}
      prefs.edit().putString(KEY_LAST_VER, APP_VERSION_NAME).apply();
    }
    // On a fresh version, the URL gets a "?v=1.0.2" style query so the first request is distinct
    // from any cached start page.
    web.loadUrl(freshVersion ? (SITE_URL + "?v=" + APP_VERSION_NAME) : SITE_URL);
    startSplashTimer();
    checkForUpdate();
  }

  // ⚡ شاشة بداية بسيطة في ألوان لوحة القدس — تختفي أول ما الموقع يبدأ يترسم
  private View buildSplash() {
    FrameLayout f = new FrameLayout(this);
    f.setBackgroundColor(CREAM);
    LinearLayout col = new LinearLayout(this);
    col.setOrientation(LinearLayout.VERTICAL);
    col.setGravity(Gravity.CENTER_HORIZONTAL);
    col.setPadding(dp(30), dp(26), dp(30), dp(26));
    GradientDrawable card = new GradientDrawable();
    card.setColor(Color.WHITE);
    card.setCornerRadius(dp(28));
    col.setBackground(card);
    col.setElevation(dp(6));

    ImageView logo = new ImageView(this);
    // If the drawable cannot be set, the card is still shown, just without the logo.
    try { logo.setImageResource(R.drawable.splash_icon); } catch (Throwable ignored) {}
    col.addView(logo, new LinearLayout.LayoutParams(dp(88), dp(88)));

    TextView t = new TextView(this);
    t.setText("لوحة القدس");
    t.setTextColor(INK); t.setTextSize(30);
    try { t.setTypeface(t.getTypeface(), Typeface.BOLD); } catch (Throwable ignored) {}
    t.setGravity(Gravity.CENTER);
    // WRAP_CONTENT keeps each text view at its natural size inside the column.
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    tp.topMargin = dp(14);
    col.addView(t, tp);

    TextView s = new TextView(this);
    s.setText("إدارة المتجر والطلبات");
    s.setTextColor(MUTED); s.setTextSize(14);
    s.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    sp.topMargin = dp(6);
    col.addView(s, sp);

    View accent = new View(this);
    GradientDrawable acc = new GradientDrawable();
    acc.setColor(ORANGE); acc.setCornerRadius(dp(3));
    accent.setBackground(acc);
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(dp(48), dp(4));
    ap.topMargin = dp(18);
    col.addView(accent, ap);

    FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    cp.gravity = Gravity.CENTER;
    f.addView(col, cp);
    return f;
  }
  private Runnable splashTimer;
  /**
   * Sets an 8 s maximum for the splash. When it fires, the splash is removed, and if the page is
   * still loading and no offline page is shown, the slow-network message takes its place.
   */
  private void startSplashTimer() {
    cancelSplashTimer();
    splashTimer = new Runnable() { @Override public void run() {
      // The field is cleared before hideSplash runs, so hideSplash's own cancel call finds nothing
      // to remove.
      splashTimer = null;
      hideSplash();
      if (!pageLoaded && !offline) showSlow();   // النت بطيء → نفضّل نحاول ولا نخلي المستخدم عالق بشاشة البداية
    }};
    ui.postDelayed(splashTimer, 8000);   // أقصى مهلة لشاشة البداية
  }
  private void cancelSplashTimer() {
    if (splashTimer != null) { ui.removeCallbacks(splashTimer); splashTimer = null; }
  }
  /**
   * Idempotent. Once splash is set to null, later calls return at the null check. The view fades
   * over 200 ms and is then removed, or removed immediately if the animation throws.
   */
  private void hideSplash() {
    cancelSplashTimer();
    final View sp = splash;
    if (sp == null || sp.getVisibility() != View.VISIBLE) return;
    splash = null;
    try {
      sp.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
        @Override public void run() { try { root.removeView(sp); } catch (Throwable ignored) {} }
      }).start();
    } catch (Throwable e) { try { root.removeView(sp); } catch (Throwable ignored) {} }
  }

  /**
   * Converts dp to pixels, rounded to the nearest pixel. For example, 3 dp at density 2.75 gives
   * 8.25 + 0.5 = 8.75, which truncates to 8.
   */
  private int dp(int v) {
    DisplayMetrics d = getResources().getDisplayMetrics();
    return (int) (v * d.density + 0.5f);
  }

  // —— سحب للتحديث: لما تسحب السكرول لفوق يعمل reload ——————————
  @SuppressLint("ClickableViewAccessibility")
  private void setupPullToRefresh() {
    web.setOnTouchListener(new View.OnTouchListener() {
      private float downY = 0; private boolean pulling = false;
      @Override public boolean onTouch(View v, MotionEvent ev) {
        switch (ev.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            // A pull can only start when the page is scrolled to the very top and no bundled
            // offline page is showing.
            pulling = (web.getScrollY() <= 0) && !offline;
            break;
          case MotionEvent.ACTION_MOVE:
            if (pulling) {
              float dy = ev.getY() - downY;
              if (dy > 0) {
                pullBox.setVisibility(View.VISIBLE);
                // Opacity ramps up over 140 dp of drag. For example, a 70 dp drag gives 0.5 and
                // anything past 140 dp is fully opaque.
                pullBox.setAlpha(Math.min(1f, dy / dp(140)));
                // Past 120 dp the label changes to the release prompt, and the same 120 dp
                // threshold decides the refresh on release.
                pullLabel.setText(dy > dp(120) ? "سيب للتحديث" : "اسحب للتحديث");
              }
            }
            break;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            // CANCEL is handled like UP, so a gesture cancelled after passing 120 dp still
            // refreshes. Below the threshold the indicator is just hidden.
            if (pulling && (ev.getY() - downY) > dp(120) && !offline) {
              doRefresh();
            } else if (pullBox.getVisibility() == View.VISIBLE) {
              pullBox.setVisibility(View.INVISIBLE); // يفضل ظاهر لو فعلاً بنعمل reload
            }
            // Reset on every release, so the next gesture has to start again from ACTION_DOWN.
            pulling = false;
            break;
        }
        return false; // نسيب السكرول يشتغل عادي
      }
    });
  }
  /**
   * Clears offline and marks the page as loading before reload, so the timeout armed here sees the
   * load in progress. The indicator stays visible with the refreshing text until onPageFinished
   * hides it.
   */
  private void doRefresh() {
    offline = false;
    pullBox.setVisibility(View.VISIBLE); pullBox.setAlpha(1f);
    pullLabel.setText("جاري التحديث…");
    pageLoaded = false;
    startTimeout();
    web.reload();
  }

  // —— كشف النت —————————————————————————————————————————————
  private boolean isOnline() {
    try {
      ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
      if (cm == null) return true;
      Network n = cm.getActiveNetwork();
      if (n == null) return false;
      NetworkCapabilities nc = cm.getNetworkCapabilities(n);
      return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Throwable e) { return true; }
  }

  // "النت موجود بس بطيء" — الصفحة لسه شغّالة تحت، بنخلي درفة التحديث ظاهرة + رسالة فيها
  private boolean slowShown = false;
  /**
   * Shows the load bar and the indicator with slow-network text. After 20 s, if the page still has
   * not loaded, it rechecks connectivity and either switches to the offline page or suggests
   * pulling to refresh.
   */
  private void showSlow() {
    if (offline) return;            // لو المستخدم راح صفحة الأوفلاين سيبهاله
    loadBar.setVisibility(View.VISIBLE);
    pullBox.setVisibility(View.VISIBLE); pullBox.setAlpha(1f);
    pullLabel.setText("النت بطيء… بنحاول نحمّل");
    if (slowShown) return;
    slowShown = true;
    ui.postDelayed(new Runnable() { @Override public void run() {
      // لو لسه ما اتحملش خالص، نقترح يسحب للتحديث من غير ما نوديه صفحة بيضا فاضية
      slowShown = false;
      if (!pageLoaded && !offline) {
        if (!isOnline()) showOffline(); else pullLabel.setText("لسه بنحمّل… اسحب لتحت للتحديث");
      }
    }}, 20000);
  }

  // —— صفحة خطأ من نوع معيّن مع كلام عربي مناسب ————————————————
  private void showErrorPage() {
    hideSplash();
    if (offline) return;
    offline = true;
    loadBar.setVisibility(View.GONE); pullBox.setVisibility(View.INVISIBLE);
    cancelTimeout();
    web.loadUrl("file:///android_asset/error.html");
  }

  // —— صفحة أوفلاين —————————————————————————————————————————
  private void showOffline() {
    hideSplash();
    if (offline) return;
    offline = true;
    loadBar.setVisibility(View.GONE);
    pullBox.setVisibility(View.INVISIBLE);
    cancelTimeout();
    web.loadUrl("file:///android_asset/offline.html");
  }

  /**
   * Arms a 20 s check that only acts if the page is still loading and WebView progress is below
   * 40. For example, a load stuck at 55 triggers nothing. When it does fire, it shows the slow
   * message if online and the offline page otherwise.
   */
  private void startTimeout() {
    cancelTimeout();
    timeoutRun = new Runnable() { @Override public void run() {
      if (!pageLoaded && web.getProgress() < 40) {
        if (isOnline()) showSlow();          // النت موجود بس مفيش رد → رسالة عربي + فرصة يحاول
        else showOffline();                   // النت مقطوع
      }
    }};
    ui.postDelayed(timeoutRun, 20000);
  }
  private void cancelTimeout() { if (timeoutRun != null) { ui.removeCallbacks(timeoutRun); timeoutRun = null; } }

  /**
   * Routes by request code. Voice, camera and file results each complete their own pending
   * callback and return. Other codes fall through to super.
   */
  @Override protected void onActivityResult(int req, int res, Intent data) {
    // Only the first recognition candidate is used. A cancel or an empty result is reported to the
    // page as the "no-speech" error.
    if (req == REQ_VOICE) {
      String text = null; String err = null;
      if (res == RESULT_OK && data != null) {
        ArrayList<String> r = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (r != null && !r.isEmpty()) text = r.get(0);
      }
      if (text == null) err = "no-speech";
      voiceResult(text, err);
      return;
    }
    // The callback is taken and cleared before it is delivered. The file written by the camera app
    // is preferred, a returned data URI is the fallback, and a cancel delivers null. Camera state
    // is always cleared afterwards.
    if (req == REQ_CAMERA) {
      ValueCallback<Uri[]> cb = filePathCallback;
      filePathCallback = null;
      Uri[] result = null;
      if (res == RESULT_OK) {
        if (camOutput != null && camOutput.exists() && camOutput.length() > 0) {
          result = new Uri[] { camUri };
        } else if (data != null && data.getData() != null) {
          result = new Uri[] { data.getData() };
        }
      }
      if (cb != null) { try { cb.onReceiveValue(result); } catch (Throwable ignored) {} }
      camOutput = null; camUri = null; return;
    }
    // A multi-select result comes in ClipData, a single pick in getData. Both become the Uri
    // array, and a cancel delivers null.
    if (req == REQ_FILE) {
      if (filePathCallback == null) return;
      Uri[] results = null;
      if (res == RESULT_OK && data != null) {
        if (data.getClipData() != null) {
          int n = data.getClipData().getItemCount();
          results = new Uri[n];
          for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
        } else if (data.getData() != null) results = new Uri[] { data.getData() };
      }
      filePathCallback.onReceiveValue(results); filePathCallback = null; return;
    }
    super.onActivityResult(req, res, data);
  }

  // —— حفظ الصورة لمعرض الصور (Pictures/BrateNiaStudio) من غير إذن تخزين ع اندرويد 10+
  private String safeName(String name) {
    if (name == null) name = "";
    name = name.replaceAll("[^A-Za-z0-9._-]", "_");
    if (name.length() == 0) name = "product.png";
    if (name.length() > 60) name = name.substring(name.length() - 60);
    return name;
  }
  /**
   * Decodes the base64 image and inserts a MediaStore row. The MIME type is PNG only for a ".png"
   * name and JPEG otherwise. On API 29+ the row goes under the app's Pictures folder with
   * IS_PENDING set to 1 until the bytes are written and then to 0. Any exception deletes the row
   * and returns false. It is called from a worker thread in Bridge.saveImage.
   */
  private boolean saveImageToGallery(String b64, String name) {
    Uri uri = null;
    try {
      byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.Images.Media.DISPLAY_NAME, name);
      cv.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/BrateNiaStudio");
        cv.put(MediaStore.Images.Media.IS_PENDING, 1);
      }
      uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
      if (uri == null) return false;
      OutputStream os = getContentResolver().openOutputStream(uri);
      if (os == null) return false;
      try { os.write(bytes); os.flush(); } finally { os.close(); }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentValues done = new ContentValues();
        done.put(MediaStore.Images.Media.IS_PENDING, 0);
        getContentResolver().update(uri, done, null, null);
      }
      return true;
    } catch (Throwable e) {
      try { if (uri != null) getContentResolver().delete(uri, null, null); } catch (Throwable ig) {}
      return false;
    }
  }

  // يبني قائمة الأذونات اللي الموقع بيطلبها (مايك + كاميرا) عشان نمنحها
  private String[] grantedResources(PermissionRequest r, boolean wantCam, boolean wantMic) {
    List<String> out = new ArrayList<String>();
    try {
      for (String res : r.getResources()) {
        if (wantMic && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) out.add(res);
        if (wantCam && PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) out.add(res);
      }
    } catch (Throwable ignored) {}
    return out.toArray(new String[0]);
  }

  /**
   * Creates cache/cam if needed, names the output file with the current time in milliseconds, and
   * builds a content URI whose last segment is that file name. The grant flags let the camera app
   * write to it. On failure it clears the camera fields and returns false so callers can fall back
   * to the regular chooser.
   */
  private boolean launchCamera() {
    try {
      File dir = new File(getCacheDir(), "cam");
      if (!dir.exists() && !dir.mkdirs()) return false;
      camOutput = new File(dir, "shot-" + System.currentTimeMillis() + ".jpg");
      camUri = Uri.parse("content://com.bratenia.imagestudio.cam/" + camOutput.getName());
      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      i.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      startActivityForResult(i, REQ_CAMERA);
      return true;
    } catch (Throwable e) { camOutput = null; camUri = null; return false; }
  }

  // — روابط خارجية تفتح في المتصفح، أي برا =====
  private boolean handleUri(Uri u) {
    if (u == null) return false;
    // Both scheme and host are lowercased, so "HTTPS" and a mixed-case host still match.
    String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
    String host = u.getHost() == null ? "" : u.getHost().toLowerCase();
    if (scheme.equals("http") || scheme.equals("https")) {
      if (host.equals(SITE_HOST)) return false;   // الموقع نفسه نخليه داخل الـ WebView
      openExternally(u);
      return true;
    }
    if (scheme.equals("intent")) {
      // A malformed intent URI or a missing target app is ignored, but the navigation is still
      // consumed, so the WebView never tries to load the intent: URL. The page picks no component
      // or selector: only apps that take browsable links open.
      try { Intent in = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME);
            in.setComponent(null); in.setSelector(null); in.addCategory(Intent.CATEGORY_BROWSABLE);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(in); } catch (Throwable ignored) {}
      return true;
    }
    openExternally(u);   // mailto:, tel:, وأي schemes تانية
    return true;
  }
  /**
   * NEW_TASK opens the target app in its own task. If no app can handle the URI, the user gets a
   * toast instead of a crash.
   */
  private void openExternally(Uri u) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, u);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    } catch (Throwable e) {
      toast("مش قادر أفتح الرابط ده");
    }
  }

  /**
   * While a bundled offline or error page is showing, back leaves the activity instead of
   * returning to the page that failed.
   */
  @Override public void onBackPressed() {
    if (web != null && !offline && web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  /**
   * Finishes an update that was waiting on the install-unknown-apps permission once the user comes
   * back from settings with it granted.
   */
  @Override protected void onResume() {
    super.onResume();
    // لو المستخدم فعّل "السماح" من إعدادات الأندرويد يدوي ورجع للتطبيق
    if (waitingInstallPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && getPackageManager().canRequestPackageInstalls()) {
      waitingInstallPermission = false;
      installApk();
    }
  }

  /**
   * Shows a long toast and swallows any failure, so callers on error paths do not need their own
   * try block.
   */
  private void toast(String s) { try { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); } catch (Throwable ignored) {} }

  // ═══ 🔔 طلب الإشعارات ═════════════
  private void scheduleNotificationAsk() {
    if (notifTimerDone) return;
    notifTimerDone = true;
    // هنستنى شوية بعد أول صفحة
    ui.postDelayed(new Runnable() { @Override public void run() { askNotifications(false); } }, 12000);
  }

  /**
   * Called from doUpdateVisitedHistory for every history entry, including in-page route changes. A
   * null URL is ignored. The order (checkout) route makes the automatic location ask.
   */
  private void onRouteChanged(String url) {
    if (url == null) return;
    String path = Uri.parse(url).getPath();
    if (path != null && path.contains("checkout")) askLocation(false);
  }

  /**
   * Below API 33 there is no runtime notification permission, so it counts as granted.
   */
  private boolean hasNotifPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
             == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Either fine or coarse location is enough for fetchLocation.
   */
  private boolean hasLocationPermission() {
    return checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)
             == PackageManager.PERMISSION_GRANTED
        || checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
             == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * fromPrompt is true when the page asks explicitly, and then the dialog shows even if it was
   * shown before. Automatic asks happen only once, tracked by KEY_NOTIF_ASKED. The flag is saved
   * before the API check, so it is recorded on older devices too. The system prompt only appears
   * after the positive button in this dialog.
   */
  private void askNotifications(boolean fromPrompt) {
    if (hasNotifPermission()) {
      if (fromPrompt) toast("الإشعارات مفعّلة بالفعل");
      return;
    }
    if (!fromPrompt && prefs.getBoolean(KEY_NOTIF_ASKED, false)) return;
    prefs.edit().putBoolean(KEY_NOTIF_ASKED, true).apply();
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return; // على الإصدارات القديمة بتتمنح تلقائي
    // Prevents showing a dialog on an activity that is closing.
    if (isFinishing()) return;
    try {
      new AlertDialog.Builder(this)
        .setTitle("إشعارات الطلبات")
        .setMessage("تحب نبعتلك إشعار لما حالة أوردرك تتغيّر، ولما ينزل عرض جديد؟\n\nتقدر تقفلها في أي وقت من إعدادات الموبايل.")
        .setPositiveButton("فعّل الإشعارات", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            try { requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF); }
            catch (Throwable e) { toast("مش قادر أطلب الإذن"); }
          }
        })
        .setNegativeButton("مش دلوقتي", null)
        .show();
    } catch (Throwable ignored) {}
  }

  // طلب الموقع الجغرافي
  private void askLocation(boolean fromPrompt) {
    // With permission already held, an explicit request only fetches when no location has been
    // sent yet, meaning geoJson is still "null".
    if (hasLocationPermission()) {
      if (fromPrompt && "null".equals(geoJson)) fetchLocation();
      return;
    }
    // Same once-only rule as notifications: an automatic ask shows the dialog only once, tracked
    // by KEY_LOC_ASKED.
    if (!fromPrompt && prefs.getBoolean(KEY_LOC_ASKED, false)) return;
    prefs.edit().putBoolean(KEY_LOC_ASKED, true).apply();
    if (isFinishing()) return;
    try {
      new AlertDialog.Builder(this)
        .setTitle("تحديد منطقتك للتوصيل")
        .setMessage("عشان نعرف نوصّل لحد باب البيت ونقرّبلك أقرب فرع، محتاجين نعرف منطقتك.\n\nبناخد موقعك وقت الطلب بس — مش في الخلفية — وتقدر تكمّل عادي من غيرها.")
        .setPositiveButton("اسمح بالموقع", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) {
            try { requestPermissions(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC); }
            catch (Throwable e) { toast("مش قادر أطلب الإذن"); }
          }
        })
        .setNegativeButton("مش دلوقتي", null)
        .show();
    } catch (Throwable ignored) {}
  }

  /**
   * Routes by request code. Each branch that requested a single permission checks only res[0], and
   * an empty result array counts as denied.
   */
  @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
    super.onRequestPermissionsResult(req, perms, res);
    if (req == REQ_MIC) {                 // البحث الصوتي
      // The parked page request is taken and cleared before it is answered, so it can never be
      // granted or denied twice.
      PermissionRequest r = pendingWebPermission; pendingWebPermission = null;
      if (r != null) {
        try {
          if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
            r.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE });
          else { r.deny(); toast("لازم تسمح بالمايك عشان البحث الصوتي يشتغل"); }
        } catch (Throwable ignored) {}
      }
      return;
    }
    // Shared by two paths that may both be waiting: a page camera permission request and a
    // capture-enabled file chooser. The page is only ever granted video. The chooser callback is
    // moved into filePathCallback before launchCamera so onActivityResult completes it. If
    // permission is denied or the launch fails, it receives null so the page's file input is
    // released.
    if (req == REQ_CAM_PERM) {            // الكاميرا (صلاحية + طلب من الموقع)
      boolean granted = res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED;
      PermissionRequest r = pendingWebPermission; pendingWebPermission = null;
      if (r != null) {
        try {
          if (granted) r.grant(grantedResources(r, true, false));
          else r.deny();
        } catch (Throwable ignored) {}
      }
      ValueCallback<Uri[]> cb = pendingCamCallback; pendingCamCallback = null;
      if (cb != null) {
        filePathCallback = cb;
        if (granted && launchCamera()) return;
        filePathCallback = null;
        try { cb.onReceiveValue(null); } catch (Throwable ignored) {}
        toast("لازم تسمح بالكاميرا عشان تصوّر المنتج");
      }
      return;
    }
    if (req == REQ_NOTIF) {
      if (hasNotifPermission()) {
        // The welcome notification is posted only after the grant is confirmed by
        // hasNotifPermission, not just by the result array.
        postWelcomeNotification();
        toast("تم تفعيل الإشعارات");
      } else {
        // العميل رفض
        toast("مفيش مشكلة، تقدر تفعّلها من إعدادات التطبيق في أي وقت");
      }
      return;
    }
    if (req == REQ_LOC) {
      // fetchLocation runs right after the grant, and the toast tells the user a location lookup
      // is underway.
      if (hasLocationPermission()) { toast("تمام، بنحدد منطقتك…"); fetchLocation(); }
      else toast("مفيش مشكلة، تقدر تكمّل الطلب عادي وتكتب عنوانك بنفسك");
    }
  }

  // يجيب الموقع الحالي من أحسن موفر متاح (gps / network) ويبعته للويب
  @SuppressLint("MissingPermission")
  private void fetchLocation() {
    // Picks the newer of the last-known GPS and network fixes by getTime and uses it immediately.
    // Without one, it registers a one-shot listener on GPS if enabled, otherwise on network, and
    // gives up after 20 s. gotFirstFix is reset at the start so each call can produce one result.
    if (!hasLocationPermission()) return;
    gotFirstFix = false;
    final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
    if (lm == null) return;
    Location best = null;
    try {
      for (String prov : new String[]{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
        if (!lm.isProviderEnabled(prov)) continue;
        Location l = lm.getLastKnownLocation(prov);
        if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
      }
    } catch (Throwable ignored) {}
    if (best != null) { onLocation(best); return; }   // عنده موقع قديم جاهز ← استخدمه فوراً
    // مفيش موقع محفوظ → نطلب جديد (مرة واحدة GPS أو الشبكة، أسرع واقل استهلاك من التتبع المستمر)
    final LocationListener ll = new LocationListener() {
      public void onLocationChanged(Location l) {
        // The first callback wins. Setting the flag also tells the pending timeout to do nothing,
        // and the listener removes itself so no more fixes arrive.
        if (gotFirstFix) return; gotFirstFix = true;
        try { lm.removeUpdates(this); } catch (Throwable ignored) {}
        onLocation(l);
      }
      public void onStatusChanged(String p, int s, Bundle b) {}
      public void onProviderEnabled(String p) {}
      public void onProviderDisabled(String p) {}
    };
    try {
      // Prefers GPS. If GPS is off it uses network, and if that is off too the user is told
      // location is disabled.
      String prov = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
          ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
      if (!lm.isProviderEnabled(prov)) { toast("الموقع مقفول من إعدادات الموبايل"); return; }
      // A minimum time and distance of 0 ask for the first fix as soon as possible. The main
      // looper keeps the callback on the same thread as the timeout below.
      lm.requestLocationUpdates(prov, 0, 0, ll, Looper.getMainLooper());
      ui.postDelayed(new Runnable() { @Override public void run() {   // مانسيبهاش توقد البطارية للأبد
        if (gotFirstFix) return;
        try { lm.removeUpdates(ll); } catch (Throwable ignored) {}
        toast("مقدرناش نحدد موقعك، تقدر تكتب عنوانك بنفسك");
      }}, 20000);
    } catch (Throwable e) { toast("مش قادر أوصل للموقع"); }
  }

  // يحوّل الإحداثيات لاسم المنطقة (مدينة/حي) بالعربي لو متاح، وبعدها يبعتها للويب
  private void onLocation(final Location loc) {
    final double lat = loc.getLatitude(), lng = loc.getLongitude();
    new Thread(new Runnable() { @Override public void run() {
      String area = "";
      try {
        // An Arabic, Egypt locale asks the geocoder for Arabic place names when it has them.
        Geocoder gc = new Geocoder(MainActivity.this, new Locale("ar", "EG"));
        List<Address> list = gc.getFromLocation(lat, lng, 1);
        if (list != null && !list.isEmpty()) {
          Address a = list.get(0);
          StringBuilder sb = new StringBuilder();
          if (a.getSubLocality() != null) sb.append(a.getSubLocality());
          if (a.getLocality() != null) { if (sb.length() > 0) sb.append("، "); sb.append(a.getLocality()); }
          if (sb.length() == 0 && a.getAdminArea() != null) sb.append(a.getAdminArea());
          area = sb.toString();
        }
      } catch (Throwable ignored) {}   // مفيش خدمة مواقع (مثلاً محاكي بدون Google) → بس الإحداثيات
      final String finalArea = area;
      ui.post(new Runnable() { @Override public void run() { applyGeo(lat, lng, finalArea); } });
    }}).start();
  }

  /**
   * Saves the fix as JSON for getLocation, sets it as a window variable, and dispatches a custom
   * event with the same object so listening page code can react. Then it confirms the area to the
   * user in a dialog, or in a toast if the dialog cannot be shown.
   */
  private void applyGeo(double lat, double lng, String area) {
    try {
      JSONObject o = new JSONObject();
      o.put("lat", lat); o.put("lng", lng); o.put("area", area == null ? "" : area);
      geoJson = o.toString();
      // JSONObject output is also a valid JavaScript object literal, so it is embedded directly
      // without extra quoting.
      String script = "window.BrateNiaGeo=" + geoJson + ";\n"
          + "try{window.dispatchEvent(new CustomEvent('bratenia:location',{detail:" + geoJson + "}));}catch(e){}";
      web.evaluateJavascript(script, null);
    } catch (Throwable ignored) {}
    String regionText = (area != null && area.trim().length() > 0)
        ? "منطقتك: " + area
        : "تم تحديد موقعك";
    // تأكيد للمستخدم
    try {
      new AlertDialog.Builder(this)
        .setTitle("منطقة التوصيل")
        .setMessage(regionText + "\n\nاستخدمناها عشان نظبط التوصيل. لو مش صح، غيّر العنوان في الأوردر عادي.")
        .setPositiveButton("تمام", null)
        .show();
    } catch (Throwable ignored) { toast(regionText); }
  }

  /**
   * Creates the channel on API 26+; creating an existing channel again does not duplicate it. The
   * tap intent reopens this activity. FLAG_IMMUTABLE sets the mutability that newer Android
   * versions require. The fixed id 1001 makes a repeat call replace the earlier notification. Any
   * failure is ignored.
   */
  private void postWelcomeNotification() {
    try {
      NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (nm == null) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "إشعارات القدس",
            NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(ch);
      }
      Intent open = new Intent(this, MainActivity.class);
      open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent pi = PendingIntent.getActivity(this, 0, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          ? new Notification.Builder(this, CHANNEL_ID)
          : new Notification.Builder(this);
      nb.setSmallIcon(R.drawable.ic_notif)
        .setContentTitle("أهلاً بيك في القدس 👋")
        .setContentText("كل جديد المتجر هتلاقيه هنا، وأي حاجة محتاجها كلّمنا على الشات.")
        .setAutoCancel(true)
        .setContentIntent(pi);
      nm.notify(1001, nb.build());
    } catch (Throwable ignored) {}
  }

  // — البحث الصوتي: نفتح التعرّف على الصوت بتاع الأندرويد —
  private void startVoiceRecognition() {
    try {
      Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ar-EG");
      i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ar-EG");
      i.putExtra(RecognizerIntent.EXTRA_PROMPT, "اتكلم ونجيب لك المنتج");
      startActivityForResult(i, REQ_VOICE);
    } catch (Throwable e) {
      voiceResult(null, "not-allowed");
      toast("مفيش تطبيق صوت على الموبايل ده");
    }
  }
  /**
   * JSONObject.quote turns the text into a quoted, escaped string literal, so quotes or newlines
   * in a transcript cannot break the script. A null becomes JS null. The call goes to the callback
   * that the shim's start() installs, and the script's try block covers the case where it is
   * missing.
   */
  private void voiceResult(String text, String err) {
    String t = (text == null) ? "null" : JSONObject.quote(text);
    String e = (err == null) ? "null" : JSONObject.quote(err);
    String script = "try{window.__alqVoiceCb(" + t + "," + e + ");}catch(e){}";
    try { web.evaluateJavascript(script, null); } catch (Throwable ignored) {}
  }
  // يستبدل webkitSpeechRecognition/SpeechRecognition في الموقع عشان يفتح صوت الأندرويد الأصلي
  private void injectVoiceShim() {
    try {
      String js =
        "(function(){if(window.__alqVoiceShim)return;window.__alqVoiceShim=1;"
        + "function V(){this.lang='ar-EG';this.interimResults=false;this.maxAlternatives=1;this.continuous=false;}"
        + "V.prototype.start=function(){var self=this;"
        + "window.__alqVoiceCb=function(txt,err){"
        + "try{if(txt){self.onresult&&self.onresult({results:[[{transcript:txt}]]});}"
        + "else{self.onerror&&self.onerror({error:err||'no-speech'});}}catch(e){}"
        + "try{self.onend&&self.onend();}catch(e){}};"
        + "try{AndroidApp.startVoice();}catch(e){try{self.onerror&&self.onerror({error:'not-allowed'});}catch(e2){}}};"
        + "V.prototype.stop=function(){};V.prototype.abort=function(){};"
        + "window.SpeechRecognition=V;window.webkitSpeechRecognition=V;})();";
      web.evaluateJavascript(js, null);
    } catch (Throwable ignored) {}
  }

  /** الجسر: الموقع يقدر ينادي AndroidApp.xxxx لمميزات الأندرويد الأصلية */
  public class Bridge {
    @JavascriptInterface
    public void retry() {
      ui.post(new Runnable() { @Override public void run() {
        // Clears offline before loading the start page, so the site load is treated as a normal
        // load again. This is how the page leaves a bundled offline or error page.
        offline = false; web.loadUrl(SITE_URL);
      }});
    }
    // حفظ الصورة المتولّدة مباشرة في معرض الصور من غير ما تفتح تاب جديد
    @JavascriptInterface
    public void saveImage(final String b64, final String name) {
      final String fname = safeName(name);
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        try { requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_STORE);
              toast("اسمح بالتخزين ثم اضغط «حفظ الصورة» مرة أخرى"); } catch (Throwable ignored) {}
        return;
      }
      new Thread(new Runnable() { @Override public void run() {
        final boolean ok = saveImageToGallery(b64, fname);
        ui.post(new Runnable() { @Override public void run() {
          toast(ok ? "تم حفظ الصورة في معرض الصور" : "تعذّر حفظ الصورة، جرّب مرة أخرى");
        }});
      }}).start();
    }
    // مشاركة الصورة المتولّدة
    @JavascriptInterface
    public void shareImage(final String b64, final String name) {
      // Writes the decoded bytes to cache/shared under the cleaned name, replacing any earlier
      // file with that name, then shares them through a content URI with the same path segment.
      // Read permission on that URI is granted to the receiving app. The MIME type follows the
      // same .png-or-JPEG rule as saving.
      final String fname = safeName(name);
      ui.post(new Runnable() { @Override public void run() {
        try {
          byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
          File dir = new File(getCacheDir(), "shared");
          if (!dir.exists()) dir.mkdirs();
          File out = new File(dir, fname);
          FileOutputStream fos = new FileOutputStream(out);
          try { fos.write(bytes); } finally { fos.close(); }
          Uri uri = Uri.parse("content://com.bratenia.imagestudio.cam/shared/" + fname);
          Intent i = new Intent(Intent.ACTION_SEND);
          i.setType(fname.endsWith(".png") ? "image/png" : "image/jpeg");
          i.putExtra(Intent.EXTRA_STREAM, uri);
          i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          startActivity(Intent.createChooser(i, "مشاركة الصورة"));
        } catch (Throwable e) { toast("تعذّرت المشاركة، جرّب الحفظ بدلًا منها"); }
      }});
    }
    // فتح تطبيق الصوت الأصلي للأندرويد للبحث الصوتي
    @JavascriptInterface
    public void startVoice() {
      ui.post(new Runnable() { @Override public void run() { startVoiceRecognition(); } });
    }
    @JavascriptInterface
    public void askNotifications() {
      // MainActivity.this is required because a plain askNotifications call here would resolve to
      // this Bridge method, which takes no argument.
      ui.post(new Runnable() { @Override public void run() { MainActivity.this.askNotifications(true); } });
    }
    // إذن الموقع — الموقع يطلبه لتحديد منطقة التوصيل
    @JavascriptInterface
    public void askLocation() {
      ui.post(new Runnable() { @Override public void run() { MainActivity.this.askLocation(true); } });
    }
    // آخر موقع متاح كـ JSON (أو "null")
    @JavascriptInterface
    public String getLocation() { return geoJson; }
    @JavascriptInterface
    public void openSettings() {
      // Opens this app's system details screen so the user can change permissions the page cannot
      // ask for again.
      ui.post(new Runnable() { @Override public void run() {
        try {
          Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + getPackageName()));
          startActivity(i);
        } catch (Throwable ignored) {}
      }});
    }
    @JavascriptInterface
    public String version() { return APP_VERSION_NAME; }
  }

  /**
   * Handles load progress, page permission requests and file choosers. All of them share the
   * pending callback fields of the activity.
   */
  private class Chrome extends WebChromeClient {
    @Override public void onProgressChanged(WebView v, int p) {
      // The splash is hidden once progress reaches 70, before the load finishes, and the bar hides
      // at 100.
      loadBar.setProgress(p);
      if (p >= 70) hideSplash();
      if (p >= 100) loadBar.setVisibility(View.GONE);
    }

    // صلاحية الكاميرا/المايك من داخل الصفحة (مثلاً البحث الصوتي بالميكروفون, ورفع صورة من الكاميرا)
    @Override public void onPermissionRequest(final PermissionRequest request) {
      // Camera wins when both kinds are asked, and then only video is granted. Mic alone grants
      // audio, and anything else is denied. When the runtime permission is missing, the request is
      // parked in pendingWebPermission until onRequestPermissionsResult. If asking throws, it is
      // denied right away.
      if (request == null) return;
      runOnUiThread(new Runnable() { @Override public void run() {
        boolean wantMic = false, wantCam = false;
        try {
          for (String r : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) wantMic = true;
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) wantCam = true;
          }
        } catch (Throwable ignored) {}
        if (wantCam) {   // الكاميرا — نحتاج صلاحية الأندرويد الأول
          if (checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try { request.grant(grantedResources(request, true, false)); } catch (Throwable ignored) {}
          } else {
            pendingWebPermission = request;
            try { requestPermissions(new String[]{ android.Manifest.permission.CAMERA }, REQ_CAM_PERM); }
            catch (Throwable e) { pendingWebPermission = null; try { request.deny(); } catch (Throwable ignored) {} }
          }
        } else if (wantMic) {   // المايك فقط
          if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            try { request.grant(new String[]{ PermissionRequest.RESOURCE_AUDIO_CAPTURE }); } catch (Throwable ignored) {}
          } else {
            pendingWebPermission = request;
            try { requestPermissions(new String[]{ android.Manifest.permission.RECORD_AUDIO }, REQ_MIC); }
            catch (Throwable e) { pendingWebPermission = null; try { request.deny(); } catch (Throwable ignored) {} }
          }
        } else {
          try { request.deny(); } catch (Throwable ignored) {}
        }
      }});
    }

    /**
     * Completes any earlier callback with null first, so only one is ever pending. A
     * capture-enabled input goes to the camera, either now or after the CAMERA permission result.
     * If the permission request throws or launchCamera fails, it falls through to the standard
     * chooser. Returning false tells WebView no chooser was shown, and that includes a null params
     * object, which makes createIntent throw.
     */
    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
      if (filePathCallback != null) { filePathCallback.onReceiveValue(null); filePathCallback = null; }
      filePathCallback = cb;
      boolean wantCamera = false;
      try { if (p != null && p.isCaptureEnabled()) wantCamera = true; } catch (Throwable ignored) {}
      if (wantCamera) {                 // الموقع طلب الكاميرا صراحة ("تصوير المنتج")
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
          pendingCamCallback = cb;
          try { requestPermissions(new String[]{ android.Manifest.permission.CAMERA }, REQ_CAM_PERM);
                return true; } catch (Throwable e) { pendingCamCallback = null; }
        } else if (launchCamera()) return true;
      }
      try { startActivityForResult(p.createIntent(), REQ_FILE); return true; }
      catch (Throwable e) { filePathCallback = null; return false; }
    }
  }

  /**
   * Handles navigation policy, page lifecycle and load errors, and keeps the offline, pageLoaded
   * and UI flags in sync with what the WebView is showing.
   */
  private class Client extends WebViewClient {
    // —— روابط خارجية تفتح في المتصفح –
    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
      // Returns handleUri's result, so only same-host http(s) loads continue inside the WebView.
      return handleUri(req == null ? null : req.getUrl());
    }
    @Override public void onPageStarted(WebView v, String url, Bitmap icon) {
      super.onPageStarted(v, url, icon);
      // offline is derived from the URL: a file: page means a bundled page is showing. Only site
      // pages reset the bar and arm the load timeout.
      offline = (url != null && url.startsWith("file:"));
      if (!offline) { pageLoaded = false; loadBar.setVisibility(View.VISIBLE); loadBar.setProgress(0); startTimeout(); }
    }
    // ⚡ أول ما الصفحة تبدأ تترسم، نخفي الـ splash فوراً (ما ننتظرش التحميل الكامل)
    @Override public void onPageCommitVisible(WebView v, String url) {
      super.onPageCommitVisible(v, url);
      hideSplash();
    }
    @Override public void onPageFinished(WebView v, String url) {
      super.onPageFinished(v, url);
      hideSplash();
      // The shim is injected only into site pages, and again after each full page load because the
      // previous document's globals are gone.
      if (url != null && !url.startsWith("file:")) injectVoiceShim();
      offline = (url != null && url.startsWith("file:"));
      pageLoaded = true;
      loadBar.setVisibility(View.GONE); pullBox.setVisibility(View.INVISIBLE);
      cancelTimeout();
      // firstPageDone limits the notification scheduling to the first site page that finishes.
      if (!offline && !firstPageDone) { firstPageDone = true; scheduleNotificationAsk(); }
    }
    // — كشف تنقّل الصفحة (SPA) ——————
    @Override public void doUpdateVisitedHistory(WebView v, String url, boolean isReload) {
      super.doUpdateVisitedHistory(v, url, isReload);
      onRouteChanged(url);
    }
    // خطأ في الشبكة (يوصل لو في نت بس السيرفر مش بيرد/مطغّر):
    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError err) {
      // Subresource failures are ignored. For the main frame, DNS, connect, IO and timeout errors,
      // or having no network at all, show the offline page. Any other error shows the slow
      // message. A null error counts as ERROR_UNKNOWN, which is not in the network list.
      if (r == null || !r.isForMainFrame()) return;
      hideSplash();
      int code = (err == null) ? WebViewClient.ERROR_UNKNOWN : err.getErrorCode();
      boolean neterr = code == WebViewClient.ERROR_HOST_LOOKUP
          || code == WebViewClient.ERROR_CONNECT
          || code == WebViewClient.ERROR_IO
          || code == WebViewClient.ERROR_TIMEOUT;
      if (!isOnline() || neterr) showOffline();   // النت بطل → صفحة أوفلاين
      else showSlow();                              // النت شغّال بس في خطأ تاني → عربي + درفة تحديث
    }
    // خطأ HTTP (5xx) → صفحة خطأ عربي مناسبة
    @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse res) {
      // Only a 5xx response for the main frame switches to the error page. Other statuses, and
      // errors on subresources, are left for the site to display.
      if (r != null && r.isForMainFrame() && res != null && res.getStatusCode() >= 500) showErrorPage();
    }
  }

  // ——— ثوابت ———
  private static final String PREFS = "bratenia_app";
  /**
   * The two asked flags make automatic permission dialogs appear only once. The last version is
   * what triggers the cache clear in onCreate.
   */
  private static final String KEY_NOTIF_ASKED = "notif_asked";
  private static final String KEY_LOC_ASKED = "loc_asked";
  private static final String KEY_LAST_VER = "last_app_version";

  // ══════════ 🔄 التحديث (OTA) ══════════
  private void checkForUpdate() {
    // Runs on a daemon thread with 8 s timeouts and a no-cache header. It needs HTTP 200 and a
    // body starting with "{". The APK URL comes from "apkUrl" or else "apk", and a path starting
    // with "/" is prefixed with the download host. The user is asked only when versionCode is
    // higher and the URL is longer than 4 characters, for example remote 4 against local 3. Every
    // failure is silent.
    Thread t = new Thread(new Runnable() { public void run() {
      HttpURLConnection c = null;
      try {
        URL u = new URL(System.getProperty("bratenia.versionUrl", VERSION_URL) + "?t=" + System.currentTimeMillis());
        c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return;
        String raw = readAll(c.getInputStream()).trim();
        if (!raw.startsWith("{")) return;   // لو اترد عليك HTML رجّع → مافيش تطبيق تحديث لسه
        JSONObject j = new JSONObject(raw);
        int remote = j.optInt("versionCode", 0);
        String name = j.optString("versionName", "");
        String apk = j.optString("apkUrl", "");
        if (apk.length() == 0) apk = j.optString("apk", "");
        if (apk.startsWith("/")) apk = "https://downloads-host.example" + apk;   // لو رابط نسبي نكمّله بدومين التطبيق
        if (remote > APP_VERSION_CODE && apk.length() > 4) {
          final String finalApk = apk;
          ui.post(new Runnable() { public void run() { askUpdate(name, finalApk); } });
        }
      } catch (Throwable ignored) {
      } finally { if (c != null) c.disconnect(); }
    }});
    // Daemon, so a stuck request never keeps the process alive.
    t.setDaemon(true); t.start();
  }

  /**
   * The version name is shown in parentheses only when the feed provided one. The positive button
   * starts downloadApk with the URL as given.
   */
  private void askUpdate(final String name, final String apkUrl) {
    if (isFinishing()) return;
    try {
      new AlertDialog.Builder(this)
        .setTitle("تحديث تطبيق القدس")
        .setMessage("في نسخة أحدث" + (name.length() > 0 ? " (" + name + ")" : "") + " من التطبيق. تحب تنزّلها دلوقتي؟")
        .setPositiveButton("تنزيل التحديث", new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int w) { downloadApk(apkUrl); }
        })
        .setNegativeButton("لاحقًا", null)
        .show();
    } catch (Throwable ignored) {}
  }

  /**
   * Shows a non-cancelable progress dialog whose only way out is the cancel button, which sets
   * cancel[0]. The one-element array lets the worker thread see that flag. The download streams
   * into cache/update.apk in 16 KB chunks. After the thread finishes, the dialog is dismissed and
   * installApk runs, or a toast appears unless the user cancelled.
   */
  private void downloadApk(final String apkUrl) {
    final ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    pb.setMax(100);
    try { if (pb.getProgressDrawable() != null)
            pb.getProgressDrawable().setColorFilter(BRAND_GOLD, PorterDuff.Mode.SRC_IN); } catch (Throwable ignored) {}
    TextView lab = new TextView(this); lab.setText("جاري تنزيل التحديث…");
    lab.setPadding(dp(20), dp(8), dp(20), dp(4));
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    col.addView(lab); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.setMargins(dp(20), 0, dp(20), dp(8)); col.addView(pb, lp);
    final boolean[] cancel = { false };
    final AlertDialog dlg = new AlertDialog.Builder(this)
      .setTitle("تحديث القدس").setView(col)
      .setCancelable(false)
      .setNegativeButton("إلغاء", new DialogInterface.OnClickListener() { public void onClick(DialogInterface d,int w){ cancel[0]=true; } })
      .create();
    try { dlg.show(); } catch (Throwable ignored) {}

    Thread t = new Thread(new Runnable() { public void run() {
      boolean ok = false;
      HttpURLConnection c = null; FileOutputStream fos = null;
      try {
        File out = new File(getCacheDir(), "update.apk");
        URL u = new URL(apkUrl);
        c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(30000);
        c.setInstanceFollowRedirects(true);
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("bad status");
        final int total = c.getContentLength();
        InputStream in = c.getInputStream();
        fos = new FileOutputStream(out);
        byte[] buf = new byte[16384]; int n; long done = 0;
        while ((n = in.read(buf)) > 0) {
          // Cancellation is checked before each write and ends the loop by throwing. The failure
          // path then closes the file, and no toast is shown because cancel[0] is set.
          if (cancel[0]) throw new Exception("cancelled");
          fos.write(buf, 0, n); done += n;
          // Progress is posted only when the server sent a length. done is a long so done*100
          // cannot overflow. For example, 3,000,000 of 12,000,000 bytes gives 25.
          if (total > 0) { final int pct = (int)(done * 100 / total);
            ui.post(new Runnable() { public void run() { pb.setProgress(pct); }}); }
        }
        fos.flush(); fos.close(); fos = null;
        // Anything of 10000 bytes or less counts as a failed download, the same minimum installApk
        // checks.
        ok = done > 10000;
      } catch (Throwable e) { ok = false; try { if (fos != null) fos.close(); } catch (Throwable ig) {} }
      finally { if (c != null) c.disconnect(); }
      final boolean success = ok;
      ui.post(new Runnable() { public void run() {
        try { dlg.dismiss(); } catch (Throwable ignored) {}
        if (success) installApk();
        else if (!cancel[0]) toast("التنزيل ما كملش، جرّب تاني");
      }});
    }});
    t.setDaemon(true); t.start();
  }

  /**
   * The file must exist and be at least 10000 bytes, otherwise it fetches the feed again. A signer
   * mismatch deletes the file. On API 26+ without install permission, it sets
   * waitingInstallPermission and opens settings so onResume retries. Otherwise it opens the system
   * installer on the content URI with read access granted.
   */
  private void installApk() {
    File out = new File(getCacheDir(), "update.apk");
    if (!out.exists() || out.length() < 10000) { toast("ملف التحديث مش موجود، جرّب تاني"); checkForUpdate(); return; }
    if (!matchesInstalledSigner(out)) {
      try { out.delete(); } catch (Throwable ignored) {}
      toast("ملف التحديث مش سليم، جرّب تاني");
      return;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !getPackageManager().canRequestPackageInstalls()) {
      waitingInstallPermission = true;
      try {
        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + getPackageName())));
        toast("فعّل «السماح من هذا المصدر» وارجع للتطبيق عشان يكمّل التثبيت");
      } catch (Throwable e) { toast("فعّل تثبيت التطبيقات من الإعدادات الأول"); }
      return;
    }
    Uri uri = Uri.parse("content://com.bratenia.imagestudio.updates/update.apk");
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setDataAndType(uri, "application/vnd.android.package-archive");
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try { startActivity(i); } catch (Throwable e) { toast("مش قادر أفتح مثبّت التطبيقات"); }
  }

  // يتأكد إن ملف التحديث لنفس التطبيق وموقّع بنفس شهادة النسخة المتثبّتة
  private boolean matchesInstalledSigner(File apk) {
    try {
      PackageManager pm = getPackageManager();
      String pkg = getPackageName();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo self = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
        if (a == null || a.signingInfo == null || self.signingInfo == null || !pkg.equals(a.packageName)) return false;
        Signature[] theirs = a.signingInfo.hasMultipleSigners()
            ? a.signingInfo.getApkContentsSigners() : a.signingInfo.getSigningCertificateHistory();
        Signature[] ours = self.signingInfo.getApkContentsSigners();
        return ours != null && ours.length > 0 && theirs != null
            && Arrays.asList(theirs).containsAll(Arrays.asList(ours));
      }
      PackageInfo a = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
      PackageInfo self = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
      if (a == null || a.signatures == null || self.signatures == null || !pkg.equals(a.packageName)) return false;
      return self.signatures.length > 0
          && new HashSet<Signature>(Arrays.asList(a.signatures)).equals(new HashSet<Signature>(Arrays.asList(self.signatures)));
    } catch (Throwable e) { return false; }
  }

  /**
   * Reads until read returns 0 or less, closes the stream, and decodes the bytes as UTF-8.
   */
  private static String readAll(InputStream in) throws Exception {
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[4096]; int n;
    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
    in.close();
    return new String(bo.toByteArray(), "UTF-8");
  }

  /**
   * CREAM colors the window, bars, WebView and splash, so nothing of another color shows before
   * the site paints.
   */
  private static final int CREAM  = 0xFFFDF7EC;
  private static final int INK    = 0xFF16233F;
  private static final int MUTED  = 0xFF6B7280;
  private static final int ORANGE = 0xFFF5A623;
  private static final int BRAND_GOLD = 0xFFF2A63B;
  private static final int BRAND_NAVY = 0xFF0B1B33;
}
