/*
 * Keeps one shared font state for text layout: it turns a font name into Android Typeface objects,
 * shrinks a requested text size until the measured line height fits it, and records a baseline for
 * that size. Both results are cached per size in arrays indexed 8 to 256. Built-in font files are
 * loaded once from a fonts folder on external storage, and any other name gets the platform
 * default. Per-character offsets come from the inner FontShiftSet, which keeps one FontEntry per
 * requested name. fontLockStart freezes the current font and caches until fontLockEnd is called.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.welrirel.bsfw.utils.ExternalStorage;
import jp.co.welrirel.xmdf.xmdfng.db.SettingsManager;

/**
 *
 * フォント管理クラス
 *
 *
 */
public class XmdfFontInfo {

    /** アルフィオスフォント */
    public static final String ALFIOS_NAME = "alfios_r3.otf";

    /** OpenSansフォント */
    public static final  String OPENSANS_NAME = "opensans-regular.ttf";
    /** 和文ゴシックフォント */
    public static final  String IPAG_NAME = "ipag.ttf";
    /** 和文明朝フォント */
    public static final  String IPAM_NAME = "aokin-mincho.ttf";
    /** 欧文ゴシックフォント */
    public static final  String IPAPG_NAME = "GothicP_Latin.ttf";
    /** 欧文明朝フォント */
    public static final  String IPAPM_NAME = "MinchoP_Latin.ttf";

    /** 和文ゴシックフォントファミリ */
    public static final  String IPAG_FAMILY_NAME = "sans-serif";
    /** 和文明朝フォントファミリ */
    public static final  String IPAM_FAMILY_NAME = "serif";

    /** 半角とみなされる文字コード */
    public static final int HALF_SIZE_CHAR_CODE = 0x24F;

    /** フォントサイズを調整する最大回数 */
    private static final int FONT_REVISE_MAX_CONT = 255;
    /** フォントサイズの調整用配列の初期化値 */
    private static final int FONT_SIZE_LIST_INIT = -1;
    /** フォントサイズの調整用配列の要素数 */
    private static final int FONT_SIZE_LIST_NUM = 257;
    /** フォントサイズの最小値 */
    private static final int MIN_FONT_SIZE = 8;
    /** フォントサイズの最大値 */
    private static final int MAX_FONT_SIZE = 256;

    /** 微調整値管理 */
    private FontShiftSet mFontFileSetList;

    /** フォントサイズの調整用配列 */
    private int[] mReviseFontSizeList = new int[FONT_SIZE_LIST_NUM];
    /** フォントベースライン調整用配列 */
    private float[] mBaseLineList = new float[FONT_SIZE_LIST_NUM];

    /**
     * Font name currently chosen in the reader settings, read from SettingsManager at construction
     * and on init. FontEntry uses it in place of a requested name that SettingsManager cannot
     * supply typefaces for.
     */
    private String mToolSettingFontName = "";

    /** 現在設定されているフォント名 */
    private String mSettingFontName = "";
    /** 現在設定されているフォントファイル */
    private Typeface[] mSettingTypeface = null;

    /** Paintインスタンス */
    private Paint mPaint;

    /** メトリック */
    private Paint.FontMetrics mMetrics;

    /** 微調整の時の調整値 */
    private int mFontReviseSize;
    /** カウンター */
    private int mConter;
    /** ベースライン */
    private float mBaseLine;

    /** 更新フラグ */
    private boolean mFontUpdateFlag;

    /** インスタンス */
    private static XmdfFontInfo mInstance = new XmdfFontInfo();

    /**
     * Caches, per font name, whether SettingsManager returned typefaces for it, so each name is
     * queried once until init clears the map. False results are cached too.
     */
    private HashMap<String, Boolean> mUsableFontMap = new HashMap<String, Boolean>();

    /** フォントファイルパスリスト */
    String[] fontfilePaths = null;
    /** フォントファイルリスト */
    Typeface[] fontTypeface = null;

    /** フォント名リスト */
    String[] fontNameList = null;

    /**
     * コンストラクタ
     */
    private XmdfFontInfo() {
        // Size caches are filled with -1 before any lookup, and the typeface arrays start null so
        // getFontTypeface2 builds them on its first call.
        mFontFileSetList = new FontShiftSet();
        this.mPaint = new Paint();
        initSizeArray();
        clearTypeface();
        // Starting unlocked lets the first getReviseSize or getBaseLine call compute and store
        // values.
        this.mFontUpdateFlag = true;
        mPaint.setAntiAlias(true);
        this.mPaint.setTypeface(Typeface.DEFAULT);

        //リーダーで設定されているフォント名取得
        setToolSettingFontName();
    }

    /*
     * インスタンス取得
     */
    public static XmdfFontInfo getInstace() {
        // Returns the instance created in the static initializer; init resets that same object in
        // place rather than replacing it.
        return mInstance;
    }

    /**
     * インスタンスの状態を初期化する
     */
    public static void init(Context context) {
        // Resets caches in place: size and baseline arrays go back to -1, typeface arrays to null
        // (forcing the font files to be reloaded), shift entries and the usable-name map are
        // emptied, and the reader font name is re-read. The update flag and the Paint keep their
        // current values.
        if (mInstance == null) {
            mInstance = new XmdfFontInfo();
        } else {
            mInstance.initSizeArray();
            mInstance.clearTypeface();
            mInstance.mFontFileSetList.clearEntries();
            mInstance.mUsableFontMap.clear();
            mInstance.setToolSettingFontName();
        }
    }

