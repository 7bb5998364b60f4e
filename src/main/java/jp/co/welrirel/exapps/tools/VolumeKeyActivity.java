/*
 * Volume-key on/off screen built on AbsSettingOnOffButtonActivity. It supplies the summary text,
 * reads the value through FontSettings.getVolumeKey and writes it through
 * mKJFBookSetting.setVolumeKey.
 */
package jp.co.welrirel.exapps.tools;

import jp.co.welrirel.bsfw.setting.dbaccess.FontSettings;
import jp.co.welrirel.util.ResourceIds;

import app.log.Logger;

public class VolumeKeyActivity extends AbsSettingOnOffButtonActivity {

	/**
	 * コンストラクタ
	 */
	public VolumeKeyActivity() {
		logTag = "VolumeKeyActivity";
	}

	@Override
	String getSummaryText() {
		return getString(ResourceIds.StringIds.volumeKeySummary);
	}

	@Override
	boolean isVibrationOn() {
		return FontSettings.getVolumeKey(this);
	}

	@Override
	boolean setVibrationOn(boolean state) {
		Logger.logInfo(logTag, "ボリュームキー設定 : " + state);
		return mKJFBookSetting.setVolumeKey(state);

	}
	
	@Override
	public void onStateChanged(boolean state) {
		super.onStateChanged(state);
		// After the base class handling, the state is written again directly, whatever that
		// handling did.
		mKJFBookSetting.setVolumeKey(state);
	}
}
// EOF
