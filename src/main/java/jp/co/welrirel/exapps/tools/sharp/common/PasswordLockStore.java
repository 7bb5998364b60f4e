/*
 * Keeps a numeric lock password as a hash in a single key file and checks entries against it. The
 * first constructor call fixes the static file path shared by all instances. savePassword hashes
 * through hashPassword and writes the file, and checkPassword reads the file back and compares it
 * byte for byte. A missing, empty or unreadable file is replaced by the hash of the default
 * password. getScreenResolution is an independent helper that classifies the display size.
 */
package jp.co.welrirel.exapps.tools.sharp.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.log.Logger;
import jp.co.welrirel.util.AppConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * パスワードを管理する.
 */
public class PasswordLockStore {

  private static final String LOG_TAG = "TOOL PASSWORD";

  /** 解像度. */
  public static final int SMALL_RESOLUTION = 1024;
  /** 解像度. */
  public static final int LARGE_RESOLUTION = 1366;

  private static final String NUMBER_KEY_FILE_NAME = "/number.key";
  /**
   * Set by the first constructor call and shared by every later instance.
   */
  private static String keyFilePath = null;


  private static final String DEFAULT_PASSWORD = "7777";
  /** 最大試行回数. */
  public static final int MAX_ATTEMPTS = 5;

  /** 成功. */
  public static final int RESULT_SUCCESS = 1;
  /** RESULT_CLEARED. */
  public static final int RESULT_CLEARED = -1;
  /** RESULT_ERROR. */
  public static final int RESULT_ERROR = -2;
  /** SecretKey. */
  public static final String SECRET_KEY = AppConstants.getExappsPackage();



  /**
   * コンストラクタ.
   * @param context コンテクスト
   */
  public PasswordLockStore(Context context) {
    if (keyFilePath == null) {
      // getDir creates the directory if needed, and its parent is the app's data directory, so the
      // key file sits there as number.key. The directory is only used to find that path.
      File dummyFile = context.getDir("dummy", 0);
      keyFilePath = dummyFile.getParent() + NUMBER_KEY_FILE_NAME;
    }
  }

