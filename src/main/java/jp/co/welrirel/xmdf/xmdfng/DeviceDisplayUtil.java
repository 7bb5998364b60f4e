/*
 * Answers device questions for the viewer. It compares Build.MODEL and Build.MANUFACTURER with the
 * model tables inherited from DeviceModelTable, reads default-display metrics through
 * WindowManager, and measures the VM's maximum heap. Most answers are computed on the first call
 * and kept in static fields, each paired with a checked flag or a sentinel such as -1, -2 or 0, so
 * later calls skip the work. Some results feed others: getScreenKind decides whether
 * adjustZoomScale alters a scale, and isNotInSpecialList picks the getMaxRenderBatch limit.
 * Reflection reaches a system property, View.setLayerType and a WebView zoom method found with
 * getDeclaredMethod.
 */
package jp.co.welrirel.xmdf.xmdfng;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.welrirel.util.ResourceIds;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

/**
 * 画面の処理を補助するクラス
 */
public class DeviceDisplayUtil implements DeviceModelTable{

    /**
     * 未取得時
     */
    public static int UNSET_VALUE = 0;

    /**
     * Compact画面
     */
    public final static int SCREEN_KIND_SMALL = 1;

    /**
     * 小画面の幅
     */
    private final static int SCREEN_WIDTH_SMALL = 600;

    /**
     * 小画面の高さ
     */
    private final static int SCREEN_HEIGHT_SMALL = 1024;

    /**
     * 中画面
     */
    public final static int SCREEN_KIND_MEDIUM = 2;

    /**
     * 中画面の幅
     */
    private final static int SCREEN_WIDTH_MEDIUM = 800;

    /**
     * 中画面の高さ
     */
    private final static int SCREEN_HEIGHT_LARGE = 1366;

    /**
     * その他の画面
     */
    public final static int SCREEN_KIND_LARGE = 3;

    /**
     * Compact画面
     */
    public final static int SCREEN_KIND_COMPACT = 1;

    /**
     * カテゴリ2
     */
    public final static int CACHE_TIER_2 = 2;

    /**
     * カテゴリ3
     */
    public final static int CACHE_TIER_3 = 3;

    /**
     * カテゴリ4
     */
    public final static int CACHE_TIER_4 = 4;

    /**
     * 拡大率の係数
     */
    private final static float ZOOM_BLEND_HALF = 0.5F;

    /**
     * 拡大率の係数
     */
    private final static float ZOOM_BLEND_QUARTER = 0.25F;

    /**
     * 拡大率の係数
     */
    private final static float ZOOM_SCALE_LARGE = 0.625F;

    /**
     * 拡大率の係数
     */
    private final static float ZOOM_BLEND_REST = 0.375F;

    /**
     * 拡大率の係数
     */
    private final static float ZOOM_SCALE_MEDIUM = 0.625F;

    /**
     * 上限値（リスト外の機種）
     */
    private final static int MAX_RENDER_BATCH_LARGE = 500;

    /**
     * 上限値（リスト内の機種）
     */
    private final static int MAX_RENDER_BATCH_SMALL = 50;

    /**
     * 未取得時
     */
    public final static int SCREEN_KIND_NONE = 0;

    /**
     * 機種個別値のデフォルト
     */
    private final static int DEFAULT_MODEL_TIER = 15;

    /**
     * メモリ上限値（カテゴリ0）
     */
    private final static int TIER_LIMIT_0 = 1400;

    /**
     * メモリ上限値（カテゴリ1）
     */
    private final static int TIER_LIMIT_1 = 2390;

    /**
     * 未取得時
     */
    private final static float DENSITY_UNSET = 0.0F;

    /**
     * xdpiのキャッシュ
     */
    private static float cachedXdpi = DENSITY_UNSET;

    /**
     * カテゴリ未設定
     */
    private final static int TIER_NONE = -1;

    /**
     * 未チェック
     */
    private final static int TIER_UNCHECKED = -2;

    /**
     * 判定処理（常にfalse）
     */
    public static boolean isLegacyDevice() {
        // Returns a constant; no device property is read.
        return false;
    }

