/*
 * Stand-in for the package-signature check library (bsfw4) of jni.C, which can't be had: one function per native method of its Java
 * classes, so that they load and run here.
 * Every licence, DRM, device and file check refuses: int and long calls answer -1 (the callers'
 * failure code), object calls NULL, boolean calls false.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_jp_co_welrirel_bsfw_jni_C_c0(JNIEnv *env, jclass cls, jobject a0)
{
    return -1;
}
