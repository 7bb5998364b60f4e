/*
 * Integer ids for option menu items, shared by implementing this interface. MenuPresenter passes
 * these same numbers, such as 3, 12, 13, 14 and 24, to the item builder when it adds items or sets
 * their checks and titles.
 */
package jp.co.welrirel.xmdf.xmdfng.menu;

public interface MenuItemIds {
    public static final int ITEM_0 = 0;
    public static final int ITEM_1 = 1;
    public static final int ITEM_10 = 10;
    public static final int ITEM_11 = 11;
    public static final int ITEM_12 = 12;
    public static final int ITEM_13 = 13;
    public static final int ITEM_14 = 14;
    public static final int ITEM_2 = 2;
    public static final int ITEM_20 = 20;
    public static final int ITEM_21 = 21;
    public static final int ITEM_22 = 22;
    public static final int ITEM_23 = 23;
    public static final int ITEM_24 = 24;
    public static final int ITEM_3 = 3;
    public static final int ITEM_4 = 4;
}
