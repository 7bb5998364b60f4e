/*
 * Magazine layout item built on BasicItem, with a copy constructor and helpers that switch its
 * started state and move it.
 */
package app.magazine;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicItem;
import jp.co.welrirel.lib.display.Vector3;

public class MagazineItem extends BasicItem {
    private static final String MAGAZINE_ITEM_NAME = "MagazineItem";
    private boolean selected2 = false;

    public MagazineItem() {
    }

    /**
     * Acts only when the state changes: the base scale is set to 2.0 before the started flag
     * flips, so a repeated call does nothing.
     */
    public final void setSelectedState(boolean selected, boolean animate) {
        if (selected != this.isStarted()) {
            this.setBaseScale(2.0F);
            this.setStarted(selected);
        }
    }

    /**
     * Places the item, then clears its tracks unless skipReset is true.
     */
    public void moveTo(Vector3 position, boolean skipReset) {
        placeAt(position);
        if (!skipReset) {
            resetTracks();
        }
    }

    public MagazineItem(MagazineItem other) {
        copyFrom(other);
    }
}
