/*
 * Plain holder for one server content entry: callers fill its public fields and read them back
 * through getters, and it declares numeric codes for type, status, scope and related values. Two
 * getters derive text from numbers: getTypeName maps the type code to a short name, and getScope
 * maps the status field to a scope name. No field is checked or given a default beyond Java's zero
 * and null.
 */
package jp.co.welrirel.bsfw.serversync.apis;

/**
 * サーバコンテンツ用のコンテンツ情報を扱うクラス
 */
public class ContentInfo2 {

    /** タイプ値（書籍） */
    public static final int TYPE_BOOK = 1;

    /** タイプ値（雑誌） */
    public static final int TYPE_MAGAZINE = 2; // 雑誌の場合のtype

    /** タイプ値（ペーパーパッケージ） */
    public static final int TYPE_PAPER = 3;

    /** タイプ名（書籍） */
    public static final String TYPE_NAME_BOOK = "book";

    /** タイプ名（雑誌） */
    public static final String TYPE_NAME_MAGAZINE = "mgzn";

    /** タイプ名（ペーパーパッケージ） */
    public static final String TYPE_NAME_PAPER = "papr";

    public static final int STATUS_NONE = 0;

    public static final int STATUS_ONE = 1;

    public static final int STATUS_TWO = 2;

    public static final int STATUS_FIVE = 5;

    public static final int STATUS_SIX = 6;

    public static final int STATUS_SEVEN = 7;

    /** スコープ名（any） */
    public static final String SCOPE_ANY = "any";

    /** スコープ名（lan） */
    public static final String SCOPE_LAN = "lan";

    public static final int SCOPE_ZERO = 0;

    public static final int SCOPE_ONE = 1;

    public static final int SORT_ORDER_FOURTH = 4;

    public static final int PRIORITY_THREE = 3;
    
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_THREE = 3;
    public static final int LEVEL_FOUR = 4;
    
    public static final int MAX_COUNT = 9;

    /**
     * コンテンツID
     */
    public int id;

    public int rank;
   
    /** コンテンツタイトル */
    public String title;

    public String subtitle;

    public String author;

    public String publisher;
    
    public String description;
    
    public String thumbnailUrl;

    /** コンテンツタイプ */
    public int type;

    /** スコープ */
    public int status;

    /** Detail code of the status, as the downloads table holds it. */
    public int detail;

    public String name;

    public String label;

    public String url;

    public int version;
    
    public int fileSize;

    public String fileName;

    public int count;

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    /**
     * Returns null for any code other than the three type values, including the 0 of an unset
     * instance.
     */
    public String getTypeName() {
        switch (type) {
        case TYPE_BOOK:
            return TYPE_NAME_BOOK;
        case TYPE_MAGAZINE:
            return TYPE_NAME_MAGAZINE;
        case TYPE_PAPER:
            return TYPE_NAME_PAPER;
        default:
            return null;
        }
    }
    
    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public String getAuthor() {
        return author;
    }

    public int getVersion() {
        return version;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getCount() {
        return count;
    }

    public int getFileSize() {
        return fileSize;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Reads status, not a separate scope field. SCOPE_ZERO and SCOPE_ONE share the values 0 and 1
     * with STATUS_NONE and STATUS_ONE, so those statuses give "any" and every other status gives
     * null. SCOPE_LAN is never returned here.
     */
    public String getScope() {
        switch (status) {
        case SCOPE_ZERO:
        case SCOPE_ONE:
            return SCOPE_ANY;
        default:
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    /** 
     * @return ranking値
    */
    public int getRank() {
        return rank;
    }
    
}
