package jp.co.welrirel.android.xmdf;

/**
 * バイブレーション引数情報を保持するクラス<br>
 */
public class VibrationRequestInfo {

}
