/*
 * Forwards each KeyController key press to a native method in the library that LoadLibraryHelper
 * loads, passes the caller's arguments through unchanged and returns the native result. The static
 * initializer runs that load when the class is initialized, so the native bindings exist before
 * any instance method runs. Methods taking the full argument list call JNI directly. The shorter
 * overloads fill the missing repeat or lineCount with 0 and call the full public overload, so each
 * press ends in at most one native call. No method here validates its arguments.
 */
package jp.co.welrirel.android.xmdf;

public  class KeyControllerImpl implements KeyController {

    static {
        // Shares one load with PageControllerImpl and any other caller: once its flag is set,
        // xmdfLoadLibrary returns false without loading again. Because the call sits here, the
        // library is in place at class initialization, before the first native method below is
        // invoked.
        LoadLibraryHelper.xmdfLoadLibrary();
    }
    
    /**
     * JNI binds each native declaration to a function in the loaded library by class, method name
     * and signature. Renaming one or changing its parameters breaks that link, and the call then
     * fails with UnsatisfiedLinkError.
     */
    private native int    JNI_checkDirectionKey();
    private native void JNI_pressClearKey();
    /**
     * The four plain direction keys take a repeat count as a fourth argument. The line, page,
     * slide and index keys below take only includeTextBox, includeImg and lineCount.
     */
    private native boolean JNI_pressDownKey(boolean includeTextBox,boolean includeImg,int lineCount,int repeat);
    private native void JNI_pressEnterKey();
    private native boolean JNI_pressLeftKey(boolean includeTextBox,boolean includeImg,int lineCount,int repeat);
    private native boolean JNI_pressLineDownKey(boolean includeTextBox,boolean includeImg,int lineCount);
    private native boolean JNI_pressLineUpKey(boolean includeTextBox,boolean includeImg,int lineCount);
    private native boolean JNI_pressNextIndexKey(boolean includeTextBox,boolean includeImg,int lineCount);
    private native boolean JNI_pressPageDownKey(boolean includeTextBox,boolean includeImg,int lineCount);
    private native boolean JNI_pressPageUpKey(boolean includeTextBox,boolean includeImg,int lineCount);
    private native boolean JNI_pressPrevIndexKey(boolean includeTextBox,boolean includeImg,int lineCount);
    /**
     * JNI matches the name JNI_pressRigthKey exactly as written against the native function.
     * pressRightKey is its only caller, so editing the spelling here alone breaks that call.
     */
    private native boolean JNI_pressRigthKey(boolean includeTextBox,boolean includeImg,int lineCount,int repeat);
    private native boolean JNI_pressSlideDownKey(boolean includeTextBox,boolean includeImg,int lineCount);
    private native boolean JNI_pressSlideUpKey(boolean includeTextBox,boolean includeImg,int lineCount);
    private native boolean JNI_pressUpKey(boolean includeTextBox,boolean includeImg,int lineCount,int repeat);
    
    private long heapPtr;

    // コンストラクタ
    public KeyControllerImpl(long heapPtr) {
        this.heapPtr = heapPtr;
    }
    
    
    @Override
    public int checkDirectionKey() throws IllegalStateException,           
            RuntimeException {
        // Passes the native int straight through, with no mapping or range check in Java.
        return JNI_checkDirectionKey();
    }

    @Override
    public void pressClearKey() throws IllegalStateException,           
            RuntimeException {
        JNI_pressClearKey();
    }

    @Override
    public boolean pressDownKey(boolean includeTextBox, boolean includeImg,
            int lineCount, int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // No argument checking happens in Java: lineCount and repeat reach native code as given.
        // Any IllegalStateException or IllegalArgumentException a caller sees therefore comes from
        // the native call, and the same holds for every forwarding method below.
        return JNI_pressDownKey(includeTextBox,includeImg,lineCount,repeat);
    }

    @Override
    public int pressEnterKey() throws IllegalStateException,           
            RuntimeException {
        // The native enter press returns nothing, so this method returns the fixed value 1
        // whatever the press did. The int therefore carries no success or failure information.
        JNI_pressEnterKey();
        return 1;
    }

    @Override
    public boolean pressLeftDownKey(boolean includeTextBox,
            boolean includeImg, int lineCount,int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return false;
    }

    @Override
    public boolean pressLeftKey(boolean includeTextBox, boolean includeImg,
            int lineCount, int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressLeftKey(includeTextBox,includeImg,lineCount,repeat);
    }

