/*
 * Stand-in for the XMDF book renderer (xmdf_k_gp), which can't be had: one function per native method of its Java
 * classes, so that they load and run here.
 * It answers as the renderer of a device without USB debugging. It draws nothing; most calls answer
 * a plain value (0, false, an empty string or array, or a new default object). JNI_setSI (the font
 * decryption set-up) answers 0; JNI_checkUD (the USB-debugging check) refuses (-1) only while the
 * system setting Settings.Global adb_enabled, read through the ContentResolver it is given, is 1.
 * Each BookView keeps, under the handle JNI_initialize gives it, whether a book is open (from JNI_open
 * to JNI_close; XmdfViewer.JNI_getStatus answers 1, STATUS_OPENED, meanwhile) and its current page:
 * the page keys of KeyControllerImpl move it by one (down and right forward, up and left back),
 * PageControllerImpl's jumpToBookMark, jumpToTop, jumpToEnd (the rate 100) and jumpByRate set it (a rate
 * is taken as the page; JNI_getCurrentRate answers the page), and the bookmarks that JNI_getBookMark and
 * JNI_close answer hold it as their offset (JNI_open starts at the offset of its bookmark). It also keeps
 * the marker color that JNI_setMarkColor sets, for JNI_getMarkColor, the FontInfo given at JNI_open and
 * by XmdfViewer.JNI_setFontInfo, which JNI_getFontInfo answers (a new default one before any), and the
 * book's file name given at JNI_open. JNI_open opens that file and, where it can't be read, throws
 * XmdfException (XMDF_EXEC_ERROR_OTHER) with the book not open.
 * JNI_searchBodyNextPrev looks for the word's bytes in the open book's file from the current page (the
 * page's percent of the file, or just after the last hit while that is on the page) forward, or before
 * it backward; a hit moves the page to the hit's percent of the file and answers 1 (a hit), else 0.
 * JNI_getSimpleBookInfo answers a plain SimpleBookInfo (empty strings, free protection, no search
 * tables) whose search-all flag is set; a dictionary search-all finds nothing.
 * This library makes no licence check; the books' licence checks stay refused in BVA_gp.c and bsfw.c.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "usb_check.h"

/* A new object of the given class made by its no-argument constructor, or NULL where it has none. */
static jobject plain(JNIEnv *env, const char *name)
{
    jclass c = (*env)->FindClass(env, name);
    jmethodID init;
    if (c == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    init = (*env)->GetMethodID(env, c, "<init>", "()V");
    if (init == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return (*env)->NewObject(env, c, init);
}

#define VIEWS 256

/* The state of each BookView, at index handle - 1. */
struct view {
    int used;
    int open;
    jlong page;
    jint markColor;
    jobject font;
    jobject file;
    jlong hit;
};
static struct view views[VIEWS];

/* The state behind the heapPtr field of a BookView or of one of its controllers; NULL without one. */
static struct view *view_of(JNIEnv *env, jobject self)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "heapPtr", "J");
    jlong handle;
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    handle = (*env)->GetLongField(env, self, f);
    if (handle < 1 || handle > VIEWS || !views[handle - 1].used) {
        return NULL;
    }
    return &views[handle - 1];
}

/* A bookmark whose offset is the given page. */
static jobject mark_at(JNIEnv *env, jlong page)
{
    jobject mark = plain(env, "jp/co/welrirel/android/xmdf/BookMark");
    jmethodID set;
    if (mark == NULL) {
        return NULL;
    }
    set = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mark), "setOffset", "(J)V");
    if (set != NULL) {
        (*env)->CallVoidMethod(env, mark, set, page);
    }
    (*env)->ExceptionClear(env);
    return mark;
}

/* The offset of a bookmark, or 0 without one. */
static jlong offset_of(JNIEnv *env, jobject mark)
{
    jmethodID get;
    jlong page;
    if (mark == NULL) {
        return 0;
    }
    get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, mark), "getOffset", "()J");
    if (get == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    page = (*env)->CallLongMethod(env, mark, get);
    (*env)->ExceptionClear(env);
    return page;
}

