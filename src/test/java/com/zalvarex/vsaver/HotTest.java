/*
 * Tests Hot, which keeps a newer main page downloaded by a background check and trial-loads it.
 * The manifest at the hot.url property gives base, n, page url and sha256. A page is saved only if
 * its base matches and its n is newer and not marked bad. It must also match the hash and be a
 * full page. On the next load, a saved page runs on trial until its script proves it is working. A
 * trial that never finished makes the next load roll back to the bundled page.
 */
package com.zalvarex.vsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HotTest {
  /**
   * A page that sets ACCT and runs past 1200 characters. The trial checks for ACCT with typeof,
   * and the shorter "<p>short</p>" is refused.
   */
  static final String PAGE = "<script>var ACCT={}</script>" + "x".repeat(1200);
  HttpServer srv;
  /**
   * The previous hot.url is kept so down() can put it back.
   */
  String manifest = "{}", page = PAGE, hotUrl = System.getProperty("hot.url");
  final AtomicInteger served = new AtomicInteger();
  Activity a;
  WebView web;
  SharedPreferences p;

  @Before public void up() throws Exception {
    srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.createContext("/", x -> {
      // Requests ending in .json get the manifest, and all others get the page. served counts both
      // kinds, which lets tests tell whether the page was fetched.
      byte[] b = (x.getRequestURI().getPath().endsWith(".json") ? manifest : page).getBytes("UTF-8");
      x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); served.incrementAndGet();
    });
    srv.start();
    System.setProperty("hot.url", "http://127.0.0.1:" + srv.getAddress().getPort() + "/version.json");
    a = Robolectric.buildActivity(Activity.class).setup().get();
    web = new WebView(a);
    p = Hot.sp(a);
    // Hot.tried is static, so it is reset to let each test's Hot.load run a check again.
    Hot.tried = false;
  }

  @After public void down() { srv.stop(0); System.setProperty("hot.url", hotUrl); }

  /**
   * Uppercase hex SHA-256 of the UTF-8 bytes, in the form the manifest's sha256 field is given in
   * here.
   */
  static String sha(String s) throws Exception {
    StringBuilder h = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) h.append(String.format("%02X", b));
    return h.toString();
  }

  /** Serves a manifest for the page, runs Hot.load and waits until the check has made its requests. */
  void check(int base, int n, String hash, int requests) throws Exception {
    manifest = "{\"hot\":{\"base\":" + base + ",\"n\":" + n + ",\"url\":\"http://127.0.0.1:"
        + srv.getAddress().getPort() + "/page.html\",\"sha256\":\"" + hash + "\"}}";
    Hot.load(a, web);
    // Waits for the expected request count, then 300 ms more so the save after the last response
    // can finish.
    for (int k = 0; k < 200 && served.get() < requests; k++) Thread.sleep(25);
    Thread.sleep(300);
  }

  /**
   * Base 36 with a matching hash takes 2 requests, the manifest and then the page. It saves the
   * page and stores base 36 and n 2.
   */
  @Test public void checkSavesNewerMatchingPage() throws Exception {
    check(36, 2, sha(PAGE), 2);
    assertEquals(PAGE, Hot.read(Hot.file(a)));
    assertEquals(36, p.getInt("base", -1));
    assertEquals(2, p.getInt("n", 0));
  }

  /**
   * The counts trace where each check stops. A wrong hash is refused after 2 requests. Base 35
   * stops at the manifest (3). With n 2 stored, n 2 is not newer (4). n 3 is marked bad (5). The
   * short page is fetched but refused (7). Nothing is saved and n stays 2.
   */
  @Test public void checkRejectsWrongPages() throws Exception {
    check(36, 2, sha(PAGE + "!"), 2);
    check(35, 2, sha(PAGE), 3);
    p.edit().putInt("base", 36).putInt("n", 2).putInt("bad", 3).apply();
    check(36, 2, sha(PAGE), 4);
    check(36, 3, sha(PAGE), 5);
    page = "<p>short</p>";
    check(36, 4, sha(page), 7);
    assertFalse(Hot.file(a).exists());
    assertEquals(2, p.getInt("n", 0));
  }

  /**
   * The saved page is loaded as data with the bundled page's asset URL as base, so its relative
   * links resolve as they would for the bundled file. "trying" stays set until the check, run
   * within 7 seconds, reports ACCT as an object; "undefined" leaves it set.
   */
  @Test public void savedPageLoadsOnTrialAndIsConfirmed() throws Exception {
    Files.write(Hot.file(a).toPath(), PAGE.getBytes("UTF-8"));
    p.edit().putInt("base", 36).putInt("n", 2).apply();
    Hot.load(a, web);
    ShadowWebView.LoadDataWithBaseURL l = shadowOf(web).getLastLoadDataWithBaseURL();
    assertEquals("file:///android_asset/index.html", l.baseUrl);
    assertEquals(PAGE, l.data);
    assertTrue(p.getBoolean("trying", false));
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(7));
    assertEquals("(typeof ACCT)", shadowOf(web).getLastEvaluatedJavascript());
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"undefined\"");
    assertTrue(p.getBoolean("trying", false));
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"object\"");
    assertFalse(p.getBoolean("trying", false));
  }

  /**
   * A second load in the same process while trying, as after a rotation, shows the saved page
   * again. It neither deletes the page nor marks it bad.
   */
  @Test public void trialCutShortByRotationKeepsPage() throws Exception {
    Files.write(Hot.file(a).toPath(), PAGE.getBytes("UTF-8"));
    p.edit().putInt("base", 36).putInt("n", 2).apply();
    Hot.load(a, web);
    WebView web2 = new WebView(Robolectric.buildActivity(Activity.class).setup().get());
    Hot.load(a, web2);
    assertTrue(Hot.file(a).exists());
    assertEquals(PAGE, shadowOf(web2).getLastLoadDataWithBaseURL().data);
    assertEquals(-1, p.getInt("bad", -1));
  }

  /**
   * "trying" is already set when the load starts, so the last trial never confirmed. The load
   * shows the bundled page and marks n 2 bad. It then resets n to 0, removes base and deletes the
   * saved page.
   */
  @Test public void failedTrialRollsBack() throws Exception {
    Files.write(Hot.file(a).toPath(), PAGE.getBytes("UTF-8"));
    p.edit().putInt("base", 36).putInt("n", 2).putBoolean("trying", true).apply();
    Hot.load(a, web);
    assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
    assertEquals(2, p.getInt("bad", -1));
    assertEquals(0, p.getInt("n", -1));
    assertFalse(p.contains("base"));
    assertFalse(Hot.file(a).exists());
  }
}
