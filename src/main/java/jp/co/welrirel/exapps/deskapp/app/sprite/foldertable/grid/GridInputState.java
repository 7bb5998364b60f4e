/*
 * Holds a shelf child's focus index and a touch gate as plain fields, with no locking or range
 * checks; getSelectedPosition and getFocusPosition both read the same field.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.foldertable.grid;

/**
 * Input state of a folder shelf child: the selected (focused) item and whether touch is taken.
 * FolderTableSprite2 turns touch off while a reload is pending and on again after it.
 */
public class GridInputState {
    /**
     * -1 means nothing is selected, and it is the value until setSelectedPosition is first called.
     */
    private int selectedPosition = -1;
    private boolean touchEnabled = true;

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /** The folder's name for getSelectedPosition. */
    public int getFocusPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
    }

    /** True lets touch through again after a reload; false holds it while the reload runs. */
    public void setLoading(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return touchEnabled;
    }
}
