/*
 * Keeps the tab group's mode as a bare int that any caller may read or overwrite; no value is
 * checked.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.tab;

/**
 * The mode of the desk's tab group: normal or edit.
 */
public class TabState {
    private int mode;

    public TabState(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
}
