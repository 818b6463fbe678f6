/*
 * Runs Dl against a local HttpServer on a free loopback port. Each test waits until Dl.ACTIVE
 * empties, then drains the main looper so the posted saved callbacks land in the saved list. The
 * tests check the written files, the session headers the server received and the removal of a
 * failed file. They also check the DlService notification and that the service stops itself once
 * ACTIVE is empty.
 */
package com.zalvarex.vsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DlTest {
  HttpServer srv;
  String base;
  Headers got;
  final List<File> saved = new ArrayList<>();
  Application app = RuntimeEnvironment.getApplication();

  /**
   * Each path gets a handler that answers 200 with the body. Only .mp4 paths record their request
   * headers, so got holds the plain download's session headers. A path with no context gets
   * HttpServer's own 404.
   */
  void serve(String path, String body) {
    srv.createContext(path, x -> {
      if (path.endsWith(".mp4")) got = x.getRequestHeaders();
      byte[] b = body.getBytes();
      x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close();
    });
  }

  @Before public void up() throws Exception {
    // Port 0 lets the system pick a free port, and base is then built from the port actually
    // bound.
    srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    srv.start();
    base = "http://127.0.0.1:" + srv.getAddress().getPort();
  }

  @After public void down() { srv.stop(0); }

  /** Starts the downloads as the main screen does and waits until every link has left ACTIVE. */
  void fetch(String... urls) throws Exception {
    // The title "My: clip" has its ':' replaced, so the files are "My_ clip.mp4" and "My_ clip
    // 2.ts".
    Dl.start(app, new org.json.JSONArray(urls).toString(), "https://site.example/page", "My: clip", "sid=1", "UA/1", saved::add);
    assertEquals(DlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    // Polls for up to 200 × 25 ms, which is 5 seconds, because the downloads run on their own
    // threads.
    for (int k = 0; k < 200 && !Dl.ACTIVE.isEmpty(); k++) Thread.sleep(25);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(Dl.ACTIVE.isEmpty());
  }

  File file(String name) { return new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name); }

  /**
   * The master playlist offers three variants. hi wins with 900000. mid's AVERAGE-BANDWIDTH=990000
   * is not read, because BANDWIDTH must follow ':' or ','. The relative s1.ts resolves to
   * /hi/s1.ts, while the absolute s2.ts keeps its query. Together they join to "one-two".
   */
  @Test public void savesPlainFileAndHlsWithTheBrowserSession() throws Exception {
    serve("/a/v.mp4", "video");
    serve("/m.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nlo/i.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000,"
        + "RESOLUTION=1280x720\nhi/i.m3u8\n#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=990000,BANDWIDTH=500000\nmid/i.m3u8\n");
    serve("/lo/i.m3u8", "#EXTM3U\nlow.ts\n");
    serve("/hi/i.m3u8", "#EXTM3U\n#EXTINF:4,\ns1.ts\n#EXTINF:4,\n" + base + "/s2.ts?k=1\n#EXT-X-ENDLIST\n");
    serve("/hi/s1.ts", "one-");
    serve("/s2.ts", "two");
    fetch(base + "/a/v.mp4?x=1", base + "/m.m3u8");
    assertEquals("video", new String(Files.readAllBytes(file("My_ clip.mp4").toPath())));
    assertEquals("one-two", new String(Files.readAllBytes(file("My_ clip 2.ts").toPath())));
    assertEquals(2, saved.size());
    assertEquals("sid=1", got.getFirst("Cookie"));
    assertEquals("UA/1", got.getFirst("User-Agent"));
    assertEquals("https://site.example/page", got.getFirst("Referer"));
  }

  /**
   * No context serves /missing.webm, so the 404 throws. The partial file is deleted and no
   * callback runs.
   */
  @Test public void failedLinkLeavesNoFile() throws Exception {
    fetch(base + "/missing.webm");
    assertFalse(file("My_ clip.webm").exists());
    assertTrue(saved.isEmpty());
  }

  /**
   * The service's watcher thread updates notification 5 with the count in ACTIVE and stops the
   * service once the set is empty. Both checks poll because that work happens off the test thread.
   */
  @Test public void serviceShowsCountAndStopsWhenDone() throws Exception {
    Dl.ACTIVE.add("http://x/v.mp4");
    ServiceController<DlService> c = Robolectric.buildService(DlService.class).create().startCommand(0, 1);
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (int k = 0; k < 100 && !"بحمّل 1 فيديو".equals(text(nm)); k++) Thread.sleep(20);
    assertEquals("بحمّل 1 فيديو", text(nm));
    Dl.ACTIVE.clear();
    for (int k = 0; k < 200 && !shadowOf(c.get()).isStoppedBySelf(); k++) Thread.sleep(20);
    assertTrue(shadowOf(c.get()).isStoppedBySelf());
  }

  /**
   * Returns null until notification id 5 has been posted.
   */
  static String text(NotificationManager nm) {
    android.app.Notification n = shadowOf(nm).getNotification(5);
    return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
  }
}
