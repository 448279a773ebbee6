/*
 * Starts the app as the phone's launcher does, with Robolectric playing the phone, and prints what
 * a person would get. Run by the README's start command; not part of the test suite.
 */
package com.bratenia.imagestudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test public void start() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
    // The splash time passes; the update check runs on its own thread meanwhile.
    for (int i = 0; i < 30; i++) {
      App.idle(300);
      Thread.sleep(100);
    }
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    System.out.println("opened: " + shadowOf(App.web(a)).getLastLoadedUrl());
    System.out.println("splash: " + (App.find(a.getWindow().getDecorView(), ImageView.class) != null ? "showing" : "gone"));
    System.out.println("dialog: " + (d != null && d.isShowing()
        ? shadowOf(d).getTitle() + " — " + shadowOf(d).getMessage() : "none"));
  }
}
