/*
 * Forwards pointer operations on a rendered page to the native library. Each public method except
 * getSelectString unpacks the Point into x and y, passes them to its private native counterpart
 * and returns the native result unchanged. The static block loads the library when the class is
 * initialised, so the natives are bound before any instance exists. Pen-key status is changed and
 * read through a paired native setter and getter.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Point;

/**
 * 画面操作の実装クラス
 */
public class PointerControllerImpl implements PointerController {
    static {
        // Runs once at class initialisation; without it, the first native call would fail with
        // UnsatisfiedLinkError.
        LoadLibraryHelper.xmdfLoadLibrary();
    }

    /**
     * Each native backs one public method and takes raw ints rather than a Point.
     */
    private native boolean JNI_changeCharSelRange(int x, int y,
            int selectionDir);

    private native void JNI_changePenKeyStatus(boolean stat);

    private native boolean JNI_getPenKeyStatus();

    /**
     * Returns an object built on the native side; its constructor range-checks the values it is
     * given.
     */
    private native PointerStatusInfo JNI_getPointerStatus(int x, int y);

    private native boolean JNI_movePointer(int x, int y);

    private native boolean JNI_pressPointer(int x, int y);

    /**
     * Returns an EventExecInfo object rather than the success flag that press and move return.
     */
    private native EventExecInfo JNI_releasePointer(int x, int y);

    private native boolean JNI_setFocus(int x, int y);

    /** XMDF C のメモリ空間のポインタ */
    private long heapPtr;

    /**
     * コンストラクタ
     *
     * @param nativeHeapPointer
     *            XMDF C のメモリ空間のポインタ
     */
    public PointerControllerImpl(long nativeHeapPointer) {
        // Stores the handle passed in by the caller; this class does not allocate it.
        heapPtr = nativeHeapPointer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void changePenKeyStatus(boolean status)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        JNI_changePenKeyStatus(status);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean changeSelectRange(Point point, int selectionDir)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        // A null point throws NullPointerException here, before native code is reached;
        // selectionDir is passed through unchecked.
        return JNI_changeCharSelRange(point.x /* XMD座標 */,
                point.y /* XMD座標 */, selectionDir);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getPenKeyStatus() throws IllegalStateException,
            RuntimeException {
        return JNI_getPenKeyStatus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSelectString() throws IllegalStateException,
            RuntimeException {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PointerStatusInfo getPointerStatus(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        return JNI_getPointerStatus(point.x /* XMD座標 */, point.y /* XMD座標 */);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean movePointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_movePointer(point.x /* XMD座標 */, point.y /* XMD座標 */);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean pressPointer(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressPointer(point.x /* XMD座標 */, point.y /* XMD座標 */);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EventExecInfo releasePointer(Point point)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        return JNI_releasePointer(point.x /* XMD座標 */, point.y /* XMD座標 */);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean setFocus(Point point) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_setFocus(point.x /* XMD座標 */, point.y /* XMD座標 */);
    }
}
