/*
 * Fills an inflated book-detail layout from the content database: fillDetail looks the item up by
 * the data item's book key, chooses a row list by the item's content kind, and hands each row kind
 * to bindRow. bindRow formats one field and, when it has a value, calls showRow, which makes the
 * label and value views visible and writes the text through setRowText. Last, a thumbnail is
 * decoded from the item's decoded path under a size limit, with decodeFile retrying, and an error
 * drawable stands in whenever no bitmap results. All members are static and keep no state between
 * calls.
 */
package jp.co.welrirel.exapps.deskapp.app.bookdetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import jp.co.welrirel.bsfw.cmc.dbaccess.ContentItem;
import jp.co.welrirel.bsfw.cmc.dbaccess.ContentQueries;
import jp.co.welrirel.exapps.bookshelfapp.BookshelfUtil;
import jp.co.welrirel.exapps.deskapp.app.bookdata.DataItem;
import jp.co.welrirel.exapps.deskapp.engine.common.DeskUtil;
import jp.co.welrirel.exapps.deskapp.engine.common.LayoutScale;
import jp.co.welrirel.util.DeskAppUtil;
import jp.co.welrirel.util.ResourceIds;
import app.log.Logger;

/**
 * 書籍詳細ページのバインダ
 */
public class BookDetailBinder {

    /**
     * コンストラクタ
     */
    private BookDetailBinder() {
        // Only static methods are offered, and the private constructor keeps the class from being
        // instantiated.
        super();
    }

    /**
     * ログ出力用TAG
     */
    private static final String LOG_TAG = "BookDetail";

    /**
     * 最大のエレメントデータサイズ
     */
    private static final int MAX_TEXT_LENGTH = 51*8;

    /**
     * 最大のイメージ幅
     */
    private static final int MAX_IMAGE_SIDE = 256;

    // Item type
    private static final String FORMAT_XMDF = "XMDF";
    private static final String FORMAT_SVF  = "SVF";
    private static final String FORMAT_PDF  = "PDF";
    private static final String FORMAT_TXT  = "TXT";
    
    // コンテンツ種別値
    private static final int CONTENT_KIND_ZERO   = 0;
    private static final int CONTENT_KIND_ONE   = 1;
    private static final int CONTENT_KIND_TWO   = 2;
    private static final int CONTENT_KIND_FOUR   = 4;

    // 詳細情報の行種別
    private static final int ROW_KIND_TITLE   = 1;
    private static final int ROW_KIND_NOTE   = 2;
    private static final int ROW_KIND_AUTHOR   = 3;
    private static final int ROW_KIND_FIGURE_NUMBER   = 4;
    private static final int ROW_KIND_BOOK_NUMBER   = 5;
    private static final int ROW_KIND_CLASSIFICATION   = 6;
    private static final int ROW_KIND_FILE_TYPE   = 7;
    private static final int ROW_KIND_SUBSCRIPTION_DATE   = 8;
    private static final int ROW_KIND_PUBLISHED_DATE   = 9;
    private static final int ROW_KIND_RELEASED_DATE   = 10;
    private static final int ROW_KIND_PART_NUMBER   = 11;
    private static final int ROW_KIND_PAGE_NUMBER   = 12;
    private static final int ROW_KIND_FILE_SIZE   = 13;
    private static final int ROW_KIND_PDF_FLAG   = 14;
    private static final int ROW_KIND_ITEM_TYPE   = 15;
    private static final int ROW_KIND_DEADLINE_DATE   = 16;

    // フラグ値
    private static final int FLAG_OFF   = 0;
    private static final int FLAG_ON   = 1;

