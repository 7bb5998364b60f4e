/*
 * Names of the app areas as string constants. The values mix letter case as they stand ("Desk",
 * "Viewer" and "SD" beside "back" and "store"), so a case-sensitive String.equals against "desk"
 * would not match DESK_APP.
 */
package jp.co.welrirel.util;

public class AppNameConstants {
	public static final String BACK_APP = "back"; /* 裏側アプリ共通 */
	public static final String DESK_APP = "Desk"; /* デスクトップ */
	public static final String BOOKSHELF_APP = "bookshelf"; /* ブックシェルフ */
	public static final String STORE_APP = "store"; /* ストア */
	public static final String TOOL_APP = "tool"; /* ツールセット */
	public static final String VIEWER_APP = "Viewer"; /* ビューア(含むメディヴィ) */
	public static final String SYNC_APP = "sync"; /* データーコピー */
	public static final String VERUP_APP = "verup"; /* データ更新 */
	public static final String BROWSER_APP = "browser"; /* ブラウザ */
	public static final String NA_APP = "na"; /* ネイティブアプリ */
	public static final String SD_APP = "SD"; /* ＳＤカード関連 */
	public static final String DLM_APP = "DLM"; /* ＤＬＭ */
	public static final String NFY_APP = "NFY"; /* 標準機能(新着情報通知機能) */
	public static final String OK_APP = "ok";
	public static final String EX_HOME_APP = "ExHomeApp";
	public static final String LAUNCHER_APP = "Launcher"; /* ランチャーアプリ */
}
