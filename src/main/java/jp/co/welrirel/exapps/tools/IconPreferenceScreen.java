package jp.co.welrirel.exapps.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import jp.co.welrirel.util.ResourceIds;

/**
 * アイコン画面表示クラス.<br>
 * <br>
 *
 */
public class IconPreferenceScreen extends Preference {

	/**
	 * アイコン情報.
	 */
	private Drawable iconDrawable;
	/**
	 * 表示/非表示を切り替えるインジケータ.
	 */
	private ImageView iconView;

	/**
	 * インジケータ表示指定.
	 */
	private boolean iconVisible = false;

	/**
	 * コンストラクタ.<br>
	 * <br>
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public IconPreferenceScreen(Context context, AttributeSet attrs) {
		// Passing a style of 0 means only the XML attributes and the theme supply values.
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ.<br>
	 * <br>
	 *
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyle スタイル
	 */
	public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// レイアウトを設定する
		setLayoutResource(ResourceIds.LayoutIds.icon_preference);

		// アイコン情報を読み込む
		TypedArray attributes = context.obtainStyledAttributes(
				attrs, ResourceIds.StyleableIds.IconPreferenceScreen, defStyle, 0);

		// The icon is read once at construction. Null means the layout's own image is left
		// unchanged.
		iconDrawable = attributes.getDrawable(ResourceIds.StyleableIds.IconPreferenceScreen_icon);
	}

	/**
	 * インジケータ表示/非表示を設定する.<br>
	 * <br>
	 *
	 * @param visible 表示する場合はtrue、しない場合はfalse
	 */
	public void setIconVisible(boolean visible){
		iconVisible = visible;
		// notifyChanged makes the list rebind the view, so onBindView applies the new visibility.
		notifyChanged();
	}

	/**
	 * ビュー設定.<br>
	 * <br>
	 *
	 * @param view View
	 */
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// アイコン表示設定
		ImageView imageView = (ImageView) view.findViewById(ResourceIds.ViewIds.icon);
		if (imageView != null && iconDrawable != null) {
			imageView.setImageDrawable(iconDrawable);
		}
		// インジケータの表示設定
		iconView = (ImageView)view.findViewById(ResourceIds.ViewIds.indicator);
		if(iconVisible){
			// GONE removes the indicator from the layout entirely. The layout must contain the
			// indicator view, because it is used without a null check.
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.GONE);
		}
	}

}
