/*
 * Maps tab ids to their state objects and tracks which tab is current, persisting a tab id in
 * SharedPreferences under one key. saveTabId only writes the preference and leaves currentTabId
 * unchanged; restoreTabId reads it back into currentTabId. Registration is expected before getTab
 * is used, since unknown ids come back null.
 */
package jp.co.welrirel.exapps.bookshelfapp.tab;

import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * タブの状態を保持するマネージャクラス
 * 
 * 各タブの状態はHashMapで保持する。
 */
public class TabStateManager {
    private static final String PREF_KEY_TAB_ID = "tabId";
    private int currentTabId = 0;
    public int lastTabId;

    private HashMap<Integer, AbsTabState> tabStates = new HashMap<Integer, AbsTabState>();

    public void registerTab(int tabId, AbsTabState tab) {
        // Registering an id a second time replaces the earlier state.
        tabStates.put(tabId, tab);
    }

    public int getCurrentTabId() {
        return currentTabId;
    }
    
    public AbsTabState getTab(int tabId) {
        // null for an id that was never registered.
        return this.tabStates.get(tabId);
    }

    /**
     * 保存されたタブIDを復元する
     */
    public void restoreTabId(SharedPreferences pref) {
        // Falls back to 0 when nothing has been saved yet, the same value as TITLE_TAB_ID.
        currentTabId = pref.getInt(PREF_KEY_TAB_ID, 0);
    }

    /**
     * タブIDを保存する
     */
    public void saveTabId(int tabId, SharedPreferences pref) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(TabStateManager.PREF_KEY_TAB_ID, tabId);
        // commit writes the preference synchronously before this method returns.
        editor.commit();
    }

    public void setCurrentTabId(int tabId) {
        this.currentTabId = tabId;
    }
}
