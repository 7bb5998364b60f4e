package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

/**
 * エフェクト、エフェクトアニメーションの状態を通知するためのリスナー.<br>
 */
public interface EffectListener {

	/** エフェクトアニメーションの終了時に返す値:終了 */
	public static final int NONE = -1;

	/**
	 * エフェクト終了判定<br>
	 * 
	 * @param val エフェクトアニメーションの終了値
	 */
	public void onEffectFinished(int val);

	/**
	 * エフェクト開始判定<br>
	 */
	public void onEffectStarted();

}