    /**
     * Maps a font file name to a Typeface. On first use, or after clearTypeface, it builds three
     * parallel arrays: file paths under the external storage fonts folder, the matching file
     * names, and faces loaded from those files, plus a default face. Lookup is by exact file-name
     * match. Any other name, including null, falls through to index 6. For example "ipag.ttf" is
     * entry 3 and returns fontTypeface[3], while "arial.ttf" returns the default face.
     */
    public Typeface getFontTypeface2(String fontName) {
        if (fontfilePaths == null ||
                fontNameList == null ||
                fontTypeface == null) {

            // フォントの設定
            fontfilePaths = new String[] {
                    ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/fonts/" + IPAM_NAME,
                    ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/fonts/" + IPAPM_NAME,
                    ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/fonts/" + ALFIOS_NAME,
                    ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/fonts/" + IPAG_NAME,
                    ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/fonts/" + IPAPG_NAME,
                    ExternalStorage.getExternalStorageDirectory().getPath()
                            + "/SND/fonts/" + OPENSANS_NAME
            };

            // The order here must match fontfilePaths and fontTypeface, since position i links a
            // name to its loaded face.
            fontNameList = new String[] {
                    IPAM_NAME, IPAPM_NAME, ALFIOS_NAME, IPAG_NAME, IPAPG_NAME, OPENSANS_NAME
            };
            // Index 6 has no name in fontNameList and serves only as the fallback default face, so
            // this array has one more element than the name list.
            fontTypeface = new Typeface[] {
                    Typeface.createFromFile(fontfilePaths[0]),
                    Typeface.createFromFile(fontfilePaths[1]),
                    Typeface.createFromFile(fontfilePaths[2]),
                    Typeface.createFromFile(fontfilePaths[3]),
                    Typeface.createFromFile(fontfilePaths[4]),
                    Typeface.createFromFile(fontfilePaths[5]),
                    Typeface.create((String) null, Typeface.NORMAL),
            };
        }

        for (int i=0;i< fontNameList.length;i++){
            // Calling equals on the list entry means a null fontName simply never matches instead
            // of throwing.
            if (fontNameList[i].equals(fontName)) {
                return fontTypeface[i];
            }
        }
        // 該当なしの場合はデフォルトのタイプフェース
        return fontTypeface[6];
    }

    /** 指定フォント名に応じたタイプフェースを返す */
    public Typeface[] getTypeface(String fontName) {
        // Resolves the typeface for the name, unless updates are locked; in that case the
        // previously chosen array is returned unchanged. The result holds the face at index 0 and
        // null at index 1.
        upDateSettingFontName(fontName);

        return mSettingTypeface;
    }

    /** 微調整後のフォントサイズを返す
     * @param fontId
     * @param size
     */
    public int getReviseSize(String fontId, int size) {
    // Measures and caches the fitted size for this font and size if it is not cached yet, then
    // reads it back. Sizes are clamped to 8..256 for the cache index, so 4 and 8 share one slot.
    // While updates are locked, a size never measured reads back as -1.
    upDate(fontId, size);
    return getReviseFontSizeFromList(size);
    }

    /**
     * フォントの情報を更新  ※fontLockStart()がコールされるまでは、可能な限りメソッド内で処理する
     * @param str_fontId フォントID
     * @param size  フォントサイズ
     */
    private void upDate(String str_fontId, int size) {
        // 更新フラグがfalseの場合は処理をしない
        if (!this.mFontUpdateFlag) {
            return;
        }

        // Switching to a different name clears both size caches, so cached sizes always belong to
        // mSettingFontName.
        upDateSettingFontName(str_fontId);

        // Both caches are written together at the end. A value other than -1 in each therefore
        // means this size was already measured for the current font.
        if (getReviseFontSizeFromList(size) != FONT_SIZE_LIST_INIT &&
                getBaseLineFromList(size) != FONT_SIZE_LIST_INIT) {
            /*すでに更新され、サイズと文字種別が同じだったらなにもしない*/
            return;
        }


        // Typefaceが違う場合セットする
        Typeface tf = this.mPaint.getTypeface();
        // Only the face at index 0 is used for measuring. The reference comparison avoids setting
        // the same typeface again.
        if (tf != this.mSettingTypeface[0]) {
            this.mPaint.setTypeface(this.mSettingTypeface[0]);
        }

        // Fitting starts at the requested size and steps down by 1 until the line height (descent
        // minus ascent, minus leading) is no more than the requested size. Say size is 20 and the
        // metrics at 20 give ascent -19, descent 5 and leading 0: the height is 24, which is over
        // 20, so 19 is tried next, and so on until one fits. At most 255 sizes are tried, and the
        // result never drops below 1.
        this.mFontReviseSize = size;
        for (this.mConter = 0; this.mConter < FONT_REVISE_MAX_CONT;this.mConter++ ) {
            this.mPaint.setTextSize(this.mFontReviseSize);
            Paint.FontMetrics metrics = this.mPaint.getFontMetrics();
            // Kept in a field so the baseline step below reads the metrics of the last size tried.
            // The loop body always runs at least once, so this is set before it is read.
            this.mMetrics = metrics;
            // フォントの高さをチェックし、指定サイズに収まった場合はループから抜ける
            if (metrics.descent - metrics.ascent - metrics.leading <= size) {
                break;
            }
            this.mFontReviseSize--;
            // フォントサイズが0以下になった場合は1にしてループから抜ける
            if (this.mFontReviseSize <= 0) {
                this.mFontReviseSize = 1;
                break;
            }
        }

        // ベースラインの補正値を求める
        if (mMetrics.ascent < mMetrics.top) {
            // Both values are offsets above the baseline and usually negative. Taking top only
            // when ascent lies further up stores the larger of the two: ascent -19 with top -21
            // gives -19.
            mBaseLine = mMetrics.top;
        } else {
            mBaseLine = mMetrics.ascent;
        }

        // 調整後フォントサイズと、ベースラインを設定する。
        setReviseFontSizeToList(size, mFontReviseSize);
        // The cache is keyed by the requested size, not the fitted one, so the next call with the
        // same size returns immediately.
        setBaseLineToList(size, mBaseLine);
    }

