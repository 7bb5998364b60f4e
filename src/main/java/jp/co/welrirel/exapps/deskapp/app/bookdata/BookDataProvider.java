package jp.co.welrirel.exapps.deskapp.app.bookdata;

import jp.co.welrirel.bsfw.serversync.apis.ContentInfo2;

/**
 * 書籍データプロバイダです。
 *
 */
public interface BookDataProvider {

	/**
	 * シンクアイテムを取得します。
	 */
	public ContentInfo2 getSyncItem(String contentId);

	/**
	 * ステータス情報を返します。
	 */
	public int getStatusCode(int httpCode);
}
