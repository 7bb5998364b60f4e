/*
 * A LinearLayout that overrides pressed-state dispatch with an empty method, so pressing the
 * layout never shows its children as pressed.
 */
package jp.co.welrirel.exapps.tools.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SettingsLayout extends LinearLayout {
	@Override
	protected void dispatchSetPressed(boolean pressed) {
		// 押下状態を子ビューに伝播しない
	}

	public SettingsLayout(Context context) {
		super(context);
	}

	public SettingsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
