/*
 * Loads the native library UL_gp once, when the class is first initialized, and declares six
 * native entry points that take paths, file descriptors, ints and flags. Each public method at the
 * end passes its arguments, in the same order, to one native and returns that native's int result.
 * The class is final and keeps no state.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;

public final class UlNative
{
    static {
        // ライブラリのロード
        System.loadLibrary("UL_gp");
    }

    public static native int b(
            String path,
            FileDescriptor fd);

    public static native int c(
            FileDescriptor fd,
            boolean flag);

    public static native int d(FileDescriptor fd);

    public static native int e(
            int value,
            boolean flag);

    public static native int f(
            ParcelFileDescriptor afd,
            int value);

    public static native int g(
            FileDescriptor fd,
            int firstValue,
            int secondValue);

    // The callers' names for the natives above.

    public static int openNative(String path, FileDescriptor fd) {
        // No arguments are checked here; whatever b returns is the result.
        return b(path, fd);
    }

    public static int closeNative(FileDescriptor fd, boolean flag) {
        return c(fd, flag);
    }

    public static int getNativeFd(FileDescriptor fd) {
        return d(fd);
    }

    public static int closeFd(int fd, boolean flag) {
        return e(fd, flag);
    }

    public static int attachFd(ParcelFileDescriptor afd, int fd) {
        return f(afd, fd);
    }

    public static int seekNative(FileDescriptor fd, int offset, int whence) {
        return g(fd, offset, whence);
    }
}
