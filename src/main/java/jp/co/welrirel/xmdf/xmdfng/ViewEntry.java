package jp.co.welrirel.xmdf.xmdfng;

import android.view.View;

/**
 * View情報Bean.<br>
 *
 */
public class ViewEntry {
    /** 識別名. */
    private String name;
    
    /** 識別子. */
    private int viewId;
    
    /** クラス情報. */
    private Class<View> viewClass;
    
    /** 表示フラグ. */
    private boolean visible;

    /** 操作可フラグ. */
    private boolean enabled;

    /**
     * コンストラクタ.
     *
     * @param viewId1 識別子.
     * @param name1 クラス情報.
     * @param class1 識別名.
     * @param visible1 表示フラグ.
     * @param enabled1 操作可フラグ.
     */
    public ViewEntry(final int viewId1,
            final Class name1, final String class1, final boolean visible1,
            final boolean enabled1) {

        // The parameter names and the doc comment are swapped: name1 is the Class and class1 is
        // the name string. Callers must pass the class before the name.
        this.setViewId(viewId1);
        // A raw Class is passed to a Class<View> setter, so no check is made here that the class
        // is a View.
        this.setViewClass(name1);
        this.setName(class1);
        this.setVisible(visible1);
        this.setEnabled(enabled1);
    }

    /**
     * name を取得。
     *
     * @return name.
     */
    public String getName() {
        return this.name;
    }

    /**
     * viewClass を取得。
     *
     * @return viewClass.
     */
    public Class<View> getViewClass() {
        return this.viewClass;
    }

    /**
     * viewId を取得。
     *
     * @return viewId.
     */
    public int getViewId() {
        return this.viewId;
    }

    /**
     * visible を取得。
     *
     * @return visible.
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * enabled を取得します。
     *
     * @return enabled
     */
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * viewClass を設定。
     *
     * @param viewClass2 設定する viewClass.
     */
    public void setViewClass(final Class<View> viewClass2) {
        this.viewClass = viewClass2;
    }

    /**
     * name を設定。
     *
     * @param name2 設定する name.
     */
    public void setName(final String name2) {
        this.name = name2;
    }

    /**
     * visible を設定。
     *
     * @param visible2 設定する visible.
     */
    public void setVisible(final boolean visible2) {
        this.visible = visible2;
    }

    /**
     * enabled を設定します。
     *
     * @param enabled1 設定する enabled
     */
    public void setEnabled(final boolean enabled1) {
        this.enabled = enabled1;
    }    
    /**
     * viewId を設定。
     *
     * @param viewId2 設定する viewId.
     */
    public void setViewId(final int viewId2) {
        this.viewId = viewId2;
    }
}
