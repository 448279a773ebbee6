/*
 * Checks what the WebView's clients do. A splash logo goes at 70% progress, or gives way to
 * slow-network text after about eight seconds. A pull-to-refresh drag reloads only past a
 * threshold measured in dp. Main-frame failures load bundled asset pages that can retry. Link
 * clicks on the site's own host stay in the view, while others leave through intents. Back walks
 * history until a bundled page is showing. The fields build a fresh activity per test and take its
 * clients from the shadows.
 */
package com.bratenia.imagestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The WebView's part: load progress, touch, errors, navigation and back. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
  private final MainActivity a = App.start();
  private final WebView web = App.web(a);
  private final WebViewClient client = shadowOf(web).getWebViewClient();
  private final View decor = a.getWindow().getDecorView();

  /**
   * A stub GET request with a user gesture. Only the URL and the main-frame flag vary between
   * calls.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return null; }
    };
  }

  @Test public void splashGoesAtSeventyPercentOrGivesWayToSlowTextAfterEightSeconds() {
    // At 70% progress the splash logo is gone within half a second and no slow-network text is
    // shown.
    shadowOf(web).getWebChromeClient().onProgressChanged(web, 70);
    App.idle(500);
    assertNull(App.find(decor, ImageView.class));
    assertFalse(App.shows(decor, "النت بطيء… بنحاول نحمّل"));

    MainActivity b = App.start();
    WebView w = App.web(b);
    shadowOf(w).getWebViewClient().onPageStarted(w, MainActivity.SITE_URL, null);
    // With only a page start and no progress, the logo is still there at 7 s and gone by 8.5 s,
    // replaced by the slow-network text.
    App.idle(7000);
    assertNotNull(App.find(b.getWindow().getDecorView(), ImageView.class));
    App.idle(1500);
    assertNull(App.find(b.getWindow().getDecorView(), ImageView.class));
    assertTrue(App.shows(b.getWindow().getDecorView(), "النت بطيء… بنحاول نحمّل"));
  }

  /**
   * A single down, move, up gesture at x = 100 starting at y = 10, moving dy pixels downward over
   * 200 ms.
   */
  private void drag(float dy) {
    long t = SystemClock.uptimeMillis();
    web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
    web.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
    web.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
  }

  @Test public void pullPastTheThresholdReloadsAndAShortPullOnlyHides() {
    // Distances are converted from dp with the display density. A 60 dp pull only hides the hint
    // with no reload; a 130 dp pull reloads once and shows the refreshing text, so the threshold
    // lies between them.
    float dp = a.getResources().getDisplayMetrics().density;
    drag(60 * dp);
    assertEquals(0, shadowOf(web).getReloadInvocations());
    assertFalse(App.shows(decor, "اسحب للتحديث"));
    drag(130 * dp);
    assertEquals(1, shadowOf(web).getReloadInvocations());
    assertTrue(App.shows(decor, "جاري التحديث…"));
  }

  @Test public void mainFrameFailuresShowBundledPagesAndRetryLoadsTheSite() throws Exception {
    WebResourceError lookup = new WebResourceError() {
      public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
    // Neither a sub-resource lookup failure nor a main-frame 404 replaces the page: the last load
    // is still the versioned start URL.
    client.onReceivedError(web, request(MainActivity.SITE_URL + "logo.png", false), lookup);
    client.onReceivedHttpError(web, request(MainActivity.SITE_URL + "p/9", true),
        new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
    assertEquals("https://shop-site.example/?v=1.0.2", shadowOf(web).getLastLoadedUrl());

    // A main-frame host lookup failure loads offline.html. retry then loads SITE_URL, and a
    // main-frame 502 loads error.html.
    client.onReceivedError(web, request(MainActivity.SITE_URL, true), lookup);
    assertEquals("file:///android_asset/offline.html", shadowOf(web).getLastLoadedUrl());
    App.bridge(web).retry();
    App.idle(0);
    assertEquals(MainActivity.SITE_URL, shadowOf(web).getLastLoadedUrl());

    client.onReceivedHttpError(web, request(MainActivity.SITE_URL, true),
        new WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", null, null));
    assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());

    // Both bundled pages must call AndroidApp.retry(), otherwise the user has no way back to the
    // site from them.
    for (String page : new String[] {"offline.html", "error.html"}) {
      try (InputStream in = a.getAssets().open(page)) {
        assertTrue(page, new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("AndroidApp.retry()"));
      }
    }
  }

  @Test public void ownHostStaysAndOtherLinksOpenOutside() {
    // Host matching ignores case. Returning false lets the WebView load the URL itself, and no
    // activity is started.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://SHOP-SITE.example/p/1", true)));
    assertNull(shadowOf(a).getNextStartedActivity());
    // Another host and a mailto link are both handed to ACTION_VIEW with the URL unchanged.
    for (String url : new String[] {"https://maps.example/q", "mailto:orders@shop-site.example"}) {
      assertTrue(client.shouldOverrideUrlLoading(web, request(url, true)));
      Intent i = shadowOf(a).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, i.getAction());
      assertEquals(url, i.getDataString());
    }
    // An intent: URL is parsed into an Intent. Its package is kept, its explicit component is
    // dropped, and the BROWSABLE category is added.
    assertTrue(client.shouldOverrideUrlLoading(web,
        request("intent://pay/#Intent;scheme=wallet;package=com.wallet.app;component=com.wallet.app/.Pay;end", true)));
    Intent pay = shadowOf(a).getNextStartedActivity();
    assertEquals("com.wallet.app", pay.getPackage());
    assertNull(pay.getComponent());
    assertTrue(pay.hasCategory(Intent.CATEGORY_BROWSABLE));
  }

  @Test public void backWalksHistoryThenLeavesFromABundledPage() {
    shadowOf(web).pushEntryToHistory(MainActivity.SITE_URL);
    shadowOf(web).pushEntryToHistory(MainActivity.SITE_URL + "p/1");
    shadowOf(web).pushEntryToHistory(MainActivity.SITE_URL + "p/2");
    // With three history entries, back goes back once inside the WebView and the activity stays.
    a.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(a.isFinishing());
    // Once a bundled asset page has started, back no longer walks history and the activity
    // finishes or moves its task to the back.
    client.onPageStarted(web, "file:///android_asset/offline.html", null);
    a.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(a.isFinishing() || shadowOf(a).isTaskMovedToBack());
  }
}
