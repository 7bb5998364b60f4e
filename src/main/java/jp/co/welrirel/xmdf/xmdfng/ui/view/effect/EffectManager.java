/*
 * Holds one EffectController in a static field shared across the process. setController keeps the
 * first controller until clearController pauses and drops it. pauseEffect passes false and
 * resumeEffect passes true to setEffectPaused, and every method tolerates having no controller.
 */
package jp.co.welrirel.xmdf.xmdfng.ui.view.effect;

/**
 * ビットマップを用いたエフェクトの管理をするクラス.<br>
 */
public class EffectManager {
	/** エフェクトのコントローラ */
	private static EffectController controller;

	/**
	 * エフェクトのコントローラを取得<br>
	 * 
	 * @return エフェクトのコントローラ
	 */
	public static EffectController getController() {
		return controller;
	}

	/**
	 * エフェクト中か判定<br>
	 * 
	 * @return false...エフェクト中ではない/true...エフェクト中
	 */
	public static boolean isEffectActive() {
		return controller != null && controller.isEffectRunning();
	}

	/**
	 * コントローラクリア<br>
	 */
	public static void clearController() {
		pauseEffect();
		controller = null;
	}

	/**
	 * エフェクトのコントローラを設定<br>
	 * 
	 * @param c エフェクトのコントローラ
	 */
	public static void setController(EffectController c) {
		// While a controller is set, later calls are ignored; clearController must run first to
		// replace it.
		if (controller == null) {
			controller = c;
		}
	}

	/**
	 * エフェクトをストップ<br>
	 */
	public static void pauseEffect() {
		if (controller != null) {
			controller.setEffectPaused(false);
		}
	}

	/**
	 * エフェクトを再開<br>
	 */
	public static void resumeEffect() {
		if (controller != null) {
			controller.setEffectPaused(true);
		}
	}

}