    /**
     * Sets the current font name and typeface pair. It does nothing while locked, and returns
     * early when the name equals the current one and a typeface is already set. A null name never
     * takes that early return, so its default face is rebuilt on each call.
     */
    private void upDateSettingFontName(String setting_name) {
        // 更新フラグがfalseの場合は処理をしない
        if (!this.mFontUpdateFlag) {
            return;
        }
        if (setting_name != null &&
                setting_name.equals( mSettingFontName ) &&
                this.mSettingTypeface != null) {
            return;
        }

        //設定名が違っていた場合はSizeList初期化
        if (!TextUtils.equals( setting_name, mSettingFontName )){
            // TextUtils.equals treats two nulls as equal, so a repeated null name does not clear
            // the caches.
            mSettingFontName = setting_name;
            initSizeArray();
        }

        // Index 1 is always null here. Index 0 comes from getFontTypeface2, which gives the
        // default face for any name outside its list.
        this.mSettingTypeface = new Typeface[] {
            mInstance.getFontTypeface2(setting_name),
            null
        };
    }

    /**
     * 文字の表示位置の微調整値を返す
     * @param fontId
     * @param level フォントサイズ
     * @param moji_code 文字コード
     * @return  int[]
     */
    public int[] getShiftValue(String fontId, int level, char moji_code) {
        // Resolves the name first so the table lookup below uses mSettingFontName. While locked,
        // the name passed here is ignored and the locked font's table is used.
        upDateSettingFontName(fontId);

        // The returned array is a buffer shared by all calls, so a caller that needs to keep the
        // values must copy them before the next call.
        return mFontFileSetList.computeShift(mSettingFontName, level, moji_code);
    }

    /**
     * ベースラインを返す
     * @param fontId
     * @param size
     * @return float
     */
    public float getBaseLine(String fontId, int size) {
        // Same caching as getReviseSize, but returns the stored baseline for the clamped size: the
        // larger of the fitted size's ascent and top, or -1 if nothing was measured.
        upDate(fontId, size);
        return getBaseLineFromList(size);
    }


    /**
     * ピッチは固定化
     */
    public boolean getFontPitchFlag(String fontId) {
        // Returns true for every font id; the argument is not read.
        return true;
    }

    /**
     * フォント情報の更新を再開する
     */
    public void fontLockEnd() {
        // Resumes updates. Cached sizes stay valid, because they are cleared only when the font
        // name changes or init runs.
        this.mFontUpdateFlag = true;
    }

    /**
     * フォント情報を更新した上で、以降の更新を止める
     */
    public void fontLockStart(String fontId, int size) {
        // 更新を行う
        upDate(fontId, size);
        // 更新を止める
        this.mFontUpdateFlag = false;
    }
    /**
     * Name-only form of the lock: it sets the font and typeface but measures no size.
     * getReviseSize for an unmeasured size then returns -1 until fontLockEnd.
     */
    public void fontLockStart(String fontId) {
        upDateSettingFontName(fontId);
        this.mFontUpdateFlag = false;
    }


    /**
     * フォントリスト初期化
     */
    private void initSizeArray() {
        // FONT_SIZE_LIST_NUM is 257, so index 256 (the largest clamped size) is valid. Slots below
        // 8 are never used.
        for (int i = 0 ; i < FONT_SIZE_LIST_NUM ; i++) {
            this.mReviseFontSizeList[i] = FONT_SIZE_LIST_INIT;
            this.mBaseLineList[i] = (float)FONT_SIZE_LIST_INIT;
        }
    }

    /**
     * タイプフェースを初期化
     */
    private void clearTypeface() {
        // Nulling the three arrays makes the next getFontTypeface2 call reload every font file.
        this.mSettingTypeface = null;
        fontfilePaths = null;
        fontNameList = null;
        fontTypeface = null;
    }

    /**
     * 範囲チェック &フォントサイズ変換
     * @param size
     */
    private int checkFontIdxBounds(int size) {
        // 最小値未満の場合は最小のフォントサイズ
        // 最大値超の場合は最大のフォントサイズ
        if (size <= MAX_FONT_SIZE && size >= MIN_FONT_SIZE) {
            // Clamps to 8..256: 300 becomes 256, 3 becomes 8, and 12 stays 12.
            return size;
        } else {
            if (size < MIN_FONT_SIZE) {
                return MIN_FONT_SIZE;
            } else {
                return MAX_FONT_SIZE;
            }
        }
    }

    /**
     * 下位バイトと上位バイトから組み立てた文字コードがラテン系の文字かを判定する
     * @param low 下位バイト
     * @param high 上位バイト
     * @return boolean
     */
    public static boolean is_Latin(int low, int high) {
        // The shift binds tighter than |, so this is low | (high << 8); low 0x41 and high 0 give
        // 65 ('A'), which is accepted. The accepted codes are printable ASCII 32 to 126, the range
        // 160 to 383, the range 880 to 1279, the curly single and double quotes 8216 to 8222, and
        // the ellipsis 8230.
        int code = low | high << 8;
        return code >= 32 && code <= 126 || code >= 160 && code <= 255 || code >= 256 && code <= 383
                || code >= 880 && code <= 1023 || code >= 1024 && code <= 1279 || code == 8216 || code == 8217
                || code == 8220 || code == 8221 || code == 8218 || code == 8222 || code == 8230;
    }



