/*
 * Collects the rev and url attributes of a topic_index element into one map. initFields registers
 * that map under "topic_index" with both keys set to null. The parent reads the two values through
 * getRevision and getUrl in its onChildParsed. isEnabled writes nothing and returns false, so any
 * storing is left to the parent.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;

/**
 * トピックインデックスの処理.<br>
 *
 *
 * [用途]<br>
 * a. 要XmlParser<br>
 * b. XmlParserProcessor<br>
 * c. 無し<br>
 *
 *
 */
public class TopicIndexProcessor extends XmlParser {

  /** 参照テーブル */
  private HashMap<String, HashMap<String, String>> tables =
      new HashMap<String, HashMap<String, String>>();

  private HashMap<String, String> values = new HashMap<String, String>();

  /** リビジョン */
  String getRevision() {
    // Both getters return null until the parser fills the key, or after clear passes the map to
    // resetMap.
    return this.values.get("rev");
  }
  /** URL */
  String getUrl() {
    return this.values.get("url");
  }

  @Override
  public void clear() {
    super.resetMap(this.values);
  }

  @Override
  public HashMap<String, HashMap<String, String>> getAttributeMap() {
    return this.tables;
  }

  @Override
  public String getTagName() {
    return null;
  }

  @Override
  public HashMap<String, String> getValues() {
    return null;
  }

  @Override
  public int getType() {
    return 3;
  }

  @Override
  public void initFields() {
    this.values.put("rev", null);
    this.values.put("url", null);
    this.tables.put("topic_index", this.values);
  }

  @Override
  public boolean isEnabled(final Context context, final DownloadCallbackList listener) {
    // 更新処理は親によるため、isEnabledはなにもしない
    return false;
  }
}
