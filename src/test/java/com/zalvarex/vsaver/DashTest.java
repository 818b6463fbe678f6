/*
 * Tests Dash.start against a config written to a temporary file, whose path is set in the
 * remoteconfig.file system property before each run. Each run idles the main looper and returns
 * the most recent dialog. When a call shows nothing new, that dialog is the same object as before,
 * which assertSame detects. The tests cover a forced update that blocks until the minimum version
 * drops, announcements shown once per id, the ads flag and the notification permission request.
 */
package com.zalvarex.vsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DashTest {
  Activity a;

  /**
   * A fresh empty file for each test means a test starts with no values. deleteOnExit removes it
   * when the JVM ends.
   */
  @Before public void up() throws Exception {
    File f = File.createTempFile("remoteconfig", ".json"); f.deleteOnExit();
    System.setProperty("remoteconfig.file", f.getPath());
    a = Robolectric.buildActivity(Activity.class).setup().get();
  }

  /** Puts the config server's values in place, then runs Dash as the main screen does. */
  AlertDialog start(String json) throws Exception {
    // The file is overwritten on each call, so a later start sees only the new values.
    Files.write(new File(System.getProperty("remoteconfig.file")).toPath(), json.getBytes("UTF-8"));
    Dash.start(a, "https://updates.example/videosaver/");
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  /**
   * A min_version_code of 37 forces the update, while 36 does not, so the build's version code is
   * 36. The update button opens update_url in a view intent but leaves the non-cancelable dialog
   * up. Only a later run whose minimum is met dismisses it.
   */
  @Test public void forcedUpdateBlocksUntilNoLongerNeeded() throws Exception {
    AlertDialog d = start("{\"min_version_code\":37,\"update_url\":\"https://u.example/get\"}");
    assertTrue(d.isShowing());
    assertEquals("تحديث مطلوب", shadowOf(d).getTitle());
    assertFalse(shadowOf(d).isCancelable());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Intent i = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, i.getAction());
    assertEquals("https://u.example/get", i.getDataString());
    assertTrue(d.isShowing());
    start("{\"min_version_code\":36}");
    assertFalse(d.isShowing());
  }

  /**
   * A recreated activity has a new window. The forced-update dialog must therefore be built again
   * for the new instance rather than reused.
   */
  @Test public void forcedUpdateShowsAgainAfterRotation() throws Exception {
    ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup();
    a = c.get();
    AlertDialog d = start("{\"min_version_code\":37}");
    a = c.recreate().get();
    AlertDialog d2 = start("{\"min_version_code\":37}");
    assertNotSame(d, d2);
    assertTrue(d2.isShowing());
  }

  /**
   * An announcement shows once per announce_id. Repeating "a1" shows no new dialog. A new id shows
   * its own title, and with no announce_url the link button is hidden. An empty text or an empty
   * id shows nothing.
   */
  @Test public void announcementShowsOncePerId() throws Exception {
    AlertDialog d = start("{\"announce_id\":\"a1\",\"announce_text\":\"خبر\",\"announce_url\":\"https://n.example\"}");
    assertTrue(d.isShowing());
    assertEquals("إعلان", shadowOf(d).getTitle());
    assertEquals("خبر", shadowOf(d).getMessage());
    assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("https://n.example", shadowOf(a).getNextStartedActivity().getDataString());
    assertSame(d, start("{\"announce_id\":\"a1\",\"announce_text\":\"خبر\"}"));
    AlertDialog d2 = start("{\"announce_id\":\"a2\",\"announce_title\":\"جديد\",\"announce_text\":\"خبر\"}");
    assertNotSame(d, d2);
    assertEquals("جديد", shadowOf(d2).getTitle());
    assertEquals(View.GONE, d2.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    assertSame(d2, start("{\"announce_id\":\"a3\",\"announce_text\":\"\"}"));
    assertSame(d2, start("{\"announce_id\":\"\",\"announce_text\":\"خبر\"}"));
  }

  /**
   * ads_enabled false clears the static Dash.adsOn flag, and a config without the key turns it
   * back on. Every start also asks for POST_NOTIFICATIONS with request code 77.
   */
  @Test public void adsSwitchAndNotificationPermission() throws Exception {
    start("{\"ads_enabled\":false}");
    assertFalse(Dash.adsOn);
    assertEquals(77, shadowOf(a).getLastRequestedPermission().requestCode);
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    start("{}");
    assertTrue(Dash.adsOn);
  }
}
