package jp.co.welrirel.exapps.deskapp.engine.sprite.tab;

/**
 * タイトルリスナー
 *
 */
public interface TabListener {

	/** 表示時に呼ばれるメソッド */
	public void onShow();
	/** 非表示時に呼ばれるメソッド */
	public void onHide();
	/** 選択状態セット時に呼ばれるメソッド */
	public void setSelected(boolean s);
	
	/** 表示更新 */
	public void onRefresh();

	/** 表示中のタイトルを取得 */
	public String getTitle();
	/** 表示中のタイトルを設定 */
	public void setTitle(String label);
}
