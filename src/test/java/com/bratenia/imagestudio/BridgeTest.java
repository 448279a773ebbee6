/*
 * Checks what each AndroidApp bridge call does on the phone side. Saving an image inserts a
 * gallery row, streams the bytes into it, then clears IS_PENDING. Sharing writes a cache file and
 * hands a content URI that CacheProvider serves. Voice search launches the recognizer and passes
 * the transcript back as a JavaScript callback. openSettings opens this app's details page. The
 * field initializers build a fresh activity for every test.
 */
package com.bratenia.imagestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the page asks of the phone through AndroidApp. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /**
   * Fixed image bytes. B64 is the form the page passes across the bridge; NO_WRAP keeps it free of
   * line breaks.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};
  private static final String B64 = Base64.encodeToString(PNG, Base64.NO_WRAP);
  private final MainActivity a = App.start();
  private final WebView web = App.web(a);
  private final ContentResolver cr = a.getContentResolver();

  @Test public void saveImageWritesAGalleryRowWithTheBytes() throws Exception {
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // Captures what the app writes to the row URI the shadow resolver is expected to return for
    // the first insert into the gallery table.
    shadowOf(cr).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
    App.bridge(web).saveImage(B64, "poster.png");
    // The save finishes off the main thread, and its toast marks completion, so the test waits for
    // the first toast.
    App.await(() -> ShadowToast.shownToastCount() == 1);
    assertEquals("تم حفظ الصورة في معرض الصور", ShadowToast.getTextOfLatestToast());
    ContentValues row = shadowOf(cr).getInsertStatements().get(0).getContentValues();
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(cr).getInsertStatements().get(0).getUri());
    assertEquals("poster.png", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    assertEquals("image/png", row.getAsString(MediaStore.Images.Media.MIME_TYPE));
    assertEquals("Pictures/BrateNiaStudio", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
    assertArrayEquals(PNG, saved.toByteArray());
    // The follow-up update sets IS_PENDING to 0, which publishes the row once the bytes are
    // written.
    assertEquals(0, (int) shadowOf(cr).getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.Images.Media.IS_PENDING));

    // An empty file name falls back to "product.png".
    App.bridge(web).saveImage(B64, "");
    App.await(() -> ShadowToast.shownToastCount() == 2);
    assertEquals("product.png", shadowOf(cr).getInsertStatements().get(1).getContentValues()
        .getAsString(MediaStore.Images.Media.DISPLAY_NAME));
  }

  @Test public void shareImageHandsAReadableUriToTheChooser() throws Exception {
    // The bytes land in cache/shared and are offered under the cam authority. The resolver reads
    // them back through CacheProvider, whose getType maps the ".png" ending to image/png.
    App.bridge(web).shareImage(B64, "card.png");
    App.idle(0);
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    assertEquals("content://com.bratenia.imagestudio.cam/shared/card.png", uri.toString());
    assertEquals("image/png", send.getType());
    assertEquals("image/png", cr.getType(uri));
    try (InputStream in = cr.openInputStream(uri)) { assertArrayEquals(PNG, in.readAllBytes()); }
  }

  @Test public void voiceSearchHandsTheTranscriptOrNoSpeechToThePage() {
    shadowOf(web).getWebViewClient().onPageFinished(web, MainActivity.SITE_URL);
    // Finishing a page injects a script that replaces the page's webkitSpeechRecognition with a
    // bridge-backed one.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.webkitSpeechRecognition=V"));
    App.bridge(web).startVoice();
    App.idle(0);
    Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
    assertEquals("ar-EG", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // Only the first recognizer result is passed on. Its quotes are escaped for a JavaScript
    // string, and the callback sits inside try/catch so a page without it raises nothing.
    Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
        new ArrayList<>(Arrays.asList("شاي \"أخضر\"", "شاي")));
    shadowOf(a).receiveResult(ask, Activity.RESULT_OK, heard);
    assertEquals("try{window.__alqVoiceCb(\"شاي \\\"أخضر\\\"\",null);}catch(e){}",
        shadowOf(web).getLastEvaluatedJavascript());
    // A cancelled recognition calls back with a null transcript and the "no-speech" error.
    shadowOf(a).receiveResult(ask, Activity.RESULT_CANCELED, null);
    assertEquals("try{window.__alqVoiceCb(null,\"no-speech\");}catch(e){}", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test public void openSettingsShowsThisAppsDetails() {
    App.bridge(web).openSettings();
    App.idle(0);
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
    // The data URI names this app's package, so settings opens on its own details page.
    assertEquals("package:com.bratenia.imagestudio", i.getDataString());
  }
}
