/*
 * First launch of a version shows the splash_icon logo, enables JavaScript and DOM storage, clears
 * the WebView cache, loads the site with ?v= and the version, and stores that version in the
 * "bratenia_app" preferences. A second launch finds the stored version matching, so it loads
 * SITE_URL without clearing. The bridge also reports the version name.
 */
package com.bratenia.imagestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test public void firstLaunchOfAVersionBustsTheCacheThenLoadsThePlainSite() {
    MainActivity a = App.start();
    WebView web = App.web(a);
    ImageView logo = App.find(a.getWindow().getDecorView(), ImageView.class);
    assertEquals(R.drawable.splash_icon, shadowOf(logo.getDrawable()).getCreatedFromResId());
    assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
    assertTrue(shadowOf(web).wasClearCacheCalled());
    assertEquals("https://shop-site.example/?v=1.0.2", shadowOf(web).getLastLoadedUrl());
    assertEquals("1.0.2", RuntimeEnvironment.getApplication()
        .getSharedPreferences("bratenia_app", Context.MODE_PRIVATE).getString("last_app_version", null));
    // The preferences written by the first launch persist within the test, so this launch takes
    // the plain-URL path.
    web = App.web(App.start());
    assertEquals(MainActivity.SITE_URL, shadowOf(web).getLastLoadedUrl());
  }

  @Test public void bridgeGivesTheVersion() {
    assertEquals("1.0.2", App.bridge(App.web(App.start())).version());
  }
}
