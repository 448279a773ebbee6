/*
 * Helpers the other tests share for driving MainActivity under Robolectric. start builds a fully
 * set-up activity. web and find walk the window's view tree to reach its parts, and bridge fetches
 * the object the WebView registered under the name "AndroidApp". idle advances the paused main
 * looper by simulated time. await mixes real sleeps with short idles, so results that worker
 * threads post back get run. answer replays the system permission dialog's result through the
 * activity's result path.
 */
package com.bratenia.imagestudio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** Starts the app and finds its parts the way the phone sees them; plays the phone's answers. */
final class App {
  static MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }
  static WebView web(Activity a) { return find(a.getWindow().getDecorView(), WebView.class); }
  static MainActivity.Bridge bridge(WebView w) {
    return (MainActivity.Bridge) shadowOf(w).getJavascriptInterface("AndroidApp");
  }
  /**
   * Returns null when nothing matches; casting null through Class.cast gives null, so callers can
   * assert on absence.
   */
  static <T extends View> T find(View v, Class<T> type) { return type.cast(find(v, type::isInstance)); }
  /** Whether a shown text view reads exactly this. */
  static boolean shows(View v, String text) {
    return find(v, t -> t instanceof TextView && t.isShown() && text.equals(((TextView) t).getText().toString())) != null;
  }
  /**
   * Pre-order depth-first search: the root is tested first, then children in index order. The
   * first match in tree order wins.
   */
  private static View find(View v, Predicate<View> match) {
    if (match.test(v)) return v;
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) { View t = find(g.getChildAt(i), match); if (t != null) return t; }
    }
    return null;
  }
  /**
   * Main-looper time is simulated here, so a task posted with a delay runs only once the idled
   * time covers that delay.
   */
  static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
  /** Runs the main looper until a worker thread's result has arrived. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of 10 ms real sleep plus 10 ms looper time, so about five seconds of
    // each, before the assertion below fails with "timed out".
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(10); }
    assertTrue("timed out", done.getAsBoolean());
  }
  /** The user answers the app's last runtime permission request; the system hands the answer back. */
  static void answer(Activity a, boolean grant) {
    PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    // One result per requested permission, all set to the same answer.
    int[] res = new int[r.requestedPermissions.length];
    Arrays.fill(res, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Granting at application level makes later permission checks see the grant. A denial changes
    // nothing there.
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
    // The permission request shows up as an activity started for result. Feeding that intent back
    // with the names and results extras delivers the answer to the activity, and it also consumes
    // the start so the next lookup sees a later one.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, res));
  }
}
