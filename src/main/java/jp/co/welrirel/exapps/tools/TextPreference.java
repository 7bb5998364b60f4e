package jp.co.welrirel.exapps.tools;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import jp.co.welrirel.util.ResourceIds;

/**
 * シンプルに文字列表示をさせるためのPreference
 */
public class TextPreference extends Preference {

	/**
	 * コンストラクタ。
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public TextPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ。
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle defStyle
	 */
	public TextPreference(Context context,
							  AttributeSet attrs,
							  int defStyle) {

		super(context, attrs, defStyle);
		// Only the layout is swapped; setText stores nothing, so the text comes from the base
		// Preference.
		setLayoutResource(ResourceIds.LayoutIds.textPreference);
	}

	/**
	 * テキストの設定を行う。
	 * @param text テキスト
	 */
	public void setText(String text) {
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
	}
}
