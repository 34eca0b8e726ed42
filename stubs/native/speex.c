/* Stands in for the Speex natives of libelvetia_auth: hands on to libspeex's wideband (16 kHz)
   encoder. Speex has no handle field, so the one encoder lives here (the app uses one at a time). */
#include <jni.h>
#include <speex/speex.h>

static void *enc;
static SpeexBits bits;
static int frame_size;

JNIEXPORT jint JNICALL Java_com_elvetia_lib_audio_codec_Speex_native_1init(JNIEnv *env, jobject self, jint quality) {
    int q = quality;
    if (enc) { speex_encoder_destroy(enc); speex_bits_destroy(&bits); }
    enc = speex_encoder_init(&speex_wb_mode);
    if (!enc) return -1;
    speex_encoder_ctl(enc, SPEEX_SET_QUALITY, &q);
    speex_encoder_ctl(enc, SPEEX_GET_FRAME_SIZE, &frame_size);
    speex_bits_init(&bits);
    return 0;
}

JNIEXPORT void JNICALL Java_com_elvetia_lib_audio_codec_Speex_close(JNIEnv *env, jobject self) {
    if (!enc) return;
    speex_encoder_destroy(enc);
    speex_bits_destroy(&bits);
    enc = NULL;
}

JNIEXPORT jint JNICALL Java_com_elvetia_lib_audio_codec_Speex_encode(JNIEnv *env, jobject self, jshortArray input, jint length, jbyteArray output) {
    jshort *in = (*env)->GetShortArrayElements(env, input, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, output, NULL);
    int i, n;
    speex_bits_reset(&bits);
    for (i = 0; i + frame_size <= length; i += frame_size) speex_encode_int(enc, in + i, &bits);
    n = speex_bits_write(&bits, (char *) out, (*env)->GetArrayLength(env, output));
    (*env)->ReleaseShortArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, out, 0);
    return n;
}

JNIEXPORT jint JNICALL Java_com_elvetia_lib_audio_codec_Speex_getFrameSizeInShort(JNIEnv *env, jobject self) {
    return frame_size;
}
