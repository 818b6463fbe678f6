/*
 * Full-screen video player built in code: a VideoView filling a black frame, with a translucent
 * title strip and close button on top. It plays the uri extra with a MediaController, starting
 * once prepared, and closes itself on a playback error or close tap.
 */
package com.zalvarex.vsaver;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

// مشغل داخل التطبيق — شفاف ويتنقل للأمام للوراء
public class PlayerActivity extends Activity {
  private VideoView vv;
  @Override protected void onCreate(Bundle s) {
    super.onCreate(s);
    // Keeps the display on during playback.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    android.widget.FrameLayout root = new android.widget.FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    vv = new VideoView(this);
    // The video fills the frame, centered.
    root.addView(vv, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
    // عنوان صغير شفاف فوق
    TextView ttl = new TextView(this); ttl.setTextColor(Color.WHITE); ttl.setTextSize(15);
    // 0x88000000 is black with alpha 0x88, letting video show through the title strip.
    ttl.setPadding(48, 40, 48, 20); ttl.setBackgroundColor(0x88000000);
    String title = getIntent().getStringExtra("title");
    // A missing title extra shows an empty strip rather than "null".
    ttl.setText(title == null ? "" : title);
    root.addView(ttl, new android.widget.FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));
    // زر رجوع شفاف
    Button back = new Button(this); back.setText("✕"); back.setTextColor(Color.WHITE);
    back.setBackgroundColor(0x88000000);
    back.setOnClickListener(new android.view.View.OnClickListener(){ public void onClick(android.view.View v){ finish(); }});
    // Fixed 140 by 120 pixel close button in the top-left corner, drawn over the title because it
    // is added later.
    root.addView(back, new android.widget.FrameLayout.LayoutParams(140, 120, Gravity.TOP | Gravity.LEFT));
    setContentView(root);

    MediaController mc = new MediaController(this);
    mc.setAnchorView(vv); vv.setMediaController(mc);
    // Returning true marks the error handled, so only the toast appears before the activity
    // closes.
    vv.setOnErrorListener((mp, what, extra) -> {
      Toast.makeText(this, "مقدرتش أشغّل الملف هنا. جرّب تفتحه من المعرض", Toast.LENGTH_LONG).show(); finish(); return true; });
    // Playback starts only once prepared, and the controls appear for 2.5 seconds.
    vv.setOnPreparedListener(mp -> { vv.start(); mc.show(2500); });
    vv.setVideoURI(Uri.parse(getIntent().getStringExtra("uri")));
  }
  /**
   * Pauses instead of stopping, so leaving the screen halts playback and audio.
   */
  @Override protected void onPause() { super.onPause(); if (vv != null) vv.pause(); }
}