    /**
     * 通常用のコンテンツアイテム詳細情報列一覧
     */
    private static final int[] DEFAULT_ROW_KINDS = new int[]{
        ROW_KIND_TITLE,
        ROW_KIND_NOTE,
        ROW_KIND_AUTHOR,
        ROW_KIND_FIGURE_NUMBER,
        ROW_KIND_BOOK_NUMBER,
        ROW_KIND_CLASSIFICATION,
        ROW_KIND_FILE_TYPE,
        ROW_KIND_SUBSCRIPTION_DATE,
        ROW_KIND_PUBLISHED_DATE,
        ROW_KIND_PART_NUMBER,
        ROW_KIND_PAGE_NUMBER,
        ROW_KIND_FILE_SIZE,
        ROW_KIND_PDF_FLAG,
        ROW_KIND_ITEM_TYPE,
        ROW_KIND_DEADLINE_DATE};

    /**
     * 特殊用のコンテンツアイテム詳細情報列一覧
     */
    private static final int[] SPECIAL_ROW_KINDS = new int[]{
        ROW_KIND_NOTE,
        ROW_KIND_AUTHOR,
        ROW_KIND_FILE_TYPE,
        ROW_KIND_SUBSCRIPTION_DATE,
        ROW_KIND_RELEASED_DATE,
        ROW_KIND_PART_NUMBER,
        ROW_KIND_PAGE_NUMBER,
        ROW_KIND_FILE_SIZE,
        ROW_KIND_PDF_FLAG,
        ROW_KIND_ITEM_TYPE,
        ROW_KIND_DEADLINE_DATE};