    /**
     * 設定されている微調整された後のフォントサイズを返す
     * @param size
     */
    private int getReviseFontSizeFromList(int size) {
        // All four list accessors go through checkFontIdxBounds, so an out-of-range size reads and
        // writes the nearest end slot.
        return this.mReviseFontSizeList[checkFontIdxBounds(size)];
    }

    /**
     * 微調整された後のフォントサイズを設定する
     * @param size
     * @param revise_size
     */
    private void setReviseFontSizeToList(int size, int revise_size) {
        this.mReviseFontSizeList[checkFontIdxBounds(size)] = revise_size;
    }

    /**
     * 設定されているベースラインを返す
     * @param size
     */
    private float getBaseLineFromList(int size) {
        return this.mBaseLineList[checkFontIdxBounds(size)];
    }

    /**
     * ベースラインを設定する
     * @param size
     * @param base_line
     */
    private void setBaseLineToList(int size, float base_line) {
        this.mBaseLineList[checkFontIdxBounds(size)] = base_line;
    }

    private void setToolSettingFontName() {
        mToolSettingFontName = SettingsManager.getInstance().getCurrentName();
    }

    /**
     * True for exactly the five names that FontEntry.buildShiftTable builds non-empty tables for;
     * change both lists together. fontName must not be null, since equals is called on it.
     */
    public boolean hasShiftTable(String fontName) {
        return  fontName.equals("秀英横太明朝M0208J-MP") ||
                fontName.equals("秀英角ゴAかなL0208J-MP") ||
                fontName.equals("ＬＣ明朝ＭＰ") ||
                fontName.equals("ＬＣゴシックＭＰ") ||
                fontName.equals("見出しゴシック体 H");
    }

    /**
     * Takes a comma-separated list of candidates and returns the first one SettingsManager can
     * supply typefaces for. It returns null if none qualifies or the input is null or empty. For
     * "A,B" where only B has typefaces, A is queried and stored as false, then B is queried,
     * stored as true and returned. A second call reads only the map.
     */
    public String getUsableFontName(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }

        String[] fontNames = fontName.split(",");
        for (int i=0; i< fontNames.length;i++) {
            // A newly found usable name returns straight away, so later candidates are neither
            // queried nor cached.
            if (!mUsableFontMap.containsKey(fontNames[i])) {
                Typeface[] typefaces = SettingsManager.getInstance().getTypefaces(fontNames[i]);
                boolean exist = (typefaces != null);
                mUsableFontMap.put(fontNames[i], exist);
                if (exist) {
                    return fontNames[i];
                }
            } else {
                if (mUsableFontMap.get(fontNames[i])) {
                    return fontNames[i];
                }
            }
        }

        return null;
    }
    /**
     * Single-name form of the same cached check. FontEntry uses it to decide which name's shift
     * table applies.
     */
    private boolean IsUsableFontName(String fontName) {
        if (TextUtils.isEmpty(fontName)) {
            return false;
        }

        if (!mUsableFontMap.containsKey(fontName)) {
            Typeface[] typefaces = SettingsManager.getInstance().getTypefaces(fontName);
            boolean exist = (typefaces != null);
            mUsableFontMap.put(fontName, exist);
        }
        return mUsableFontMap.get(fontName);
    }


/**
 * フォントごとの微調整値管理
 */
private class FontEntry {

    /** フォント名 */
    private String fontName = "";

    /** 要求されたフォント名 */
    private String requestedName;

    /** フォントのシフトテーブル */
    private HashMap<Integer, int[]> shiftTable;

    /**
     * Loaded once in the constructor; loadTypefaces returns this cached array afterwards.
     */
    private Typeface[] typefaces;


    /**
     * requestedName is the key FontShiftSet searches by, while fontName picks the shift table.
     * fontName is the requested name if SettingsManager has typefaces for it, otherwise the
     * reader's current font name, so an unusable name still gets that font's offsets.
     */
    private FontEntry(String name) {
        requestedName = name;
        typefaces = loadTypefaces();
        // 使用できないフォント名の場合はリーダーの設定フォント名で微調整値を引く
        if (IsUsableFontName(name)) {
            fontName = name;
        } else {
            fontName = mToolSettingFontName;
        }
    }

    /**
     * @param moji_code 文字コード
     * @return 該当のフォントの微調整値の配列
     */
    private int[] getShift(int moji_code) {
        // The table is built on the first lookup and kept for the entry's life.
        if (shiftTable == null) {
            buildShiftTable();
        }

        // A character without an entry yields null, which computeShift turns into zero offsets.
        return shiftTable.get(moji_code);
    }

    /**
     * When the requested name has no typefaces, this falls back to whatever SettingsManager
     * returns for null.
     */
    private Typeface[] loadTypefaces() {
        if (typefaces != null) return typefaces;

        typefaces = SettingsManager.getInstance().getTypefaces(requestedName);
        if (typefaces == null) {
            typefaces = SettingsManager.getInstance().getTypefaces(null);
        }

        return typefaces;
    }


