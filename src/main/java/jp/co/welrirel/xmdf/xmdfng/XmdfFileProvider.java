package jp.co.welrirel.xmdf.xmdfng;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;
import jp.co.welrirel.bsfw.cmc.manager.DataBlock;
import jp.co.welrirel.xmdf.xmdfng.util.DebugLog;

import app.viewer.error.ViewerException;

/**
 * BvaArchive内のファイルをコンテンツとして提供するプロバイダです。
 */
public class XmdfFileProvider extends ContentProvider {
    /**
     * コンテントを表すuri文字列の先頭に使用されます
     */
    public static final String PROVIDER_CONTENT_STRING = "content://jp.co.welrirel.xmdffileprovider/";

    // 以下、android.os.MemoryFile用のリソースです。
    private static Method mGetFileDescriptorMethod = null;
    /**
     * Reflection handles cached in static fields so each lookup happens once per process; filled
     * lazily by MemoryFileForProvider.
     */
    private static Constructor<ParcelFileDescriptor> mParcelFileDescriptorConstructor = null;

    // コンテンツマネージャー
    private static BvaArchive mContentManagerConnector = null;
    /**
     * Archive state read at registration; openAssetFile serves files only when it is 1.
     */
    private static int mCType = 0;
    /**
     * PROVIDER_CONTENT_STRING followed by the archive's path; getArcFileName strips it from
     * request URIs.
     */
    private static String mContentStringPath = null;
    /**
     * Receives the error when a read fails with flag -17, a path that also frees the connector.
     */
    private static ViewerException.ErrorCallback mErrDialogListener = null;

    /**
     * このクラスが使用しているBvaArchiveをクリアします。
     */
    public static void freeContentManagerConnector() {
        // Every static field returns to its initial value, so openAssetFile returns null until a
        // new archive is set.
        mContentManagerConnector = null;
        mCType = 0;
        mContentStringPath = null;
        mErrDialogListener = null;
    }

    /**
     * uniform resource identifierから、対応するファイル名を取得します。
     * 
     * @param uri ファイルを示すuri
     * @return 対応するファイル名
     */
    private String getArcFileName(Uri uri) {
        String uriStr = uri.toString();
        String anchor = uri.getFragment();
        // The fragment is removed together with its "#".
        if (anchor != null)
            uriStr = uriStr.replaceFirst("#" + anchor, "");
        // URIをデコードする
        uriStr = Uri.decode(uriStr);
        String baseUri = mContentStringPath.replace("//", "/");
        uriStr = uriStr.replace("//", "/");
        
        // replaceFirst treats the base as a regular expression, so characters such as "." in it
        // match any character.
        if(baseUri != null && uriStr.startsWith(baseUri)){
            String fileName = uriStr.replaceFirst(baseUri + "/", "");
            return fileName;
        }
        // 基底パスで始まらない場合はプロバイダ接頭辞を除いたものをファイル名とする
        return uriStr.replaceFirst(PROVIDER_CONTENT_STRING, "");
    }

    /**
     * このクラスで使用するBvaArchiveを設定します。
     * 
     * @param contentManagerConnector 取得済みのBvaArchive
     * @param listener エラーダイアログを表示させるリスナ
     */
    public static void setContentManagerConnector(
            BvaArchive contentManagerConnector,
            ViewerException.ErrorCallback listener) {
        // A null or failing archive lands in the catch, which logs and resets every field so the
        // provider stays unconfigured.
        try {
            XmdfFileProvider.mContentManagerConnector = contentManagerConnector;
            mCType = XmdfFileProvider.mContentManagerConnector.getState();
            mContentStringPath = PROVIDER_CONTENT_STRING
                    + XmdfFileProvider.mContentManagerConnector.getPath();
            mErrDialogListener = listener;
        } catch (Exception e) {
            DebugLog.logWarn(e);
            freeContentManagerConnector();
        }
    }

