/*
 * Declares what a tab sprite provides on top of TabListener: a title, attachment to a preceding
 * sprite, calls for resume, update, touch, reset and hide, selection state, and access to its
 * data.
 */
package jp.co.welrirel.exapps.deskapp.app.sprite.tab;

import jp.co.welrirel.exapps.deskapp.engine.basic.BasicSprite;
import jp.co.welrirel.exapps.deskapp.engine.sprite.tab.TabListener;

public interface TabSprite extends TabListener {
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    String getTabTitle();
    void attach(BasicSprite preTabSprite);
    void onResume();
    void update();
    void onTouch();
    boolean isSelected();
    void resetTab();
    /** Opens the item held on the tab, the menu's open entry. */
    void openSelectedItem();
    void hide();
    Object getData();
}
