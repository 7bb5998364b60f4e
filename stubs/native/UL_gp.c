/*
 * Stand-in for the protected-file access library (UL_gp) of UlNative, which can't be had: one function per native method of its Java
 * classes, so that they load and run here.
 * Every licence, DRM, device and file check refuses: int and long calls answer -1 (the callers'
 * failure code), object calls NULL, boolean calls false.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_jp_co_welrirel_xmdf_xmdfng_util_UlNative_b(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_xmdf_xmdfng_util_UlNative_c(JNIEnv *env, jclass cls, jobject a0, jboolean a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_xmdf_xmdfng_util_UlNative_d(JNIEnv *env, jclass cls, jobject a0)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_xmdf_xmdfng_util_UlNative_e(JNIEnv *env, jclass cls, jint a0, jboolean a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_xmdf_xmdfng_util_UlNative_f(JNIEnv *env, jclass cls, jobject a0, jint a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_xmdf_xmdfng_util_UlNative_g(JNIEnv *env, jclass cls, jobject a0, jint a1, jint a2)
{
    return -1;
}
