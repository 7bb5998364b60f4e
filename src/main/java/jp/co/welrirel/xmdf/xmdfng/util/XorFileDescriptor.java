/*
 * Manages a temporary file opened natively through UlNative and hands out keyed integer handles,
 * each one a native fd XORed with a random key shared across the process. The first constructor
 * call creates the key, and the static closeDescriptor and openZero fail until that has happened.
 * Those two methods take a keyed handle, XOR it back and call native code: openZero opens
 * /dev/zero read-only and passes that ParcelFileDescriptor and the unkeyed fd to
 * UlNative.attachFd. Instance methods work only while descriptor is non-null. openTemp sets it,
 * and closeInternal or finalize clears it.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.security.SecureRandom;
import java.util.Random;

/**
 * XorFileDescriptor
 * キー付きファイルディスクリプタを扱うクラス<br>
 *
 */
public final class XorFileDescriptor {
    /**
     * Contract
     *
     */
    public static final class Contract {
        /**
         * ULCP_AUTHORITY is a compile-time constant, so it is already set when this nested class
         * initializes.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + ULCP_AUTHORITY + "/xmdfulid");
    }

    public static final int RESULT_OK = 0; // 正常終了時のreturn値
    public static final int RESULT_ERROR = -1; // 例外が発生している場合のreturn値
    public static final int RESULT_INVALID_FD = -99; // ファイルディスクプリタが不正
    /**
     * These are the only whence values that seek accepts, 0 to 2.
     */
    public static final int SEEK_SET = 0; // ファイル先頭からのseek
    public static final int SEEK_CUR = 1; // seek現在の位置からのseek
    public static final int SEEK_END = 2; // ファイル末尾からのseek

    private FileDescriptor descriptor = null; // ファイルディスクリプタ

    /**
     * Shared by all instances. 0 means not generated yet. Once set, it is non-zero with the sign
     * bit clear, so fd ^ key keeps the sign of fd.
     */
    private static int key = 0; // ファイルディスクリプターキー
    /**
     * Joined to cacheDir with "/" in openTemp and passed to UlNative.openNative.
     */
    private static final String TMP_NAME_TEMPLATE = ".tmpXXXXXXXX";
    private static final String ZERO_DEVICE_PATH = "/dev/zero"; // ぜろでばいす

    /**
     * ULCP AUTHORITY
     */
    public static final String ULCP_AUTHORITY = "jp.co.welrirel.xmdf.xmdfng.util.ulcp";

    /**
     * コンストラクタ
     */
    public XorFileDescriptor() {
        // Only the first instance generates the key; later instances reuse it.
        if (key == 0) {
            initKey();
        }
    }

    /**
     * キー付きファイルを指定して閉じます。
     *
     * @param fd ファイルハンドル
     * @param flag
     *            当該ファイルをunlinkする場合は<code>true</code>
     * @return ファイル操作結果
     */
    public static int closeDescriptor(int fd, boolean flag) {
        //ファイルポインターキー 0以上 ファイルディスクリプタ 0以上あるか
        if (key != 0 && (fd ^ key) >= 0) {
           // aCloseTempフラグ
            return UlNative.closeFd(fd ^ key, flag);
        } else {
            // Also reached for the default handle -1: because key is non-negative, -1 ^ key equals
            // ~key, which is negative.
            return RESULT_ERROR;
        }
    }

    /**
     * ファイルディスクリプタを開きます。
     *
     * @param fd
     *            通常のファイルディスクプリタ
     * @return ParcelFileDescriptor
     * @throws FileNotFoundException
     *             当該ファイルを開いた形跡がない。ファイルが見つからない。
     * @throws IllegalArgumentException
     *             ファイル名が不正。
     */
    public static ParcelFileDescriptor openZero(final int fd)
            throws FileNotFoundException, IllegalArgumentException {
        ParcelFileDescriptor pfd;

        if (key == 0) {
            // No instance has been constructed yet, so no handle could have been keyed.
            throw new FileNotFoundException("not open");
        }

        // Because key has its sign bit clear, this rejects exactly the negative keyed handles.
        if ((fd ^ key) < 0) {
            throw new IllegalArgumentException();
        }

        File file = new File(ZERO_DEVICE_PATH);
        try {
            pfd = ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException fnfe) {
            // The original exception's message is dropped.
            throw new FileNotFoundException();
        }

        // The unkeyed fd goes to native code, and a negative result becomes FileNotFoundException.
        if (UlNative.attachFd(pfd, fd ^ key) < 0) {
            throw new FileNotFoundException("jni error");
        }
        return pfd;
    }