    @Override
    public String getType(Uri uri) {
        // Substring checks in this order, so the first listed extension found anywhere in the path
        // wins; e.g. "data.json" contains ".js" and is reported as text/javascript.
        if (uri.getPath().indexOf(".jpg") >= 0) {
            return "image/jpeg";
        } else if (uri.getPath().indexOf(".jpeg") >= 0) {
            return "image/jpeg";
        } else if (uri.getPath().indexOf(".png") >= 0) {
            return "image/png";
        } else if (uri.getPath().indexOf(".js") >= 0) {
            return "text/javascript";
        } else if (uri.getPath().indexOf(".css") >= 0) {
            return "text/css";
        } else if (uri.getPath().indexOf(".html") >= 0) {
            return "text/html";
        } else if (uri.getPath().indexOf(".xhtml") >= 0) {
            return "text/html";
        } else if (uri.getPath().indexOf(".xml") >= 0) {
            return "application/xml";
        } else if (uri.getPath().indexOf(".txt") >= 0) {
            return "text/plain";
        } else if (uri.getPath().indexOf(".text") >= 0) {
            return "text/plain";
        }else {
            // Paths with none of the listed extensions fall back to a generic binary type.
            return "application/octet-stream";
        }
    }

    // 以下四つはこのプロバイダでは未使用

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public boolean onCreate() {
        // Reports success only when an archive was set before the provider is created.
        return XmdfFileProvider.mContentManagerConnector != null;
    }

    /**
     * html2.settingsファイルのviewport設定を読み取ります。
     * 
     * @return viewportがtrueに設定されていればtrue
     */
    private boolean checkViewportSettings() {
        // Stays false when the settings entry is missing or has no viewport line.
        boolean viewport = false;
        // htmlファイルにviewportを自動付加するかどうかはhtml2.settingsファイルをチェックする
        DataBlock settingsFile = mContentManagerConnector
                .readEntry("html2.settings");
        if (settingsFile != null) {
            BufferedReader in = new BufferedReader(new StringReader(
                    settingsFile.toString()));
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    // Spaces are removed before splitting on "=", so "viewport = true" counts; a
                    // later viewport line overrides an earlier one, and values other than true or
                    // false leave the flag unchanged.
                    String[] elements = line.replace(" ", "").split("=");
                    if (elements[0].equals("viewport")) {
                        if (elements[1].equals("true")) {
                            viewport = true;
                        } else if (elements[1].equals("false"))
                            viewport = false;
                    }
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The settings entry is removed from the archive after reading, so later calls find no
            // entry and return false.
            mContentManagerConnector.removeEntry("html2.settings");
        }
        return viewport;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Without an archive no descriptor is produced; null is returned rather than throwing
        // FileNotFoundException.
        if (XmdfFileProvider.mContentManagerConnector == null)
            return null;
        MemoryFileForProvider memFile = null;
        int size = -1;
        ParcelFileDescriptor pfd = null;
        try {
            // Only archive state 1 is served; any other state returns null.
            switch (mCType) {
            case 1:
                String fileName = getArcFileName(uri);
                DataBlock db = mContentManagerConnector.readEntry(fileName);
                // A missing entry returns null after logging the entry name and the archive's
                // flags.
                if (db == null) {
                    DebugLog.logWarn("Failed to get File name=" + fileName
                            + " errorCode=" + mContentManagerConnector.getFlags());
                    // バッファ不足の場合はエラーを通知し、BvaArchiveを解放する
                    if(mContentManagerConnector.getFlags() == -17){
                        mErrDialogListener.onError(new ViewerException(79015));
                        freeContentManagerConnector();
                        return null;
                    }
                    return null;
                }

                // html/htmファイルで、html2.settingsのviewportがtrueでない場合
                if ((uri.toString().endsWith(".html") || (uri.toString().endsWith(".htm")))
                        && checkViewportSettings() == false) {
                    // <head>タグの直後にviewportのmetaタグを挿入する
                    String file = new String(db.getData(), "UTF-8");
                    // checkViewportSettings runs only for .html and .htm URIs because of the
                    // short-circuit in the condition. Only the first literal lower-case "<head>"
                    // gets the meta tag after it; a head tag with attributes is left alone.
                    file = file.replaceFirst("<head>", "<head>\n<meta name=\"viewport\" content=\"target-densitydpi=device-dpi\"/>");
                    // The size is reset with the data because the inserted tag makes the content
                    // longer.
                    byte[] edit = file.getBytes("UTF-8");
                    db.setData(edit);
                    db.setSize(edit.length);
                }

                // 先頭のBOMを除去し、html/htmではXML宣言も除去する

                boolean xmlfile = false; // XML宣言除去フラグ
                // Per extension: .htm and .html strip the BOM and the XML declaration, .xht,
                // .xhtm, .xhtml, .css and .js strip only the BOM, and everything else is served as
                // stored.
                boolean BomFlg = false; // BOM除去フラグ

                if (uri.toString().endsWith(".htm") || uri.toString().endsWith(".html")) {
                    xmlfile = true;
                    BomFlg = true;
                } else if (uri.toString().endsWith(".xht") || uri.toString().endsWith(".xhtm") || uri.toString().endsWith(".xhtml")) {
                    xmlfile = false;
                    BomFlg = true;
                } else if (uri.toString().endsWith(".css") || uri.toString().endsWith(".js")) {
                    xmlfile = false;
                    BomFlg = true;
                } else {
                    xmlfile = false;
                    BomFlg = false;
                }

                // ファイル内容の文字列にこの処理を適用（BOM除去、xmlタグ除去、どちらかの場合のみ
                if (BomFlg == true || xmlfile == true) {
                    String file = new String(db.getData(), "UTF-8");

                    // BOM除去処理
                    if (BomFlg == true && file.codePointAt(0) == 0xFEFF) {
                        file = file.substring(1);
                    }

                    // xmlタグ除去処理(xmlfile)
                    if( xmlfile == true ){
                        // Removes the first single-line declaration such as <?xml version="1.0"
                        // encoding="UTF-8"?>; "." does not cross line breaks, so a declaration
                        // split over lines stays.
                        file = file.replaceFirst("<\\?xml((?!\\?).*?)\\?>", "");
                    }

                    byte[] edit = null;
                    edit = file.getBytes("UTF-8");
                    db.setData(edit);
                    db.setSize(edit.length);
                }

                // The MemoryFile is sized exactly to the possibly rewritten content and filled
                // from offset 0.
                size = db.getSize();
                memFile = new MemoryFileForProvider(null, size);
                memFile.writeBytes(db.getData(), 0, 0, size);
                // Closing this descriptor also closes the MemoryFile, so whoever holds the
                // descriptor owns the memory.
                pfd = memFile.getParcelFileDescriptor();
                break;
            default:
                return null;
            }
        } catch (Exception e) {
            // On any failure the MemoryFile is closed if it was created, and null is returned.
            DebugLog.logWarn(e);
            if (memFile != null) {
                memFile.close();
            }
            return null;
        }
        // Reached only when mCType is 1, with pfd and size set from the entry.
        return new AssetFileDescriptor(pfd, 0, size);
    }

