/*
 * Lets the user toggle a boolean "Restricted" flag with a slider check box, storing it in a
 * SharedPreferences file named RestrictedSetting. onResume loads the stored value into the slider.
 * Slider changes write the new value, and a back key release saves any pending difference first.
 * After the release, onStateChanged stops writing until the next onResume. getRestricted is public
 * and static, so other code can read the flag with only a Context.
 */
package jp.co.welrirel.exapps.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.welrirel.exapps.tools.sharp.common.BookSettingActivity;
import jp.co.welrirel.exapps.tools.view.SliderCheckBox;
import jp.co.welrirel.util.ResourceIds;

public class RestrictCommunication extends BookSettingActivity implements
		SliderCheckBox.StateChangeListener {
	private static final String RESTRICTED_SETTING_NAME = "RestrictedSetting";
	private static final String RESTRICTED = "Restricted";
	private SliderCheckBox mButtonView;
	private TextView mSummary;
	private boolean isBackKeyUp = false;

	/**
	 * Returns false when no preferences object is returned or the key has never been written.
	 */
	public static boolean getRestricted(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				RESTRICTED_SETTING_NAME, Context.MODE_PRIVATE);
		if (pref == null) {
			return false;
		} else {
			return pref.getBoolean(RESTRICTED, false);
		}
	}

	/**
	 * commit writes synchronously and returns whether the value was saved.
	 */
	static boolean setRestricted(Context context, boolean param) {
		SharedPreferences pref = context.getSharedPreferences(
				RESTRICTED_SETTING_NAME, Context.MODE_MULTI_PROCESS);

		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(RESTRICTED, param);
		return editor.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBody(ResourceIds.LayoutIds.slider_setting);
		mButtonView = (SliderCheckBox) getViewById(ResourceIds.ViewIds.slider_check_box);
		mButtonView.setOnSeekBarChangeListener(this);
		mSummary = (TextView) getViewById(ResourceIds.ViewIds.summary);
		mSummary.setText(ResourceIds.StringIds.restrict_communication_summary);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Saves a difference between the slider and the stored value before isBackKeyUp is
			// set, because after that onStateChanged writes nothing.
			if (getRestricted(this) != mButtonView.isChecked()) {
				onStateChanged(mButtonView.isChecked());
			}
			isBackKeyUp = true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean isRestrict = getRestricted(this);
		mButtonView.setChecked(isRestrict);
		// Re-allows writes for a new visit to the screen.
		isBackKeyUp = false;
	}

	@Override
	public void onStateChanged(boolean isChecked) {
		// Writes only on a real change and never after the back key has been released.
		if (getRestricted(this) != isChecked && !isBackKeyUp) {
			setRestricted(this, isChecked);
		}
	}
}