    /**
     * 連番の列一覧
     */
    private static final int[] SEQUENTIAL_ROW_KINDS = new int[]{
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    /**
     * 充分な長さのテキストに切った
     *
     * @param src 原テキスト
     * @return 充分な長さのテキスト
     */
    private static String truncateText(String src) {
        // Input longer than 408 characters (51*8) is cut to its first 408: a 500-character text
        // gives 408, while a 408-character one is returned as is. A null src throws
        // NullPointerException.
        if (src.length() > MAX_TEXT_LENGTH) {
            // 長いテキストの場合、最大の長さに切る
            return src.substring(0, MAX_TEXT_LENGTH);
        } else {
            return src;
        }
    }

    /**
     * リストViewの報文列を設定
     *
     * @param containerView リストView
     * @param hintResId リスト報文列のドキュメント識別子
     * @param visibilityResId リスト報文列値のドキュメント識別子
     * @param rowValue 報文列値
     */
    private static void showRow(ViewGroup containerView,
            int hintResId, int visibilityResId, String rowValue) {
        // The label and value views are only ever made visible here, never hidden. A row that
        // bindRow skips keeps whatever visibility the inflated layout gave it. A missing label id
        // makes findViewById return null, and this line then throws.
        containerView.findViewById(hintResId).setVisibility(View.VISIBLE);
        containerView.findViewById(visibilityResId).setVisibility(View.VISIBLE);
        setRowText(containerView, visibilityResId, rowValue);
    }

    /**
     * 書籍の詳細表示
     *
     * @param context 処理に必要なコンテキストインスタンス
     * @param detailContainer リスト報文列のコンテナリストView
     * @param dataItem 表示データ
     */
    public static void fillDetail(Context context, ViewGroup detailContainer,
            DataItem dataItem) {
        // A null container or data item returns without touching any view, as does a failed or
        // empty lookup below.
        if (detailContainer == null || dataItem == null) {
            return;
        }
        ContentItem item = null;
        try {
            // Any exception from the query is logged and swallowed, leaving item null. The method
            // then returns early and the layout stays as inflated, thumbnail included.
            item = ContentQueries.getItemByName(context, dataItem.bookKey);
            
        } catch (Exception e) {
            Logger.logError(LOG_TAG, "get book detail info error", e);
        }
        if (item == null) {
            return;
        }
        
        detailContainer.setFocusable(true);

        // リストView編集処理
        int rowKinds[] = null;
        // Kind 4 picks the special list, which drops title, figure number, book number,
        // classification and published date and adds the released date. Kinds 0, 1 and 2, and any
        // other value, use the default list.
        switch (item.getContentKind()) {
        case 0:
        case 1:
        case 2:
            rowKinds = DEFAULT_ROW_KINDS;
            break;
        case 4:
            rowKinds = SPECIAL_ROW_KINDS;
            break;
        default:
            rowKinds = DEFAULT_ROW_KINDS;
        }
        
        // Each kind writes to its own fixed view ids, so the array order sets only the order of
        // the calls, not where rows appear on screen.
        for (final int rowKind : rowKinds) {
            bindRow(context, detailContainer, rowKind, item);
        }

        // サムネイルのBitmapを取得
        Bitmap returnBmp = null;
        // A null path skips decoding and goes straight to the error thumbnail.
        String imgSrc = item.getDecodedPath();
        // Each regex must match the whole path, with the extension case-insensitive: 'cover.JPG'
        // and 'a.png' pass, while 'a.gif' or 'a.jpg.tmp' take the error path.
        if (imgSrc != null) {
            // デコード前に画像の大きさをチェック
            if (imgSrc.matches(".*\\.[jJ][pP][eE][gG]") ||
                    imgSrc.matches(".*\\.[jJ][pP][gG]") ||
                    imgSrc.matches(".*\\.[pP][nN][gG]")) {
                // This first decode only reads the image bounds into outWidth and outHeight
                // without allocating pixels. The same options object is then handed to decodeFile,
                // which switches bounds-only mode off.
                BitmapFactory.Options option = new BitmapFactory.Options();
                option.inJustDecodeBounds = true;
                option.inSampleSize = 1;
                option.inDensity = LayoutScale.screenWidth;
                BitmapFactory.decodeFile(imgSrc, option);
                // Either side over 256 pixels rejects the image: 300x200 gets the error thumbnail,
                // while 256x256 is decoded. When the bounds cannot be read, BitmapFactory reports
                // -1 for both sides, which passes this check. decodeFile then fails and logs, and
                // the error thumbnail is used.
                if (option.outWidth > MAX_IMAGE_SIDE || option.outHeight > MAX_IMAGE_SIDE) {
                    // Error ログ出力
                    Logger.logError(LOG_TAG, "the item (", item.getDecodedPath(),
                          ")'s width or height is out of range(200px).");
                    returnBmp = null;
                } else {
                    // If this is still null after decodeFile's retries, it is replaced with the
                    // error drawable just below.
                    returnBmp = decodeFile(imgSrc, option);
                }
            } else {
                // Error ログ出力
                Logger.logError(LOG_TAG, "the item (", item.getDecodedPath(), ") is not jpg or jpeg.");
                returnBmp = null;
            }

            // 画像が見つからない場合、エラー画像表示
            if (returnBmp == null) {
                // Bitmap取得
                returnBmp = BitmapFactory.decodeResource(context.getResources(), ResourceIds.DrawableIds.thumbnail_error);
            }
        } else {
            // 画像ファイルパスが存在しない場合、エラー画像表示
            returnBmp = BitmapFactory.decodeResource(context.getResources(), ResourceIds.DrawableIds.thumbnail_error);
            // A missing path is logged only at debug level, unlike the rejected cases above, which
            // log errors.
            Logger.logDebug(LOG_TAG, "the item file path is empty.");
        }
        // サムネイルのBitmap設定
        ((ImageView) detailContainer.findViewById(ResourceIds.ViewIds.thumbnail))
                .setImageBitmap(returnBmp);
    }

    /**
     * リスト一行の編集処理
     */
    private static void bindRow(Context context, ViewGroup v, int kind, ContentItem item) {
        // A new formatter is built on every call and handed to the date helpers below; its pattern
        // yields year/month/day hour:minute text.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        switch (kind) {
        // String rows are shown only when the value is neither null nor empty; otherwise the row's
        // views are left untouched.
        case ROW_KIND_TITLE:
            // title
            if ((item.getTitle() != null) && (!"".equals(item.getTitle()))) {
                showRow(v, ResourceIds.ViewIds.title_label, ResourceIds.ViewIds.title_value, item.getTitle());
            }
            break;
        case ROW_KIND_NOTE:
            // note
            if ((item.getNote() != null) && (!"".equals(item.getNote()))) {
                showRow(v, ResourceIds.ViewIds.note_label, ResourceIds.ViewIds.note_value, item.getNote());
            }
            break;
        case ROW_KIND_AUTHOR:
            // author_name
            if ((item.getAuthor() != null) && (!"".equals(item.getAuthor()))) {
                showRow(v, ResourceIds.ViewIds.author_label, ResourceIds.ViewIds.author_value, item.getAuthor());
            }
            break;
        case ROW_KIND_FIGURE_NUMBER:
            // figure_number
            if ((item.getFigureNumber() != null) && (!"".equals(item.getFigureNumber()))) {
                showRow(v, ResourceIds.ViewIds.figure_number_label, ResourceIds.ViewIds.figure_number_value, item.getFigureNumber());
            }
            break;
        case ROW_KIND_BOOK_NUMBER:
            // book_number
            if ((item.getBookNumber() != null) && (!"".equals(item.getBookNumber()))) {
                showRow(v, ResourceIds.ViewIds.book_number_label, ResourceIds.ViewIds.book_number_value, item.getBookNumber());
            }
            break;
        case ROW_KIND_CLASSIFICATION:
            // classification_number
            String classification_number = item.getClassificationNumber();
            // At most one classification value is shown, and both candidates write to the same
            // views. The item's own number wins when set, and the library number is used only when
            // the first is null or empty.
            String lib_classification_number = item.getLibClassificationNumber();
            // flag stays true until a value has been shown, which keeps the library number from
            // overwriting the first one.
            boolean flag = true;
            // classification_numberとlib_classification_numberが共にNullまたは空文字の場合
            // 表示しない
            if (flag && (classification_number != null)
                    && (!"".equals(classification_number))) {
                showRow(v, ResourceIds.ViewIds.classification_label, ResourceIds.ViewIds.classification_value, classification_number);
                flag = false;
            }
            if (flag && (lib_classification_number != null)
                    && (!"".equals(lib_classification_number))) {
                showRow(v, ResourceIds.ViewIds.classification_label, ResourceIds.ViewIds.classification_value, lib_classification_number);
            }
            break;
        case ROW_KIND_FILE_TYPE:
            // file type
            if ((item.getFileType() != null) && (!"".equals(item.getFileType()))) {
                // The stored file type is passed through DeskAppUtil.getMimeExtension, and the
                // returned text is shown instead of the raw value.
                showRow(v, ResourceIds.ViewIds.file_type_label, ResourceIds.ViewIds.file_type_value, DeskAppUtil.getMimeExtension(item.getFileType()));
            }
            break;
        case ROW_KIND_SUBSCRIPTION_DATE:
            // subscription_date
            if ((item.getSubscriptionDate() != null) && (!"".equals(item.getSubscriptionDate()))) {
                String formatedSubscriptionDate = DeskUtil.reformatDate(format, item.getSubscriptionDate());
                showRow(v, ResourceIds.ViewIds.subscription_date_label, ResourceIds.ViewIds.subscription_date_value, formatedSubscriptionDate);
            }
            break;
        case ROW_KIND_PUBLISHED_DATE:
            // published_date
            if ((item.getPublishedDate() != null) && (!"".equals(item.getPublishedDate()))) {
                String formatedValue = DeskUtil.reformatDate(format, item.getPublishedDate());
                showRow(v, ResourceIds.ViewIds.published_date_label, ResourceIds.ViewIds.published_date_value, formatedValue);
            }
            break;
        case ROW_KIND_RELEASED_DATE:
            // released_date
            if ((item.getPublishedDate() != null) && (!"".equals(item.getPublishedDate()))) {
                // This row reads the published date too, but reformats it through
                // BookshelfUtil.reformatGmtDate rather than DeskUtil.reformatDate.
                String formatedValue = BookshelfUtil.reformatGmtDate(format, item.getPublishedDate());
                showRow(v, ResourceIds.ViewIds.released_date_label, ResourceIds.ViewIds.released_date_value, formatedValue);
            }
            break;
        case ROW_KIND_PART_NUMBER:
            // part_number
            showRow(v, ResourceIds.ViewIds.part_number_label, ResourceIds.ViewIds.part_number_value, item.getPartNumber() + "");
            break;
        case ROW_KIND_PAGE_NUMBER:
            // page_number
            showRow(v, ResourceIds.ViewIds.page_number_label, ResourceIds.ViewIds.page_number_value, item.getPageNumber() + "");
            break;
        case ROW_KIND_FILE_SIZE:
            // file size
            String formatedValue = DeskUtil.formatFileSize(context, item.getFileSize());
            showRow(v, ResourceIds.ViewIds.file_size_label, ResourceIds.ViewIds.file_size_value, formatedValue + "");
            break;
        case ROW_KIND_PDF_FLAG:
            // pdf file flag
            String formatedSourcepdfFlag = "";
            // Only 0 maps to the off text; every other value, negative ones included, shows the on
            // text.
            if (item.getSourcePdfFlag() == 0) {
                formatedSourcepdfFlag = context.getString(ResourceIds.StringIds.source_pdf_flag_off) ;
            } else {
                formatedSourcepdfFlag = context.getString(ResourceIds.StringIds.source_pdf_flag_on);
            }
            showRow(v, ResourceIds.ViewIds.pdf_flag_label, ResourceIds.ViewIds.pdf_flag_value, formatedSourcepdfFlag);
            break;
        case ROW_KIND_ITEM_TYPE:
            // item type
            String formatedItemType = "";
            // Type 0 maps to the default label, and any other type maps to the other label.
            if (item.getType() == 0) {
                formatedItemType = context.getString(ResourceIds.StringIds.item_type_default);
            } else {
                formatedItemType = context.getString(ResourceIds.StringIds.item_type_other);
            }
            showRow(v, ResourceIds.ViewIds.item_type_label, ResourceIds.ViewIds.item_type_value, formatedItemType);
            break;
        case ROW_KIND_DEADLINE_DATE:
            // deadline_date
            if ((item.getDeadlineDate() != null) && (!"".equals(item.getDeadlineDate()))) {
                String formatedDeadlineDate = DeskUtil.reformatDate(format, item.getDeadlineDate());
                showRow(v, ResourceIds.ViewIds.deadline_date_label, ResourceIds.ViewIds.deadline_date_value, formatedDeadlineDate);
            }
            break;
        // An unknown kind binds nothing.
        default:
            break;
        }
    }

