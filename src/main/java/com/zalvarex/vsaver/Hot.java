/*
 * Hot-swaps the WebView's HTML interface with a downloaded page, guarded by version matching, a
 * hash check and a crash rollback. load picks the stored page or the bundled asset, marks a trial,
 * confirms it after 7 seconds, then calls check. check polls a JSON manifest on a background
 * thread and saves a newer page for the next load. Both share the "hot" preferences: base (app
 * version), n (page number), trying (trial pending) and bad (rejected page number).
 */
package com.zalvarex.vsaver;

// نظام التحديث الحي: بيسحب الواجهة الجديدة من الموقع
public class Hot {
  static final String URL = "https://updates.example/videosaver/version.json";
  /**
   * Set once this process puts a page on trial; a trial left pending by a live process was cut
   * short by a rotation or reopen, not a crash.
   */
  static boolean tried;

  /**
   * Returns -1 when the lookup fails, which never equals a stored base.
   */
  static int bundled(android.content.Context c) {
    try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; }
    catch (Throwable e) { return -1; }
  }
  static android.content.SharedPreferences sp(android.content.Context c) {
    return c.getSharedPreferences("hot", android.content.Context.MODE_PRIVATE);
  }
  static java.io.File file(android.content.Context c) {
    return new java.io.File(c.getFilesDir(), "hot-index.html");
  }
  static String read(java.io.File f) throws java.io.IOException {
    java.io.FileInputStream in = new java.io.FileInputStream(f);
    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
    byte[] b = new byte[8192]; int n;
    while ((n = in.read(b)) > 0) bo.write(b, 0, n);
    in.close(); return bo.toString("UTF-8");
  }
  /**
   * Lowercase hex of the SHA-256 digest; for example byte 0x0a becomes "0a".
   */
  static String sha(byte[] d) throws Exception {
    byte[] m = java.security.MessageDigest.getInstance("SHA-256").digest(d);
    StringBuilder s = new StringBuilder();
    for (byte x : m) s.append(String.format("%02x", x));
    return s.toString();
  }

  public static void load(final android.app.Activity a, final android.webkit.WebView web) {
    android.content.SharedPreferences p = sp(a);
    boolean hotOk = false; String html = null;
    try {
      // الواجهة الحية صالحة بس لو مبنية على نفس إصدار الأپ المنصّب
      if (p.getInt("base", -1) == bundled(a) && file(a).exists()) {
        // فحص الأمان: لو المرة اللي فاتت الواجهة وقعت قبل إشارتها، نوقف الجرعة دي
        if (p.getBoolean("trying", false) && !tried) {
          p.edit().putBoolean("trying", false).putInt("bad", p.getInt("n", 0)).putInt("n", 0)
           .remove("base").apply();
          file(a).delete();
        } else {
          html = read(file(a));
          // Pages of 1000 characters or fewer are treated as unusable.
          hotOk = html.length() > 1000;
        }
      }
    } catch (Throwable e) {}
    if (hotOk) {
      // Set before loading, so if the page crashes the app the next start finds trying still true
      // and rolls back.
      p.edit().putBoolean("trying", true).apply(); tried = true; // لو الواجهة الحية وقعت، مرة جاية هترجع ورا
      // Using the asset base URL lets the downloaded page resolve relative references against the
      // bundled assets.
      web.loadDataWithBaseURL("file:///android_asset/index.html", html, "text/html", "UTF-8", null);
      // لو الواجهة اشتغلت 7 ثواني وACCT موجود، نعتمدها
      new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
        public void run() {
          try {
            // evaluateJavascript returns a JSON-encoded result such as "\"object\"", hence
            // contains rather than equals.
            web.evaluateJavascript("(typeof ACCT)", new android.webkit.ValueCallback<String>() {
              public void onReceiveValue(String v) {
                if (v != null && v.contains("object"))
                  sp(a).edit().putBoolean("trying", false).apply();
              }
            });
          } catch (Throwable e) {}
        }
      }, 7000);
    } else {
      web.loadUrl("file:///android_asset/index.html");
    }
    // Runs on every load; a new page takes effect only on the following load.
    check(a);
  }

  static void check(final android.app.Activity a) {
    new Thread(new Runnable() { public void run() {
      try {
        android.content.SharedPreferences p = sp(a);
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
          new java.net.URL(System.getProperty("hot.url", URL) + "?x=" + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(8000); c.setReadTimeout(8000);
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
        java.io.InputStream in = c.getInputStream();
        byte[] b = new byte[8192]; int n;
        try { while ((n = in.read(b)) > 0) bo.write(b, 0, n); } finally { in.close(); c.disconnect(); }
        org.json.JSONObject root = new org.json.JSONObject(bo.toString("UTF-8"));
        org.json.JSONObject hot = root.optJSONObject("hot");
        if (hot == null) return;
        // Default base -2 never matches bundled, which yields a real code or -1.
        int base = hot.optInt("base", -2), num = hot.optInt("n", 0);
        if (base != bundled(a)) return; // الواجهة لإصدار مختلف، نستنى التحديث العادي
        // Example: stored base 30 and n 4 with manifest base 30 and n 5 continues; manifest n 4
        // returns.
        int cur = p.getInt("base", -1) == base ? p.getInt("n", 0) : 0;
        if (num <= cur) return;
        // After a rollback n is reset to 0, so this is what stops the failed page being downloaded
        // again.
        if (num == p.getInt("bad", -1)) return; // الواجهة الحية دي اتمسكت إنها وقعت المرة اللي فاتت
        c = (java.net.HttpURLConnection) new java.net.URL(hot.getString("url") + "?n=" + num + "&x=" + System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(20000);
        java.io.ByteArrayOutputStream bo2 = new java.io.ByteArrayOutputStream();
        java.io.InputStream in2 = c.getInputStream();
        try { while ((n = in2.read(b)) > 0) bo2.write(b, 0, n); } finally { in2.close(); c.disconnect(); }
        byte[] data = bo2.toByteArray();
        // Compared case-insensitively against the manifest hash, so a corrupted download is
        // discarded.
        if (!sha(data).equalsIgnoreCase(hot.getString("sha256"))) return;
        if (data.length < 1000) return;
        // Writing a temporary file and renaming it means load never reads a half-written page.
        java.io.File tmp = new java.io.File(a.getFilesDir(), "hot-index.tmp");
        java.io.FileOutputStream fo = new java.io.FileOutputStream(tmp);
        fo.write(data); fo.close();
        java.io.File dst = file(a); dst.delete();
        if (tmp.renameTo(dst))
          p.edit().putInt("base", base).putInt("n", num).putBoolean("trying", false).apply();
      } catch (Throwable e) {}
    }}).start();
  }
}
