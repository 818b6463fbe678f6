/*
 * Tests MainActivity through Start.launch and Start.web, which give the launched activity and its
 * WebView. The VS bridge is called by reflection, as the page's script would call it. The tests
 * check that the bundled page loads with JavaScript on and that play starts PlayerActivity with
 * its extras. They also check that browse starts BrowserActivity for a result, and that both
 * result kinds come back to the page as script calls.
 */
package com.zalvarex.vsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /** Calls a method of the page's VS bridge as the page's script would. */
  static void vs(WebView w, String m, String... args) throws Exception {
    // The method is looked up with one String parameter per argument. setAccessible is needed
    // because the bridge object is an anonymous class.
    Object o = shadowOf(w).getJavascriptInterface("VS");
    Class<?>[] t = new Class<?>[args.length]; java.util.Arrays.fill(t, String.class);
    java.lang.reflect.Method f = o.getClass().getMethod(m, t); f.setAccessible(true); f.invoke(o, (Object[]) args);
  }

  /** The last script run on the page, with JSON's escaped slashes read back. */
  static String js(WebView w) { return shadowOf(w).getLastEvaluatedJavascript().replace("\\/", "/"); }

  /**
   * With no saved hot page, the launcher shows the bundled asset page.
   */
  @Test public void launcherShowsBundledPage() throws Exception {
    Activity a = Start.launch();
    assertTrue(a instanceof MainActivity);
    assertEquals("file:///android_asset/index.html", shadowOf(Start.web(a)).getLastLoadedUrl());
    assertTrue(Start.web(a).getSettings().getJavaScriptEnabled());
  }

  @Test public void playStartsPlayer() throws Exception {
    Activity a = Start.launch();
    vs(Start.web(a), "play", "file:///x/v.mp4", "v");
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
    assertEquals("file:///x/v.mp4", i.getStringExtra("uri"));
    assertEquals("v", i.getStringExtra("title"));
  }

  /**
   * An analyze result becomes analyzed(page) right away. A pick result starts a real download from
   * the local server. Its saved callback is posted from the download thread, so the loop sleeps
   * and drains the main looper until a saved(...) call appears. The file is named "clip.mp4" from
   * the title and the default .mp4.
   */
  @Test public void browserResultsReachThePage() throws Exception {
    HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/v.mp4", x -> { x.sendResponseHeaders(200, 3); x.getResponseBody().write("abc".getBytes()); x.close(); });
    srv.start();
    try {
      Activity a = Start.launch();
      WebView w = Start.web(a);
      vs(w, "browse", "example.com");
      ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
      assertEquals(BrowserActivity.class.getName(), r.intent.getComponent().getClassName());
      assertEquals("example.com", r.intent.getStringExtra("url"));

      shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("kind", "analyze").putExtra("page", "https://e.x/p"));
      assertEquals("analyzed(\"https://e.x/p\")", js(w));

      String u = "http://127.0.0.1:" + srv.getAddress().getPort() + "/v.mp4";
      shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("kind", "pick")
          .putExtra("urls", "[\"" + u + "\"]").putExtra("title", "clip").putExtra("page", "https://e.x/p"));
      for (int k = 0; k < 100 && !shadowOf(w).getLastEvaluatedJavascript().startsWith("saved"); k++) {
        Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle();
      }
      File f = new File(a.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "clip.mp4");
      assertEquals("saved(\"" + android.net.Uri.fromFile(f) + "\",\"clip.mp4\")", js(w));
      assertEquals(3, f.length());
    } finally {
      srv.stop(0);
    }
  }
}
