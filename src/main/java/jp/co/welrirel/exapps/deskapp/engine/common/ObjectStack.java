package jp.co.welrirel.exapps.deskapp.engine.common;

/**
 * 汎用上限指定ありのStack Objectクラス.
 *
 * @param E 各要素の型です。
 */
public final class ObjectStack<E> {
    /** 各要素の格納配列 */
    private final E[] items;

    /** 最後に格納されている要素の次の位置を示す場所 */
    private int top;

    /**
     * コンストラクタ.
     *
     * @param items
     *            格納する配列です。
     *
     */
    public ObjectStack(final E[] items) {
        this.items = items;
        // The stack starts full; top is one past the last occupied slot.
        this.top = items.length;
    }

    /**
     * 最後の要素を取り出します。
     *
     * @return 末尾の要素<br>要素が無い場合には<code> null </code>を返します。
     *
     */
    public E pop() {

        // オーバーフロー対策込み
        if (this.top > 0 && --this.top < this.items.length) {
            // Popped slots are nulled so the stack keeps no reference. Popping an empty stack
            // leaves top at 0, so later pushes are still kept.
            final E item = this.items[this.top];
            this.items[this.top] = null;
            return item;
        } else {
            return null;
        }
    }

    /**
     * オブジェクトを末尾に追加します。
     *
     * @param item
     *            追加する要素です。
     *
     */
    public void push(final E item) {
        // Pushes beyond capacity are silently dropped.
        if (this.top >= 0 && this.top < this.items.length) {
            this.items[this.top] = item;
            this.top++;
        }
    }
}