    /**
     * 文字列セット
     * @param containerView リストView
     * @param viewId 値表示TextViewの識別子
     * @param text 表示値
     */
    private static void setRowText(ViewGroup containerView, int viewId,String text) {

        // A missing view throws NullPointerException.
        TextView textView = (TextView) containerView.findViewById(viewId);
        textView.setText(text);

    }

    /**
     * データパラメータのファイルからBitmap取得
     *
     * @param path ファイルパス
     * @param options デコードオプション
     * @return Bitmap
     */
    private static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        // A sample size of 1 decodes at full resolution; fillDetail has already limited each side
        // to 256 pixels.
        int sampleSize = 1;
        int errorCount = 0;

        Bitmap b = null;
        options.inSampleSize = sampleSize;
        options.inDither = false;
        // RGB_565 stores two bytes per pixel, so a 256x256 thumbnail takes 131072 bytes.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Bounds-only mode must be switched off here because the options come from the bounds
        // check in fillDetail; left on, every attempt would return no bitmap.
        options.inJustDecodeBounds = false;
        // The decoder gets a 16384-byte scratch buffer (16 * 1024).
        options.inTempStorage  = new byte[16 * 1024];

        // 最大3回までデコードを試みる
        do {
            // The loop runs at least once and at most three times, stopping at the first non-null
            // bitmap; a file that decodes on the second try returns after two calls.
            b = BitmapFactory.decodeFile(path, options);
            errorCount++;
        } while (b == null && errorCount < 3);

        // デコードに失敗した場合はnullを返す
        if (b == null) {
            // Error ログ出力
            Logger.logError(LOG_TAG, "the item path (", path, ") is decode error.");
        }
        // Null comes back after three failed attempts, and fillDetail then shows the error
        // drawable.
        return b;
    }

}
