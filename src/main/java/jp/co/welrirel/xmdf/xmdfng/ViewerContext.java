/*
 * Process-wide holder for the viewer's current state: paths for the current content, resources,
 * cache, root and remedial material, a page index, a MIME type and a history stack of paths.
 * Instance state lives in one eagerly created object returned by getInstance, while the history
 * list is static and shared as well. Nothing here is synchronized, and apart from
 * updateRemedialDir the setters store their values as given.
 */
package jp.co.welrirel.xmdf.xmdfng;

import java.util.ArrayList;

/**
 * コンテキスト管理クラスです.
 * 
 */
public class ViewerContext {
    /* 対応ファイルのString MIME-TYPE. */
    /** XMDFファイルのMIME-TYPEです. */
    public static final String MIME_XMDF = "application/x-sharp-xmdf";
    /** 辞書コンテンツファイルのMIME-TYPEです. */
    public static final String MIME_DICT = "application/x-sharp-xmdf-dict";
    /** リテラ辞書ファイルのMIME-TYPEです. */
    public static final String MIME_LITERA_DICT = "application/x-sharp-xmdf-litera-dict";
    /** Neo-XMDFファイルのMIME-TYPEです. */
    public static final String MIME_NEO_XMDF = "application/x-sharp-neo-xmdf";
    /** zbkファイルのMIME-TYPEです. */
    public static final String MIME_ZBK = "application/x-zaurus-zbk";
    /** PDFファイルのMIME-TYPEです. */
    public static final String MIME_PDF = "application/pdf";
    /** TXTファイルのMIME-TYPEです. */
    public static final String MIME_TEXT = "text/plain";
    /** ViewerContextの唯一のインスタンスです. */
    private static final ViewerContext INSTANCE = new ViewerContext();
    /** 履歴を保持するstack. */
    private static final ArrayList<String> pathStack = new ArrayList<String>();

    /** カレントパス. */
    private String currentPath = null;
    /** リソースパス. */
    private String resourcePath = null;
    /** キャッシュパス. */
    private String cachePath = null;
    /** ページインデックス. */
    private int pageIndex = -1;
    /** 補習コンテンツが格納されるパス. */
    private String remedialDir = null;
    /** ルートパス. */
    private String rootPath = null;

    /** MIME type of the open content (one of the MIME_ constants). */
    private String mimeType = null;

    /**
     * コンストラクタ.<br>
     */
    private ViewerContext() {
        // do nothing
    }

    /**
     * このオブジェクトの唯一のインスタンスを提供します.
     * 
     * @return ViewerContext
     */
    public static ViewerContext getInstance() {
        // Always the same object, created when the class is loaded.
        return INSTANCE;
    }

    /**
     * 履歴を登録します.
     * 
     * @param path 履歴に追加するパス
     */
    public void pushHistory(final String path) {
        // The end of the list is the top of the stack; duplicates and null are stored as given.
        pathStack.add(path);
    }

    /**
     * 履歴をクリアします.
     */
    public void clearHistory() {
        // Empties the shared history.
        pathStack.clear();
    }

    /**
     * カレントパスを返します.
     * 
     * @return String
     */
    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * ページインデックスを取得します.
     * 
     * @return int
     */
    public int getPageIndex() {
        // Stays -1 until setPageIndex is called.
        return pageIndex;
    }

    /**
     * 履歴の最後を取り出します.
     * 
     * @return String
     */
    public String popHistory() {
        String result = null;
        // On an empty history null is returned instead of throwing.
        if (pathStack.size() > 0) {
            // Last in, first out: after pushing "a" and then "b", popHistory returns "b", then
            // "a", then null.
            result = pathStack.get(pathStack.size() - 1);
            pathStack.remove(pathStack.size() - 1);
        }
        return result;
    }

    /**
     * リソースパスを取得します.
     * 
     * @return String
     */
    public String getResourcePath() {
        return resourcePath;
    }

    /**
     * 補習コンテンツディレクトリ取得.
     * 
     * @return String
     */
    public String getRemedialDir() {
        return remedialDir;
    }

    /**
     * キャッシュパスを取得します.
     * 
     * @return String
     */
    public String getCachePath() {
        return cachePath;
    }
    
    /**
     * rootPathを取得します.
     * 
     * @return String
     */
    public String getRootPath() {
        return rootPath;
    }

    /**
     * カレントパスを設定します.
     * 
     * @param path
     */
    public void setCurrentPath(final String path) {
        currentPath = path;
    }

    /**
     * ページインデックスを設定します.
     * 
     * @param index
     */
    public void setPageIndex(final int index) {
        pageIndex = index;

    }

    /**
     * リソースパスを設定します.
     * 
     * @param path
     */
    public void setResourcePath(final String path) {
        resourcePath = path;

    }

    /**
     * 指定パスの最後の"/"より前に"/Remedial/"を付けたものを補習コンテンツディレクトリとして設定します.
     * 
     * @param path
     */
    public void updateRemedialDir(final String path) {
        // Keeps everything before the last slash and appends the folder name, so
        // "/data/book/main.html" becomes "/data/book" and then "/data/book/Remedial/". The path
        // must contain a slash: with none, lastIndexOf returns -1 and substring throws.
        remedialDir = path.substring(0, path.lastIndexOf("/"));
        remedialDir = remedialDir + "/Remedial/";
    }

    /**
     * キャッシュパスを設定します.
     * 
     * @param path
     */
    public void setCachePath(final String path) {
        cachePath = path;
    }

    /**
     * rootPathを設定します.
     * 
     * @param path
     */
    public void setRootPath(String path) {
        rootPath = path;
    }

    /**
     * Returns null until setMimeType is called; nothing ties the value to the constants above.
     */
    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
