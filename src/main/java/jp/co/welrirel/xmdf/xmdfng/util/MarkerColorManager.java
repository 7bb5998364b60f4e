/*
 * Holds the palette's picked color as an index into PaletteColors.COLORS and pushes the matching
 * color to the page view through the MarkerPalet listener. As the MarkerEventListener it stores
 * new markers through BookmarkDao, with the picked index written into them. It also counts the
 * stored records of the current book that are not of kind 3.
 */
package jp.co.welrirel.xmdf.xmdfng.util;

import android.content.Context;

import app.viewer.callback.MarkerEventListener;
import app.viewer.callback.MarkerPalet;
import app.viewer.callback.PaletEventListener;
import jp.co.welrirel.bsfw.cmc.dbaccess.BookmarkDao;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.xmdf.xmdfng.ViewerContext;
import jp.co.welrirel.xmdf.xmdfng.ui.palet.MarkPalet;

/**
 * The markers (lines, highlights) that the reader draws on the page: the color picked in the
 * marker palette and the markers stored for the open book. A marker is stored like a bookmark
 * (BookmarkManager.toDbRecord) with its color as an index of PaletteColors; bookmarks are the
 * records of kind 3, markers the others.
 */
public class MarkerColorManager implements MarkerEventListener {

    /**
     * The stored version value that marks a record as a bookmark; getMarkerCount skips such
     * records.
     */
    private static final int BOOKMARK_KIND = 3;

    private final Context context;
    private MarkerPalet markColorListener;
    private PaletEventListener paletEventListener;
    /**
     * Starts at 0, so the first color of PaletteColors.COLORS is used until selectColor is called.
     */
    private int colorIndex;

    public MarkerColorManager(Context context) {
        this.context = context;
    }

    /** The page view that draws with the picked color. */
    public void setMarkColorListener(MarkerPalet listener) {
        this.markColorListener = listener;
    }

    public void setPaletEventListener(PaletEventListener listener) {
        this.paletEventListener = listener;
    }

    /** Hands the picked color to the page view. */
    public void applyColor() {
        if (markColorListener != null) {
            // No range check: an index outside PaletteColors.COLORS throws here.
            markColorListener.setMarkColor(PaletteColors.COLORS[colorIndex]);
        }
    }

    /** Called by the palette's buttons. */
    public void selectColor(int index) {
        // Stored even when no page view is set yet, so a later applyColor or createPalet delivers
        // it.
        colorIndex = index;
        applyColor();
    }

    /** A marker palette for the picked colors, reporting to the palette listener. */
    public MarkPalet createPalet() {
        MarkPalet palet = new MarkPalet(context, this);
        palet.setPaletEventListener(paletEventListener);
        // Pushes the current color straight away, so the page view matches the palette from the
        // moment it opens.
        applyColor();
        return palet;
    }

    @Override
    public boolean onMarkerAdd(BookmarkInfo info) throws Exception {
        // Overwrites whatever color the info carried with the picked index before the record is
        // built; returns what upsert reports.
        info.setColor(colorIndex);
        return BookmarkDao.upsert(context, BookmarkManager.toDbRecord(info));
    }

    @Override
    public void onMarkerRemove(BookmarkInfo info) throws Exception {
        info.setColor(PaletteColors.indexOfColor(info.getColor()));
        BookmarkDao.hasEntry(context, BookmarkManager.toDbRecord(info));
    }

    @Override
    public int getMarkerCount() {
        // Reads the records of the book at the viewer's current path; a null result counts as
        // zero.
        InfoEntry[] entries = BookmarkDao.listByContentsId(context,
                ViewerContext.getInstance().getCurrentPath(), 1);
        int count = 0;
        if (entries != null) {
            for (InfoEntry entry : entries) {
                if (entry.getVersion() != BOOKMARK_KIND) {
                    count++;
                }
            }
        }
        return count;
    }
}
