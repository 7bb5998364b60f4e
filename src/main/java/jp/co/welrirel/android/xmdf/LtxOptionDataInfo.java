package jp.co.welrirel.android.xmdf;

/**
 * オプションデータの設定・取得を行う
 * 
 */
public class LtxOptionDataInfo {
  /**
   * These fields are never read or written by any method here, and the accessors ignore them.
   */
  short fontIndex;
  short charPitchIndex;
  short linePitchIndex;
  short marginIndex;
  boolean hasRuby;
  boolean izHorizontal;

  /**
   * スタイル・オプション情報テーブルのフォントデータのインデックス番号を取得
   *
   * @return 常に -1
   *
   */
  public short getFontIndex() {
      // Every getter returns a fixed value, -1 or false, and every setter discards its argument,
      // so nothing set here can be read back.
      return -1;
  }

  /**
   * スタイル・オプション情報テーブルのフォントデータのインデックス番号を設定（処理なし）
   *
   * @param index フォントデータのインデックス番号
   */
  public void setFontIndex(short index) {
  }

  /**
   * スタイル・オプション情報テーブルの文字ピッチデータのインデックス番号を取得
   *
   * @return 常に -1
   */
  public short getCharPitchIndex() {
      return -1;
  }

  /**
   * スタイル・オプション情報テーブルの文字ピッチデータのインデックス番号を設定（処理なし）
   *
   * @param index 文字ピッチデータのインデックス番号
   */
  public void setCharPitchIndex(short index) {
  }

  /**
   * スタイル・オプション情報テーブルの行ピッチデータのインデックス番号を取得
   *
   * @return 常に -1
   */
  public short getLinePitchIndex() {
      return -1;
  }

  /**
   * スタイル・オプション情報テーブルの行ピッチデータのインデックス番号を設定（処理なし）
   *
   * @param index 行ピッチデータのインデックス番号
   */
  public void setLinePitchIndex(short index) {
  }

  /**
   * スタイル・オプション情報テーブルのマージンデータのインデックス番号を取得
   *
   * @return 常に -1
   */
  public short getMarginIndex() {
      return -1;
  }

  /**
   * スタイル・オプション情報テーブルのマージンデータのインデックス番号を設定（処理なし）
   *
   * @param index マージンサイズ情報配列のインデックス番号
   */
  public void setMarginIndex(short index) {
  }

  /**
   * スタイル・オプション情報テーブルのルビ情報を取得
   *
   * @return 常に false
   */
  public boolean hasRuby() {
      return false;
  }

  /**
   * スタイル・オプション情報テーブルのルビ情報を設定（処理なし）
   *
   * @param hasRuby true：ルビあり、false：ルビなし
   */
  public void setRuby(boolean hasRuby) {
  }

  /**
   * スタイル・オプション情報テーブルの選択している表示書式が横書きか縦書きかを取得
   *
   * @return 常に false
   */
  public boolean isHorizontal() {
      // Always false regardless of setHorizontal, so callers always see the vertical-writing
      // setting.
      return false;
  }

  /**
   * スタイル・オプション情報テーブルの選択している表示書式が横書きか縦書きかを設定（処理なし）
   *
   * @param izHorizontal true：横書き、false：縦書き
   */
  public void setHorizontal(boolean izHorizontal) {
  }

}
