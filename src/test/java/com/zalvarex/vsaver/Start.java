package com.zalvarex.vsaver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the app the way Android does, under Robolectric, its host
 * here. It resolves the launcher intent from the manifest, starts that activity, runs its looper
 * and prints what the screen loaded. Its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  /** The launcher activity, resolved from the manifest and started. */
  @SuppressWarnings("unchecked")
  static Activity launch() throws Exception {
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(i, 0).get(0);
    i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
    Activity a = Robolectric.buildActivity((Class<Activity>) Class.forName(r.activityInfo.name), i).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  /** The screen's WebView, its only content. */
  static WebView web(Activity a) {
    return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test public void start() throws Exception {
    Activity a = launch();
    WebView web = web(a);
    System.out.println("started " + a.getClass().getName() + ", showing " + shadowOf(web).getLastLoadedUrl());
    try (java.util.Scanner s = new java.util.Scanner(a.getAssets().open("index.html"), "UTF-8")) {
      System.out.println(s.useDelimiter("\\A").next());
    }
  }
}