  /**
   * 画面解像度を取得する
   * @param context Context
   * @return デバイスによる画面解像度の違い
   */
  public static int getScreenResolution(final Context context) {
    // Returns LARGE_RESOLUTION only when either dimension is exactly 1366 pixels; any other size,
    // e.g. 1280x800, gives SMALL_RESOLUTION.
    int result = SMALL_RESOLUTION;
    DisplayMetrics displayMetrics = new DisplayMetrics();
    Display display = ((WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    display.getMetrics(displayMetrics);
    if (displayMetrics.heightPixels == LARGE_RESOLUTION
        || displayMetrics.widthPixels == LARGE_RESOLUTION) {
      result = LARGE_RESOLUTION;
    }
    return result;
  }

  /**
   * Hash a pin to make it harder to find (SHA-1 and MD5 hex strings concatenated).
   *
   * @param pin the pattern
   * @return the hash of the pattern in a byte array.
   */
  private byte[] hashPassword(final String pin) {
    if (pin == null) {
      return null;
    }
    String algo = null;
    byte[] hashedPatternForJavaHash = null;
    try {
      byte[] input = pin.getBytes();
      algo = "SHA-1";
      MessageDigest messageDigestForJavaPin = MessageDigest.getInstance(algo);
      byte[] bufferForJavaPin = messageDigestForJavaPin.digest(input);
      String stringForJavaHash = new String();
      // The stored form is the 40-character uppercase hex SHA-1 digest followed by the
      // 32-character MD5 hex digest, 72 bytes in all. If either algorithm is missing, null is
      // returned.
      stringForJavaHash += toHex(bufferForJavaPin);

      algo = "MD5";
      MessageDigest messageDigestForJavaHash = MessageDigest.getInstance(algo);
      byte[] bufferForJavaHash = messageDigestForJavaHash.digest(input);
      stringForJavaHash += toHex(bufferForJavaHash);
      hashedPatternForJavaHash = stringForJavaHash.getBytes();

    } catch (NoSuchAlgorithmException nsa) {
      Logger.logError(LOG_TAG, "Failed to encode string because of missing algorithm: " + algo);
    }
    return hashedPatternForJavaHash;
  }

  /**
   * toHex変換.
   *
   * @param buf byte[]バッファ
   * @return String
   */
  private static String toHex(final byte[] buf) {
    String hex = "";
    for (int i = 0; i < buf.length; i++) {
      // The shift and the 0x0F mask make negative bytes map correctly: byte 0xAF (-81) gives 'A'
      // from -6 & 0x0F = 10, then 'F'.
      hex += "0123456789ABCDEF".charAt((buf[i] >> 4) & 0x0F);
      hex += "0123456789ABCDEF".charAt(buf[i] & 0x0F);
    }
    return hex;
  }

  /**
   * パスワードの整合性を確認.
   * @param pin 数字入力値
   * @return true=同じ
   */
  public boolean checkPassword(final String pin) {
    if (pin == null) {
      return false;
    } else {
      try {
        RandomAccessFile infile = new RandomAccessFile(keyFilePath, "r");
        // Reads the whole file at once and compares it with the hash of pin; read <= 0 covers an
        // empty file.
        byte[] stored = new byte[(int) infile.length()];

        int read = infile.read(stored, 0, stored.length);
        infile.close();

        // An empty file is rewritten with the default password. Afterwards only the default pin
        // passes, and only if that write succeeded.
        if (read <= 0) {
          // 空の場合は初期パスワードで初期化する
          int result = this.savePassword(DEFAULT_PASSWORD);
          if (DEFAULT_PASSWORD.equals(pin) && (RESULT_SUCCESS == result)) {
            return true;
          }
          return false;
        } else {
          return Arrays.equals(stored, hashPassword(pin));
        }
      } catch (FileNotFoundException e) {
        // 破損やファイルなしで失敗したときの対策
        int result = this.savePassword(DEFAULT_PASSWORD);
        if (DEFAULT_PASSWORD.equals(pin) && (RESULT_SUCCESS == result)) {
          return true;
        }
        return false;
      } catch (IOException e) {
        // On a read error the file is deleted and recreated with the default. If the delete or the
        // rewrite fails, the check fails.
        File file = new File(keyFilePath);
        if (file.delete()) {
          int result = this.savePassword(DEFAULT_PASSWORD);
          if (RESULT_SUCCESS == result) {
            if (DEFAULT_PASSWORD.equals(pin) && (RESULT_SUCCESS == result)) {
              return true;
            }
            return false;
          }
        }
      }
      return false;
    }
  }

  /**
   * Save a pin to persistent storage.
   *
   * @param pin The new pin to save
   * @return RESULT_SUCCESS  RESULT_ERROR RESULT_CLEARED
   */
  public int savePassword(final String pin) {
    // result stays RESULT_ERROR if the file cannot be opened or written. A null pin opens, and so
    // creates, the file but writes nothing, and reports RESULT_CLEARED.
    int result = RESULT_ERROR;
    byte[] bytes = hashPassword(pin);

    try {
      RandomAccessFile outfile = new RandomAccessFile(keyFilePath, "rw");
      if (pin != null) {
        outfile.write(bytes, 0, bytes.length);
        result = RESULT_SUCCESS;
      } else {
        result = RESULT_CLEARED;
      }
      outfile.close();
    } catch (FileNotFoundException e) {
      Logger.logError(LOG_TAG, "Unable to save lock pattern to " + keyFilePath);
    } catch (IOException e) {
      Logger.logError(LOG_TAG, "Unable to save lock pattern to " + keyFilePath);
    }
    return result;
  }

  /**
   * パスワードを初期化する.
   *
   * @return RESULT_SUCCESS  RESULT_ERROR RESULT_CLEARED
   */
  public int resetPassword() {
    // Writes the default password's hash; after this only the default pin passes checkPassword.
    return this.savePassword(DEFAULT_PASSWORD);
  }
}
