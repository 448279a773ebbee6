/*
 * Serves the cache files that MainActivity hands to other apps by content URI: the camera's shot
 * (content://com.bratenia.imagestudio.cam/NAME → cache/cam/NAME), a shared image
 * (.cam/shared/NAME → cache/shared/NAME) and the downloaded update
 * (content://com.bratenia.imagestudio.updates/update.apk → cache/update.apk). Not exported: other
 * apps only reach a URI that the activity granted them.
 */
package com.bratenia.imagestudio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class CacheProvider extends ContentProvider {
  private File file(Uri u) throws FileNotFoundException {
    List<String> seg = u.getPathSegments();
    File cache = getContext().getCacheDir();
    if ("com.bratenia.imagestudio.updates".equals(u.getAuthority())) {
      if (seg.size() == 1 && seg.get(0).equals("update.apk")) return new File(cache, "update.apk");
    } else if (seg.size() == 1) return new File(new File(cache, "cam"), seg.get(0));
    else if (seg.size() == 2 && seg.get(0).equals("shared")) return new File(new File(cache, "shared"), seg.get(1));
    throw new FileNotFoundException(u.toString());
  }

  // The camera app opens its URI for writing, the share target and the installer for reading.
  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(u), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri u) {
    String p = u.getPath() == null ? "" : u.getPath();
    if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
    return p.endsWith(".png") ? "image/png" : "image/jpeg";
  }

  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