/* Keeps a global reference to ref in *kept, in place of the one kept before. */
static void keep(JNIEnv *env, jobject *kept, jobject ref)
{
    if (*kept != NULL) {
        (*env)->DeleteGlobalRef(env, *kept);
    }
    *kept = ref == NULL ? NULL : (*env)->NewGlobalRef(env, ref);
}

/*
 * The byte offset of word in the open book's file of v, from the current page (just after the last hit
 * while that is on the page) forward, or before it backward; -1 where it is not there. *size gets the
 * file's size.
 */
static jlong find(JNIEnv *env, struct view *v, jstring word, jboolean next, jlong *size)
{
    const char *name;
    const char *w;
    char *text;
    FILE *f;
    jlong at, n, i, found = -1;
    int on;
    if (v->file == NULL || word == NULL) {
        return -1;
    }
    name = (*env)->GetStringUTFChars(env, v->file, NULL);
    if (name == NULL) {
        return -1;
    }
    f = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, v->file, name);
    if (f == NULL) {
        return -1;
    }
    fseek(f, 0, SEEK_END);
    *size = ftell(f);
    rewind(f);
    text = *size > 0 ? malloc(*size) : NULL;
    if (text == NULL || fread(text, 1, *size, f) != (size_t) *size) {
        fclose(f);
        free(text);
        return -1;
    }
    fclose(f);
    w = (*env)->GetStringUTFChars(env, word, NULL);
    if (w == NULL) {
        free(text);
        return -1;
    }
    n = (jlong) strlen(w);
    on = v->hit >= 0 && v->hit * 100 / *size == v->page;
    at = on ? v->hit : v->page * *size / 100;
    if (next) {
        for (i = on ? at + 1 : at; n > 0 && found < 0 && i + n <= *size; i++) {
            if (memcmp(text + i, w, n) == 0) {
                found = i;
            }
        }
    } else {
        for (i = at - 1; n > 0 && found < 0 && i >= 0; i--) {
            if (i + n <= *size && memcmp(text + i, w, n) == 0) {
                found = i;
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, word, w);
    free(text);
    return found;
}

/* Whether the file named file (a Java string) opens for reading. */
static int readable(JNIEnv *env, jobject file)
{
    const char *name;
    FILE *f = NULL;
    if (file != NULL && (name = (*env)->GetStringUTFChars(env, file, NULL)) != NULL) {
        f = fopen(name, "rb");
        (*env)->ReleaseStringUTFChars(env, file, name);
    }
    if (f == NULL) {
        return 0;
    }
    fclose(f);
    return 1;
}

/* Throws XmdfException(XMDF_EXEC_ERROR_OTHER, message) in the calling Java method. */
static void fail(JNIEnv *env, jobject message)
{
    jclass c = (*env)->FindClass(env, "jp/co/welrirel/android/xmdf/XmdfException");
    jmethodID init;
    if (c == NULL) {
        return;
    }
    init = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
    if (init != NULL) {
        (*env)->Throw(env, (*env)->NewObject(env, c, init, -99, message));
    }
}

/* Moves the page of the open book behind self by step, never below 0; false with no book open. */
static jboolean turn(JNIEnv *env, jobject self, int step)
{
    struct view *v = view_of(env, self);
    if (v == NULL || !v->open) {
        return JNI_FALSE;
    }
    v->page = v->page + step < 0 ? 0 : v->page + step;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfApp_JNI_1InitializeAll(JNIEnv *env, jclass cls, jint a0, jint a1)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfApp_JNI_1finalizeAll(JNIEnv *env, jclass cls, jint a0)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1checkUD(JNIEnv *env, jclass cls, jobject a0, jobject a1)
{
    return usb_check(env, a0);
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1setSI(JNIEnv *env, jclass cls, jobject a0, jobject a1, jobject a2)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1initialize(JNIEnv *env, jobject self)
{
    int i;
    for (i = 0; i < VIEWS; i++) {
        if (!views[i].used) {
            views[i].used = 1;
            views[i].open = 0;
            views[i].page = 0;
            views[i].markColor = 0;
            views[i].font = NULL;
            views[i].file = NULL;
            return i + 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1finalize(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    if (v != NULL) {
        keep(env, &v->font, NULL);
        keep(env, &v->file, NULL);
        v->used = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1open(JNIEnv *env, jobject self, jobject a0, jlong a1, jboolean a2, jint a3)
{
    struct view *v = view_of(env, self);
    jmethodID get;
    if (v == NULL || a0 == NULL) {
        return;
    }
    get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, a0), "getBookFileName",
            "()Ljava/lang/String;");
    if (get == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    keep(env, &v->file, (*env)->CallObjectMethod(env, a0, get));
    if (!readable(env, v->file)) {
        v->open = 0;
        fail(env, v->file);
        return;
    }
    get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, a0), "getBookmark",
            "()Ljp/co/welrirel/android/xmdf/BookMark;");
    if (get == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    v->page = offset_of(env, (*env)->CallObjectMethod(env, a0, get));
    v->hit = -1;
    v->open = 1;
    get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, a0), "getFontInfo",
            "()Ljp/co/welrirel/android/xmdf/FontInfo;");
    if (get == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    keep(env, &v->font, (*env)->CallObjectMethod(env, a0, get));
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1close(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    if (v == NULL) {
        return plain(env, "jp/co/welrirel/android/xmdf/BookMark");
    }
    v->open = 0;
    return mark_at(env, v->page);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1drawCacheOutput(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2, jint a3, jint a4, jint a5)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1openTableOfContents(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1jumpDots(JNIEnv *env, jobject self, jint a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1startSelectMode(JNIEnv *env, jobject self, jint a0, jint a1)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCharSelMode(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCharSelStatus(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getGaijiImage(JNIEnv *env, jobject self, jobject a0)
{
    return plain(env, "jp/co/welrirel/android/xmdf/GaijiImage");
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1startSearchBody(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1searchBodyNextPrev(JNIEnv *env, jobject self, jobject a0, jboolean a1, jint a2, jboolean a3)
{
    struct view *v = view_of(env, self);
    jlong size = 0;
    jlong found = v != NULL && v->open ? find(env, v, a0, a1, &size) : -1;
    if (found < 0) {
        return 0;
    }
    v->hit = found;
    v->page = found * 100 / size;
    return 1;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1openBookInfo(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getAllCellCount(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCurrentCellNumber(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getBookMark(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    return mark_at(env, v == NULL ? 0 : v->page);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1previewDestruction(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1previewSetting(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1previewJump(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getSearchDisplayInfo(JNIEnv *env, jobject self)
{
    return plain(env, "jp/co/welrirel/android/xmdf/SearchDisplayInfo");
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getTopBlockNo(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getBookConfig(JNIEnv *env, jobject self)
{
    return plain(env, "jp/co/welrirel/android/xmdf/BookConfig");
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getContentInfo(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jlong a3, jboolean a4)
{
    return plain(env, "jp/co/welrirel/android/xmdf/ContentInfo");
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getRecommendRect(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jlong a3, jboolean a4)
{
    return plain(env, "android/graphics/Rect");
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getContentType(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jlong a3, jboolean a4)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getAllBlockCount(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jlong a3, jboolean a4)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1setMarkColor(JNIEnv *env, jobject self, jint a0)
{
    struct view *v = view_of(env, self);
    if (v != NULL) {
        v->markColor = a0;
    }
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1setUserMark(JNIEnv *env, jobject self, jobject a0)
{
    return plain(env, "jp/co/welrirel/android/xmdf/XmdfMarkInfo");
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getCurrentRate(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    return v != NULL && v->open ? (jint) v->page : 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getFocusedEventKind(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getSearchResultList(JNIEnv *env, jobject self, jobject a0)
{
    return plain(env, "jp/co/welrirel/android/xmdf/SearchResultListInfo");
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1searchResultOpen(JNIEnv *env, jobject self, jobject a0)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getMarkColor(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    return v != NULL ? v->markColor : 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1getMarkInfoByXYPos(JNIEnv *env, jobject self, jint a0, jint a1)
{
    return plain(env, "jp/co/welrirel/android/xmdf/XmdfMarkInfo");
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1markClear(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_BookView_JNI_1markJump(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getFontInfo(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    if (v != NULL && v->font != NULL) {
        return (*env)->NewLocalRef(env, v->font);
    }
    return plain(env, "jp/co/welrirel/android/xmdf/FontInfo");
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setOutputImage(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setWindowRect(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getWindowRect(JNIEnv *env, jobject self)
{
    return plain(env, "android/graphics/Rect");
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setFontInfo(JNIEnv *env, jobject self, jobject a0)
{
    struct view *v = view_of(env, self);
    if (v != NULL && a0 != NULL) {
        keep(env, &v->font, a0);
    }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setFontWindowRect(JNIEnv *env, jobject self, jobject a0, jobject a1)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getToggleZoomRate(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getZoomRate(JNIEnv *env, jobject self, jobject a0)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setZoomRate(JNIEnv *env, jobject self, jobject a0)
{
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getSimpleBookInfo(JNIEnv *env, jobject self, jobject a0)
{
    jclass c = (*env)->FindClass(env, "jp/co/welrirel/android/xmdf/SimpleBookInfo");
    jmethodID init;
    jstring e;
    jobject info;
    if (c == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    init = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;S"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;SSJJ[BZZZZZS[S[J[S[Ljava/lang/String;[Ljava/lang/String;)V");
    if (init == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    e = (*env)->NewStringUTF(env, "");
    /* protection 1 (XE_PROTECT_FREE), no thumbnail, no search tables, search-all flag set */
    info = (*env)->NewObject(env, c, init, e, e, e, e, e, e, (jshort) 1, e, e, e, e, e, e, e, e, e,
            (jshort) 0, (jshort) 0, (jlong) 0, (jlong) 0, NULL,
            JNI_FALSE, JNI_FALSE, JNI_FALSE, JNI_FALSE, JNI_TRUE, (jshort) 0, NULL, NULL, NULL, NULL, NULL);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return info;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1redraw(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1interrupt(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getStatus(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    return v != NULL && v->open ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getActiveStatus(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1setActiveObject(JNIEnv *env, jobject self, jobject a0, jobject a1, jobject a2, jobject a3, jobject a4, jobject a5, jobject a6, jobject a7, jobject a8, jobject a9, jobject a10, jobject a11, jobject a12)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1pause(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1resume(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1pauseCheck(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getActiveContentsInfo(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1stopDecodeImage(JNIEnv *env, jobject self)
{
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_XmdfViewer_JNI_1getScrollBarInfo(JNIEnv *env, jobject self)
{
    return plain(env, "jp/co/welrirel/android/xmdf/ScrollBarInfo");
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1getPageViewLevel(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1getPageViewLevelNum(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1openPageView(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_ComicControllerImpl_JNI_1setPageViewLevel(JNIEnv *env, jobject self, jint a0)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1checkDirectionKey(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressClearKey(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressDownKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2, jint a3)
{
    return turn(env, self, 1);
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressEnterKey(JNIEnv *env, jobject self)
{
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressLeftKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2, jint a3)
{
    return turn(env, self, -1);
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressLineDownKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressLineUpKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressNextIndexKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressPageDownKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return turn(env, self, 1);
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressPageUpKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return turn(env, self, -1);
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressPrevIndexKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressRigthKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2, jint a3)
{
    return turn(env, self, 1);
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressSlideDownKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressSlideUpKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_KeyControllerImpl_JNI_1pressUpKey(JNIEnv *env, jobject self, jboolean a0, jboolean a1, jint a2, jint a3)
{
    return turn(env, self, -1);
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1checkTurnBackward(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1checkTurnForward(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByBlockNo(JNIEnv *env, jobject self, jint a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByCell(JNIEnv *env, jobject self, jint a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByIndex(JNIEnv *env, jobject self, jint a0, jint a1, jboolean a2, jboolean a3)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpByRate(JNIEnv *env, jobject self, jint a0)
{
    struct view *v = view_of(env, self);
    if (v != NULL && v->open && a0 >= 0) {
        v->page = a0;
    }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToBookMark(JNIEnv *env, jobject self, jobject a0)
{
    struct view *v = view_of(env, self);
    if (v != NULL && v->open) {
        v->page = offset_of(env, a0);
    }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToEnd(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    if (v != NULL && v->open) {
        v->page = 100;
    }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1jumpToTop(JNIEnv *env, jobject self)
{
    struct view *v = view_of(env, self);
    if (v != NULL && v->open) {
        v->page = 0;
    }
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1nextHistory(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PageControllerImpl_JNI_1prevHistory(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1closeBooks(JNIEnv *env, jobject self, jint a0, jboolean a1)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1finalize(JNIEnv *env, jobject self)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getBookMark(JNIEnv *env, jobject self, jint a0, jint a1, jobject a2)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiData(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2, jint a3, jint a4)
{
    return (*env)->NewIntArray(env, 0);
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiDataSize(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getGaijiDataWidth(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getSearchStatus(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1getSimpleExplanation(JNIEnv *env, jobject self, jobject a0)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jlong JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1initialize(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1nextSearch(JNIEnv *env, jobject self)
{
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1searchAll(JNIEnv *env, jobject self, jboolean a0, jobject a1, jint a2, jint a3, jint a4, jint a5, jint a6, jboolean a7)
{
    return plain(env, "jp/co/welrirel/android/xmdf/SearchAllListInfo");
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SearchListView_JNI_1setSearchDisplaySetting(JNIEnv *env, jobject self, jlong a0, jobject a1, jobject a2, jobject a3, jobject a4, jobject a5, jint a6, jint a7, jobject a8, jboolean a9)
{
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1changeCharSelRange(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1changePenKeyStatus(JNIEnv *env, jobject self, jboolean a0)
{
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1getPenKeyStatus(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1getPointerStatus(JNIEnv *env, jobject self, jint a0, jint a1)
{
    return plain(env, "jp/co/welrirel/android/xmdf/PointerStatusInfo");
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1movePointer(JNIEnv *env, jobject self, jint a0, jint a1)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1pressPointer(JNIEnv *env, jobject self, jint a0, jint a1)
{
    return JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1releasePointer(JNIEnv *env, jobject self, jint a0, jint a1)
{
    return plain(env, "jp/co/welrirel/android/xmdf/EventExecInfo");
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_PointerControllerImpl_JNI_1setFocus(JNIEnv *env, jobject self, jint a0, jint a1)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1getSoundMute(JNIEnv *env, jobject self)
{
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1setSoundMute(JNIEnv *env, jobject self, jboolean a0)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1getSoundInfo(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_SoundControllerImpl_JNI_1setSoundInfo(JNIEnv *env, jobject self, jint a0)
{
}

JNIEXPORT void JNICALL Java_jp_co_welrirel_android_xmdf_depend_XmdfTimer_JNI_1TimerProc(JNIEnv *env, jobject self, jint a0)
{
}

JNIEXPORT jint JNICALL Java_jp_co_welrirel_android_xmdf_depend_XmdfImageDecoder_JNI_1AsyncDecodeImageCallBack(JNIEnv *env, jobject self, jobject a0, jint a1, jint a2, jlong a3, jint a4, jint a5, jint a6)
{
    return 0;
}
