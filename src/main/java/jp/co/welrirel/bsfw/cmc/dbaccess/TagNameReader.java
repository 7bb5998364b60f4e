/*
 * Deprecated static reader for TagName entries. loadNames returns null without using the context,
 * while readNames turns an array of query cursors into one TagName array.
 */
package jp.co.welrirel.bsfw.cmc.dbaccess;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * タグ名の取得を行うクラス.
 */
@Deprecated
public class TagNameReader {

    /**
     * コンストラクタ.
     */
    @Deprecated
    private TagNameReader() {

    }

    /**
     * タグ名を取得する. 常に null を返す.
     *
     * @param inContext
     *            アプリケーションコンテキスト
     * @return null
     */
    @Deprecated
    public static TagName[] loadNames(Context inContext) {

    	return null;
    }

    /**
     * カーソルからタグ名を読み込む.
     *
     * @param cursors
     *            タグ名クエリの結果
     * @return タグ名
     */
    @Deprecated
    private static TagName[] readNames(Cursor[] cursors) {

        ArrayList<TagName> list = new ArrayList<TagName>();

        for (int i = 0; i < cursors.length; ++i) {

            // Cursor取得失敗もしくはNull時
            if (cursors[i] == null) {
                continue;
            }

            // Each non-null cursor is read from its first row for getCount rows and closed
            // afterwards. An empty cursor adds nothing, and a null one is skipped.
            int count = cursors[i].getCount();
    
            cursors[i].moveToFirst();
    
            for (int j = 0; j < count; ++j) {
                TagName tagName = new TagName(cursors[i]);
    
                list.add(tagName);
    
                cursors[i].moveToNext();
            }
    
            cursors[i].close();
        }

        // The array is sized to the list, so toArray fills it in place. With no rows the result
        // has length zero rather than null.
        TagName tagName[] = new TagName[list.size()];

        tagName = list.toArray(tagName);

        return tagName;
    }
}
