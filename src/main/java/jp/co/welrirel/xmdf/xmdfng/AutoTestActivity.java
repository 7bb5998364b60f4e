/*
 * Records each handled key, touch and trackball event into text files under /sdcard for automated
 * viewer tests. selectContentAndGetMarkerID reads the launching Intent. With OpenDialog it shows a
 * content picker, and the chosen item restarts the activity in log mode. Otherwise it opens
 * ContentID, may insert a bookmark, saves the current viewer settings and may apply new ones from
 * extras. In log mode, events go to a replay script (.txt) and an answer.log; otherwise they go to
 * result.log, with the current bookmark and settings written around them. finishLogMode runs once
 * per instance (from HOME, back or onPause), closes the writers and restores the saved settings.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Hashtable;

import jp.co.welrirel.android.xmdf.FontInfoManager;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.uiparts.commondialog.CommonDialogs;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkInfo;
import jp.co.welrirel.xmdf.xmdfng.util.BookmarkManager;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

/**
 * 自動テスト用のビューワプログラムベースクラス. 本クラスはテスト自動化のため、 override可能なように修飾子を指定することがある。
 */

public class AutoTestActivity extends XmdfUIActivity
    implements DialogInterface.OnClickListener,
    DialogInterface.OnCancelListener {

    /**
     * Maps the supported key codes to the names written after "SendKey:"; dispatchKeyEvent logs
     * only keys found here, and HOME is handled before this table is consulted.
     */
    static Hashtable<Integer, String> sKeycodes = new Hashtable<Integer, String>();
    static
    {
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_UP),    "KEYCODE_DPAD_UP");
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_DOWN),  "KEYCODE_DPAD_DOWN");
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_LEFT),  "KEYCODE_DPAD_LEFT");
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT), "KEYCODE_DPAD_RIGHT");
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_DPAD_CENTER), "KEYCODE_DPAD_CENTER");
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_ENTER),      "KEYCODE_ENTER");
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_HOME),       "KEYCODE_HOME");
        sKeycodes.put(Integer.valueOf(KeyEvent.KEYCODE_BACK),       "KEYCODE_BACK");
    }

    /**
     * Keyed by the raw getAction() value, so pointer-index bits are part of the key; only the
     * listed down, move and up combinations are recorded, and any other action value is rejected
     * by writeMotionEventToFile.
     */
    static Hashtable<Integer, String> sTouchEvents = new Hashtable<Integer, String>();
    static {
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_DOWN), "SendTouchDown");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_MOVE), "SendTouchMove");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_UP), "SendTouchUp");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_POINTER_DOWN), "SendTouchDown");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_POINTER_UP), "SendTouchUp");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_POINTER_2_DOWN), "SendTouchDown");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_POINTER_2_UP), "SendTouchUp");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_POINTER_3_DOWN), "SendTouchDown");
        sTouchEvents.put(Integer.valueOf(MotionEvent.ACTION_POINTER_3_UP), "SendTouchUp");
    }

    /**
     * ログモードを終了済みかどうか
     */
    boolean mIsClosed = false;
    /**
     * 設定保存済みかどうか
     */
    boolean mIsSettingSaved = false;
    /**
     * 退避のためのビューワ設定。縦書き
     */
    boolean mSavedOrientation = true;
    /**
     * 退避のためのビューワ設定。文字サイズ
     */
    int mSavedFontsize = 20;
    /**
     * 退避のためのビューワ設定。フォント種別
     */
    int mSavedFontindex = 1;
    /**
     * 退避のためのビューワ設定。ルビ表示
     */
    boolean mSavedRubyflag = false;
    /**
     * 退避のためのビューワ設定。画像サイズ
     */
    int mSavedPicturesize = 1;
    /**
     * 退避のためのビューワ設定。表示色
     */
    int mSavedViewcolor = 0;
    /**
     * 退避のためのビューワ設定。太字
     */
    boolean mSavedBoldflag = false;
    /**
     * 退避のためのビューワ設定。スムージング
     */
    boolean mSavedSmoothflag = true;
    /**
     * Result Writer
     */
    BufferedWriter mResultWriter = null;

    /**
     * Log取得、モードかどうか
     */
    boolean mIsLogWriteMode = false;
    /**
     * Log Writer
     */
    BufferedWriter mLogWriter = null;
    /**
     * Answer Writer
     */
    BufferedWriter mAnswerWriter = null;
    /**
     * 前回イベントの時刻
     */
    long mCurrentTimeMillis = 0;
    /**
     * 最初のログかどうか
     */
    boolean mIsFirstLog = false;

    /**
     * Set from the OpenDialog extra in selectContentAndGetMarkerID and cleared by finishLogMode.
     */
    boolean mOpenedDialogFlg = false;

    /**
     * Filled only in picker mode; onClick indexes it with the chosen row, so its order must match
     * mAllContentsArray.
     */
    ContentItem[] mItemArray = null;

    /**
     * Display names shown in the picker, built in the same order as mItemArray so that a row index
     * maps back to the right content.
     */
    String[] mAllContentsArray = null;

    /**
     * AutoBookMarkのStringに変換する
     * @param bookMark bookMark
     */
    private String changeAutoBookmarkToString(BookmarkInfo bookMark) {
        // Produces one space-separated key=value line, for example "ViewID=3 FlowIndex=0
        // StartOffset=10 ... CurrentPosition=12", which writeStrAndSettingToFile puts before the
        // settings text.
        String strBookMark = "";
        strBookMark += "ViewID=" + bookMark.getViewId() + " ";
        strBookMark += "FlowIndex=" + bookMark.getFlowIndex() + " ";
        strBookMark += "StartOffset=" + bookMark.getStartOffset() + " ";
        strBookMark += "EndOffset=" + bookMark.getEndOffset() + " ";
        strBookMark += "Position=" + bookMark.getPosition() + " ";
        strBookMark += "PageNumber=" + bookMark.getPageNumber() + " ";
        strBookMark += "CurrentPosition=" + bookMark.getCurrentPosition();
        return strBookMark;
    }

    /**
     * インテントをAutoBookMarkに変換する
     */
    private BookmarkInfo changeIntentToAutoBookmark() {
        // Builds a bookmark of kind 4 from whichever position extras are present; absent extras
        // leave the BookmarkInfo fields as they were after construction.
        BookmarkInfo bookMark = new BookmarkInfo();
        bookMark.setKind(4);
        if (getIntent().hasExtra("ViewID")) {
            bookMark.setViewId(getIntent().getIntExtra("ViewID", -1));
        }
        if (getIntent().hasExtra("FlowIndex")) {
            bookMark.setFlowIndex(getIntent().getIntExtra("FlowIndex", -1));
        }
        if (getIntent().hasExtra("StartOffset")) {
            bookMark.setStartOffset(getIntent().getIntExtra("StartOffset", -1));
        }
        if (getIntent().hasExtra("EndOffset")) {
            bookMark.setEndOffset(getIntent().getIntExtra("EndOffset", -1));
        }
        if (getIntent().hasExtra("Position")) {
            bookMark.setPosition(getIntent().getIntExtra("Position", -1));
        }
        if (getIntent().hasExtra("PageNumber")) {
            // getIntExtra returns the default -1 when the extra was stored as a String, so this
            // falls back to the string form; an int extra whose value really is -1 also takes the
            // string path.
            int intPageNumber = getIntent().getIntExtra("PageNumber", -1);
            if (intPageNumber != -1) {
                bookMark.setPageNumber(String.valueOf(intPageNumber));
            } else {
                bookMark.setPageNumber(getIntent().getStringExtra("PageNumber"));
            }
        }
        if (getIntent().hasExtra("CurrentPosition")) {
            // Same int-or-string handling as PageNumber: an int extra is turned into its decimal
            // text, and anything else is read with getStringExtra.
            int intCurrentPosition = getIntent().getIntExtra("CurrentPosition", -1);
            if (intCurrentPosition != -1) {
                bookMark.setCurrentPosition(String.valueOf(intCurrentPosition));
            } else {
                bookMark.setCurrentPosition(getIntent().getStringExtra("CurrentPosition"));
            }
        }
        return bookMark;
    }

    /**
     * インテントをViewerSettingに変換する
     */
    private void changeIntentToViewerSetting() {
        // Each setting is applied only when its own extra exists. Boolean.valueOf(String) yields
        // true only for "true" (case ignored), so a missing or other value sets false.
        if (getIntent().hasExtra("CharacterOrientation")) {
            /** 縦書き */
            String strFlagV = getIntent().getStringExtra("CharacterOrientation");
            SettingsManager.getInstance().setVerticalWriting(Boolean.valueOf(strFlagV));
        }
        // If the extra exists but is not an int, the font size falls back to the device default
        // base size from FontInfoManager.
        if (getIntent().hasExtra("FontSize")) {
            /** 文字サイズ */
            SettingsManager.getInstance().setFontSize(
                getIntent().getIntExtra("FontSize",
                                        FontInfoManager
                                        .getDefaultBaseFontSize(getApplicationContext())));
        }
        if (getIntent().hasExtra("FontIndex")) {
            /** フォント種別 */
            SettingsManager.getInstance().setFontIndex(getIntent().getIntExtra("FontIndex", 1));
        }
        if (getIntent().hasExtra("RubyFlag")) {
            /** ルビ表示 */
            String strFlagO = getIntent().getStringExtra("RubyFlag");
            SettingsManager.getInstance().setRubyEnabled(Boolean.valueOf(strFlagO));
        }
        if (getIntent().hasExtra("PictureSize")) {
            /** 画像サイズ */
            SettingsManager.getInstance().setPictureSize(getIntent().getIntExtra("PictureSize", 1));
        }
        if (getIntent().hasExtra("ViewColor")) {
            /** 表示色 */
            SettingsManager.getInstance().setViewColor(getIntent().getIntExtra("ViewColor", 0));
        }
        if (getIntent().hasExtra("BoldFlag")) {
            /** 太字 */
            String strFlagT = getIntent().getStringExtra("BoldFlag");
            SettingsManager.getInstance().setBoldEnabled(Boolean.valueOf(strFlagT));
        }
        if (getIntent().hasExtra("SmoothFlag")) {
            /** スムージング */
            String strFlagS = getIntent().getStringExtra("SmoothFlag");
            SettingsManager.getInstance().setSmoothingEnabled(Boolean.valueOf(strFlagS));
        }
    }

    /**
     * ViewerSettingのStringに変換する
     */
    private String changeViewerSettingToString() {
        // Reads all eight settings from SettingsManager at call time, so the text shows the state
        // when the line is written, for example "CharacterOrientation=true FontSize=20 ...
        // SmoothFlag=true".
        String strViewerSetting = "";
        /** 縦書き */
        boolean bOrientation = SettingsManager.getInstance().isVerticalWriting();
        /** 文字サイズ */
        int intFontsize = SettingsManager.getInstance().getFontSize();
        /** フォント種別 */
        int intFontindex = SettingsManager.getInstance().getFontIndex();
        /** ルビ表示 */
        boolean bRubyflag = SettingsManager.getInstance().isRubyEnabled();
        /** 画像サイズ */
        int intPicturesize = SettingsManager.getInstance().getPictureSize();
        /** 表示色 */
        int intViewcolor = SettingsManager.getInstance().getViewColor();
        /** 太字 */
        boolean bBoldflag = SettingsManager.getInstance().isBoldEnabled();
        /** スムージング */
        boolean bSmoothflag = SettingsManager.getInstance().isSmoothingEnabled();

        strViewerSetting += "CharacterOrientation=" + bOrientation + " ";
        strViewerSetting += "FontSize=" + intFontsize + " ";
        strViewerSetting += "FontIndex=" + intFontindex + " ";
        strViewerSetting += "RubyFlag=" + bRubyflag + " ";
        strViewerSetting += "PictureSize=" + intPicturesize + " ";
        strViewerSetting += "ViewColor=" + intViewcolor + " ";
        strViewerSetting += "BoldFlag=" + bBoldflag + " ";
        strViewerSetting += "SmoothFlag=" + bSmoothflag;
        return strViewerSetting;
    }

    /**
     * 終了する
     */
    private void finishLogMode() {
        // Guard so the writers are closed and settings restored at most once per instance, even
        // though HOME, back and onPause all call this method.
        if (mIsClosed) {
            return;
        }

        // Clearing the mode first sends later events to the result branch; with mResultWriter
        // nulled below, they only produce an error log line.
        mIsLogWriteMode = false;
        mOpenedDialogFlg = false;
        DebugLog.logInfo("AutoTestActivity *****Finish LogMode*****\n");

        // The script file gets no closing line; only the answer and result files receive a
        // trailing bookmark and settings line before closing.
        if (mLogWriter != null) {
            try {
                mLogWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mAnswerWriter != null) {
            try {
                // Empty body text with bIsLast true writes just the final bookmark and settings
                // line, recording the state at the end of the run.
                writeStrAndSettingToFile(mAnswerWriter, "", false, true);
                mAnswerWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mResultWriter != null) {
            try {
                writeStrAndSettingToFile(mResultWriter, "", false, true);
                mResultWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Nulling the writers after closing keeps any later writeStrAndSettingToFile call from
        // touching a closed stream.
        mLogWriter = null;
        mAnswerWriter = null;
        mResultWriter = null;

        // The settings are restored last, after the closing lines have recorded the test-time
        // settings.
        mIsClosed = true;
        restoreViewerSetting();
    }

    /**
     * ログファイル名を作る
     * @return ログファイル名
     */
    private String makeLogFilename(String strContentsPath, String suffix) {
        // コンテンツ名の取り出し
        String filename = strContentsPath
                .substring(strContentsPath.lastIndexOf('/') + 1, strContentsPath.length());
        // Splits the base name at its last dot, for example "/books/novel.txt" gives title "novel"
        // and extension "txt".
        final String extension = filename.substring(filename.lastIndexOf('.') + 1, filename.length());
        final String titleName = filename.substring(0, filename.lastIndexOf('.'));
        // Text sources get "_txt" in their name, for example suffix "answer.log" makes
        // "/sdcard/novel_txt.answer.log", while "book.dat" makes "/sdcard/book.answer.log".
        if (extension.equalsIgnoreCase("txt")) {
            filename = "/sdcard/" + titleName + "_txt." + suffix;
        } else {
            filename = "/sdcard/" + titleName + "." + suffix;
        }
        DebugLog.logInfo("AutoTestActivity LogFilename = " + filename + "\n");
        return filename;
    }

    /**
     * 退避とったテンポラリ値で復帰させる.
     * その後、mIsSettingSavedをfalseにする。
     */
    private void restoreViewerSetting() {

        // Acts only after saveViewerSetting has run, so the field defaults are never written back
        // to SettingsManager.
        if (mIsSettingSaved) {
            SettingsManager.getInstance().setVerticalWriting(mSavedOrientation);
            SettingsManager.getInstance().setFontSize(mSavedFontsize);
            SettingsManager.getInstance().setFontIndex(mSavedFontindex);
            SettingsManager.getInstance().setRubyEnabled(mSavedRubyflag);
            SettingsManager.getInstance().setPictureSize(mSavedPicturesize);
            SettingsManager.getInstance().setViewColor(mSavedViewcolor);
            SettingsManager.getInstance().setBoldEnabled(mSavedBoldflag);
            SettingsManager.getInstance().setSmoothingEnabled(mSavedSmoothflag);
        }

        // 状態を元に戻す。
        mIsSettingSaved = false;
    }

    /**
     * 現状のViewerの設定値を全て退避する
     */
    private void saveViewerSetting() {
        /** 縦書き */
        mSavedOrientation = SettingsManager.getInstance().isVerticalWriting();
        /** 文字サイズ */
        mSavedFontsize = SettingsManager.getInstance().getFontSize();
        /** フォント種別 */
        mSavedFontindex = SettingsManager.getInstance().getFontIndex();
        /** ルビ表示 */
        mSavedRubyflag = SettingsManager.getInstance().isRubyEnabled();
        /** 画像サイズ */
        mSavedPicturesize = SettingsManager.getInstance().getPictureSize();
        /** 表示色 */
        mSavedViewcolor = SettingsManager.getInstance().getViewColor();
        /** 太字 */
        mSavedBoldflag = SettingsManager.getInstance().isBoldEnabled();
        /** スムージング */
        mSavedSmoothflag = SettingsManager.getInstance().isSmoothingEnabled();

        // 状態を保存したってフラグを立てる。
        mIsSettingSaved = true;
    }

    /**
     * MotionEventをテキストログファイルに書き出す
     * @param mv mv
     */
    private void writeMotionEventToFile(MotionEvent mv) {
        // An action value missing from sTouchEvents is logged as unsupported and nothing is
        // written, and the wait clock is not advanced.
        if (sTouchEvents.get(Integer.valueOf(mv.getAction())) == null) {
            DebugLog.logError("AutoTestActivity !!!Not support:"
                + mv.getAction() + "!!!\n");
        } else {
            long diffMillis;
            final long nextMillis = System.currentTimeMillis();
            // The wait is the time since the previous recorded event; a zero difference is raised
            // to 1, for example two events both at 1000 ms give "Wait:1".
            diffMillis = nextMillis - mCurrentTimeMillis;
            if (diffMillis == 0) {
                diffMillis = 1;
            }
            mCurrentTimeMillis = nextMillis;
            final int event = mv.getAction();
            String strWaitAndTouchPoint = sTouchEvents.get(Integer
                .valueOf(event)) + ":";
            // All pointers go on one line, for example a two-finger move writes
            // "SendTouchMove:120,300 400,310 ".
            final int pnum = mv.getPointerCount();
            for (int i = 0; i < pnum; i++) {
                final int x, y;
                x = (int) mv.getX(i);
                y = (int) mv.getY(i);
                strWaitAndTouchPoint += x + "," + y + " ";
                DebugLog.logInfo("AutoTestActivity" + " pointer" + i + ":("
                    + x + "," + y + ")\n");
            }
            strWaitAndTouchPoint += "\n";
            // The else branch also covers log mode when a log or answer writer failed to open;
            // mResultWriter is then null and only an error is logged.
            if (mIsLogWriteMode && mLogWriter != null && mAnswerWriter != null) {
                // A header line goes before the first Wait only while mIsFirstLog is set, so it
                // follows the "ExecCmd:" text written without a newline at setup.
                writeStrAndSettingToFile(mLogWriter, "Wait:" + diffMillis
                    + "\n", mIsFirstLog, false);
                writeStrAndSettingToFile(mLogWriter, strWaitAndTouchPoint, false, false);
                // KeyEvent.ACTION_DOWN and MotionEvent.ACTION_DOWN are both 0, so the answer and
                // result files get a state header only before a primary-pointer down event.
                writeStrAndSettingToFile(mAnswerWriter, strWaitAndTouchPoint,
                    (event == KeyEvent.ACTION_DOWN ? true : false), false);
            } else {
                writeStrAndSettingToFile(mResultWriter, strWaitAndTouchPoint,
                    (event == KeyEvent.ACTION_DOWN ? true : false), false);
            }
            mIsFirstLog = false;
        }
    }

    /**
     * Bookmarkを取得し、Log内容と一緒にファイルに書く
     * @param logWriter logWriter
     * @param strLog strLog
     */
    private void writeStrAndSettingToFile(BufferedWriter logWriter, String strLog, boolean bIsFirst, boolean bIsLast) {
        // A null writer is normal when a file failed to open or after finishLogMode; the event is
        // then dropped with an error log.
        if (logWriter == null) {
            DebugLog.logError("AutoTestActivity FAILED:writeStrAndBookmarkToFile\n");
            return;
        }

        BookmarkInfo bookmark = null;
        // Any exception from getCurrentPosition is swallowed and leaves the bookmark text empty,
        // so the settings are still written.
        try {
            bookmark = getCurrentPosition();
        } catch (Exception e) {
            // DO NOTHING
        }

        String strBookmark = (bookmark != null ? changeAutoBookmarkToString(bookmark) : "");
        String strViewerSetting = changeViewerSettingToString();

        // Output order is fixed: an optional header line, then the body, then an optional trailing
        // line. Both state lines hold the same snapshot taken above.
        if (bIsFirst) {
            try {
                logWriter.write(strBookmark + " " + strViewerSetting + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (strLog != null && strLog.length() != 0) {
            try {
                logWriter.write(strLog);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (bIsLast) {
            try {
                logWriter.write(strBookmark + " " + strViewerSetting + "\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        DebugLog.logInfo("AutoTestActivity " + "dispatchKeyEvent\n");

        // Only key-up events are recorded, so each press appears once; every event is still passed
        // to the superclass below.
        if (event.getAction() != KeyEvent.ACTION_UP) {
            DebugLog.logInfo("AutoTestActivity " + "!!!Not an UP event!!!\n");
        } else {
            final int pressedKeyCode = event.getKeyCode();
            // A HOME key-up ends logging before it is dispatched; the key itself is not written to
            // any file.
            if (pressedKeyCode == KeyEvent.KEYCODE_HOME) {
                finishLogMode();
                DebugLog.logInfo("AutoTestActivity !!!DeskKey Pressed!!!\n");
            } else if (sKeycodes.get(Integer.valueOf(pressedKeyCode)) == null) {
                DebugLog.logInfo("AutoTestActivity !!!Not support:"
                    + pressedKeyCode + "!!!\n");
            } else {
                if (mIsLogWriteMode && mLogWriter != null
                    && mAnswerWriter != null) {
                    final long nextMillis = System.currentTimeMillis();
                    // Unlike touches, this wait is not raised from 0 to 1. The clock is advanced
                    // only after all three writes.
                    writeStrAndSettingToFile(mLogWriter, "Wait:"
                        + (nextMillis - mCurrentTimeMillis) + "\n", mIsFirstLog, false);
                    writeStrAndSettingToFile(mLogWriter, "SendKey:"
                        + sKeycodes.get(Integer.valueOf(pressedKeyCode))
                        + "\n", false, false);
                    // The answer file gets a header for every key, and because logging runs before
                    // super.dispatchKeyEvent, the bookmark is the position before the key takes
                    // effect.
                    writeStrAndSettingToFile(mAnswerWriter, "SendKey:"
                        + sKeycodes.get(Integer.valueOf(pressedKeyCode))
                        + "\n", true, false);
                    mCurrentTimeMillis = nextMillis;
                } else {
                    writeStrAndSettingToFile(mResultWriter, "SendKey:"
                        + sKeycodes.get(Integer.valueOf(pressedKeyCode))
                        + "\n", true, false);
                }
                // Cleared after the first recorded key so that later Wait lines get no header.
                mIsFirstLog = false;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent mv) {
        DebugLog.logInfo("AutoTestActivity " + "dispatchTouchEvent\n");
        DebugLog.logInfo("AutoTestActivity " + "pointer kind="
            + sTouchEvents.get(Integer.valueOf(mv.getAction()))
            + "\n");
        DebugLog.logInfo("AutoTestActivity " + "pointer num="
            + mv.getPointerCount() + "\n");
        writeMotionEventToFile(mv);
        // Recording happens before dispatch, so the bookmark in any header describes the position
        // before this touch is handled.
        return super.dispatchTouchEvent(mv);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        DebugLog.logInfo("AutoTestActivity " + "dispatchTrackballEvent\n");
        DebugLog.logInfo("AutoTestActivity " + "pointer kind="
            + sTouchEvents.get(Integer.valueOf(event.getAction()))
            + "\n");
        DebugLog.logInfo("AutoTestActivity " + "pointer num="
            + event.getPointerCount() + "\n");
        // Trackball events use the same action table and writer as touches, so their action values
        // must match the touch table entries to be recorded.
        writeMotionEventToFile(event);
        return super.dispatchTrackballEvent(event);
    }

    /**
     * Sets up the content and test logs from the Intent and gets the marker ID.
     * @return マーカーID, "" if there is none, or null if there is no content to open.
     */
    @Override
    protected String selectContentAndGetMarkerID() {
        // Picker mode shows a dialog and returns at once; log files, bookmark insertion and
        // settings are handled only when onClick restarts with ContentID set.
        mOpenedDialogFlg = getIntent().getBooleanExtra("OpenDialog", false);
        if (mOpenedDialogFlg) {
            mItemArray = ContentQueries.listAllContents(this.getBaseContext());
            if (mItemArray == null) {
                // コンテンツがない
                DebugLog.logError("AutoTestActivity *** contents not found!!! ***\n");
                finish();
                return null;
            }

            mAllContentsArray = new String[mItemArray.length];
            for (int i = 0; i < mItemArray.length; i++) {
                mAllContentsArray[i] = mItemArray[i].getDisplayName();
            }
            final AlertDialog.Builder builder =
                new CommonDialogs.CommonDialogBuilder(this);
            builder.setItems(mAllContentsArray, this);
            builder.setOnCancelListener(this);
            builder.show();
            // A current path is set to the first listed item while the dialog is open, and "" is
            // returned, meaning no marker.
            ViewerContext.getInstance().setCurrentPath(mItemArray[0].getContentId());
            return "";
        }

        mIsLogWriteMode = getIntent().getBooleanExtra("LogMode", false);
        // Starts the wait clock, so the first recorded Wait measures from content setup.
        mCurrentTimeMillis = System.currentTimeMillis();
        DebugLog.logInfo("AutoTestActivity LogMode = " + mIsLogWriteMode + "\n");

        // ここから本来の処理。
        final String contentsID = getIntent().getStringExtra("ContentID");
        // Without ContentID, null is returned before any settings are saved or files opened.
        if (contentsID == null) {
            // コンテンツIDなし
            return null;
        } else {
            ViewerContext.getInstance().setCurrentPath(contentsID);
        }

        // 途中で自動テスト用自動ブックマークを入れる
        if (getIntent().hasExtra("ViewID")) {
            // 自動ブックマーク情報の取り出し
            final BookmarkInfo bmInfo = changeIntentToAutoBookmark();
            // The bookmark goes into the database before the content is opened, so the viewer can
            // find it when it loads.
            final InfoEntry dbRecord = BookmarkManager.toDbRecord(bmInfo);
            final boolean result =
                BookmarkDao.insert(getApplicationContext(), dbRecord);
            if (!result) {
                DebugLog.logError("AutoTestActivity " + "*** insert autobookmark failed!! ***\n");
            }
        }

        /*=================================================
         * ここで退避を行う場所
         *=================================================*/
        saveViewerSetting();

        // All setting extras are applied only when CharacterOrientation is present; other setting
        // extras alone are ignored.
        if (getIntent().hasExtra("CharacterOrientation")) {
            changeIntentToViewerSetting();
        }

        ContentItem contentItem =
            ContentQueries.getContent(this.getApplicationContext(), contentsID);
        // On lookup failure the activity finishes, but the settings saved above stay marked as
        // saved until finishLogMode restores them.
        if (contentItem == null) {
            DebugLog.logError("AutoTestActivity " + "*** getContentsInfo failed!!! ***\n");
            finish();
            return null;
        }

        if (mIsLogWriteMode) {
            final String logfilename = makeLogFilename(contentItem.getFilePath(), "txt");
            // answer.logつくる
            final String ansfilename = makeLogFilename(contentItem.getFilePath(), "answer.log");
            try {
                mLogWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(logfilename, false)));
                mAnswerWriter = new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(ansfilename, false)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // Makes the first recorded event write its state header right after the ExecCmd text.
            mIsFirstLog = true;
            if (mLogWriter != null) {
                try {
                    // Starts the replay script with the launch command; the trailing space and
                    // missing newline let the first header complete this line.
                    mLogWriter
                    .write("ExecCmd:am -n jp.co.welrirel.xmdf.xmdfng.AutoTestActivity "
                        + "ContentID=" + contentsID + " ");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            final String resultFileName = makeLogFilename(contentItem.getFilePath(),
                "result.log");
            try {
                // Outside log mode only result.log is opened; a failure leaves mResultWriter null
                // and events are then dropped with an error log.
                mResultWriter = new BufferedWriter(
                    new OutputStreamWriter(
                        new FileOutputStream(resultFileName, false)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        // A missing MARKER_ID gives "". null is returned only when there is no content to open.
        String markerID = getIntent().getStringExtra("MARKER_ID");
        // A missing MARKER_ID becomes "", telling the caller to open without a marker.
        if (markerID == null) {
            // マーカーなし
            return "";
        }

        return markerID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Logging is closed and settings restored before the superclass handles back, which may
        // finish the activity.
        finishLogMode();
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the picker ends the activity without opening any content.
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(DialogInterface arg0, int which) {
        final Intent intent;
        intent = getIntent();
        // The chosen row's content ID replaces ContentID. LogMode is forced to true, so a picked
        // item always starts with script and answer logging.
        String contentsName = mItemArray[which].getContentId();
        intent.removeExtra("ContentID");
        // Removing OpenDialog keeps the restarted instance from showing the picker again.
        intent.removeExtra("OpenDialog");
        intent.putExtra("ContentID", contentsName);
        intent.putExtra("LogMode", true);
        // The current instance is finished and the same Intent is started again.
        // selectContentAndGetMarkerID then runs afresh with the new extras.
        this.finish();
        startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // Runs on each pause, so after the first pause this instance no longer logs; events after
        // a resume are dropped with error logs.
        finishLogMode();
        super.onPause();
    }

}
