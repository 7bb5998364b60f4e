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
 * - every other call (the protected archive and record access) refuses too: int and long calls
 *   answer -1 (the callers' failure code), object calls NULL.
 */
#include <jni.h>
#include "usb_check.h"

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
    return NULL;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_p(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return -1;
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
    return -1;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_i(JNIEnv *env, jobject self)
{
    return NULL;
}

JNIEXPORT jlong JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_n(JNIEnv *env, jobject self, jobject a0, jint a1, jobject a2)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_d(JNIEnv *env, jobject self)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_cmc_manager_BvaNative_g(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    return -1;
}
