/*
 * Captures the text of the updated, status, openCount, purchased, extra and revision child
 * elements of a userData element into a map, as type 14. Parsing stops at the userData end tag,
 * and the values stay raw strings for the caller to read through getValues.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;

/**
 * 
 * ユーザーデータ情報をパースするパーサ
 * 
 *
 */
public class UserDataParser extends XmlParser {
	
	private static final String TAG = "SCUserDataProcessor"; // ログ用TAG
	private static final String ELEMENT_NAME = "userData";
	private HashMap<String, String> values;
	
	public UserDataParser() {
		this.values = new HashMap<String, String>();
	}

	@Override
	public int getType() {
		return 14;
	}
	
	@Override
	public String getTagName() {
		return UserDataParser.ELEMENT_NAME;
	}

	@Override
	public void initFields() {
		this.values.put("updated", null);
		this.values.put("status", null);
		this.values.put("openCount", null);
		this.values.put("purchased", null);
		this.values.put("extra", null);
		this.values.put("revision", null);
	}
	
	@Override
	public HashMap<String, String> getValues() {
		return this.values;
	}

	@Override
	public void clear() {
		// Keeps the six keys and nulls their values, so the map can be filled again by a later
		// parse.
		super.resetMap(this.values);
	}
	
	@Override
	public boolean isEnabled(Context context, DownloadCallbackList cb) {
		return false;
	}
}
