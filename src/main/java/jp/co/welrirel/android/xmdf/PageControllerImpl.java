/*
 * Implements PageController by passing each navigation call, with its arguments unchanged, to a
 * native method in the library that LoadLibraryHelper loads, and returns the native result where
 * there is one. The static initializer makes sure that library is loaded when the class is
 * initialized.
 */
package jp.co.welrirel.android.xmdf;

public class PageControllerImpl implements PageController {

    static {
        LoadLibraryHelper.xmdfLoadLibrary();
    }
    
    /**
     * JNI binds these declarations by name and signature; changing either breaks the call with
     * UnsatisfiedLinkError.
     */
    private native boolean JNI_checkTurnBackward();
    private native boolean JNI_checkTurnForward();
    private native void JNI_jumpByBlockNo(int blockNo);
    private native void JNI_jumpByCell(int cell);
    private native void JNI_jumpByIndex(int index, int offset, boolean nexFlowFlag, boolean firstFlowFlag);
    private native void JNI_jumpByRate(int rate);
    private native void JNI_jumpToBookMark(BookMark mark);
    private native void JNI_jumpToEnd();
    private native void JNI_jumpToTop();
    private native void JNI_nextHistory();
    private native void JNI_prevHistory();

    private long heapPtr;

    // コンストラクタ
    public PageControllerImpl(long heapPtr) {
        this.heapPtr = heapPtr;
    }
    
    @Override
    public boolean hasBackwardPage() throws IllegalStateException, RuntimeException {
        return JNI_checkTurnBackward();
    }

    @Override
    public boolean hasForwardPage() throws IllegalStateException, RuntimeException {
        return JNI_checkTurnForward();
    }

    @Override
    public void jumpByBlockNo(int blockNo) throws RuntimeException {
        JNI_jumpByBlockNo(blockNo);
    }

    @Override
    public void jumpByCell(int cell) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        JNI_jumpByCell(cell);
    }

    @Override
    public void jumpByIndex(int index, int offset, boolean nextFlowFlag, boolean firstFlowFlag)
            throws IllegalStateException, IllegalArgumentException,
            RuntimeException {
        // The arguments keep their order: the interface's forw arrives as nextFlowFlag and revr as
        // firstFlowFlag. All four then go to native code with no range checks.
        JNI_jumpByIndex(index, offset, nextFlowFlag, firstFlowFlag);
    }

    @Override
    public void jumpByRate(int rate) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        JNI_jumpByRate(rate);
    }

    @Override
    public void jumpToBookMark(BookMark mark) throws IllegalStateException,
            IllegalArgumentException, RuntimeException {
        // The BookMark object goes to native code as it is; Java does not check it for null.
        JNI_jumpToBookMark(mark);
    }

    @Override
    public void jumpToEnd() throws IllegalStateException, RuntimeException {
        JNI_jumpToEnd();
    }

    @Override
    public void jumpToTop() throws IllegalStateException, RuntimeException {
        JNI_jumpToTop();
    }

    @Override
    public void nextHistory() throws IllegalStateException, RuntimeException {
        JNI_nextHistory();
    }

    @Override
    public void prevHistory() throws IllegalStateException, RuntimeException {
        JNI_prevHistory();
    }

}