    /**
     * MemoryFileクラスを拡張して、ParcelFileDescriptorを取得可能にしたクラスです。
     */
    private static class MemoryFileForProvider extends MemoryFile {
        public MemoryFileForProvider(String name, int length)
                throws IOException {
            // A null name is passed for the shared memory region.
            super(name, length);
        }

        /**
         * このMemoryFileに対するParcelFileDescriptorを取得します。
         * 
         * @return 閉じるとこのMemoryFileも閉じるParcelFileDescriptorオブジェクト
         */
        public ParcelFileDescriptor getParcelFileDescriptor()
                throws SecurityException, NoSuchMethodException,
                IllegalArgumentException, IllegalAccessException,
                InvocationTargetException, InstantiationException {
            // getFileDescriptor is looked up by reflection on MemoryFile and cached in the outer
            // class's static field.
            if (mGetFileDescriptorMethod == null) {
                mGetFileDescriptorMethod = MemoryFile.class
                        .getMethod("getFileDescriptor");
            }

            FileDescriptor fd = (FileDescriptor) mGetFileDescriptorMethod
                    .invoke(this);

            // The ParcelFileDescriptor constructor taking a FileDescriptor is not public, hence
            // getDeclaredConstructor and setAccessible.
            if (mParcelFileDescriptorConstructor == null) {
                Class<?>[] types = { new FileDescriptor().getClass() };
                mParcelFileDescriptorConstructor = ParcelFileDescriptor.class
                        .getDeclaredConstructor(types);
            }
            mParcelFileDescriptorConstructor.setAccessible(true);
            Object[] param = { fd };
            ParcelFileDescriptor pfd = mParcelFileDescriptorConstructor
                    .newInstance(param);
            // The wrapper closes the underlying descriptor first and then the MemoryFile, tying
            // the memory's lifetime to the returned descriptor.
            return new ParcelFileDescriptor(pfd) {
                @Override
                public void close() throws IOException {
                    super.close();
                    MemoryFileForProvider.this.close();
                }
            };
        }
    }
}
