/*
 * The launcher: one full-screen WebView showing the HTML main page (Hot.load) with the cloud
 * controls (Dash.start). The page calls VS.browse to open the browser and VS.play to play a saved
 * file; the browser's result comes back as a download ("pick"), whose saved files reach the page
 * as saved(uri, title), or as analyzed(page).
 */
package com.zalvarex.vsaver;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

// الشاشة الرئيسية: الواجهة HTML والمتصفح والتحميل والمشغل
public class MainActivity extends Activity {
  private WebView web;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setDomStorageEnabled(true);
    web.addJavascriptInterface(new Object() {
      @JavascriptInterface public void browse(String url) {
        startActivityForResult(new Intent(MainActivity.this, BrowserActivity.class).putExtra("url", url), 1);
      }
      @JavascriptInterface public void play(String uri, String title) {
        startActivity(new Intent(MainActivity.this, PlayerActivity.class).putExtra("uri", uri).putExtra("title", title));
      }
    }, "VS");
    setContentView(web);
    Hot.load(this, web);
    Dash.start(this, "https://updates.example/videosaver/");
  }

  @Override protected void onActivityResult(int rq, int rs, Intent d) {
    super.onActivityResult(rq, rs, d);
    if (rs != RESULT_OK || d == null) return;
    if ("pick".equals(d.getStringExtra("kind")))
      Dl.start(this, d.getStringExtra("urls"), d.getStringExtra("page"), d.getStringExtra("title"),
          d.getStringExtra("cookies"), d.getStringExtra("ua"),
          f -> call("saved", Uri.fromFile(f).toString(), f.getName()));
    else if ("analyze".equals(d.getStringExtra("kind")))
      call("analyzed", d.getStringExtra("page"));
  }

  /** Calls a function of the page with string arguments. */
  void call(String fn, String... args) {
    StringBuilder s = new StringBuilder(fn).append('(');
    for (int i = 0; i < args.length; i++) s.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
    web.evaluateJavascript(s.append(')').toString(), null);
  }
}
