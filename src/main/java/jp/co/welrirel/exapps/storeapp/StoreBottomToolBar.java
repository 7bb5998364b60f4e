/*
 * Adds no behavior to BottomToolBar: each of its three constructors passes its arguments straight
 * to the matching parent constructor, so the toolbar can be created from code or from an XML
 * layout.
 */
package jp.co.welrirel.exapps.storeapp;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.welrirel.appparts.bottomtoolbar.BottomToolBar;

/**
 * ストアアプリのボトムツールバークラス
 *
 */
public class StoreBottomToolBar extends BottomToolBar {

	/**
	 * コンストラクタ
	 * @see BottomToolBar#BottomToolBar(Context)
	 */
	public StoreBottomToolBar(Context context) {

		super(context);
	}

	/**
	 * コンストラクタ
	 * @see BottomToolBar#BottomToolBar(Context, AttributeSet)
	 */
	public StoreBottomToolBar(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	/**
	 * コンストラクタ
	 * @see BottomToolBar#BottomToolBar(Context, AttributeSet, int)
	 */
	public StoreBottomToolBar(Context context, AttributeSet attrs, int
			defStyle) {

		super(context, attrs, defStyle);
	}
}
