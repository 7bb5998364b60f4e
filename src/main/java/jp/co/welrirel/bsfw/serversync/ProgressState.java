package jp.co.welrirel.bsfw.serversync;

/**
 * 同期進捗一覧.<br>
 *
 */
public class ProgressState {

	/** Constant value 0. **/
	public static final int STATUS_0 = 0;
	/** Constant value 1. **/
	public static final int STATUS_1 = 1;
	/** Constant value 110. **/
	public static final int STATUS_110 = 110;
	/** Constant value 111. **/
	public static final int STATUS_111 = 111;
	/** Constant value 120. **/
	public static final int STATUS_120 = 120;
	/** Constant value 130. **/
	public static final int STATUS_130 = 130;
	/** Constant value 150. **/
	public static final int STATUS_150 = 150;
	/** Constant value 170. **/
	public static final int STATUS_170 = 170;
	/** Constant value 180. **/
	public static final int STATUS_180 = 180;
	/** Constant value 220. **/
	public static final int STATUS_220 = 220;
	/** Constant value 230. **/
	public static final int STATUS_230 = 230;
	/** Constant value 240. **/
	public static final int STATUS_240 = 240;
	/** Constant value 250. **/
	public static final int STATUS_250 = 250;
	/** Constant value 260. **/
	public static final int STATUS_260 = 260;
	/** Constant value 270. **/
	public static final int STATUS_270 = 270;
	/** Constant value 280. **/
	public static final int STATUS_280 = 280;
	/** Progress. **/
	public int progress;
	/** SubStatus. **/
	public int subStatus;
	/** Status. **/
	public int status;
	/**
	 * ProgressState.
	 */
	public ProgressState() {
		// -1 marks progress and subStatus as not set.
		this.progress = -1;
		this.subStatus = -1;
		this.status = STATUS_0;
	}

	/**
	 * ステータスをセットし、進捗状態をリセットする.
	 *
	 * @param status
	 *            ステータス
	 */
	public void setStatus(int status) {
		this.status = status;
		this.progress = -1;
		this.subStatus = -1;
	}
	/**
	 * ステータス、進捗状態をセットする.
	 *
	 * @param status
	 *            ステータス
	 * @param progress
	 *            進捗
	 */
	public void setStatusAndProgress(int status, int progress) {
		this.status = status;
		this.progress = progress;
		this.subStatus = -1;
	}

	/**
	 * 全パラメータをセットする.
	 *
	 * @param status
	 *            ステータス
	 * @param progress
	 *            進捗
	 * @param subStatus
	 *            サブステータス
	 */
	public void setAll(int status, int progress, int subStatus) {
		this.status = status;
		this.progress = progress;
		this.subStatus = subStatus;
	}

	/**
	 * Constructor.<br>
	 *
	 * @param status
	 *            ステータス
	 */
	public ProgressState(int status) {
		this.progress = -1;
		this.subStatus = -1;
		this.status = status;
	}
	
	/**
	 * Constructor.<br>
	 *
	 * @param status
	 *            ステータス
	 * @param progress
	 *            進捗
	 */
	public ProgressState(int status, int progress) {
		this.progress = -1;
		this.subStatus = -1;
		this.status = status;
		this.progress = progress;
	}
	
	/**
	 * Constructor.<br>
	 *
	 * @param status
	 *            ステータス
	 * @param progress
	 *            進捗
	 * @param subStatus
	 *            サブステータス
	 */
	public ProgressState(int status, int progress, int subStatus) {
		this.progress = -1;
		this.subStatus = -1;
		this.status = status;
		this.progress = progress;
		this.subStatus = subStatus;
	}
}