    /**
     * 微調整対応フォントのシフトテーブルを作成する
     */
    private void buildShiftTable() {
        // Pairs are stored unscaled. computeShift multiplies each element by the clamped font size
        // and shifts right by 10, so the values are in 1/1024ths of the font size. Any name other
        // than the five listed gets an empty table, so all its offsets are zero.
        if (fontName.equals("秀英横太明朝M0208J-MP")) {
            // 秀英横太明朝
            shiftTable = new HashMap<Integer, int[]>(66);
            /*　句読点 */
            shiftTable.put(0x3001, new int[]{586,-606});  // 読点、
            shiftTable.put(0x3002, new int[]{575,-575});  // 句点。
            shiftTable.put(0xFF0C, new int[]{720,-646});  // コンマ，
            /*　終止点・句点・箇条書き記号 */
            shiftTable.put(0xFF0E, new int[]{743,-647});  // ピリオド．
            shiftTable.put(0xFF1A, new int[]{0,1});  // コロン：
            shiftTable.put(0x30FC, new int[]{-18,10});  // 長音
            shiftTable.put(0x2010, new int[]{-1,0});  // ハイフン
            shiftTable.put(0xFF5C, new int[]{0,-1});  // 縦線｜
            shiftTable.put(0x2025, new int[]{1,0});  // 二点リーダ
            shiftTable.put(0xFF08, new int[]{1,0});  // 丸括弧開
            shiftTable.put(0xFF09, new int[]{1,0});  // 丸括弧閉
            shiftTable.put(0x3014, new int[]{1,0});  // 亀甲括弧開
            shiftTable.put(0x3015, new int[]{1,0});  // 亀甲括弧閉
            shiftTable.put(0xFF3B, new int[]{0,1});	// 角括弧開
            shiftTable.put(0xFF3D, new int[]{0,-1});	// 角括弧閉
            shiftTable.put(0x3009, new int[]{0,-1});  // 山括弧閉
            shiftTable.put(0x300C, new int[]{1,1});  // かぎ開
            shiftTable.put(0x300E, new int[]{1,0});  // 二重かぎ開
            shiftTable.put(0x300F, new int[]{0,-4});  // 二重かぎ閉
            shiftTable.put(0xFF1D, new int[]{-1,-1});  // イコール
            shiftTable.put(0x2260, new int[]{1,2});  // ノットイコール
            shiftTable.put(0xFF1C, new int[]{-3,-2});  // 小なり
            shiftTable.put(0xFF1E, new int[]{-2,-3});  // 大なり
            shiftTable.put(0x2266, new int[]{-22,-28});  // 小なりイコール
            shiftTable.put(0x2267, new int[]{-30,-20});  // 大なりイコール
            shiftTable.put(0xFF0D, new int[]{-1,0});
            shiftTable.put(0xFF5E, new int[]{1,0});

            /*　小書きかな補正 */
            shiftTable.put(0x3041, new int[]{102,-98});  //ぁ
            shiftTable.put(0x3043, new int[]{100,-147});
            shiftTable.put(0x3045, new int[]{134,-108});
            shiftTable.put(0x3047, new int[]{113,-114});
            shiftTable.put(0x3049, new int[]{98,-121});  //ぉ
            shiftTable.put(0x3063, new int[]{103,-145});
            shiftTable.put(0x3083, new int[]{104,-100});
            shiftTable.put(0x3085, new int[]{110,-106});
            shiftTable.put(0x3087, new int[]{138,-111});
            shiftTable.put(0x308E, new int[]{105,-105});
            shiftTable.put(0x30A1, new int[]{100,-111});
            shiftTable.put(0x30A3, new int[]{113,-118});
            shiftTable.put(0x30A5, new int[]{116,-116});
            shiftTable.put(0x30A7, new int[]{105,-153});	//ェ
            shiftTable.put(0x30A9, new int[]{104,-128});	//ォ
            shiftTable.put(0x30C3, new int[]{115,-130});
            shiftTable.put(0x30E3, new int[]{99,-112});
            shiftTable.put(0x30E5, new int[]{94,-155});
            shiftTable.put(0x30E7, new int[]{125,-138});
            shiftTable.put(0x30EE, new int[]{106,-131});
            shiftTable.put(0x30F5, new int[]{103,-129});
            shiftTable.put(0x30F6, new int[]{105,-118});
        }
        else if (fontName.equals("秀英角ゴAかなL0208J-MP")) {
            // 秀英角ゴAかなL0208J-MP
            shiftTable = new HashMap<Integer, int[]>(44);
            /*　句読点 */
            shiftTable.put(0x3001, new int[]{662,-637});  // 読点、
            shiftTable.put(0x3002, new int[]{634,-632});  // 句点。
            shiftTable.put(0xFF0C, new int[]{739,-709});  // コンマ，
            /*　終止点・句点・箇条書き記号 */
            shiftTable.put(0xFF0E, new int[]{741,-709});  // ピリオド．
            shiftTable.put(0xFF1B, new int[]{62,62});  // セミコロン；
            shiftTable.put(0x30FC, new int[]{7,1});  // 長音
            shiftTable.put(0x2260, new int[]{0,-1});  // ノットイコール
            shiftTable.put(0xFF1C, new int[]{1,-3});  // 小なり
            shiftTable.put(0xFF1E, new int[]{-3,1});  // 大なり
            shiftTable.put(0x2266, new int[]{-14,-22});  // 小なりイコール
            shiftTable.put(0x2267, new int[]{-22,-14});  // 大なりイコール

            /*　小書きかな補正 */
            shiftTable.put(0x3041, new int[]{104,-88});  //ぁ
            shiftTable.put(0x3043, new int[]{106,-80});
            shiftTable.put(0x3045, new int[]{92,-92});
            shiftTable.put(0x3047, new int[]{91,-89});
            shiftTable.put(0x3049, new int[]{89,-84});  //ぉ
            shiftTable.put(0x3063, new int[]{86,-88});
            shiftTable.put(0x3083, new int[]{90,-84});
            shiftTable.put(0x3085, new int[]{92,-87});
            shiftTable.put(0x3087, new int[]{92,-83});
            shiftTable.put(0x308E, new int[]{91,-87});
            shiftTable.put(0x30A1, new int[]{93,-89});
            shiftTable.put(0x30A3, new int[]{89,-78});
            shiftTable.put(0x30A5, new int[]{89,-91});
            shiftTable.put(0x30A7, new int[]{91,-86});	//ェ
            shiftTable.put(0x30A9, new int[]{92,-91});	//ォ
            shiftTable.put(0x30C3, new int[]{90,-87});
            shiftTable.put(0x30E3, new int[]{72,-86});
            shiftTable.put(0x30E5, new int[]{87,-93});
            shiftTable.put(0x30E7, new int[]{93,-86});
            shiftTable.put(0x30EE, new int[]{91,-90});
            shiftTable.put(0x30F5, new int[]{89,-84});
            shiftTable.put(0x30F6, new int[]{90,-91});
        }
        else if (fontName.equals("見出しゴシック体 H")) {
            // 見出しゴシック体 H
            shiftTable = new HashMap<Integer, int[]>(48);
            /*　句読点 */
            shiftTable.put(0x3001, new int[]{623,-647});  // 読点、
            shiftTable.put(0x3002, new int[]{707,-707});  // 句点。
            shiftTable.put(0xFF0C, new int[]{791,-673});  // コンマ，
            /*　終止点・句点・箇条書き記号 */
            shiftTable.put(0x30FC, new int[]{14,0});  // 長音
            shiftTable.put(0x2010, new int[]{2,0});  // ハイフン
            shiftTable.put(0x2026, new int[]{1,0});  // 三点リーダ
            shiftTable.put(0x3014, new int[]{0,-44});  // 亀甲括弧開
            shiftTable.put(0x3015, new int[]{0,44});  // 亀甲括弧閉
            shiftTable.put(0xFF3D, new int[]{0,-1});  // 角括弧閉
            shiftTable.put(0x300C, new int[]{0,1});  // かぎ開
            shiftTable.put(0x300E, new int[]{0,1});  // 二重かぎ開
            shiftTable.put(0xFF1D, new int[]{-1,-2});	//イコール
            shiftTable.put(0xFF5E, new int[]{5,0});	//波ダッシュ
            shiftTable.put(0x2225, new int[]{0,1});

            /*　小書きかな補正 */
            shiftTable.put(0x3041, new int[]{104,-98});  //ぁ
            shiftTable.put(0x3043, new int[]{107,-116});
            shiftTable.put(0x3045, new int[]{173,-96});
            shiftTable.put(0x3047, new int[]{117,-96});
            shiftTable.put(0x3049, new int[]{108,-106});  //ぉ
            shiftTable.put(0x3063, new int[]{115,-142});
            shiftTable.put(0x3083, new int[]{108,-98});
            shiftTable.put(0x3085, new int[]{102,-110});
            shiftTable.put(0x3087, new int[]{142,-101});
            shiftTable.put(0x308E, new int[]{103,-97});
            shiftTable.put(0x30A1, new int[]{95,-103});
            shiftTable.put(0x30A3, new int[]{136,-109});
            shiftTable.put(0x30A5, new int[]{104,-99});
            shiftTable.put(0x30A7, new int[]{101,-133});	//ェ
            shiftTable.put(0x30A9, new int[]{101,-95});	//ォ
            shiftTable.put(0x30C3, new int[]{95,-105});
            shiftTable.put(0x30E3, new int[]{105,-99});
            shiftTable.put(0x30E5, new int[]{94,-132});
            shiftTable.put(0x30E7, new int[]{128,-122});
            shiftTable.put(0x30EE, new int[]{122,-102});
            shiftTable.put(0x30F5, new int[]{129,-105});
            shiftTable.put(0x30F6, new int[]{106,-101});
        }
        else if (fontName.equals("ＬＣ明朝ＭＰ")) {
            // ＬＣ明朝ＭＰ
            shiftTable = new HashMap<Integer, int[]>(82);
            /*　句読点 */
            shiftTable.put(0x3001, new int[]{616,-672});  // 読点、
            shiftTable.put(0x3002, new int[]{620,-660});  // 句点。
            shiftTable.put(0xFF0C, new int[]{720,-700});  // コンマ，
            /*　終止点・句点・箇条書き記号 */
            shiftTable.put(0xFF0E, new int[]{716,-696});  // ピリオド．
            shiftTable.put(0xFF1A, new int[]{0,-4});  // コロン：
            shiftTable.put(0xFFE3, new int[]{-2,2});  // 上線￣
            shiftTable.put(0xFF3F, new int[]{0,2});  // 下線
            shiftTable.put(0x30FC, new int[]{-32,0});  // 長音
            /*　かぎかっこ補正 */
            shiftTable.put(0x2018, new int[]{-56,676});  // 左シングル引用符
            shiftTable.put(0x2019, new int[]{52,0});  // 右シングル引用符
            shiftTable.put(0xFF08, new int[]{0,-4});  // 丸括弧開
            shiftTable.put(0x3014, new int[]{0,-2});  // 亀甲括弧開
            shiftTable.put(0xFF3B, new int[]{0,-2});  // 角括弧開
            shiftTable.put(0xFF3D, new int[]{0,44});  // 角括弧閉
            shiftTable.put(0x3008, new int[]{0,-4});  // 山括弧開
            shiftTable.put(0x300C, new int[]{-2,-2});  // かぎ開
            shiftTable.put(0x300E, new int[]{-2,0});	// 二重かぎ開
            shiftTable.put(0x3010, new int[]{0,-2});  // すみ付き括弧開
            shiftTable.put(0x3011, new int[]{0,-28});  // すみ付き括弧閉
            /*　記号補正 */
            shiftTable.put(0x2190, new int[]{0,-2});  // 左矢印
            shiftTable.put(0x2191, new int[]{-2,-4});  // 上矢印
            shiftTable.put(0x2193, new int[]{0,-4});  // 下矢印
            /*　小書きかな補正 */
            shiftTable.put(0x3041, new int[]{60,-92});  //ぁ
            shiftTable.put(0x3043, new int[]{60,-72});
            shiftTable.put(0x3045, new int[]{120,-84});
            shiftTable.put(0x3047, new int[]{60,-96});
            shiftTable.put(0x3049, new int[]{68,-96});  //ぉ
            shiftTable.put(0x3063, new int[]{84,-112});
            shiftTable.put(0x3083, new int[]{52,-84});
            shiftTable.put(0x3085, new int[]{56,-68});
            shiftTable.put(0x3087, new int[]{60,-88});
            shiftTable.put(0x308E, new int[]{72,-104});
            shiftTable.put(0x30A1, new int[]{60,-100});
            shiftTable.put(0x30A3, new int[]{92,-80});
            shiftTable.put(0x30A5, new int[]{76,-84});
            shiftTable.put(0x30A7, new int[]{84,-92});	//ェ
            shiftTable.put(0x30A9, new int[]{60,-100});	//ォ
            shiftTable.put(0x30C3, new int[]{96,-72});
            shiftTable.put(0x30E3, new int[]{84,-80});
            shiftTable.put(0x30E5, new int[]{68,-84});
            shiftTable.put(0x30E7, new int[]{80,-76});
            shiftTable.put(0x30EE, new int[]{104,-84});
            shiftTable.put(0x30F5, new int[]{104,-96});
            shiftTable.put(0x30F6, new int[]{80,-88});

            /*　罫線 */
            shiftTable.put(0x2502, new int[]{0,4});
            shiftTable.put(0x250C, new int[]{2,2});
            shiftTable.put(0x2510, new int[]{2,0});
            shiftTable.put(0x2514, new int[]{0,2});
            shiftTable.put(0x251C, new int[]{0,2});
            shiftTable.put(0x252C, new int[]{2,0});
            shiftTable.put(0x2501, new int[]{-2,0});
            shiftTable.put(0x2503, new int[]{0,-2});
            shiftTable.put(0x2513, new int[]{0,-2});
            shiftTable.put(0x251B, new int[]{-2,-2});
            shiftTable.put(0x2517, new int[]{-2,0});
            shiftTable.put(0x252B, new int[]{0,-2});
            shiftTable.put(0x253B, new int[]{-2,0});
            shiftTable.put(0x2528, new int[]{0,-2});
            shiftTable.put(0x2537, new int[]{-2,0});
            shiftTable.put(0x251D, new int[]{0,2});
            shiftTable.put(0x2530, new int[]{2,0});
        }
        else if (fontName.equals("ＬＣゴシックＭＰ")) {
            // ＬＣゴシックＭＰ
            shiftTable = new HashMap<Integer, int[]>(92);
            /*　句読点 */
            shiftTable.put(0x3001, new int[]{656,-648});  // 読点、
            shiftTable.put(0x3002, new int[]{612,-608});  // 句点。
            shiftTable.put(0xFF0C, new int[]{756,-664});  // コンマ，
            shiftTable.put(0xFF0E, new int[]{676,-720});  // ピリオド．
            shiftTable.put(0xFF1A, new int[]{0,2});  // コロン：
            shiftTable.put(0xFFE3, new int[]{-2,0});  // 上線￣
            /*　終止点・句点・箇条書き記号 */
            shiftTable.put(0x30FC, new int[]{-24,-6});  // 長音
            shiftTable.put(0xFF5C, new int[]{0,-4});	// 縦線｜
            shiftTable.put(0x2026, new int[]{-4,0});  // 三点リーダ
            shiftTable.put(0x2025, new int[]{-4,0});  // 二点リーダ
            /*　かぎかっこ補正 */
            shiftTable.put(0x2018, new int[]{0,636});  // 左シングル引用符
            shiftTable.put(0x2019, new int[]{-8,0});  // 右シングル引用符
            shiftTable.put(0xFF08, new int[]{-4,-2});  // 丸括弧開
            shiftTable.put(0xFF09, new int[]{-4,0});  // 丸括弧閉
            shiftTable.put(0x3015, new int[]{0,-20});  // 亀甲括弧閉
            shiftTable.put(0xFF3D, new int[]{0,-2});  // 角括弧閉
            shiftTable.put(0x3008, new int[]{-8,38});  // 山括弧開
            shiftTable.put(0x3009, new int[]{-8,-44});  // 山括弧閉
            shiftTable.put(0x300A, new int[]{-8,120});  // 二重山括弧開
            shiftTable.put(0x300B, new int[]{-8,-120});  // 二重山括弧閉
            shiftTable.put(0x300C, new int[]{-20,-12});	//かぎ開
            shiftTable.put(0x300D, new int[]{32,10});	//かぎ閉
            shiftTable.put(0x300F, new int[]{16,-26});	//二重かぎ閉
            shiftTable.put(0x3010, new int[]{-6,-32});	//すみ付き括弧開
            shiftTable.put(0x3011, new int[]{-6,32});	//すみ付き括弧閉
            /*　記号補正 */
            shiftTable.put(0xFF1D, new int[]{-4,0});  // イコール
            shiftTable.put(0x2192, new int[]{0,-2});  // 右矢印
            shiftTable.put(0x2190, new int[]{0,-2});  // 左矢印
            shiftTable.put(0x2191, new int[]{-2,0});  // 上矢印
            shiftTable.put(0x2193, new int[]{-2,0});  // 下矢印
            /*　小書きかな補正 */
            shiftTable.put(0x3041, new int[]{60,-76});  //ぁ
            shiftTable.put(0x3043, new int[]{52,-48});
            shiftTable.put(0x3045, new int[]{100,-68});
            shiftTable.put(0x3047, new int[]{60,-64});
            shiftTable.put(0x3049, new int[]{68,-68});  //ぉ
            shiftTable.put(0x3063, new int[]{64,-60});
            shiftTable.put(0x3083, new int[]{40,-60});
            shiftTable.put(0x3085, new int[]{60,-60});
            shiftTable.put(0x3087, new int[]{56,-68});
            shiftTable.put(0x308E, new int[]{60,-84});
            shiftTable.put(0x30A1, new int[]{68,-100});
            shiftTable.put(0x30A3, new int[]{80,-76});
            shiftTable.put(0x30A5, new int[]{84,-68});
            shiftTable.put(0x30A7, new int[]{76,-64});	//ェ
            shiftTable.put(0x30A9, new int[]{52,-76});	//ォ
            shiftTable.put(0x30C3, new int[]{76,-60});
            shiftTable.put(0x30E3, new int[]{88,-64});
            shiftTable.put(0x30E5, new int[]{72,-64});
            shiftTable.put(0x30E7, new int[]{84,-56});
            shiftTable.put(0x30EE, new int[]{112,-72});
            shiftTable.put(0x30F5, new int[]{84,-76});
            shiftTable.put(0x30F6, new int[]{68,-64});

            /*　罫線 */
            shiftTable.put(0x2502, new int[]{0,4});
            shiftTable.put(0x250C, new int[]{2,2});
            shiftTable.put(0x2510, new int[]{2,0});
            shiftTable.put(0x2514, new int[]{0,2});
            shiftTable.put(0x251C, new int[]{0,2});
            shiftTable.put(0x252C, new int[]{2,0});
            shiftTable.put(0x2501, new int[]{-2,0});
            shiftTable.put(0x2503, new int[]{0,-2});
            shiftTable.put(0x2513, new int[]{0,-2});
            shiftTable.put(0x251B, new int[]{-2,-2});
            shiftTable.put(0x2517, new int[]{-2,0});
            shiftTable.put(0x252B, new int[]{0,-2});
            shiftTable.put(0x253B, new int[]{-2,0});
            shiftTable.put(0x2528, new int[]{0,-2});
            shiftTable.put(0x2537, new int[]{-2,0});
            shiftTable.put(0x251D, new int[]{0,2});
            shiftTable.put(0x2530, new int[]{2,0});
        }
        else {
            // その他
            shiftTable = new HashMap<Integer, int[]>();
        }
    }
}