    @Override
    public boolean pressLeftUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount,int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return false;
    }

    @Override
    public boolean pressLineDownKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressLineDownKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressLineUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressLineUpKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressNextIndexKey(boolean includeTextBox,
            boolean includeImg, int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressNextIndexKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressPageDownKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressPageDownKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressPageUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressPageUpKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressPrevIndexKey(boolean includeTextBox,
            boolean includeImg, int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressPrevIndexKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressRightDownKey(boolean includeTextBox,
            boolean includeImg, int lineCount,int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return false;
    }

    @Override
    public boolean pressRightKey(boolean includeTextBox, boolean includeImg,
            int lineCount, int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressRigthKey(includeTextBox,includeImg,lineCount,repeat);
    }

    @Override
    public boolean pressRightUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount, int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return false;
    }

    @Override
    public boolean pressSlideDownKey(boolean includeTextBox,
            boolean includeImg, int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressSlideDownKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressSlideUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressSlideUpKey(includeTextBox,includeImg,lineCount);
    }

    @Override
    public boolean pressUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount, int repeat) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return JNI_pressUpKey(includeTextBox,includeImg,lineCount,repeat);
    }
    
    /**
     * The overloads from here down omit repeat or lineCount and call the full public overload with
     * 0 in its place. For example, pressDownKey(true, false, 3) becomes pressDownKey(true, false,
     * 3, 0) and then JNI_pressDownKey(true, false, 3, 0). The call is virtual, so a subclass that
     * overrides the full overload also changes these short forms.
     */
    @Override
    public boolean pressDownKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressDownKey(includeTextBox,includeImg,lineCount,0);
    }

    @Override
    public boolean pressLeftDownKey(boolean includeTextBox,
            boolean includeImg, int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // The short diagonal forms follow the same pattern and return whatever the four-argument
        // diagonal overload returns.
        return pressLeftDownKey(includeTextBox,includeImg,lineCount,0);
    }

    @Override
    public boolean pressLeftKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressLeftKey(includeTextBox,includeImg,lineCount,0);
    }

    @Override
    public boolean pressLeftUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressLeftUpKey(includeTextBox,includeImg,lineCount,0);
    }


    /**
     * Line, page, slide and index keys have no repeat, so their two-argument forms default
     * lineCount instead. For example, pressLineDownKey(a, b) becomes pressLineDownKey(a, b, 0) and
     * then JNI_pressLineDownKey(a, b, 0).
     */
    @Override
    public boolean pressLineDownKey(boolean includeTextBox, boolean includeImg)
                                                    throws IllegalStateException,IllegalArgumentException, RuntimeException {
        return pressLineDownKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressLineUpKey(boolean includeTextBox, boolean includeImg)
                                                    throws IllegalStateException,IllegalArgumentException, RuntimeException {
        return pressLineUpKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressNextIndexKey(boolean includeTextBox,
            boolean includeImg) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressNextIndexKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressPageDownKey(boolean includeTextBox, boolean includeImg)
                                                    throws IllegalStateException,IllegalArgumentException, RuntimeException {
        return pressPageDownKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressPageUpKey(boolean includeTextBox, boolean includeImg)
                                                    throws IllegalStateException,IllegalArgumentException, RuntimeException {
        return pressPageUpKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressPrevIndexKey(boolean includeTextBox,
            boolean includeImg) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressPrevIndexKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressRightDownKey(boolean includeTextBox,
            boolean includeImg, int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressRightDownKey(includeTextBox,includeImg,lineCount, 0);
    }

    @Override
    public boolean pressRightKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // This short form reaches JNI_pressRigthKey through the four-argument pressRightKey.
        return pressRightKey(includeTextBox,includeImg,lineCount,0);
    }

    @Override
    public boolean pressRightUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressRightUpKey(includeTextBox,includeImg,lineCount,0);
    }

    @Override
    public boolean pressSlideDownKey(boolean includeTextBox, boolean includeImg)
                                                    throws IllegalStateException,IllegalArgumentException, RuntimeException {
        return pressSlideDownKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressSlideUpKey(boolean includeTextBox, boolean includeImg)
                                                    throws IllegalStateException,IllegalArgumentException, RuntimeException {
        return pressSlideUpKey(includeTextBox,includeImg,0);
    }

    @Override
    public boolean pressUpKey(boolean includeTextBox, boolean includeImg,
            int lineCount) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        return pressUpKey(includeTextBox,includeImg,lineCount,0);
    }

    @Override
    public EventExecInfo getEnterKeyEvent() throws IllegalStateException,
            RuntimeException {
        // 常に null を返す
        return null;
    }
}
