package com.bratenia.imagestudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Finds the app's parts the way the phone sees them. */
final class App {
  static WebView web(Activity a) { return find(a.getWindow().getDecorView(), WebView.class); }
  static MainActivity.Bridge bridge(WebView w) {
    return (MainActivity.Bridge) shadowOf(w).getJavascriptInterface("AndroidApp");
  }
  static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) { T t = find(g.getChildAt(i), type); if (t != null) return t; }
    }
    return null;
  }
}