/**
 * フォントの微調整値管理
 *
 */
private class FontShiftSet {

    /**
     * Entries are kept in creation order, and an entry's index stays fixed until clearEntries or
     * release.
     */
    private ArrayList<FontEntry> entries = new ArrayList<FontEntry>();

    /**
     * Mirrors entries.size() and bounds the search in getOrAddIndex; addEntry and clearEntries
     * keep it in step.
     */
    private int count;

    /**
     * 指定したフォント名に対応するFontEntryを探してインスタンスを返す<br/>
     * ※未設定の場合は生成して登録する
     *
     * @param setting_name
     *            フォント名
     * @return 該当フォントに対するFontEntry.なければnull
     */
    private FontEntry findEntry(String setting_name) {
        // getOrAddIndex creates any missing entry, so the null branch is reached only for a null
        // name.
        int index = getOrAddIndex(setting_name);
        if (index != -1){
            return entries.get(index);
        }
        else{
            return null;
        }
    }

    /**
     * One buffer is reused by every computeShift call, so each call overwrites the array returned
     * by the one before.
     */
    private int[] shiftBuffer = new int[2];


    private FontEntry currentEntry = null;

    /**
     * 指定したフォント名に対する微調整値を取得する
     *
     * @param settingName
     *            フォント名
     * @param size
     *            フォントサイズ
     * @param mojiCode
     *            文字コード
     * @return 該当フォントの微調整値の配列
     */
    private int[] computeShift(String settingName, int size, char mojiCode) {
        // Zeroing first means a null name or a character missing from the table returns {0, 0}.
        shiftBuffer[0] = 0;
        shiftBuffer[1] = 0;

        currentEntry = findEntry(settingName);
        if (currentEntry != null) {
            int[] value = currentEntry.getShift(mojiCode);
            if (value != null) {
                int fontSize = checkFontIdxBounds(size);
                // Scales the table value by size/1024 with an arithmetic shift, which rounds
                // toward negative infinity. At size 32, 586 * 32 = 18752 and >> 10 gives 18, while
                // -606 * 32 = -19392 and >> 10 gives -19.
                shiftBuffer[0] = (value[0] * fontSize)>>10;
                shiftBuffer[1] = (value[1] * fontSize)>>10;
            }
        }

        return shiftBuffer;
    }


    /**
     * Creating a FontEntry loads its typefaces and checks usability through SettingsManager right
     * away. The returned index is the new last position.
     */
    public int addEntry(String setting_name){
        FontEntry entry = new FontEntry(setting_name);
        entries.add(entry);
        count = entries.size();
        return entries.indexOf(entry);
    }

    public void clearEntries(){
        entries.clear();
        count = entries.size();
    }

    /**
     * Linear search on requestedName. The first call with a new name appends an entry, so repeated
     * names share one entry and one shift table.
     */
    public int getOrAddIndex(String setting_name){
        if(setting_name == null) return -1;

        for (int i = 0;i<count;i++){
            FontEntry entry = entries.get(i);
            if (setting_name.equals( entry.requestedName )) {
                return i;
            }
        }
        return addEntry(setting_name);
    }

    /**
     * Goes through findEntry, so asking for a new name also registers an entry for it.
     */
    public Typeface[] getTypefaces(String name) {
        return findEntry(name).loadTypefaces();
    }

    /**
     * Empties the list and then drops it.
     */
    public void release(){
        if (entries != null) {
            entries.clear();
        }
        entries = null;
    }
}
}
