package jp.co.welrirel.android.xmdf;

/**
 * XMDF実行プロセス中に発生したエラーデータを保持するクラス<br>
 *<br>
 * 当クラスは {@link RuntimeException} クラスの子クラス<br>
 */
public class XmdfException extends RuntimeException {
	/** パラメータエラー */
    public static final int XMDF_EXEC_ERROR_PARAM               = -1;
    /** コマンドエラー */
	public static final int XMDF_EXEC_ERROR_COMMAD              = -2;
	/** APIエラー */
	public static final int XMDF_EXEC_ERROR_API                 = -3;
	/** その他のエラー */
    public static final int XMDF_EXEC_ERROR_OTHER               = -99;

    /** バージョンエラー */
    public static final int XMDF_EXEC_ERROR_VERSION             = -10;
    /** パスワードエラー */
	public static final int XMDF_EXEC_ERROR_PASSWORD            = -11;
	/** 有効期限エラー */
	public static final int XMDF_EXEC_ERROR_EXPIRATION          = -12;
	/** 機種エラー */
    public static final int XMDF_EXEC_ERROR_MODEL               = -13;
    /** 未サポートエラー */
	public static final int XMDF_EXEC_ERROR_UNSUPPORT           = -14;
	/** ヒーププールのアロケートエラー */
	public static final int XMDF_EXEC_ERROR_ALLOCATE            = -15;
	/** ファイルアロケートエラー */
	public static final int XMDF_EXEC_ERROR_FILE_ALLOCATE       = -16;
	/** パスワードキャンセルエラー */
	public static final int XMDF_EXEC_ERROR_PASSWORD_CANCEL     = -17;
	/** 正しくないキーファイルエラー */
	public static final int XMDF_EXEC_ERROR_KEYFILE             = -18;
	/** CCSエラー */
	public static final int XMDF_EXEC_ERROR_CCS                 = -19;
	/** TICKETエラー */
	public static final int XMDF_EXEC_ERROR_TICKET              = -20;

	/**
	 * エラーコードを含む当クラスのインスタンスを生成するコンストラクタ<br>
	 *<br>
	 * @param code			エラーコード<br>
	 *             <ul>
	 *             <li>{@link #XMDF_EXEC_ERROR_PARAM}パラメータエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_COMMAD}コマンドエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_API}APIエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_OTHER}その他のエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_VERSION}バージョンエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_PASSWORD}パスワードエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_EXPIRATION}有効期限エラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_MODEL}機種エラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_UNSUPPORT}未サポートエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_ALLOCATE}ヒーププールのアロケートエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_FILE_ALLOCATE}ファイルアロケートエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_PASSWORD_CANCEL}パスワードキャンセルエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_KEYFILE}正しくないキーファイルエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_CCS}CCSエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_TICKET}TICKETエラー</li>
	            </ul>
	 */
	public XmdfException(int code){
		super();
		// No message is given, so getMessage() returns null; all defined codes are negative.
		this._code = code;
	}

	/**
	 * エラーコードや、エラーメッセージを含む当クラスのインスタンスを生成するコンストラクタ<br>
	 *<br>
	 * @param code			エラーコード<br>
	 *             <ul>
	 *             <li>{@link #XMDF_EXEC_ERROR_PARAM}パラメータエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_COMMAD}コマンドエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_API}APIエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_OTHER}その他のエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_VERSION}バージョンエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_PASSWORD}パスワードエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_EXPIRATION}有効期限エラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_MODEL}機種エラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_UNSUPPORT}未サポートエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_ALLOCATE}ヒーププールのアロケートエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_FILE_ALLOCATE}ファイルアロケートエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_PASSWORD_CANCEL}パスワードキャンセルエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_KEYFILE}正しくないキーファイルエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_CCS}CCSエラー</li>
	 *             <li>{@link #XMDF_EXEC_ERROR_TICKET}TICKETエラー</li>
	            </ul>
	 * @param message [R] エラーメッセージ<br>
	 */
	public XmdfException(int code, String message){

		super(message);
		// The code is independent of the message; getCode() returns it unchanged, even a value
		// that is not one of the listed constants.
		this._code = code;

	}

	/**
	 * エラーコードを取得<br>
	 * <br>
	 * <br>
	 * @return エラーコード<br>
	 */
	public int getCode(){
		return _code;
	}

	/** エラーコード。 */
	private int _code;

}
