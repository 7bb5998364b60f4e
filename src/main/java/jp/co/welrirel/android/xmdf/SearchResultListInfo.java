package jp.co.welrirel.android.xmdf;

/**
 * 検索結果情報を保持するクラス<br>
 *<br>
 * 1回の検索結果のリストとして、検索結果の個数や検索情報、各々の検索結果情報({@link SearchResultData})<br>
 * のリストを保持する<br>
 */
public class SearchResultListInfo {
	/** 検索番号 */
	private int searchNum;
	/** 逆検索フラグ */
	private boolean isPrev;
	/** ヒットしたデータの数 */
	private int hitDataNum;
	/** コンテニューフラグ */
	private boolean continueFlg;
	/** ヒットしたデータの数分の{@link SearchResultData} */
	private SearchResultData[] searchResultData;

	/**
	 * 検索結果リスト情報(のヘッダ)を生成するコンストラクタ<br>
	 *<br>
	 * @param searchNum			検索番号
	 * @param isPrev			逆検索フラグ
	 *<br>
	 * @throws IllegalArgumentException
	 *             不正な数値であった場合。<br>
	 */
	public SearchResultListInfo(int searchNum, boolean isPrev) throws IllegalArgumentException {
		// Only the search number is checked here; hit count, continue flag and result array keep
		// their defaults of 0, false and null.
		ArgumentCheck check = ArgumentCheck.getInstance();
		// 検索番号は0以上、65535以下でなければならない
		check.check(0, 65535, searchNum);
		// 値設定
		this.searchNum = searchNum;
		this.isPrev = isPrev;
	}

	/**
	 * 検索結果リスト情報(のすべて)を生成するコンストラクタ<br>
	 *<br>
	 * @param searchNum			検索番号
	 * @param isPrev			逆検索フラグ
	 * @param hitDataNum		検索結果の個数
	 * @param continueFlg		ヒットデータがまだあるか否か
	 * @param searchResultData	各々の検索結果情報
	 *<br>
	 * @throws IllegalArgumentException
	 *             不正な数値であった場合。<br>
	 */
	public SearchResultListInfo(int searchNum, boolean isPrev,
									int hitDataNum, boolean continueFlg,
									SearchResultData[] searchResultData)
									throws IllegalArgumentException {
		ArgumentCheck chk = ArgumentCheck.getInstance();
		// * 検索番号は0以上、65535以下でなければならない
		chk.check(0, 65535, searchNum);
		// * 検索結果の個数は0以上、65535以下でなければならない
		chk.check(0, 65535, hitDataNum);
		// * 配列長が検索結果の個数以上で無ければならない
		if(hitDataNum != 0){
			// The array length is checked only when hits are reported, so with a hit count of 0
			// the array is not examined and may be null or empty.
			chk.checkCount(searchResultData.length, hitDataNum);
		}

		// 値設定
		this.searchNum = searchNum;
		this.isPrev = isPrev;
		this.hitDataNum = hitDataNum;
		this.continueFlg = continueFlg;
		// The array is kept by reference, so later changes by the caller show through this object.
		this.searchResultData = searchResultData;
	}

	/**
	 * コンテニューフラグを返す<br>
	 *<br>
	 * @return コンテニューフラグ<br>
	 */
	public boolean getContinueFlg(){
		return continueFlg;
	}

	/**
	 * 検索結果の個数を返す<br>
	 *<br>
	 * @return 検索結果の個数<br>
	 */
	public int getHitDataNum(){
		return hitDataNum;
	}

	/**
	 * 指定された番号の検索ヒット情報を返す<br>
	 *<br>
	 * 存在しない情報の場合<br>
	 * {@link IllegalArgumentException}を発行する。<br>
	 *<br>
	 * @return 指定された番号の検索ヒット情報<br>
	 *<br>
	 * @throws IllegalArgumentException
	 *             指定された番号の検索ヒット情報が存在しない場合<br>
	 */
	public SearchResultData getHitDataNumSearchResultData(int number)
					throws IllegalArgumentException {
		// 指定された番号の検索ヒット情報が存在するか否かチェック
		ArgumentCheck.getInstance().checkCountFn(searchResultData.length, number);

		// The index is checked against the array length, not hitDataNum, so a longer array makes
		// slots past the hit count reachable.
		return searchResultData[number];
	}

	/**
	 * 逆検索フラグを返す<br>
	 *<br>
	 * @return 逆検索フラグ<br>
	 */
	public boolean getIsPrev(){
		return isPrev;
	}

	/**
	 * 検索番号を返す<br>
	 *<br>
	 * @return 検索番号<br>
	 */
	public int getSearchNum(){
		return searchNum;
	}

	/**
	 * 各々の検索結果情報のリストを返す<br>
	 *<br>
	 * @return 各々の検索結果情報のリスト<br>
	 */
	public SearchResultData[] getSearchResultData(){
		return searchResultData;
	}

}
