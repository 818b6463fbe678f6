/*
 * Plain JUnit test of Mp3Enc's native calls. nInit returns a handle, or 0 for unsupported
 * settings. nEncode and nFlush write into the caller's buffer and return the byte count, or a
 * negative value when the buffer is too small. nClose frees the handle.
 */
package com.zalvarex.vsaver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class Mp3EncTest {
  /** Encodes pcm (frames of 2 channels and gap extra words) at 44100 Hz, 128 kbps, with the flush. */
  static byte[] encode(short[] pcm, int frames, int gap) {
    long h = Mp3Enc.nInit(44100, 2, 128);
    assertTrue(h != 0);
    // The buffer is sized at 1.25 times the frames plus 7200 bytes. For 44100 frames that is 55125
    // + 7200 = 62325 bytes.
    byte[] out = new byte[frames * 5 / 4 + 7200];
    ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
    mp3.write(out, 0, Mp3Enc.nEncode(h, pcm, frames, gap, out));
    mp3.write(out, 0, Mp3Enc.nFlush(h, out));
    Mp3Enc.nClose(h);
    return mp3.toByteArray();
  }

  static short[] sine(int frames, int words) {
    short[] s = new short[frames * words];
    for (int i = 0; i < frames; i++) {
      s[i * words] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
      s[i * words + 1] = (short) (8000 * Math.sin(2 * Math.PI * 660 * i / 44100.0));
      for (int g = 2; g < words; g++) s[i * words + g] = 12345;
    }
    return s;
  }

  @Test public void encodesStereoSineToMp3Frames() {
    // One second at 128 kbps comes to about 16000 bytes, hence the 15000 floor. The first bytes
    // must form an MPEG frame sync.
    byte[] mp3 = encode(sine(44100, 2), 44100, 0);
    assertTrue(mp3.length > 15000);
    assertEquals(0xFF, mp3[0] & 0xFF);
    assertEquals(0xE0, mp3[1] & 0xE0);
    assertEquals(9, (mp3[2] >> 4) & 0xF);   // 128 kbps in MPEG-1 Layer III
    assertEquals(0, (mp3[2] >> 2) & 0x3);   // 44100 Hz
    // Two unused words after each stereo frame, with gap 2, must give the same bytes as plain
    // stereo.
    assertArrayEquals(mp3, encode(sine(44100, 4), 44100, 2));
  }

  @Test public void tooSmallOutputIsAnError() {
    long h = Mp3Enc.nInit(44100, 2, 128);
    // A 64-byte buffer cannot hold a second of output, so nEncode returns a negative value. Three
    // channels make nInit return 0.
    assertTrue(Mp3Enc.nEncode(h, sine(44100, 2), 44100, 0, new byte[64]) < 0);
    Mp3Enc.nClose(h);
    assertEquals(0, Mp3Enc.nInit(44100, 3, 128));
  }
}
