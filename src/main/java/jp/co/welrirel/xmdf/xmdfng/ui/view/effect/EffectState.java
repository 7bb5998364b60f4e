package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

/**
 * エフェクトのステートクラス.<br>
 */
public abstract class EffectState {
	/** エフェクトのスタート値 */
	private int startValue;
	/** エフェクトのエンド値 */
	private int endValue;
	/** エフェクトステータスを通知するリスナー */
	private EffectListener listener;
	/** アニメ中判定 */
	private boolean animating;

	/**
	 * エフェクトのスタート値<br>
	 * 
	 * @return int スタート値
	 */
	public int getStartValue() {
		return startValue;
	}

	/**
	 * エフェクトのエンド値<br>
	 * 
	 * @return int エンド値
	 */
	public int getEndValue() {
		return endValue;
	}

	/**
	 * アニメ中か否か返す<br>
	 * 
	 * @return boolean アニメ中判定
	 */
	public boolean isAnimating() {
		return animating;
	}

	/**
	 * エフェクトステータスを通知するリスナーを返す<br>
	 * 
	 * @return EffectListener エフェクトステータスを通知するリスナー
	 */
	public EffectListener getListener() {
		return listener;
	}

	/**
	 * エフェクトのスタート値を設定<br>
	 * 
	 * @param startValue エフェクトのスタート値
	 */
	protected void setStartValue(int startValue) {
		this.startValue = startValue;
	}

	/**
	 * エフェクトのエンド値を設定<br>
	 * @param endValue エフェクトのエンド値
	 */
	protected void setEndValue(int endValue) {
		this.endValue = endValue;
	}

	/**
	 * アニメ中か否か設定<br>
	 * 
	 * @param animating true...アニメ中/false...アニメ中ではない
	 */
	protected void setAnimating(boolean animating) {
		this.animating = animating;
	}

	/**
	 * エフェクトステータスを通知するリスナーを設定<br>
	 * 
	 * @param listener エフェクトステータスを通知するリスナー
	 */
	protected void setListener(EffectListener listener) {
		this.listener = listener;
		// Setting a listener counts as the effect starting, so onEffectStarted fires immediately.
		if (listener != null) {
			listener.onEffectStarted();
		}
	}

}
