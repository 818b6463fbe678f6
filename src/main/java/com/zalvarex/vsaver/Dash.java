/*
 * Cloud-driven controls read from Firebase Remote Config: a global ads switch, a forced-update
 * dialog and a one-time announcement. start registers defaults and a 15-minute fetch interval,
 * applies the currently active values at once, then applies again when fetchAndActivate completes.
 * apply decides between the forced-update dialog and the announcement, and force, rtl and open
 * build and act on those dialogs. The static forceDlg is shared so repeated apply calls reuse or
 * dismiss a single blocking dialog.
 */
package com.zalvarex.vsaver;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

// اللوحة اللي بتتحكم من السحابة: إعلان يظهر مرة + تحديث إجباري + مفتاح الإعلانات (Firebase Remote Config)
public class Dash {
  /**
   * Written by apply on every config pass and read elsewhere; volatile because the completion
   * callback may run on a different thread from the readers.
   */
  public static volatile boolean adsOn = true;

  public static void start(final Activity a, String landingUrl) {
    try {
      FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
      // Defaults keep every key readable before any fetch succeeds; min_version_code 0 means no
      // forced update until the server raises it.
      Map<String, Object> d = new HashMap<>();
      d.put("announce_id", "");
      d.put("announce_title", "");
      d.put("announce_text", "");
      d.put("announce_url", "");
      d.put("min_version_code", 0L);
      d.put("update_url", landingUrl);
      d.put("update_message", "لازم تحدّث التطبيق عشان تكمل.");
      d.put("ads_enabled", true);
      rc.setDefaultsAsync(d);
      rc.setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder()
          .setMinimumFetchIntervalInSeconds(900).build());

      // The first pass uses whatever values are already active, so a previously fetched forced
      // update blocks the screen without waiting for the network.
      apply(a, rc);
      rc.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
        @Override public void onComplete(Task<Boolean> t) {
          // Runs whether or not the fetch succeeded, re-applying the freshest active values.
          apply(a, FirebaseRemoteConfig.getInstance());
        }
      });

      // الاشتراك في رسائل عامة (إشعار حي)
      FirebaseMessaging.getInstance().subscribeToTopic("all");
      // Notification permission is runtime-only from API 33, so it is requested only on those
      // versions.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED)
          a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 77);
      }
    } catch (Throwable ig) {}
  }

  private static AlertDialog forceDlg;

  static void apply(final Activity a, FirebaseRemoteConfig rc) {
    try {
      adsOn = rc.getBoolean("ads_enabled");
      long minV = rc.getLong("min_version_code");
      long myV = 0;
      // If the lookup fails myV stays 0, so only a positive min_version_code forces an update.
      try { myV = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionCode; }
      catch (Throwable ig) {}
      if (a.isFinishing()) return;
      // تحديث إجباري أولوية قبل أي حاجة — نضل نفتح لحد ما تنزّل
      if (minV > myV) {
        force(a, rc.getString("update_message"), rc.getString("update_url"));
        return;
      }
      // Reaching here means no update is required, so a blocking dialog left over from an earlier
      // pass is closed.
      if (forceDlg != null) { try { forceDlg.dismiss(); } catch (Throwable ig) {} forceDlg = null; }
      // إعلان يظهر مرة واحدة لكل رقم إعلان
      String aid = rc.getString("announce_id");
      String atxt = rc.getString("announce_text");
      if (aid.isEmpty() || atxt.isEmpty()) return;
      SharedPreferences sp = a.getSharedPreferences("dash", Activity.MODE_PRIVATE);
      // Example: seen "a3" and announce_id "a4" shows it once and stores "a4"; a later pass with
      // "a4" returns here.
      if (aid.equals(sp.getString("seen", ""))) return;
      // Stored before the dialog is shown, so a failure while showing still counts as seen.
      sp.edit().putString("seen", aid).apply();
      String title = rc.getString("announce_title"); if (title.isEmpty()) title = "إعلان";
      final String url = rc.getString("announce_url");
      AlertDialog.Builder b = new AlertDialog.Builder(a)
          .setTitle(title).setMessage(atxt).setNegativeButton("تمام", null);
      // The open button exists only when a link is configured.
      if (!url.isEmpty()) b.setPositiveButton("فتح", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface d, int w) { open(a, url); }
      });
      AlertDialog dlg = b.create(); dlg.show(); rtl(dlg);
    } catch (Throwable ig) {}
  }

  static void force(final Activity a, String msg, final String url) {
    // Keeps repeated apply passes from stacking several dialogs; a dialog whose activity has since
    // been destroyed, as on rotation, doesn't count.
    if (forceDlg != null && forceDlg.isShowing() && !forceDlg.getOwnerActivity().isDestroyed()) return; // ما تتكاثرش
    forceDlg = new AlertDialog.Builder(a)
        .setTitle("تحديث مطلوب").setMessage(msg)
        .setCancelable(false)
        .setPositiveButton("تحديث", null).create();
    forceDlg.setOwnerActivity(a);
    forceDlg.show(); rtl(forceDlg);
    // الزر مش بيقفل ولا بيتعطل — بيفتح الرابط وبس واللوحة دايماً ظاهرة لحد التحديث
    forceDlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) { open(a, url); }
    });
  }
  /**
   * Applied after show, once the dialog window and its decor view exist.
   */
  static void rtl(AlertDialog d) {
    try { d.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL); }
    catch (Throwable ig) {}
  }

  /**
   * A missing handler or malformed link is swallowed.
   */
  static void open(Activity a, String url) {
    try { a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    catch (Throwable ig) {}
  }
}
