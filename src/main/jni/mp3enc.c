/*
 * JNI side of Mp3Enc over LAME: a handle is a lame_global_flags pointer. Frames of 16-bit PCM may
 * carry gapWords extra samples after their channels, which are skipped.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <lame/lame.h>

JNIEXPORT jlong JNICALL Java_com_zalvarex_vsaver_Mp3Enc_nInit(JNIEnv *env, jclass cls, jint rate, jint channels, jint kbps) {
  lame_global_flags *gf = lame_init();
  if (!gf) return 0;
  int bad = lame_set_in_samplerate(gf, rate) | lame_set_num_channels(gf, channels)
      | lame_set_mode(gf, channels == 1 ? MONO : JOINT_STEREO) | lame_set_VBR(gf, vbr_off) | lame_set_brate(gf, kbps);
  if (bad || lame_init_params(gf) < 0) { lame_close(gf); return 0; }
  return (jlong)(intptr_t)gf;
}

JNIEXPORT jint JNICALL Java_com_zalvarex_vsaver_Mp3Enc_nEncode(JNIEnv *env, jclass cls, jlong h, jshortArray pcm, jint n, jint gapWords, jbyteArray out) {
  lame_global_flags *gf = (lame_global_flags *)(intptr_t)h;
  int ch = lame_get_num_channels(gf), step = ch + gapWords;
  short *l = malloc(sizeof(short) * (n > 0 ? n : 1)), *r = malloc(sizeof(short) * (n > 0 ? n : 1));
  jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
  for (int i = 0; i < n; i++) { l[i] = in[i * step]; r[i] = in[i * step + ch - 1]; }
  (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
  jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
  int w = lame_encode_buffer(gf, l, r, n, (unsigned char *)o, (*env)->GetArrayLength(env, out));
  (*env)->ReleaseByteArrayElements(env, out, o, 0);
  free(l); free(r);
  return w;
}

JNIEXPORT jint JNICALL Java_com_zalvarex_vsaver_Mp3Enc_nFlush(JNIEnv *env, jclass cls, jlong h, jbyteArray out) {
  jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
  int w = lame_encode_flush((lame_global_flags *)(intptr_t)h, (unsigned char *)o, (*env)->GetArrayLength(env, out));
  (*env)->ReleaseByteArrayElements(env, out, o, 0);
  return w;
}

JNIEXPORT void JNICALL Java_com_zalvarex_vsaver_Mp3Enc_nClose(JNIEnv *env, jclass cls, jlong h) {
  lame_close((lame_global_flags *)(intptr_t)h);
}
