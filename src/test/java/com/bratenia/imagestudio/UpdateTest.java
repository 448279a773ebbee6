/*
 * Runs the in-app update against a feed served on loopback. /version.json names versionCode
 * remoteCode and the archive URL, and /update.apk returns APK. The system property points the app
 * at the feed before each test and is cleared after it. accept starts the app, fakes the installed
 * and archive signers, and agrees to the update dialog. The tests then follow either the download,
 * unknown-sources and installer path, or the deletion of an archive from another signer.
 */
package com.bratenia.imagestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** The in-app update against a feed served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  /**
   * 20000 bytes from a fixed seed, so the content is the same on every run; the archive info is
   * faked separately through the package manager.
   */
  private static final byte[] APK = new byte[20000];
  static { new Random(4).nextBytes(APK); }
  /**
   * Counts feed requests so sameVersionShowsNoDialog knows the check has run.
   */
  private final AtomicInteger feedReads = new AtomicInteger();
  private HttpServer feed;
  private int remoteCode = 4;

  private static void reply(HttpExchange x, byte[] body) throws IOException {
    x.sendResponseHeaders(200, body.length);
    x.getResponseBody().write(body);
    x.close();
  }

  @Before public void serve() throws IOException {
    // Port 0 lets the system pick a free port, which the base URL then reads back.
    feed = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + feed.getAddress().getPort();
    feed.createContext("/version.json", x -> {
      feedReads.incrementAndGet();
      reply(x, ("{\"versionCode\":" + remoteCode + ",\"versionName\":\"1.0.3\",\"apkUrl\":\"" + base + "/update.apk\"}")
          .getBytes(StandardCharsets.UTF_8));
    });
    feed.createContext("/update.apk", x -> reply(x, APK));
    feed.start();
    System.setProperty("bratenia.versionUrl", base + "/version.json");
  }

  @After public void stop() { System.clearProperty("bratenia.versionUrl"); feed.stop(0); }

  private static SigningInfo signedBy(String hex) {
    SigningInfo s = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(s)).setSignatures(new Signature[] {new Signature(hex)});
    return s;
  }

  /** Starts the app, which finds the update; the archive is signed by the given signer. */
  private ActivityController<MainActivity> accept(String archiveSigner) throws Exception {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity a = c.get();
    PackageManager pm = a.getPackageManager();
    // The installed app is signed by a1b2. The archive info is keyed by the path of the downloaded
    // file in the cache dir.
    shadowOf(pm).getInternalMutablePackageInfo(a.getPackageName()).signingInfo = signedBy("a1b2");
    PackageInfo archive = new PackageInfo();
    archive.packageName = a.getPackageName();
    archive.signingInfo = signedBy(archiveSigner);
    shadowOf(pm).setPackageArchiveInfo(new File(a.getCacheDir(), "update.apk").getPath(), archive);
    // The version check runs on a worker thread, so the test waits for the dialog, whose message
    // includes the remote versionName.
    App.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(shadowOf(ask).getMessage().toString().contains("(1.0.3)"));
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    return c;
  }

  @Test public void newerVersionDownloadsAndOpensTheInstallerAfterUnknownSourcesAreAllowed() throws Exception {
    ActivityController<MainActivity> c = accept("a1b2");
    MainActivity a = c.get();
    // After the download, the app first opens the unknown-sources settings for this package, since
    // installs are not yet allowed.
    App.await(() -> shadowOf(a).peekNextStartedActivity() != null);
    assertArrayEquals(APK, Files.readAllBytes(new File(a.getCacheDir(), "update.apk").toPath()));
    Intent settings = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.bratenia.imagestudio", settings.getDataString());

    // Allowing installs and then pausing and resuming makes the app start the installer with the
    // updates content URI, which CacheProvider serves as the downloaded file.
    shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
    c.pause().resume();
    Intent install = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals("content://com.bratenia.imagestudio.updates/update.apk", install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    try (InputStream in = a.getContentResolver().openInputStream(install.getData())) {
      assertArrayEquals(APK, in.readAllBytes());
    }
  }

  @Test public void anotherSignersArchiveIsDeleted() throws Exception {
    // An archive from another signer produces the invalid-file toast, is deleted, and nothing is
    // started.
    MainActivity a = accept("c3d4").get();
    App.await(() -> "ملف التحديث مش سليم، جرّب تاني".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(a.getCacheDir(), "update.apk").exists());
    assertNull(shadowOf(a).getNextStartedActivity());
  }

  @Test public void sameVersionShowsNoDialog() throws Exception {
    // With versionCode 3 the feed offers nothing newer.
    remoteCode = 3;
    App.start();
    App.await(() -> feedReads.get() == 1);
    // The feed has been read; the short sleep and idle give any posted dialog the chance to appear
    // before asserting there is none.
    Thread.sleep(300);
    App.idle(0);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }
}
