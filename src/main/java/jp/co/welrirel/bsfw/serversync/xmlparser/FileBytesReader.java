/*
 * Reads a whole file into a byte array sized from the file's reported length. It returns null for
 * a null path, for a file that cannot be opened, or for a file too large for one array.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * ファイル読み込み処理共通ツール.<br>
 *
 *
 * [用途]<br>
 * 開発用。<br>
 *
 *
 */
public class FileBytesReader {
  /**
   * ファイルを読み込みbyte配列として返す.
   *
   * @param path ファイルパス
   * @return 読み込んだファイルのbyte[]、読み込み失敗時はnullを返す
   */
  public static byte[] readFileBytes(final String path) {

    if (path == null) {
      return null;
    }
    byte[] data;
    FileInputStream fin = null;

    try {
      long length = new File(path).length();
      // A Java array cannot hold Integer.MAX_VALUE bytes or more, so a length at or above that
      // limit returns null instead of failing at the cast below.
      if (length >= Integer.MAX_VALUE || length < Integer.MIN_VALUE) {
        return null;
      }
      data = new byte[(int) length];

      fin = new FileInputStream(path);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return null;
    }

    try {
      fin.read(data, 0, data.length);
      fin.close();
    } catch (IOException e) {
    }
    return data;
  }
}
