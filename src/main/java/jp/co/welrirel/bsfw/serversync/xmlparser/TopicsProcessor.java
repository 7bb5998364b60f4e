package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;

public class TopicsProcessor extends XmlParser {
	private HashMap<String, HashMap<String, String>> mAttrMap = new HashMap<String, HashMap<String,String>>();
	private HashMap<String, String> archiveMeta = new HashMap<String, String>();
	private HashMap<String, String> topicMeta = new HashMap<String, String>();
	private HashMap<String, String> archiveUrls = new HashMap<String, String>();
	/**
	 * This resets the values in every registered map but keeps the keys.
	 */
	@Override
	public void clear() {
		for (HashMap<String, String> attrMap : mAttrMap.values()) {
			resetMap(attrMap);
		}
	}

	@Override
	public HashMap<String, HashMap<String, String>> getAttributeMap() {
		return mAttrMap;
	}

	@Override
	public int getType() {
		return 4;
	}

	@Override
	public void initFields() {
		archiveMeta.put("content_id", null);
		archiveMeta.put("updated",    null);
		// The second put under "archive" replaces this one. Only archiveUrls stays registered, so
		// archiveMeta is never reached through the map.
		mAttrMap.put("archive",       archiveMeta);
		archiveUrls.put("content_id",  null);
		archiveUrls.put("ack_url",     null);
		archiveUrls.put("content_url", null);
		mAttrMap.put("archive",        archiveUrls);

		topicMeta.put("flow_id", null);
		topicMeta.put("topic_id", null);
		topicMeta.put("revision", null);
		mAttrMap.put("topic", topicMeta);
		// "topic" and "topics" share one map, so values parsed for either element land in the same
		// fields.
		mAttrMap.put("topics", topicMeta);
	}

	@Override
	public boolean isEnabled(Context aContext,
			DownloadCallbackList aCallbackList) {
		return true;
	}
}
