/*
 * Checks how the WebChromeClient answers the page's media requests. Microphone requests wait for
 * the runtime permission answer, and a request for both microphone and camera is granted video
 * only. File inputs without capture open a content picker and return every picked URI, or null on
 * cancel. Capture inputs ask for CAMERA, then launch the camera with an output URI that
 * CacheProvider serves; a refusal returns null and launches nothing. Page and Ask record what the
 * page was handed.
 */
package com.bratenia.imagestudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's camera, mic and file inputs, answered by the user and the camera or gallery app. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  private final MainActivity a = App.start();
  private final WebView web = App.web(a);
  private final WebChromeClient chrome = shadowOf(web).getWebChromeClient();

  /** What the page was handed: "unset" until it is answered. */
  private static class Page implements ValueCallback<Uri[]> {
    /**
     * The "unset" sentinel tells "never called" apart from "called with null".
     */
    Object got = "unset";
    public void onReceiveValue(Uri[] v) { got = v; }
  }
  /**
   * Records the granted array, or null on deny, with the same "unset" sentinel as Page.
   */
  private static class Ask extends PermissionRequest {
    final String[] wanted; Object got = "unset";
    Ask(String... wanted) { this.wanted = wanted; }
    public Uri getOrigin() { return Uri.parse(MainActivity.SITE_URL); }
    public String[] getResources() { return wanted; }
    public void grant(String[] r) { got = r; }
    public void deny() { got = null; }
  }
  /**
   * capture chooses the camera path over the picker; the mode and accept types are the same either
   * way.
   */
  private static WebChromeClient.FileChooserParams input(boolean capture) {
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
  }

  @Test public void micRequestWaitsForTheRuntimeAnswerAndCameraGrantsVideoOnly() {
    Ask mic = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    // The request is left unanswered until the runtime RECORD_AUDIO answer arrives. A denial then
    // calls deny, and a grant grants audio.
    chrome.onPermissionRequest(mic);
    assertEquals("unset", mic.got);
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    App.answer(a, false);
    assertNull(mic.got);
    Ask again = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(again);
    App.answer(a, true);
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, (String[]) again.got);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // With CAMERA already granted, a request for both resources is granted video capture only.
    Ask both = new Ask(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(both);
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, (String[]) both.got);
  }

  @Test public void galleryPickHandsEveryUriOrNull() {
    Page page = new Page();
    chrome.onShowFileChooser(web, page, input(false));
    Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    Uri one = Uri.parse("content://media/external/images/media/7"), two = Uri.parse("content://media/external/images/media/8");
    Intent picked = new Intent();
    // The two picks come back through ClipData, and the page gets both URIs in order.
    picked.setClipData(new ClipData("images", new String[] {"image/*"}, new ClipData.Item(one)));
    picked.getClipData().addItem(new ClipData.Item(two));
    shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[] {one, two}, (Uri[]) page.got);

    Page cancelled = new Page();
    chrome.onShowFileChooser(web, cancelled, input(false));
    // A cancelled pick hands null to the page.
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertNull(cancelled.got);
  }

  @Test public void cameraShotComesBackAsTheUriTheCameraWrote() throws Exception {
    Page page = new Page();
    chrome.onShowFileChooser(web, page, input(true));
    // A capture input asks for CAMERA before any camera intent is started.
    assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    App.answer(a, true);
    Intent shoot = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
    Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("com.bratenia.imagestudio.cam", out.getAuthority());
    // Writing through the resolver reaches CacheProvider, which opens cache/cam/NAME for writing,
    // as the camera app would.
    try (OutputStream os = a.getContentResolver().openOutputStream(out)) { os.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2}); }
    // The camera returns no data intent, so the page gets the output URI the app created.
    shadowOf(a).receiveResult(shoot, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {out}, (Uri[]) page.got);
  }

  @Test public void refusedCameraHandsNull() {
    Page page = new Page();
    chrome.onShowFileChooser(web, page, input(true));
    // A refused CAMERA permission hands null to the page and never starts the camera.
    App.answer(a, false);
    assertNull(page.got);
    assertNull(shadowOf(a).getNextStartedActivityForResult());
  }
}
