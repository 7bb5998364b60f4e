/*
 * Extends IdNameItem with a volume string, which the three-argument constructor leaves null.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

/**
 * 
 * シリーズ情報を保持するアイテム
 * 
 *
 */
public class SeriesItem extends IdNameItem {

	/**
	 * Kept as the raw text given, not converted to a number.
	 */
	protected String volume;

	SeriesItem(String id, String name, String nameKana) {
		this(id, name, nameKana, null);
	}
	
	SeriesItem(String id, String name, String nameKana, String volume) {
		super(id, name, nameKana);
		this.volume = volume;
	}

	/**
	 * 巻数を取得します
	 * 
	 * @return 巻数
	 */
	public String getVolume() {
		return volume;
	}

	/**
	 * 巻数を設定します
	 * 
	 * @param volume 巻数
	 */
	public void setVolume(String volume) {
		this.volume = volume;
	}
	
}
