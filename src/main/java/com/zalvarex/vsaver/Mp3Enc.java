/*
 * JNI bindings to the native mp3enc library, loaded when the class initializes; nInit returns the
 * handle the other calls take.
 */
package com.zalvarex.vsaver;

// ربط JNI لمكتبة mp3enc
public class Mp3Enc {
  static { System.loadLibrary("mp3enc"); }
  static native long nInit(int sampleRate, int channels, int kbps);
  static native int nEncode(long h, short[] pcm, int samplesPerChan, int gapWords, byte[] out);
  static native int nFlush(long h, byte[] out);
  static native void nClose(long h);
}
