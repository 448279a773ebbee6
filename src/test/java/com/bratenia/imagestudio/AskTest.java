/*
 * Checks the two prompts the app raises by itself. A notifications dialog appears between 11 and
 * 12 seconds after the first page finishes; after a refusal a new launch does not show it again,
 * but the page can still ask through the bridge. A location dialog is raised when navigation
 * reaches a checkout address route. PhoneGeocoder stands in for Geocoder, so reverse lookups
 * return whatever addresses the test set. Both tests call the WebViewClient callbacks directly
 * instead of loading real pages.
 */
package com.bratenia.imagestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's own asks: notifications after the first page, location on the order route. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AskTest.PhoneGeocoder.class)
public class AskTest {
  /** The phone's geocoder, answering every Geocoder the app makes with the test's addresses. */
  @Implements(Geocoder.class)
  public static class PhoneGeocoder {
    /**
     * Static so that every shadowed Geocoder instance reads the same list. It carries over between
     * tests, so each test that relies on it assigns it first.
     */
    static List<Address> addresses = new ArrayList<>();
    /**
     * Ignores the coordinates and the max count and returns the preset list as it stands.
     */
    @Implementation protected List<Address> getFromLocation(double lat, double lng, int max) { return addresses; }
  }

  private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }
  /**
   * idle(0) runs what the click handler posted, such as a permission request, before the test
   * looks at it.
   */
  private static void press(AlertDialog d, int which) { d.getButton(which).performClick(); App.idle(0); }

  @Test public void notificationsAskedOnceAfterTheFirstPageAndWhenThePageAsks() {
    MainActivity a = App.start();
    WebView web = App.web(a);
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.SITE_URL);
    // At 11 s no dialog has appeared yet; one more second makes it appear, so the delay lies
    // between 11 and 12 s.
    App.idle(11000);
    assertEquals(null, dialog());
    App.idle(1000);
    AlertDialog first = dialog();
    assertTrue(first.isShowing());
    press(first, DialogInterface.BUTTON_NEGATIVE);

    // A second launch: the negative answer given in the first activity still holds here.
    MainActivity b = App.start();
    WebView w = App.web(b);
    shadowOf(w).getWebViewClient().onPageFinished(w, MainActivity.SITE_URL);
    App.idle(12000);
    // The latest dialog is still the first one, so this launch showed no new dialog.
    assertSame(first, dialog());
    // The page's own request is not bound by the once-only rule and opens a fresh dialog.
    App.bridge(w).askNotifications();
    App.idle(0);
    assertNotSame(first, dialog());
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    // Agreeing leads to a runtime POST_NOTIFICATIONS request. Granting it results in exactly one
    // posted notification on the "bratenia_orders" channel.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(b).getLastRequestedPermission().requestedPermissions[0]);
    App.answer(b, true);
    List<Notification> posted = shadowOf((NotificationManager) b.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("bratenia_orders", posted.get(0).getChannelId());
  }

  private static Location fix(double lat, double lng) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat); l.setLongitude(lng); l.setTime(System.currentTimeMillis());
    return l;
  }

  @Test public void checkoutRouteAsksForTheDeliveryAreaOnceAndHandsItToThePage() throws Exception {
    MainActivity a = App.start();
    WebView web = App.web(a);
    LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // Gives the location manager a GPS fix to report, so the app has coordinates without live
    // updates.
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(30.06, 31.33));
    Address addr = new Address(new Locale("ar", "EG"));
    addr.setSubLocality("مدينة نصر"); addr.setLocality("القاهرة");
    PhoneGeocoder.addresses = List.of(addr);

    // The cart route is not a checkout address route, so no dialog appears.
    shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, MainActivity.SITE_URL + "cart", false);
    assertEquals(null, dialog());
    shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, MainActivity.SITE_URL + "checkout/address", false);
    AlertDialog ask = dialog();
    assertTrue(ask.isShowing());
    press(ask, DialogInterface.BUTTON_NEGATIVE);
    shadowOf(web).getWebViewClient().doUpdateVisitedHistory(web, MainActivity.SITE_URL + "checkout/pay", false);
    // The same dialog object means the pay route did not ask again after the address route had
    // asked.
    assertSame(ask, dialog());

    App.bridge(web).askLocation();
    App.idle(0);
    press(dialog(), DialogInterface.BUTTON_POSITIVE);
    App.answer(a, true);
    // The bridge reports the text "null" until the location is resolved on another thread; await
    // keeps the looper running until it changes.
    App.await(() -> !"null".equals(App.bridge(web).getLocation()));
    JSONObject geo = new JSONObject(App.bridge(web).getLocation());
    assertEquals(30.06, geo.getDouble("lat"), 1e-9);
    assertEquals(31.33, geo.getDouble("lng"), 1e-9);
    // The area joins the sub-locality and the locality with an Arabic comma and a space.
    assertEquals("مدينة نصر، القاهرة", geo.getString("area"));
    String js = shadowOf(web).getLastEvaluatedJavascript();
    // The page receives the same JSON as a window global, followed by a script that mentions the
    // 'bratenia:location' event name.
    assertTrue(js.startsWith("window.BrateNiaGeo=" + App.bridge(web).getLocation() + ";"));
    assertTrue(js.contains("'bratenia:location'"));
    assertTrue(dialog().isShowing());

    // With no addresses, the coordinates still arrive but the area is an empty string. The
    // permission was granted at application level earlier in this test, so askLocation here
    // proceeds without pressing any dialog.
    PhoneGeocoder.addresses = new ArrayList<>();
    WebView w = App.web(App.start());
    App.bridge(w).askLocation();
    App.await(() -> !"null".equals(App.bridge(w).getLocation()));
    geo = new JSONObject(App.bridge(w).getLocation());
    assertEquals(30.06, geo.getDouble("lat"), 1e-9);
    assertEquals("", geo.getString("area"));
  }
}
