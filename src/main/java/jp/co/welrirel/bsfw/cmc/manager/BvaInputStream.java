package jp.co.welrirel.bsfw.cmc.manager;

import java.io.IOException;
import java.io.InputStream;

/**
 * BvaArchive内のデータをInputStreamで取得する用のクラス.<br>
 */
public class BvaInputStream extends InputStream {
    // logcat filter name
    private static final String TAG = "BVAFileInputStream";

    // アーカイブオブジェクト
    private BvaArchive archive = null;
    // 読み込むファイル
    private String path = null;
    // 現在読み込んでいるバイト位置
    private long position = 0;
    // 1byteの読み込み用
    private byte[] buffer = new byte[1];
    // 読み込むファイルのサイズ
    private int size;

    /**
     * コンストラクタ.<br>
     * BvaArchiveオブジェクトについて読み込むファイルを指定する.<br>
     * @param archive BVA Archive
     * @param path ターゲットファイル
     */
    public BvaInputStream(BvaArchive archive, String path) {
        // アーカイブオブジェクト
        this.archive = archive;
        // 読み込むファイル
        this.path = path;
        
        // ファイルサイズ(未取得)と現在読み込んでいるバイト位置
        this.size = -1;
        // A size of -1 means "not fetched yet"; available() fills it in on first call.
        this.position = 0;
    }

    /**
     * 抽出可能なデータサイズを戻す.<br>
     * @return 抽出可能なデータサイズ
     * @see InputStream#available()
     */
    @Override
    public int available() throws IOException {
        // The base call always returns 0 and is kept only for its side of the contract.
        super.available();

        if (this.archive == null) {
            // バッファは解放されている
            throw new IOException();
        }

        // すでに取得済みの場合はそれを使う
        if (this.size < 0) {
            // ファイルサイズ取得
            this.size = this.archive.getEntrySize(this.path);
        }

        // サイズが0未満はエラーとする
        if (this.size < 0) {
            // A negative entry size from the archive is reported as an IOException.
            throw new IOException();
        }

        // ファイルサイズを戻す
        return this.size;
    }

    /**
     * 1バイトの読み込みを行う.<br>
     * @return 読み込んだ値(終端の場合は-1)
     */
    @Override
    public int read() throws IOException {
        // 1バイト分のバッファを使って読み込む
        if (read(this.buffer, 0, 1) < 1) {
            // Zero bytes read is also treated as end of stream.
            return -1;
        }
        // 読み込んだ値を戻す
        return this.buffer[0] & 0xff;
    }

    /**
     * 指定したバイトをスキップする.<br>
     * @param n スキップするバイト数
     * @return スキップしたバイト数
     */
    @Override
    public long skip(long n) throws IOException {
        // The position may move past the end or, with negative n, go backwards; n is always
        // returned unchanged.
        if (this.archive == null) {
            // バッファは解放されている
            throw new IOException();
        }

        // 読み込み位置を進めるだけなので実際は読み込まない
        this.position += n;

        return n;
    }

    /**
     * 指定したバッファに読み込む.<br>
     * @param b データ格納先のバッファ
     * @return 読み込んだバイト数(終端の場合は-1)
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * 指定したバッファに読み込む.<br>
     * @param b データ格納先のバッファ
     * @param off bの格納先のオフセット位置
     * @param len 読み込むバイト数
     * @return 読み込んだバイト数(終端の場合は-1)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (this.archive == null) {
            // バッファは解放されている
            throw new IOException();
        }

        // Checks bounds before touching the archive; off + len can overflow for very large values.
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new IndexOutOfBoundsException();
        }

        // オフセット指定時は一時バッファに読み込む
        byte[] dest = (off == 0) ? b : new byte[len];

        // 読み込み実行
        int readSize = this.archive.readBytes(this.path, (int)this.position, len, dest);
        if (dest != b && readSize > 0) {
            System.arraycopy(dest, 0, b, off, readSize);
        }

        // 0以上の場合のみ読み込み位置を進める
        if (readSize >= 0) {
            // The file position is cast to int when passed on, so entries beyond 2 GB cannot be
            // addressed.
            this.position += readSize;
        } else {
            // 読み込みが終了した場合は-1をセット
            readSize = -1;
        }

        // 読み込んだデータ量を戻す
        return readSize;
    }

    /**
     * ストリームを閉じる.<br>
     */
    @Override
    public void close() throws IOException {
        // 何もしない
    }
}
