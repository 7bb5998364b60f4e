package jp.co.welrirel.exapps.deskapp.engine.basic;

import jp.co.welrirel.lib.display.Rect2;
import jp.co.welrirel.lib.display.Vector3;

public abstract class LayoutItem implements Positionable {
    /**
     * アイドル状態
     */
    public static final int STATE_IDLE = 0;
    /**
     * アクティブ状態
     */
    public static final int STATE_ACTIVE = 1;
    /**
     * 完了状態
     */
    public static final int STATE_DONE = 2;
    /**
     * 対象の座標
     */
    protected float x;
    protected float y;

    /**
     * 対象の幅
     */
    protected float width;

    /**
     * 対象の高さ
     */
    protected float height;
    /**
     * 列
     */
    public int column;
    /**
     * 行
     */
    public int row;
    /**
     * 表示ページ
     */
    public int pageIndex;
    /**
     * 個数
     */
    protected int spanCount;
    /**
     * ページ数
     */
    protected int pageCount;

    /**
     * 選択ボタンのインデックス
     */
    protected int selectedIndex = -1;

    /**
     * 変更状態
     */
    protected boolean dirty = false;

    /**
     * Starts with zero size and page 0; the real size is set later through setBounds or the
     * setters.
     */
    public LayoutItem(float x, float y) {
        setBounds(x, y, 0, 0, 0);
    }

    /**
     * The base ignores the key code and returns the index unchanged.
     */
    public int resolveIndex(int keyCode, int index) {
        return index;
    }

    /**
     * @return the height
     */
    public float getHeight() {
        return height;
    }

    /**
     * @param height
     *            the height to set
     */
    public void setHeight(float height) {
        this.height = height;
    }

    /**
     * @return the width
     */
    public float getWidth() {
        return width;
    }

    /**
     * @param width
     *            the width to set
     */
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * @return the pageIndex
     */
    public int getPage() {
        return pageIndex;
    }

    /**
     * @param pageIndex
     *            the pageIndex to set
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Subclasses override these to add padding or a gap between pages; the base uses 0.
     */
    public float getPadding() {
        return 0.0f;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getSpanCount() {
        return spanCount;
    }

    /**
     * @return the selectedIndex
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * @param selectedIndex
     *            the selectedIndex to set
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * @return the row
     */
    public int getRow() {
        return row;
    }

    /**
     * 指定位置のオブジェクトが表示可能か
     * @return true:表示,false:非表示
     */
    public abstract boolean isVisible(int index);

    /**
     * 指定位置のオブジェクトが有効か
     * @return true:＝＞有効,false:＝＞無効
     */
    public abstract boolean isEnabled(int index);

    /**
     * 指定位置のオブジェクトが選択可能か
     * @return true:＝＞選択可能,false:＝＞選択不可
     */
    public abstract boolean isSelectable(int index);

    /**
     * Positionに座標値をセットする
     * @param index オブジェクトのインデックス
     * @param dest 座標値の格納先
     */
    @Override
    public abstract void getPoint(int index, Vector3 dest);

    /**
     * スロットを示す
     * @param index オブジェクトのインデックス
     * @param target 対象オブジェクトの座標
     * @return インデックス
     */
    public abstract int getSlot(int index, int target);

    public abstract float getScale();

    public abstract float getSpacing();

    public abstract float getSkew();

    /**
     * 桁を取得
     * @param index オブジェクトのインデックス
     * @return 桁値
     */
    public abstract int getColumnAt(int index);

    /**
     * 列を取得
     * @param index オブジェクトのインデックス
     * @return 列値
     */
    public abstract int getRowAt(int index);

    /**
     * インデックスを取得
     * @param row 行値
     * @param col 列値
     * @param page ページ値
     * @return インデックス
     */
    public abstract int computeIndex(int row, int col, int page);

    /**
     * 指定したインデックスの要素のrectを返す
     *
     * @param index
     *            indexで任意の場所を指定して要素を1つ取得する
     * @return rectを返す 取得できないときはnullを返す
     */
    public abstract Rect2 getRect(int index);

    /**
     * @param i インデックス値
     * @return int 該当ページ(取得できないときはcurrentPageを返す)
     */
    public abstract int getPageFor(int i);

    public abstract boolean hasPage(int i);

    /**
     * Sets position, size and page together; the dirty flag is left untouched.
     */
    public void setBounds(float x, float y, float w, float h, int page) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.pageIndex = page;
    }

    /**
     * Copies geometry and page only; column, row, selection, counts and the dirty flag stay as
     * they were.
     */
    public void copyFrom(LayoutItem param) {
        setBounds(param.x, param.y, param.width, param.height, param.pageIndex);
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public Rect2 getBounds(int index) {
        // The bounds are centred on the point for the index; for example, a point (10, 4) with
        // width 2 and height 2 gives the box from (9, 3) to (11, 5).
        Vector3 p = new Vector3();
        getPoint(index, p);
        return new Rect2(p.x - width / 2.0f, p.y - height / 2.0f,
                p.x + width / 2.0f, p.y + height / 2.0f);
    }

    @Override
    public void setPosition(float gx, float gy) {
        x = gx;
        y = gy;
    }

    public float getPageY() {
        Vector3 p = new Vector3();
        // The current pageIndex is passed as an object index to getPoint.
        getPoint(pageIndex, p);
        return p.y;
    }

    /**
     * Nothing in this class sets dirty to true; subclasses do.
     */
    public void clearDirty() {
        dirty = false;
    }

    /**
     * 複数ページがある場合のページ間隔
     * @return ページ間隔
     */
    public float getPageGap() {
        return 0.0f;
    }

    /**
     * @return the dirty
     */
    public boolean isDirty() {
        return dirty;
    }

    /** DeskTableSprite's name for getPoint. */
    public void getPosition(int index, Vector3 dest) { getPoint(index, dest); }
}
