/*
 * Downloads the links the browser's "pick" result hands over, with the browser's session (cookies,
 * user agent and page as referer), into the app's download folder. Each link sits in ACTIVE while
 * it downloads, which keeps DlService in the foreground. An .m3u8 link is an HLS playlist whose
 * segments are joined into one .ts file. A failed link leaves no partial file.
 */
package com.zalvarex.vsaver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

// التحميل: بياخد اللينكات اللي اخترتها من المتصفح بنفس جلسة المتصفح
public class Dl {
  /** Links being downloaded; DlService reads it from its watcher thread. */
  static final Set<String> ACTIVE = Collections.newSetFromMap(new ConcurrentHashMap<>());

  /** Called on the main thread with each saved file. */
  interface Saved { void saved(File f); }

  static void start(Context c, String urls, String page, String title, String cookies, String ua, Saved cb) {
    JSONArray a;
    try { a = new JSONArray(urls); } catch (Exception e) { return; }
    File dir = c.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS); dir.mkdirs();
    String base = title == null || title.trim().isEmpty() ? "video" : title.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    Handler main = new Handler(Looper.getMainLooper());
    for (int i = 0; i < a.length(); i++) {
      final String u = a.optString(i);
      final File f = new File(dir, base + (i > 0 ? " " + (i + 1) : "") + ext(u));
      ACTIVE.add(u);
      new Thread(() -> {
        try (OutputStream out = new FileOutputStream(f)) {
          if (isHls(u)) hls(u, page, cookies, ua, out); else copy(open(u, page, cookies, ua), out);
          main.post(() -> cb.saved(f));
        } catch (Exception e) {
          f.delete();
        } finally {
          ACTIVE.remove(u);
        }
      }).start();
    }
    if (a.length() == 0) return;
    Intent s = new Intent(c, DlService.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(s); else c.startService(s);
  }

  private static final java.util.regex.Pattern BANDWIDTH = java.util.regex.Pattern.compile("[:,]BANDWIDTH=(\\d+)");

  static boolean isHls(String u) { return path(u).endsWith(".m3u8"); }
  static String path(String u) { return u.split("[?#]")[0].toLowerCase(); }

  /** The link's own extension when it is a known one, .ts for HLS, else .mp4. */
  static String ext(String u) {
    if (isHls(u)) return ".ts";
    String p = path(u);
    for (String e : new String[]{".mp4", ".webm", ".mov", ".vtt", ".srt"}) if (p.endsWith(e)) return e;
    return ".mp4";
  }

  static InputStream open(String u, String page, String cookies, String ua) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(30000);
    if (cookies != null) c.setRequestProperty("Cookie", cookies);
    if (ua != null) c.setRequestProperty("User-Agent", ua);
    if (page != null) c.setRequestProperty("Referer", page);
    if (c.getResponseCode() >= 400) throw new IOException("HTTP " + c.getResponseCode() + " " + u);
    return c.getInputStream();
  }

  static void copy(InputStream in, OutputStream out) throws IOException {
    try (InputStream i = in) { byte[] b = new byte[65536]; int n; while ((n = i.read(b)) > 0) out.write(b, 0, n); }
  }

  /**
   * A master playlist (#EXT-X-STREAM-INF) is followed to its variant with the highest BANDWIDTH;
   * a media playlist's segments are appended to out in order. Addresses resolve against the
   * playlist's own.
   */
  static void hls(String u, String page, String cookies, String ua, OutputStream out) throws IOException {
    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
    copy(open(u, page, cookies, ua), bo);
    String[] lines = bo.toString("UTF-8").split("\r?\n");
    String best = null; long bw = -1;
    for (int i = 0; i < lines.length; i++) {
      String l = lines[i].trim();
      if (l.startsWith("#EXT-X-STREAM-INF")) {
        java.util.regex.Matcher m = BANDWIDTH.matcher(l);
        long b = m.find() ? Long.parseLong(m.group(1)) : 0;
        int j = i + 1; while (j < lines.length && (lines[j].trim().isEmpty() || lines[j].trim().startsWith("#"))) j++;
        if (j < lines.length && b > bw) { bw = b; best = lines[j].trim(); }
      }
    }
    if (best != null) { hls(new URL(new URL(u), best).toString(), page, cookies, ua, out); return; }
    for (String l : lines) {
      l = l.trim();
      if (!l.isEmpty() && !l.startsWith("#")) copy(open(new URL(new URL(u), l).toString(), page, cookies, ua), out);
    }
  }
}
