package jp.co.welrirel.android.xmdf;

/**
 * マークALT表示情報を保持するクラス<br>
 */
public class XmdfMarkInfo{
	/** 文書キー */
	private int flow_key;
	/** マーク開始オフセット */
	private int start_offset;
	/** マーク終了オフセット */
	private int end_offset;
	/** 情報登録位置 */
	private int position;
	/** 表示文字列 */
	private String marker;
	/** ALT表示考慮後のマーク色 */
	private int color;
	/** 権限情報 */
	private int permitType;

	/**
	 * Leaves every int field at 0 and marker as null; these defaults already meet the setters'
	 * non-negative rules.
	 */
	public XmdfMarkInfo(){
		// このクラスでは特に処理は行わない
	}

	/** コンストラクタ
	 *
	 * @param flow_key		文書キー
	 * @param start_offset	マーク開始オフセット
	 * @param end_offset	マーク終了オフセット
	 * @param position		登録情報
	 * @param color			マーク色
	 * @param marker		表示文字列
	 * @param permitType	マーク権限値
	 * @throws IllegalArgumentException 文書キー、オフセットが負の場合
	 */
	public XmdfMarkInfo(int flow_key, int start_offset, int end_offset, int position,
				int color, String marker, int permitType)
				throws IllegalArgumentException{
		// Only the key and the two offsets are range-checked here, and position is not, although
		// setPosition rejects negatives. Start is also not required to be at or before end.
		if(   flow_key < 0 || start_offset < 0 || end_offset < 0){
			throw new IllegalArgumentException();
		}

		this.flow_key      = flow_key;
		this.start_offset  = start_offset;
		this.end_offset    = end_offset;
		this.position      = position;
		this.marker        = marker;
		this.color         = color;
		this.permitType    = permitType;

	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * マーク終了オフセットを取り出す機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @return マーク終了オフセットが入っている。<br>
	 */
	public int getEndOffset() {
		return end_offset;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * 文書キーを取り出す機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @return マークが存在する文書キーが入っている。<br>
	 */
	public int getFlowKey() {
		return flow_key;
	}

	/**
	 * マーク色を取得する機能<br>
	 *<br>
	 * マークをALT表示、限定表示するときのマーク色を取得する。<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @return マーク色が入っている。<br>
	 */
	public int getMarkColor() {
		return color;
	}

	/**
	 * マーク権限値を取得する機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @return マークの権限が入っている。<br>
	 */
	public int getMarkPermitType() {
		return permitType;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * 表示文字列を取り出す機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @return マークの表示文字列が入っている。<br>
	 */
	public String getMarker() {
		return marker;
	}

	/**
	 * 登録位置を取得する機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @return マークをALT表示、限定表示するときの登録情報<br>
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * マーク開始オフセットを取り出す機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @return マーク開始オフセットが入っている。<br>
	 */
	public int getStartOffset() {
		return start_offset;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * マーク終了オフセットをセットするための機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @param endoffset		マーク終了オフセット<br>
	 */
	public void setEndOffset(int endoffset) throws IllegalArgumentException{
		// A negative end offset is rejected and the stored value stays as it was.
		if(endoffset < 0){
			throw new IllegalArgumentException();
		}

		end_offset = endoffset;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * 文書キーをセットするための機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @param flowkey		文書キー<br>
	 */
	public void setFlowKey(int flowkey) throws IllegalArgumentException{
		if(flowkey < 0){
			throw new IllegalArgumentException();
		}

		flow_key = flowkey;
	}

	/**
	 * マーク色を設定する機能<br>
	 *<br>
	 * @param markcolor  マーク色<br>
	 */
	public void setMarkColor(int markcolor) {
		this.color = markcolor;
	}

	/**
	 * マーク権限値を設定する<br>
	 *<br>
	 * @param  permit マーク権限値<br>
	 *<br>
	 * @see XmdfMarkInfo
	 */
	public void setMarkPermitType(int permit) {
		permitType = permit;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * 表示文字列をセットするための機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @param marker		表示文字列<br>
	 */
	public void setMarker(String marker) {
		this.marker = marker;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * 情報位置をセットするための機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @param position	登録情報<br>
	 */
	public void setPosition(int position) throws IllegalArgumentException{
		// A negative position is rejected here, but the constructor does not apply this check.
		if(position < 0){
			throw new IllegalArgumentException();
		}

		this.position = position;
	}

	/**
	 * マークをALT表示、限定表示するときの<br>
	 * マーク開始オフセットをセットするための機能<br>
	 *<br>
	 * @see XmdfMarkInfo
	 *<br>
	 * @param startoffset	マーク開始オフセット<br>
	 */
	public void setStartOffset(int startoffset) throws IllegalArgumentException{
		if(startoffset < 0){
			throw new IllegalArgumentException();
		}
		this.start_offset = startoffset;
	}

}
