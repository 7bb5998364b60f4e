/*
 * Stand-in for the sync trigger library (ExecSync) of SCExecSync, which can't be had: one function per native method of its Java
 * classes, so that they load and run here.
 * Every licence, DRM, device and file check refuses: int and long calls answer -1 (the callers'
 * failure code), object calls NULL, boolean calls false.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_co_welrirel_bsfw_serversync_service_SCExecSync_syncJNI(JNIEnv *env, jclass cls)
{
}
