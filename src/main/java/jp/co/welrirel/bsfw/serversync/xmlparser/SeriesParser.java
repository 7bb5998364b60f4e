/*
 * Parses a series element the same way as IdNameValueParser, with type 8, and carries the extra
 * volume value into a SeriesItem.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

/**
 * 
 * シリーズ情報をパースするパーサ
 * 
 *
 */
public class SeriesParser extends IdNameValueParser {
	
	private SeriesItem seriesItem;
	
	SeriesParser(String tagName, int type) {
		this();
	}
	
	SeriesParser() {
		super("series", 8);
	}
	
	@Override
	public void initFields() {
		super.initFields();
		// Without this key the base parser's text handling would drop the volume element's text.
		this.values.put("volume", null);
	}
	
	@Override
	public SeriesItem getItem() {
		if (this.seriesItem == null) {
			this.seriesItem = new SeriesItem(this.values.get("id"), this.values.get("name"), 
				this.values.get("nameKana"), this.values.get("volume") );
			
		}
		return this.seriesItem;
	}

}
