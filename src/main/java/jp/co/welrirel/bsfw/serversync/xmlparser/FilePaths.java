package jp.co.welrirel.bsfw.serversync.xmlparser;

/**
 * ファイルパス共通クラス.<br>
 *
 *
 * [用途]<br>
 * 開発用。<br>
 *
 *
 */
public class FilePaths {
  /** テストファイル配置ディレクトリ(本コード動作検証用) */
  private static final String BASE_DIR =
      "/data/data/" + "jp.co.welrirel.bsfw.serversync.kinjiro";
  /**
   * トピックインデックスのテストファイル.
   */
  private static final String TOPIC_FILE = "topic1.xml";
  /**
   * ダウンロード処理テストファイル.
   * サブスクのXMLデータをdl_list.xmlとして置く。
   */
  private static final String DL_LIST_FILE = "dl_list.xml";
  /**
   * トランザクションのテストファイル.
   */
  private static final String TEST_FILE = "testtest1.xml";
  /**
   * パーサ用ブロックサイズ. byte[]のサイズ単位
   */
  static final int BLOCK_SIZE = 16;

  /** 何もしない. */
  private void resetState() {
  }
}
