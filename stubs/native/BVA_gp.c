/*
 * Stand-in for the archive and cache access library (BVA_gp) of BvaNative, which can't be had: one function per native method of its Java
 * classes, so that they load and run here.
 * It answers as the library of a device without USB debugging, with the books' licence refused:
 * - l (CacheBridge.checkCacheSpace, the room of the cache) answers 0;
 * - k (CacheBridge.checkStatus, the USB-debugging check) refuses (-1) only while the system setting
 *   Settings.Global adb_enabled, read through the ContentResolver it is given, is 1, else 0;
 * - m (CacheBridge.initFile, the content licence limit: device count, hardware, time, multiple start,
 *   check-in) refuses with -1, the device-limit state ViewWrapperActivity shows as 71004-90101;
 * - o (CacheBridge.transformBytes, the session-key handshake of the book data that LEAProvider hands
 *   to other apps) refuses with NULL, so no session key is made;
 * - p (CacheBridge.writeBytes) keeps LEAProvider's session response in the file lea_session of the
 *   directory it is given (the app's files directory) and answers 0, -1 where it can't write it;
 *   q (CacheBridge.readBytes) reads it back, NULL while there is none;
 * - every other call (the protected archive and record access) refuses too: int calls answer -1
 *   (the callers' failure code), object calls NULL, and the handle calls n and c (acquireHandle,
 *   acquireLock) answer 0, no handle, with the error -1 written back through setError.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include "usb_check.h"

/* The session file in the directory dir (a Java string) opened in mode, or NULL. */
static FILE *session_file(JNIEnv *env, jobject dir, const char *mode)
{
    char path[4096];
    const char *d;
    if (dir == NULL || (d = (*env)->GetStringUTFChars(env, dir, NULL)) == NULL) {
        return NULL;
    }
    snprintf(path, sizeof path, "%s/lea_session", d);
    (*env)->ReleaseStringUTFChars(env, dir, d);
    return fopen(path, mode);
}

/* No handle: the error -1 is written back to the BvaNative self, where its caller reads the cause. */
static jlong no_handle(JNIEnv *env, jobject self)
{
    jmethodID set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "setError", "(I)V");
    if (set != NULL) {
        (*env)->CallVoidMethod(env, self, set, -1);
    }
    (*env)->ExceptionClear(env);
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_b(JNIEnv *env, jclass cls)
{
    return -1;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_j(JNIEnv *env, jclass cls, jobject a0)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_l(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_k(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    return usb_check(env, a0);
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_q(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    FILE *f = session_file(env, a0, "rb");
    jbyteArray data = NULL;
    char *bytes;
    long size;
    if (f == NULL) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    rewind(f);
    bytes = malloc(size > 0 ? size : 1);
    if (bytes != NULL && fread(bytes, 1, size, f) == (size_t) size) {
        data = (*env)->NewByteArray(env, size);
        if (data != NULL) {
            (*env)->SetByteArrayRegion(env, data, 0, size, (jbyte *) bytes);
        }
    }
    free(bytes);
    fclose(f);
    return data;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_p(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    FILE *f;
    jbyte *bytes;
    jsize size;
    int written;
    if (a1 == NULL || (f = session_file(env, a0, "wb")) == NULL) {
        return -1;
    }
    size = (*env)->GetArrayLength(env, a1);
    bytes = (*env)->GetByteArrayElements(env, a1, NULL);
    written = bytes != NULL && fwrite(bytes, 1, size, f) == (size_t) size;
    if (bytes != NULL) {
        (*env)->ReleaseByteArrayElements(env, a1, bytes, JNI_ABORT);
    }
    return fclose(f) == 0 && written ? 0 : -1;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_o(JNIEnv *env, jclass cls, jint a0, jobject a1, jobject a2, jobject a3, jobject a4)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_m(JNIEnv *env, jclass cls, jobject a0, jint a1)
{
    return -1;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_e(JNIEnv *env, jobject self, jobject a0)
{
    return NULL;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_h(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2, jobject a3)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_f(JNIEnv *env, jobject self, jobject a0)
{
    return -1;
}

JNIEXPORT jlong JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_c(JNIEnv *env, jobject self, jobject a0, jint a1)
{
    return no_handle(env, self);
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_i(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jlong JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_n(JNIEnv *env, jobject self, jobject a0, jint a1, jobject a2)
{
    return no_handle(env, self);
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_d(JNIEnv *env, jobject self)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_g(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    return -1;
}
