package jp.co.welrirel.xmdf.xmdfng;

/**
 * 機種判定用のテーブル
 */
public interface DeviceModelTable {

    /**
     * 旧機種リスト
     */
    final static String[] MODEL_GROUP_LEGACY =
        { "EB-W51GJ", "EB-WX1GJ", "SH-07C" };

    /**
     * フォント名（秀英横太明朝）
     */
    final static String TEXT_ENTRY_1 =
        "\u79c0\u82f1\u6a2a\u592a\u660e\u671dM0208J-MP";

    /**
     * フォント名（秀英角ゴAかな）
     */
    final static String TEXT_ENTRY_2 =
        "\u79c0\u82f1\u89d2\u30b4A\u304b\u306aL0208J-MP";

    /**
     * フォント名（見出しゴシック体 H）
     */
    final static String TEXT_ENTRY_3 =
        "\u898b\u51fa\u3057\u30b4\u30b7\u30c3\u30af\u4f53 H";

    /**
     * フォント名（ＬＣ明朝ＭＰ）
     */
    final static String TEXT_ENTRY_4 =
        "\uff2c\uff23\u660e\u671d\uff2d\uff30";

    /**
     * フォント名（ＬＣゴシックＭＰ）
     */
    final static String TEXT_ENTRY_5 =
        "\uff2c\uff23\u30b4\u30b7\u30c3\u30af\uff2d\uff30";

    /**
     * 最大メモリのしきい値テーブル
     */
    final static int[] MEMORY_THRESHOLDS =
        { 30000000 };

    /**
     * キャッシュ上限値テーブル（カテゴリ0）
     */
    final static int[] CACHE_LIMIT_TABLE_0 =
        { 2400 };

    /**
     * キャッシュ上限値テーブル（カテゴリ1）
     */
    final static int[] CACHE_LIMIT_TABLE_1 =
        { 4096 };

    /**
     * キャッシュ上限値テーブル（カテゴリ2）
     */
    final static int[] CACHE_LIMIT_TABLE_2 =
        { 2100 };

    /**
     * キャッシュ上限値テーブル（カテゴリ3）
     */
    final static int[] CACHE_LIMIT_TABLE_3 =
        { 3584 };

    /**
     * キャッシュ上限値テーブル（カテゴリ4）
     */
    final static int[] CACHE_LIMIT_TABLE_4 =
        { 3584 };

    /**
     * 機種リスト（ワイド）
     */
    final static String[] MODEL_GROUP_WIDE =
        { "EB-W51GJ", "EB-WX1GJ", "SH-07C", "A01SH", "EB-A71GJ", "EB-W700G" };

    /**
     * 機種個別値を持つ機種リスト
     */
    final static String[] MODEL_GROUP_SPECIAL =
        { "EB-WX1GJ" };

    /**
     * 機種個別値
     */
    final static int[] MODEL_SPECIAL_VALUES =
        { 8 };

    /**
     * 機種リストA
     */
    final static String[] MODEL_GROUP_A =
        { "EB-W51GJ" };

    /**
     * 機種リストB
     */
    final static String[] MODEL_GROUP_B =
        { "EB-WX1GJ" };

    /**
     * 端末リスト
     */
    final static String[] MODEL_GROUP_C =
        { "EB-W51GJ", "EB-WX1GJ", "SH-07C", "A01SH", "EB-A71GJ", "EB-W700G" };

    /**
     * 対象機種の情報（メーカー名、機種名の先頭、最大メモリ(MB)）
     */
    final static String[] TARGET_DEVICE_SIGNATURE =
        { "Sharp", "RW", "32" };

    /**
     * 機種とHDMI状態ファイルのパス
     */
    final static String[][] HDMI_STATE_PATHS =
        { { "A01SH", "/sys/class/switch/hdmi/state" },
          { "EB-A71GJ", "/sys/class/switch/hdmi/state" },
          { "EB-W700G", "/sys/class/switch/hdmi/state" }
        };
}
