/*
 * Foreground service that keeps the process alive while Dl.ACTIVE is non-empty. Each start
 * promotes it to the foreground, and one watcher thread refreshes the same notification with the
 * Dl.ACTIVE count every 2.5 seconds, then stops the service when Dl.ACTIVE empties.
 */
package com.zalvarex.vsaver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

// خدمة قدام تحمي التحميل لو طلعت من التطبيق (الشاشة قفلت/رجعت)
public class DlService extends Service {
  /**
   * Created at most once per service instance, so repeated start commands only re-post the
   * foreground notification.
   */
  private Thread watcher;
  @Override public IBinder onBind(Intent i) { return null; }
  @Override public int onStartCommand(Intent i, int f, int id) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel("dl", "التحميل", NotificationManager.IMPORTANCE_LOW));
    // Notification id 5 is reused by the watcher, so its updates replace this notification.
    startForeground(5, note("بحمّل..."));
    if (watcher == null) {
      watcher = new Thread(() -> {
        try {
          while (!Dl.ACTIVE.isEmpty()) {
            getSystemService(NotificationManager.class).notify(5, note("بحمّل " + Dl.ACTIVE.size() + " فيديو"));
            Thread.sleep(2500);
          }
        } catch (Exception ignored) {}
        // Reached after Dl.ACTIVE empties or the sleep is interrupted; removes the notification
        // and ends the service.
        stopForeground(true); stopSelf();
      });
      watcher.start();
    }
    // The service is not recreated after being killed.
    return START_NOT_STICKY;
  }
  private Notification note(String t) {
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "dl") : new Notification.Builder(this);
    return b.setContentTitle("سحّاب").setContentText(t).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).build();
  }
}
