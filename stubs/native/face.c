/* Stands in for the vendor's face engine behind FaceNativeEngine's natives.
   A face is the bright region of the NV21 Y plane: pixels with Y > 160, at least 64 of them; their
   bounding box is the face rect. The 4th imageProcess argument is the frame's rotation: 90, 180 or
   270 turn the buffer clockwise into the w x h frame (for 90 and 270 the buffer is h wide, w tall).
   Landmarks: face centre, eyes at 30%/70% of the width and 35% of the height, mouth top at 75%.
   face_status bits, set = passed: 1 posture (height 3/4 to 2x the width), 2 steady (centre moved at
   most 1/20 of the frame since the last face frame), 4 mouth (rect clear of the bottom edge),
   8 not too large (each side at most 4/5 of the frame), 0x10 not too dark (rect mean Y >= 120),
   0x20 not too bright (mean Y <= 235), 0x40 not too small (each side at least 1/5 of the frame).
   A face frame passing all is collected; the last 5 are kept as greyscale JPEG crops of the rect. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define KEEP 5

typedef struct { unsigned char *jpeg; unsigned long len; float rect[4], eye[2], mouth[2]; } Shot;

static Shot shots[KEEP];
static int nshots, collected, frames, faces, liveness;
static float last[4];
static const unsigned char *buf;
static int fw, fh, rot;

static int Y(int x, int y) {
    switch (rot) {
    case 90: return buf[(fw - 1 - x) * fh + y];
    case 180: return buf[(fh - 1 - y) * fw + fw - 1 - x];
    case 270: return buf[x * fh + fh - 1 - y];
    default: return buf[y * fw + x];
    }
}

static void reset(void) {
    while (nshots) free(shots[--nshots].jpeg);
    collected = frames = faces = liveness = 0;
    last[2] = 0;
}

static void keep(int x0, int y0, int w, int h, const float *rect, const float *eye, const float *mouth) {
    struct jpeg_compress_struct c;
    struct jpeg_error_mgr e;
    Shot s = {0};
    JSAMPROW row = malloc(w);
    int x, y;
    c.err = jpeg_std_error(&e);
    jpeg_create_compress(&c);
    jpeg_mem_dest(&c, &s.jpeg, &s.len);
    c.image_width = w;
    c.image_height = h;
    c.input_components = 1;
    c.in_color_space = JCS_GRAYSCALE;
    jpeg_set_defaults(&c);
    jpeg_set_quality(&c, 90, TRUE);
    jpeg_start_compress(&c, TRUE);
    for (y = 0; y < h; y++) {
        for (x = 0; x < w; x++) row[x] = Y(x0 + x, y0 + y);
        jpeg_write_scanlines(&c, &row, 1);
    }
    jpeg_finish_compress(&c);
    jpeg_destroy_compress(&c);
    free(row);
    memcpy(s.rect, rect, sizeof s.rect);
    memcpy(s.eye, eye, sizeof s.eye);
    memcpy(s.mouth, mouth, sizeof s.mouth);
    if (nshots == KEEP) {
        free(shots[0].jpeg);
        memmove(shots, shots + 1, sizeof(Shot) * --nshots);
    }
    shots[nshots++] = s;
}

static void setf(JNIEnv *env, jobject o, const char *name, const float *v, int n) {
    jclass c = (*env)->GetObjectClass(env, o);
    jobject a = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, name, "[F"));
    (*env)->SetFloatArrayRegion(env, a, 0, n, v);
}

JNIEXPORT jint JNICALL Java_com_elvetia_lib_face_FaceNativeEngine_imageProcess(JNIEnv *env, jclass cls, jint w, jint h, jbyteArray data, jint rotation, jobject info) {
    int x, y, n = 0, x0 = w, y0 = h, x1 = -1, y1 = -1, rw, rh, status = 0, ret = -1;
    long sum = 0;
    float rect[4] = {0}, leye[4] = {0}, reye[4] = {0}, eye[2], mouth[2], mean, cx, cy;
    jshort lm[8] = {0};
    jclass c = (*env)->GetObjectClass(env, info);
    if ((*env)->GetArrayLength(env, data) < w * h) return -1;
    frames++;
    buf = (unsigned char *) (*env)->GetByteArrayElements(env, data, NULL);
    fw = w; fh = h; rot = rotation;
    for (y = 0; y < h; y++)
        for (x = 0; x < w; x++)
            if (Y(x, y) > 160) {
                n++;
                if (x < x0) x0 = x;
                if (x > x1) x1 = x;
                if (y < y0) y0 = y;
                if (y > y1) y1 = y;
            }
    if (n >= 64) {
        ret = 0;
        faces++;
        rw = x1 - x0 + 1;
        rh = y1 - y0 + 1;
        for (y = y0; y <= y1; y++)
            for (x = x0; x <= x1; x++) sum += Y(x, y);
        mean = (float) sum / (rw * rh);
        cx = x0 + rw / 2.f;
        cy = y0 + rh / 2.f;
        if (rh * 4 >= rw * 3 && rh <= rw * 2) status |= 1;
        if (!last[2] || (abs((int) (cx - last[0] - last[2] / 2)) * 20 <= w && abs((int) (cy - last[1] - last[3] / 2)) * 20 <= h)) status |= 2;
        if (y1 < h - 1) status |= 4;
        if (rw * 5 <= w * 4 && rh * 5 <= h * 4) status |= 8;
        if (mean >= 120) status |= 0x10;
        if (mean <= 235) status |= 0x20;
        if (rw * 5 >= w && rh * 5 >= h) status |= 0x40;
        rect[0] = x0; rect[1] = y0; rect[2] = rw; rect[3] = rh;
        leye[0] = x0 + .2f * rw; reye[0] = x0 + .6f * rw;
        leye[1] = reye[1] = y0 + .3f * rh;
        leye[2] = reye[2] = .2f * rw;
        leye[3] = reye[3] = .1f * rh;
        eye[0] = cx; eye[1] = y0 + .35f * rh;
        mouth[0] = cx; mouth[1] = y0 + .75f * rh;
        lm[0] = cx; lm[1] = cy;
        lm[2] = x0 + .3f * rw; lm[4] = x0 + .7f * rw;
        lm[3] = lm[5] = eye[1];
        lm[6] = mouth[0]; lm[7] = mouth[1];
        if (status == 0x7f) {
            collected++;
            keep(x0, y0, rw, rh, rect, eye, mouth);
        }
    }
    memcpy(last, rect, sizeof last);
    (*env)->ReleaseByteArrayElements(env, data, (jbyte *) buf, JNI_ABORT);
    setf(env, info, "face_rect", rect, 4);
    setf(env, info, "left_eye", leye, 4);
    setf(env, info, "right_eye", reye, 4);
    (*env)->SetShortArrayRegion(env, (*env)->GetObjectField(env, info, (*env)->GetFieldID(env, c, "land_mark", "[S")), 0, 8, lm);
    (*env)->SetShortField(env, info, (*env)->GetFieldID(env, c, "land_mark_count", "S"), ret ? 0 : 4);
    (*env)->SetShortField(env, info, (*env)->GetFieldID(env, c, "face_status", "S"), status);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "collected_image_count", "I"), collected);
    return ret;
}

JNIEXPORT jobject JNICALL Java_com_elvetia_lib_face_FaceNativeEngine_getCollectedImages(JNIEnv *env, jclass cls, jint frame_count, jlong timeout_ms) {
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jclass ic = (*env)->FindClass(env, "com/elvetia/lib/face/Image");
    jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    jmethodID init = (*env)->GetMethodID(env, ic, "<init>", "()V");
    int i;
    for (i = nshots > frame_count ? nshots - frame_count : 0; i < nshots; i++) {
        jobject img = (*env)->NewObject(env, ic, init);
        jbyteArray bytes = (*env)->NewByteArray(env, shots[i].len);
        (*env)->SetByteArrayRegion(env, bytes, 0, shots[i].len, (jbyte *) shots[i].jpeg);
        (*env)->SetObjectField(env, img, (*env)->GetFieldID(env, ic, "data", "[B"), bytes);
        setf(env, img, "face_rect", shots[i].rect, 4);
        setf(env, img, "eye_center", shots[i].eye, 2);
        setf(env, img, "mouth_top", shots[i].mouth, 2);
        (*env)->CallBooleanMethod(env, list, add, img);
    }
    while (nshots) free(shots[--nshots].jpeg);
    collected = 0;
    return list;
}

JNIEXPORT void JNICALL Java_com_elvetia_lib_face_FaceNativeEngine_initFaceDetector(JNIEnv *env, jclass cls, jstring modelPath) {
    reset();
}

JNIEXPORT jint JNICALL Java_com_elvetia_lib_face_FaceNativeEngine_freeFaceDetector(JNIEnv *env, jclass cls) {
    reset();
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_elvetia_lib_face_FaceNativeEngine_getVersionNum(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "1.0.0");
}

JNIEXPORT jint JNICALL Java_com_elvetia_lib_face_FaceNativeEngine_setLivenessStatus(JNIEnv *env, jclass cls, jint status) {
    liveness = status;
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_elvetia_lib_face_FaceNativeEngine_getFaceLog(JNIEnv *env, jclass cls) {
    char s[96];
    snprintf(s, sizeof s, "frames:%d faces:%d collected:%d kept:%d liveness:%d", frames, faces, collected, nshots, liveness);
    return (*env)->NewStringUTF(env, s);
}
