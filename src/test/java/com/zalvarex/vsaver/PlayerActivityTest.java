/*
 * Tests PlayerActivity under Robolectric, each with a fresh activity built from a uri and a title
 * extra. The tests find the video, title and close button as the first three children of the
 * layout root. They fire the VideoView shadow's prepared and error listeners to check playing,
 * pausing on leave, closing, and the error toast.
 */
package com.zalvarex.vsaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
  /**
   * setup() takes the activity through create, start and resume, so each test begins with it on
   * screen.
   */
  ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
      new Intent().putExtra("uri", "file:///sdcard/v.mp4").putExtra("title", "مقطع")).setup();
  /**
   * The tests rely on this root's child order: video, then title, then close button.
   */
  ViewGroup root = (ViewGroup) ((ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
  VideoView vv = (VideoView) root.getChildAt(0);

  @Test public void playsUriWithTitleAndPausesWhenLeft() {
    assertEquals("مقطع", ((TextView) root.getChildAt(1)).getText().toString());
    assertEquals("file:///sdcard/v.mp4", shadowOf(vv).getVideoURIString());
    // On a device, opening the video hands the VideoView to its controller; the shadow opens none.
    org.robolectric.util.ReflectionHelpers.<android.widget.MediaController>getField(vv, "mMediaController").setMediaPlayer(vv);
    // A null player stands in for the video becoming ready, which must start playback.
    shadowOf(vv).getOnPreparedListener().onPrepared(null);
    assertEquals(ShadowVideoView.START, shadowOf(vv).getCurrentVideoState());
    // Drives onPause, which must pause the video.
    c.pause();
    assertEquals(ShadowVideoView.PAUSE, shadowOf(vv).getCurrentVideoState());
  }

  @Test public void closeButtonCloses() {
    ((Button) root.getChildAt(2)).performClick();
    assertTrue(c.get().isFinishing());
  }

  @Test public void playbackErrorShowsToastAndCloses() {
    assertFalse(c.get().isFinishing());
    // The listener must report the error as handled by returning true.
    assertTrue(shadowOf(vv).getOnErrorListener().onError(null, 1, 0));
    assertEquals("مقدرتش أشغّل الملف هنا. جرّب تفتحه من المعرض", ShadowToast.getTextOfLatestToast());
    assertTrue(c.get().isFinishing());
  }
}
