/*
 * Part of the native stand-ins (stubs/native): the USB-debugging check that the renderer
 * (xmdf_k_gp.c) and the archive library (BVA_gp.c) both make, as a device without USB debugging.
 */
#ifndef USB_CHECK_H
#define USB_CHECK_H

#include <jni.h>

/* The USB-debugging check: -1 while Settings.Global adb_enabled is 1 (read through resolver), else 0. */
static jint usb_check(JNIEnv *env, jobject resolver)
{
    jclass global = (*env)->FindClass(env, "android/provider/Settings$Global");
    jmethodID getInt;
    jint value;
    if (global == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    getInt = (*env)->GetStaticMethodID(env, global, "getInt",
            "(Landroid/content/ContentResolver;Ljava/lang/String;I)I");
    if (getInt == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    value = (*env)->CallStaticIntMethod(env, global, getInt, resolver,
            (*env)->NewStringUTF(env, "adb_enabled"), 0);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return value == 1 ? -1 : 0;
}

#endif
