/*
 * Collects the text of the id, name and nameKana child elements into a string map while XmlParser
 * walks the element named by tagName, then turns that map into an IdNameItem on request.
 * initFields seeds the keys, which lets the base parser store text for them, and clear nulls the
 * values but keeps the keys.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;

/**
 * 
 * IDと名前を保持する情報をパースするパーサ
 * 
 *
 */
public class IdNameValueParser extends XmlParser {
	
	protected static final String TAG = "SCXmlIdNameValueProcessor"; // ログ用TAG
	private IdNameItem item;
	
	protected String tagName;
	protected int type;
	protected HashMap<String, String> values;
	
	/**
	 * Rejects a null tagName because the base parser compares it to each end tag name to know when
	 * this element is finished.
	 */
	IdNameValueParser(String tagName, int type) {
		if (tagName == null) {
			throw new NullPointerException();
		}
		this.values = new HashMap<String, String>();
		this.tagName = tagName;
		this.type = type;
	}
	
	@Override
	public int getType() {
		return this.type;
	}
	
	@Override
	public void initFields() {
		this.values.put("id", null);
		this.values.put("name", null);
		this.values.put("nameKana", null);
	}
	
	@Override
	public HashMap<String, String> getValues() {
		return this.values;
	}

	@Override
	public String getTagName() {
		return this.tagName;
	}

	@Override
	public void clear() {
		super.resetMap(this.values);
	}
	
	@Override
	public boolean onChildParsed(String tagName, XmlParser proc) {
		return true;
	}
	
	@Override
	public boolean isEnabled(Context context, DownloadCallbackList cb) {
		return false;
	}

	public IdNameItem getItem() {
		// Built once from the map on the first call; later calls return the same object even after
		// clear or further parsing.
		if (this.item == null) {
			this.item = new IdNameItem(this.values.get("id"), 
					this.values.get("name"), this.values.get("nameKana"));
			
		}
		return this.item;
	}
}
