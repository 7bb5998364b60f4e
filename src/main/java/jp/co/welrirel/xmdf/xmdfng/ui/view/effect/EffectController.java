package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

/**
 * ビットマップを用いたエフェクトのコントローラ.<br>
 */
public interface EffectController {

	/** エフェクトの停止(false)・再開(true)を設定する */
	public void setEffectPaused(boolean mustResume);

	/**
	 * クロスフェード中か判定<br>
	 * 
	 * @return boolean true...クロスフェード中/false...クロスフェード中ではない
	 */
	public boolean isEffectRunning();

}
