package jp.co.welrirel.exapps.tools.sharp.common;

/**
 * 共通関数クラス.
 */
public final class CommonHelper {

}
