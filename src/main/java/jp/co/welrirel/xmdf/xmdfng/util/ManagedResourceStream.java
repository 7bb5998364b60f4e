/*
 * Serves one archive entry, named contentsID + "/" + fuid, from a fully loaded in-memory byte
 * array with a read cursor. The constructor loads the entry at once. load() reads the entry and
 * then calls removeEntry on the archive for that path. release() drops only the bytes, and
 * length() and readRange() reload them on demand by catching the NullPointerException from the
 * released array. seek() moves the cursor, and readRange() advances it by exactly the requested
 * length.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import app.viewer.error.ViewerException;
import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.DataBlock;

import java.io.IOException;

public class ManagedResourceStream {

    /**
     * An index into uncompressedData, set by seek and advanced by readRange. It is not reset by
     * release or load.
     */
    protected int      position;     //　現在の参照位置 (解凍したメモリ上のデータ)
    protected String   path;         // コンテンツID + "/" + fuid
    protected BvaArchive archiveManager;

    protected byte[]   uncompressedData;           // 解凍済みデータ


    public ManagedResourceStream(final String fuid, final BvaArchive archive, final String contentsID) throws ViewerException
    {
        this.path = contentsID + "/" + fuid;
        this.archiveManager = archive;
        this.load();
    }


    /**
     * uncompressedDataを捨てる
     * pathや、archiveManagerは保持しておく
     * @throws IOException
     */
    public void release() throws IOException
    {
        this.uncompressedData = null;
    }


    /**
     * アーカイブ内のパスを返す
     * @return パス
     */
    public String getPath()
    {
        return this.path;
    }


    public boolean isLoaded()
    {
        return this.uncompressedData != null;
    }


    /**
     * このオブジェクトのデータ長を返す
     * @return データ長
     */
    public int length() throws ViewerException
    {
        try {
            return this.uncompressedData.length;
        } catch (NullPointerException pe) { // 未ロードの場合はロードしてから返す
            // A released stream is reloaded here rather than failing, so length() can trigger
            // archive I/O.
            this.load();
            return this.uncompressedData.length;
        }
    }


    /**
     * このオブジェクトの解凍したデータを uncompressedData にロードする
     */
    public void load() throws ViewerException
    {
        if (this.uncompressedData == null) {
            // A missing entry raises ViewerException. The array is left null, so the next access
            // will try again.
            DataBlock entry = this.archiveManager.readEntry(this.path);
            if (entry == null)
                throw new ViewerException(71012, "90018");

            this.uncompressedData = entry.getData();

            // Runs only after the data reference has been taken from the entry.
            this.archiveManager.removeEntry(this.path);
        }
    }


    /**
     * 配列の長さ分のデータを読みだす
     * @param buffer 読み込み先の配列
     * @return 実際に読み込んだデータ長
     */
    public int read(byte[] buffer) throws IOException, ViewerException
    {
        return this.readRange(buffer, 0, buffer.length);
    }


    /**
     * 指定範囲を読みだす
     * @param buffer 読み込み先の配列
     * @param offset 開始バイト No
     * @param len データ長
     * @return 実際に読み込んだデータ長
     */
    public int readRange(byte[] buffer, int offset, int len) throws IOException, ViewerException
    {
        try {
            // Copies exactly len bytes without clamping. If position + len exceeds the data,
            // arraycopy throws IndexOutOfBoundsException and position is left unchanged. For
            // example, with position 10 and len 4, bytes 10–13 are copied and position becomes 14.
            System.arraycopy(this.uncompressedData, this.position, buffer, offset, len);
        } catch (NullPointerException pe) {
            this.load();
            System.arraycopy(this.uncompressedData, this.position, buffer, offset, len);
        } catch (ArrayStoreException ase) {
            // On ArrayStoreException the data is dropped and reloaded once before the copy is
            // retried.
            this.release();
            this.load();
            System.arraycopy(this.uncompressedData, this.position, buffer, offset, len);
        }
        this.position += len;
        return len;
    }


    /**
     * このオブジェクトの位置情報を設定
     * @param pos 位置
     */
    public void seek(long pos) throws IOException, ViewerException
    {
        // The valid range is 0 to length() - 1, and length() may load the data first. The long is
        // narrowed to int.
        if (pos < 0 || pos >= this.length())
            throw new IOException("pos is wrong in seek: pos=" + pos + ", len=" + this.length());
        this.position = (int)pos;
    }

}