    /**
     * キー作成
     *
     */
    private synchronized void initKey() {
        final int cAttemptsToFindUnusedKey = 5;

        Random rand = new SecureRandom();
        /**
         * 未使用のキーを作成する。
         */
        for (int i = 0; (i < cAttemptsToFindUnusedKey) && (key == 0); i++) {
            // The mask clears the sign bit, and the loop stops at the first non-zero draw, with at
            // most five tries.
            key = rand.nextInt() & 0x7FFFFFFF;
        }

        //キーが0であった場合に0x12345678を設定
        if (key == 0) {
            // This fallback guarantees the key is non-zero after initKey.
            key = 0x12345678;
        }
    }

    /**
     * ファイルアクセス用トークン、ファイルディスクリプタを閉じる
     * @param flag ファイルの削除フラグ
     */
    public void closeInternal(boolean flag) {
        // Does nothing once closed. flag is passed to native code as the delete flag.
        if (descriptor != null) {
           // aCloseTempフラグ
            UlNative.closeNative(descriptor, flag);
            descriptor = null;
        }
    }

    /**
     * ファイルディスクリプタxor key を生成して取得する 当該インスタンスがまだクローズされていない場合にのみ有効
     *
     * @return 生成されたxor FileDescriptor
     * @throws FileNotFoundException  当該インスタンスがクローズ済み
     */
    public int getKeyedFd() throws FileNotFoundException {
        if (descriptor == null) {
            throw new FileNotFoundException("not open");
        }
        // For example, a native fd of 42 with key 4096 gives 4138, and closeDescriptor(4138)
        // recovers 4138 ^ 4096 = 42.
        int result = UlNative.getNativeFd(descriptor);
        if (result < 0) {
            throw new FileNotFoundException("jni error");
        }
        return result ^ key;
    }

    /**
     * 当該インスタンスがクローズ済みであるか
     * @return true    :クローズ済み
     *         false   :未クローズ
     */
    public boolean isClosed() {
        return descriptor == null;
    }

    /**
     * ダミーファイル(テンポラリファイル)作成
     * TMP_NAME_TEMPLATEを指定ディレクトリに作成
     * 注：descriptorはプロセス実行終了または明示的な呼び出しでclose()されない限り
     *     ファイルを開いたままにするのでその間はcacheフォルダ内をdeleteできない。
     *     そのため、他の処理でcacheディレクトリ内のファイルを削除する場合は事前に
     *     そのファイルを操作しているdescriptorをclose()すること。
     *
     * @param cacheDir キャッシュディレクトリ
     * @return ファイルディスクリプタ
     * @throws FileNotFoundException 指定のパスにファイルがない
     */
    public FileDescriptor openTemp(final String cacheDir)
            throws FileNotFoundException {
        // Reopening closes the previous file first, without deleting it.
        if (descriptor != null) {
            // aCloseTempフラグ
            closeInternal(false);
        }
        // A fresh FileDescriptor for native code to fill. On a non-zero return it is discarded, so
        // the instance stays closed.
        descriptor = new FileDescriptor();

        // ネイティブ関数呼び出し
        if (UlNative.openNative(cacheDir + "/" + TMP_NAME_TEMPLATE,
                descriptor) != 0) {
            descriptor = null;
            throw new FileNotFoundException("can not open");
        }
        return descriptor;
    }


    @Override
    public void finalize() {
        // Closes without the delete flag if the object is collected while still open.
        if (descriptor != null) {
            // aCloseTempフラグ
            closeInternal(false);
            descriptor = null;
        }
    }


    /**
     * テンポラリファイルのシーク動作
     *
     * @param offset オフセット位置
     * @param whence シーク基準位置
     * @return シーク後のファイル位置
     * @throws FileNotFoundException
     *             当該インスタンスがクローズ済みか該当するファイルが存在しない。
     * @throws IllegalArgumentException
     *             ファイル操作に指定した引数が不正。
     */
    public int seek(final int offset, final int whence)
            throws FileNotFoundException, IllegalArgumentException {
        int fposi;
        if (isClosed()) {
            throw new FileNotFoundException();
        }

        // Negative offsets are rejected for every whence, so SEEK_CUR and SEEK_END can only move
        // forward or stay put.
        if ((offset < 0) || (whence < 0) || (whence > 2)) {
            throw new IllegalArgumentException();
        }
        fposi = UlNative.seekNative(descriptor, offset, whence);

        // A negative position from native code is reported as FileNotFoundException.
        if (fposi < 0) {
            throw new FileNotFoundException("jni error");
        } else {
            return fposi;
        }
    }
}
