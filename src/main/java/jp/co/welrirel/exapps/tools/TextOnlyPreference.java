/*
 * Preference row drawn from its own layout, whose icon view is shown or hidden by a flag.
 * setImageVisible stores the flag and asks for the row to be bound again, and onBindView applies
 * the flag to the bound view.
 */
package jp.co.welrirel.exapps.tools;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.welrirel.util.ResourceIds;

/**
 * シンプルに文字列表示をさせるためのPreference
 */
public class TextOnlyPreference extends Preference {
	
	/** ImageView */
	private ImageView imageView;
	/** アイコンの表示フラグ */
	private boolean imageVisible = false;

	/**
	 * コンストラクタ。
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public TextOnlyPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ。
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle defStyle
	 */
	public TextOnlyPreference(Context context,
							  AttributeSet attrs,
							  int defStyle) {

		super(context, attrs, defStyle);
		setLayoutResource(ResourceIds.LayoutIds.textOnlyPreference);
	}

	/**
	 * アイコンの表示設定を行う。
	 * @param visible アイコンの表示/非表示
	 */
	public void setImageVisible(boolean visible) {
		imageVisible = visible;
		// notifyChanged makes the list bind this row again, and that is when onBindView applies
		// the new flag.
		notifyChanged();
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

		imageView = (ImageView)view.findViewById(ResourceIds.ViewIds.icon);
		if(imageVisible) {
			imageView.setVisibility(View.VISIBLE);
		}
		else {
			// GONE also removes the icon's space from the row.
			imageView.setVisibility(View.GONE);
		}
	}
}
