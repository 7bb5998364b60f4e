/*
 * Keeps one temporary file's pieces together (its FileDescriptor, the XorFileDescriptor that owns
 * it, a keyed integer handle and a path) so that a single close() can release both the owner's
 * native descriptor and the keyed handle. Every field is filled through its setter. close() does
 * nothing while owner is null, and it clears owner afterwards, so calling it a second time is
 * harmless.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import java.io.FileDescriptor;

class FileDescriptorHolder {

    private FileDescriptor  descriptor   = null;      // ファイルディスクリプタ
    private XorFileDescriptor  owner        = null;      // ファイルディスクリプタのオーナー
    /**
     * Holds a keyed value: close passes it to XorFileDescriptor.closeDescriptor, which XORs it
     * with the key again. It stays -1 until setHandle is called.
     */
    private int                handle       = -1;        // キー引数込みのファイルディスクリプタ
    private String             path         = null;      // ファイルパス(fuid)


    /**
     * コンストラクタ
     */
    public FileDescriptorHolder() {
    }

    /**
     * ファイルクローズ
     *
     */
    public void close() {
        if (owner != null) {
            // The owner's descriptor is closed without the delete flag first, and then the keyed
            // handle is closed with the flag set to true.
            owner.closeInternal(false);
            XorFileDescriptor.closeDescriptor(getHandle(), true);
            owner = null;
        }
    }

    /**
     * パス
     *
     * @return String
     */
    public String getPath() {
        return path;
    }

    /**
     * ファイルディスクリプタ
     *
     * @return int
     */
    public int getHandle() {
        return handle;
    }

    /**
     * ファイルディスクリプタ
     *
     * @return FileDescriptor
     */
    public FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * 所有者
     *
     * @return XorFileDescriptor
     */
    public XorFileDescriptor getOwner() {
        return owner;
    }

    /**
     * パス設定
     *
     * @param path
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * ファイルディスクリプタ設定
     *
     * @param handle
     */
    public void setHandle(int handle) {
        this.handle = handle;
    }

    /**
     *  ファイルディスクリプタ
     *
     * @param descriptor
     */
    public void setDescriptor(FileDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * 所有者
     *
     * @param owner
     */
    public void setOwner(XorFileDescriptor owner) {
        this.owner = owner;
    }

}