    /**
     * メモリ上限値（カテゴリ2）
     */
    private final static int TIER_LIMIT_2 = 1200;

    /**
     * メモリ上限値（カテゴリ3）
     */
    private final static int TIER_LIMIT_3 = 2048;

    private final static int MODEL_GROUP_NONE = 0;

    /**
     * メモリ上限値（カテゴリ4）
     */
    private final static int TIER_LIMIT_4 = 4096;

    /**
     * 密度チェック許容値
     */
    private final static float DPI_TOLERANCE = 79.0F;

    /**
     * メーカー名（Samsung）
     */
    private final static String SAMSUNG_MANUFACTURER = "samsung";

    /**
     * 機種リスト
     */
    public static final String[] MODEL_GROUP_D = {"FE6", "A01SH", "EB-A71GJ", "EB-W700G"};

    /**
     * isModelNotInListGの結果キャッシュ
     */
    private static boolean modelNotInListCache;

    /**
     * メモリ上限値検出インデックス
     */
    private static int cachedTierIndex = TIER_UNCHECKED;

    /**
     * チェック済みフラグ
     */
    private static boolean modelCheckDone;

    /**
     * WebViewのメソッド(拡大率設定)
     */
    private final static String ADJUST_ZOOM_METHOD = "adjustDefaultZoomDensity";

    /**
     * WebViewのメソッド(拡大率変更)
     */
    private final static String UPDATE_ZOOM_METHOD = "updateDefaultZoomDensity";

    /**
     * 機種個別値未取得
     */
    private final static int MODEL_INDEX_NONE = -1;

    /**
     * 機種個別値のキャッシュ
     */
    private static int cachedModelIndex = MODEL_INDEX_NONE;

    /**
     * isNotInSpecialListのチェック済みフラグ
     */
    private static boolean modelInListJChecked;

    /**
     * isModelInListKのチェック済みフラグ
     */
    private static boolean modelInListKChecked;

    /**
     * isModelInListKの結果キャッシュ
     */
    private static boolean modelInListKCache;

    /**
     * isNotInSpecialListの結果キャッシュ
     */
    private static boolean modelInListJCache;

    /**
     * isModelInListAのチェック済みフラグ
     */
    private static boolean modelInListAChecked;

    /**
     * isModelInListAの結果キャッシュ
     */
    private static boolean modelInListACache;

    /**
     * isModelInListBのチェック済みフラグ
     */
    private static boolean modelInListBChecked;

    /**
     * isModelInListBの結果キャッシュ
     */
    private static boolean modelInListBCache;

    /**
     * DisplayDPIのキャッシュ
     */
    private static int cachedDensityDpi;

    /**
     * 機種制限グループのキャッシュ
     */
    private static int cachedModelGroup;

    /**
     * コンストラクタ
     */
    public DeviceDisplayUtil() {
    }

    /**
     * ソフトウェアレイヤー適用
     */
    public static void applySoftwareLayer(View view){
        // isLayerTypeAllowed returns true, so every call reaches setSoftwareLayerType, which logs
        // and swallows its own reflection failures.
        if (isLayerTypeAllowed()) {
            setSoftwareLayerType(view);
        }
    }

    /**
     * 判定処理（常にtrue）
     */
    public static boolean isDefaultFeatureEnabled() {
        return true;
    }

    /**
     * 判定処理
     */
    public static boolean isHardwareAccelerationBlocked() {
        return false;
    }

    /**
     * 機種がリストBに含まれるか判定
     */
    public static boolean isModelInListA() {
        // Reads MODEL_GROUP_B (only "EB-WX1GJ") despite the method's name. The checked flag is set
        // even when nothing matches, so Build.MODEL is scanned once and the cached answer is
        // returned afterwards.
        if (!modelInListAChecked) {
            int i;
            modelInListACache = false;
            String device = Build.MODEL;

            // An empty model string skips the scan and leaves the answer false.
            if (device.length() != 0) {
                for (i = 0; i < MODEL_GROUP_B.length; i++) {
                    // Case-sensitive exact match: "EB-WX1GJ" matches, while "eb-wx1gj" or
                    // "EB-WX1GJ2" does not.
                    if (device.equals(MODEL_GROUP_B[i])) {
                        modelInListACache = true;
                        break;
                    }
                }
            }
            // チェック済みのフラグを設定
            modelInListAChecked = true;
        }
        return modelInListACache;
    }

