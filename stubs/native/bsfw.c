/*
 * Stand-in for the licence and device-id library (bsfw) of jni.E, which can't be had: one function per native method of its Java
 * classes, so that they load and run here.
 * Every licence, DRM, device and file check refuses: int and long calls answer -1 (the callers'
 * failure code), object calls NULL, boolean calls false. Among them: the activation calls, the
 * verified server time (E.b0) and the activation record (E.a0) that the server time check of
 * time-limited books (contents types 7 and 9) needs before ViewWrapperActivity opens them, so that
 * check stops there (79018-72001).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a0(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a1(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a2(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a3(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a4(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a5(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a6(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a7(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_b0(JNIEnv *env, jclass cls, jobject a0, jobject a1, jlong a2, jlong a3)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_b1(JNIEnv *env, jclass cls, jobject a0)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_d0(JNIEnv *env, jclass cls, jobject a0)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_d1(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a10(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_a9(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jobject a3, jobject a4)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_b2(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jlong a3, jlong a4)
{
    return -1;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_E_b3(JNIEnv *env, jobject self, jobject a0, jlong a1, jobject a2)
{
    return -1;
}
