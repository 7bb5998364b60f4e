/*
 * Defines a position-indexed list of thumbnail entries. open gives it the archive, database and
 * caption separator, getEntry and getCount read it, preload decodes ahead, and close releases the
 * rows.
 */
package jp.co.welrirel.exapps.thumbnailview.gallery.base;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;

import jp.co.welrirel.bsfw.cmc.manager.BvaArchive;

public interface ThumbnailDataSource {

    ThumbnailEntry findByUri(Uri uri);

    int indexOf(ThumbnailEntry entry);

    ThumbnailEntry getEntry(final int i);

    void close();

    void preload(int position) throws IOException;

    void deactivate();

    void open(BvaArchive manager, SQLiteDatabase database, String SEPARATOR);

    int getCount();

    
    boolean isEmpty();

}