    /**
     * 機種がリストAに含まれるか判定
     */
    public static boolean isModelInListB() {
        // Same once-only scan as isModelInListA, but over MODEL_GROUP_A, so only "EB-W51GJ" gives
        // true.
        if (!modelInListBChecked) {
            int i;
            modelInListBCache = false;
            String device = Build.MODEL;

            if (device.length() != 0) {
                for (i = 0; i < MODEL_GROUP_A.length; i++) {
                    if (device.equals(MODEL_GROUP_A[i])) {
                        modelInListBCache = true;
                        break;
                    }
                }
            }
            // チェック済みのフラグを設定
            modelInListBChecked = true;
        }
        return modelInListBCache;
    }

    /**
     * DisplayDPI取得
     */
    public static int getDensityDpi(Context context) {
        // SCREEN_KIND_NONE (0) serves as the "not read yet" marker for the DPI cache.
        if (cachedDensityDpi == SCREEN_KIND_NONE) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(dm);

            // densityDpiが0の場合はdensityから算出する
            cachedDensityDpi = dm.densityDpi;
            // Fallback when the display reports no densityDpi: density 1.5 gives 1.5 × 160 = 240,
            // and the cast truncates any fraction. If density is also 0, the cache stays 0 and the
            // metrics are read again on the next call.
            if (cachedDensityDpi == SCREEN_KIND_NONE) {
                cachedDensityDpi = (int) (dm.density * 160.0F);
            }
        }
        return cachedDensityDpi;
    }

    /**
     * xdpi取得
     */
    public static float getDisplayXdpi(Context context) {
        float ret;
        ret = cachedXdpi;
        // Only an uncached value triggers the WindowManager lookup. calculateXdpi stores its
        // result in cachedXdpi, so the next call returns here directly.
        if (ret == DENSITY_UNSET) {
            ret = calculateXdpi(((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());
        }
        return ret;
    }

    /**
     * 上限値の取得
     */
    public static int getMaxRenderBatch() {
        // 機種に応じた上限値を取得
        if (isNotInSpecialList()) {
            // isNotInSpecialList is true for models absent from MODEL_GROUP_WIDE, and those get
            // 500; the six listed models, such as "SH-07C", get 50.
            return MAX_RENDER_BATCH_LARGE;
        }
        return MAX_RENDER_BATCH_SMALL;
    }

    /**
     * カテゴリ指定でキャッシュ上限値を取得します。<br>
     *
     * @param tierIndex
     *            カテゴリ
     * @return キャッシュ上限値
     */
    public static int getCacheLimitForTier(int tierIndex) {

        int ret = 0;
        int limitIndex = 0;

        // The heap tier is found once. TIER_UNCHECKED (-2) means not computed yet, and TIER_NONE
        // (-1) means the heap is below the first threshold, in which case the fixed TIER_LIMIT_*
        // constants are used below.
        if (cachedTierIndex == TIER_UNCHECKED) {
            cachedTierIndex = TIER_NONE;
            long maxMemory = Runtime.getRuntime().maxMemory();
            // Picks the index of the last threshold not above maxMemory. With the single threshold
            // 30000000, a 16 MiB heap (16777216 bytes) breaks at i = 0 and keeps TIER_NONE, while
            // a 64 MiB heap reaches the last-index branch and gets tier 0.
            for (int i = 0; i < MEMORY_THRESHOLDS.length; i++) {
                int checkThreshold = MEMORY_THRESHOLDS[i];
                if (maxMemory < checkThreshold) {
                    // The index is one below the first threshold that exceeds the heap, so every
                    // CACHE_LIMIT_TABLE needs at least as many entries as MEMORY_THRESHOLDS.
                    if (i > 0) {
                        limitIndex = i - 1;
                        cachedTierIndex = limitIndex;
                    }
                    break;
                } else if (i == MEMORY_THRESHOLDS.length - 1
                        && maxMemory >= checkThreshold) {
                    // 最後のインデックスで最大値を超えている場合
                    limitIndex = i;
                    cachedTierIndex = limitIndex;
                }
            }
        }

        // tierIndex chooses the table. For example, tierIndex 1 on a 64 MiB heap returns
        // CACHE_LIMIT_TABLE_1[0] = 4096, and on a 16 MiB heap it returns the fallback 2390.
        switch (tierIndex) {
        case 0:
            ret = cachedTierIndex == TIER_NONE ? TIER_LIMIT_0
                    : CACHE_LIMIT_TABLE_0[cachedTierIndex];
            break;
        case 1:
            ret = cachedTierIndex == TIER_NONE ? TIER_LIMIT_1
                    : CACHE_LIMIT_TABLE_1[cachedTierIndex];
            break;
        case 2:
            ret = cachedTierIndex == TIER_NONE ? TIER_LIMIT_2
                    : CACHE_LIMIT_TABLE_2[cachedTierIndex];
            break;
        case 3:
            ret = cachedTierIndex == TIER_NONE ? TIER_LIMIT_3
                    : CACHE_LIMIT_TABLE_3[cachedTierIndex];
            break;
        case 4:
            ret = cachedTierIndex == TIER_NONE ? TIER_LIMIT_4
                    : CACHE_LIMIT_TABLE_4[cachedTierIndex];
            break;
        // A tierIndex outside 0 to 4 returns 0.
        default:
        }
        return ret;
    }

    /**
     * 機種制限グループのインデックス取得
     */
    public static int getModelLimitIndex(Context context) {
        int ret = cachedModelGroup;
        // The search runs only while the cache holds UNSET_VALUE (0); every found result is at
        // least 1.
        if (ret == UNSET_VALUE) {
            String device = Build.MODEL;
            String[] modelList = context.getResources().getStringArray(
                    ResourceIds.ArrayIds.model_limit_string_group);
            if (modelList != null) {
                ret = 0;
                // Returns the 1-based position of the first entry containing the model name as a
                // substring, or length + 1 when none does. With three entries and a match in the
                // second, ret is 1 at the break and 2 after the final increment; with no match it
                // becomes 4.
                for (int index = 0; index < modelList.length; index++) {
                    String s = modelList[index];
                    // Empty entries are never matched but still advance the count. An empty
                    // Build.MODEL matches the first non-empty entry, since indexOf("") is 0.
                    if (s.length() > 0) {
                        if (s.indexOf(device) != -1) {
                            break;
                        }
                    }
                    ret++;
                }
                ret++;
            } else {
                // Here ret stays 0, so the cache still reads as unset and the next call searches
                // again.
                DebugLog.logError("Not define resource : model_limit_string_group");
            }
            cachedModelGroup = ret; // キャッシュ
        }
        return ret;
    }

    /**
     * 機種がワイドリストに含まれるか判定
     */
    public static boolean isModelInListK() {
        // Once-only scan over MODEL_GROUP_WIDE. It always gives the opposite of
        // isNotInSpecialList, which scans the same table with its own cache.
        if (!modelInListKChecked) {
            int i;
            modelInListKCache = false;
            String device = Build.MODEL;

            if (device.length() != 0) {
                for (i = 0; i < MODEL_GROUP_WIDE.length; i++) {
                    if (device.equals(MODEL_GROUP_WIDE[i])) {
                        modelInListKCache = true;
                        break;
                    }
                }
            }
            // チェック済みのフラグを設定
            modelInListKChecked = true;
        }

        return modelInListKCache;
    }

    /**
     * 拡大率調整
     */
    public static float adjustZoomScale(float scale, boolean zoomIn,
            boolean zoomInHalf, float setScale, Context context) {
        float ret = scale;
        // Only the 800×1366 screen kind changes the scale; every other screen gets scale back
        // unchanged.
        if (getScreenKind(context) == SCREEN_KIND_MEDIUM) {
            // A non-positive scale is clamped to 0 before any blending.
            if (scale <= SCREEN_KIND_NONE) {
                ret = SCREEN_KIND_NONE;
            } else if (zoomInHalf) {
                ret = ret * ZOOM_BLEND_HALF + setScale * ZOOM_BLEND_QUARTER;
                if (ret > setScale / 2) {
                    ret = setScale / 2;
                }
            } else if (zoomIn) {
                // Moves 37.5% of the way toward setScale: scale 1.0 and setScale 2.0 give 0.625 +
                // 0.75 = 1.375. The cap keeps the result from passing setScale.
                ret = ret * ZOOM_SCALE_LARGE + setScale * ZOOM_BLEND_REST;
                if (ret > setScale) {
                    ret = setScale;
                }
            } else {
                // Without a zoom flag, a scale below setScale shrinks to 62.5%, so 1.0 becomes
                // 0.625; a scale at or above setScale is returned as is.
                if (scale < setScale) {
                    ret = scale * ZOOM_SCALE_MEDIUM;
                }
            }
        }
        return ret;
    }

    /**
     * GPU-Rendering設定値の取得
     */
    public static boolean isGpuRenderingEnabled() {
        boolean ret = false;
        try {
            // android.os.SystemProperties is looked up by name, and getBoolean(String, boolean) is
            // static, so the receiver handed to invoke is ignored. "persist.sys.ui.hw" defaults to
            // false.
            Class<?> sysPropCls = Class.forName("android.os.SystemProperties");

            Method getBoolean = sysPropCls.getMethod("getBoolean", new Class[] {
                    String.class, boolean.class });

            ret = (Boolean) getBoolean.invoke(sysPropCls, "persist.sys.ui.hw", Boolean.FALSE);
        } catch (Exception e) {
            DebugLog.logError("Couldn't get Option Value of GPU-Rendering");
            DebugLog.logError(e);
        }
        return ret;
    }

    /**
     * レイヤータイプ設定可否
     */
    public static boolean isLayerTypeAllowed() {
        // Constant true, which makes applySoftwareLayer always apply the layer.
        return true;
    }

    /**
     * 判定処理
     */
    public static boolean isSoftwareLayerForced() {
        return false;
    }

    /**
     * isModelInListNのチェック済みフラグ
     */
    private static boolean modelInListNChecked;

    /**
     * isModelInListNの結果キャッシュ
     */
    private static boolean modelInListNCache;

    /**
     * 密度計算
     */
    public static float calculateXdpi(Display display) {
        float xdpi = cachedXdpi;
        // The cache is checked before the argument is read, so any later Display passed in gets
        // the first computed value.
        if (xdpi == DENSITY_UNSET) {
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            xdpi = dm.xdpi;
            // A reported xdpi below 120 is replaced by 160. Otherwise xdpi must lie within 79 of
            // both densityDpi and ydpi. For example, xdpi 320, ydpi 320 and densityDpi 240 differ
            // by 80, so 240 is used and the three values are logged.
            if (xdpi < 120.0F) {
                xdpi = 160.0F;
            } else if (Math.abs(xdpi - dm.densityDpi) > DPI_TOLERANCE
                    || Math.abs(xdpi - dm.ydpi) > DPI_TOLERANCE) {
                xdpi = (float) dm.densityDpi;
                DebugLog.logWarn("xdpi = " + dm.xdpi +
                                 ", ydpi =" + dm.ydpi +
                                 ", densityDpi = " + dm.densityDpi);
            }
            // A result of 0, possible only when densityDpi is 0, leaves the cache unset.
            cachedXdpi = xdpi;
        }
        return xdpi;
    }

    /**
     * 画面種別のキャッシュ
     */
    private static int cachedScreenKind = UNSET_VALUE;

    /**
     * 画面種別取得
     */
    private static int getScreenKind(Context context) {
        int ret = cachedScreenKind;
        if (ret == UNSET_VALUE) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getMetrics(dm);

            // Matches exact pixel sizes in either orientation. 800×1366 or 1366×800 is medium,
            // 600×1024 or 1024×600 is small, and anything else, such as 1080×1920, is large.
            if (dm.widthPixels == SCREEN_WIDTH_MEDIUM
                    && dm.heightPixels == SCREEN_HEIGHT_LARGE
                    || dm.widthPixels == SCREEN_HEIGHT_LARGE
                            && dm.heightPixels == SCREEN_WIDTH_MEDIUM) {
                ret = SCREEN_KIND_MEDIUM;
            } else if (dm.widthPixels == SCREEN_WIDTH_SMALL
                    && dm.heightPixels == SCREEN_HEIGHT_SMALL
                    || dm.widthPixels == SCREEN_HEIGHT_SMALL
                            && dm.heightPixels == SCREEN_WIDTH_SMALL) {
                ret = SCREEN_KIND_SMALL;
            } else {
                ret = SCREEN_KIND_LARGE;
            }
            // Each branch yields 1 to 3, never UNSET_VALUE, so the metrics are read only once.
            cachedScreenKind = ret;
        }

        return ret;
    }

    /**
     * 機種個別値取得
     */
    public static int getModelTier() {
        int ret = cachedModelIndex;
        // MODEL_INDEX_NONE (-1) marks "not looked up yet".
        if (ret == MODEL_INDEX_NONE) {
            ret = DEFAULT_MODEL_TIER;
            String model = Build.MODEL;
            if (model.length() != 0) {
                // Names and values are parallel arrays: the model at MODEL_GROUP_SPECIAL[i] gets
                // MODEL_SPECIAL_VALUES[i]. So "EB-WX1GJ" gives 8, and every other model, including
                // an empty name, gets the default 15.
                for (int i = 0; i < MODEL_GROUP_SPECIAL.length; i++) {
                    if (model.equals(MODEL_GROUP_SPECIAL[i])) {
                        ret = MODEL_SPECIAL_VALUES[i];
                        break;
                    }
                }
            }
            // キャッシュに格納
            cachedModelIndex = ret;
        }
        return ret;
    }

    /**
     * 機種がリストCに含まれるか判定
     */
    public static boolean isModelInListN() {
        // Once-only scan over MODEL_GROUP_C; true only for the six models listed there.
        if (!modelInListNChecked) {
            int i;
            modelInListNCache = false;
            String device = Build.MODEL;
            if (device.length() != 0) {
                for (i = 0; i < MODEL_GROUP_C.length; i++) {
                    if (device.equals(MODEL_GROUP_C[i])) {
                        modelInListNCache = true;
                        break;
                    }
                }
            }
            // チェック済みのフラグを設定
            modelInListNChecked = true;
        }
        return modelInListNCache;
    }

    /**
     * 機種が旧機種リストに含まれないか判定
     */
    public static boolean isModelNotInListG() {
        if (!modelCheckDone) {
            // Starts true and turns false only for a model in MODEL_GROUP_LEGACY, such as
            // "SH-07C"; an empty model name stays true.
            modelNotInListCache = true;
            String device = Build.MODEL;
            if (device.length() != 0) {
                for (int i = 0; i < MODEL_GROUP_LEGACY.length; i++) {
                    if (device.equals(MODEL_GROUP_LEGACY[i])) {
                        modelNotInListCache = false;
                        break;
                    }
                }
            }
            //チェック済みのフラグを設定
            modelCheckDone = true;
        }
        return modelNotInListCache;
    }

    /**
     * 対象メーカーの低メモリ機種か判定
     */
    public static boolean isLowMemoryTargetDevice() {
        // TARGET_DEVICE_SIGNATURE is used as the manufacturer name, a model prefix, and a heap
        // limit in megabytes, in that order.
        if (!manufacturerChecked) { // 判定済みならキャッシュを返す
            specialModelCache = false;

            String manufacturer = Build.MANUFACTURER;
            // 引数が1つでもnullorlength=0ならfalse
            for (int i = 0; i < TARGET_DEVICE_SIGNATURE.length; i++) {
                String arg = TARGET_DEVICE_SIGNATURE[i];
                // A null or empty entry returns false before the checked flag is set, so the whole
                // check reruns on each call.
                if (arg == null || arg.length() == 0) {
                    return false;
                }
            }
            if (manufacturer == null || manufacturer.length() == 0
                    || !manufacturer.equalsIgnoreCase(TARGET_DEVICE_SIGNATURE[0])) {
                specialModelCache = false;
                manufacturerChecked = true;
                return false;
            }

            // 指定の端末情報チェック
            String device = Build.MODEL;
            // The prefix test is case-sensitive. The limit is entry 2 × 1024 × 1024 in int
            // arithmetic: "32" gives 33554432 bytes, so a 32 MiB heap qualifies and 48 MiB does
            // not. Values of 2048 or more would overflow int, and a non-numeric entry throws
            // NumberFormatException out of this method.
            if (device.length() != 0 && (device.startsWith(TARGET_DEVICE_SIGNATURE[1]))) {
                if (Runtime.getRuntime().maxMemory() <= Integer.parseInt(TARGET_DEVICE_SIGNATURE[2])
                        * 1024 * 1024) {
                    specialModelCache = true;
                }
            }
            // チェック済みのフラグを設定
            manufacturerChecked = true;
        }
        return specialModelCache;
    }

    /**
     * チェック済みフラグ
     */
    private static boolean manufacturerChecked;

    /**
     * 会社チェック
     */
    public static boolean isSamsungDevice() {
        String manufacturer = Build.MANUFACTURER;
        // Not cached. compareToIgnoreCase returning 0 makes "Samsung" and "SAMSUNG" match, and a
        // null manufacturer gives false.
        return manufacturer != null && manufacturer.compareToIgnoreCase(SAMSUNG_MANUFACTURER) == 0;
    }

    /**
     * 判定結果キャッシュ
     */
    private static boolean specialModelCache;

    /**
     * 判定処理
     */
    public static boolean isTabletOverride() {
        return false;
    }

    /**
     * 機種がワイドリストに含まれないか判定
     */
    public static boolean isNotInSpecialList() {
        if (!modelInListJChecked) {
            // Starts true and turns false only for a MODEL_GROUP_WIDE model; an empty model name
            // stays true.
            modelInListJCache = true;

            String device = Build.MODEL;
            if (device.length() != 0) {
                for (int i = 0; i < MODEL_GROUP_WIDE.length; i++) {
                    if (device.equals(MODEL_GROUP_WIDE[i])) {
                        modelInListJCache = false;
                        break;
                    }
                }
            }
            // チェック済みのフラグを設定
            modelInListJChecked = true;
        }
        return modelInListJCache;
    }

    /**
     * WebViewの拡大率設定
     */
    public static void setZoomDensity(WebView webView, int density)
            throws SecurityException,
            NoSuchMethodException,
            IllegalAccessException,
            IllegalArgumentException,
            InvocationTargetException {

        Class<?>[] mTypes = new Class<?>[] { int.class };
        // Converts dpi to a percentage of 160, floored: 240 gives 150, and 213 gives 133 (from
        // 133.125).
        Object[] mArgs = new Object[] { (int) Math.floor(density / 160f * 100) };

        Method method = null;
        // getDeclaredMethod looks only at WebView itself. Any failure, such as a missing method,
        // reaches the caller as one of the declared exceptions.
        method = WebView.class.getDeclaredMethod(ADJUST_ZOOM_METHOD, mTypes);
        method.setAccessible(true);
        method.invoke(webView, mArgs);

    }

    /**
     * ソフトウェアレイヤー設定
     */
    private static void setSoftwareLayerType(View view) {
        try {
            Class<?> v = Class.forName("android.view.View");
            // Looks up View.setLayerType(int, Paint) and LAYER_TYPE_SOFTWARE by name. The static
            // field is read with getInt, whose argument is ignored for static fields, and the
            // Paint is passed as null.
            Method method = v.getMethod("setLayerType", int.class, Paint.class);
            // 引数生成
            Object[] args = new Object[2];
            args[0] = v.getField("LAYER_TYPE_SOFTWARE").getInt(View.class);
            args[1] = null;
            method.invoke(view, args);
        } catch (Exception e) {
            DebugLog.logError("Couldn't set layer-type to be SoftwareLayer");
            DebugLog.logError(e);
        }
    }
}
