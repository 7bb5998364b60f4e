/*
 * Base for parsers that drive an XmlPullParser over one element and fill a string map from it.
 * parseBytes wraps a byte range in a stream and calls parseDocument, which loops over events and
 * calls the override hooks. A start tag is handed, on the same pull parser, to a child parser
 * chosen through getChildTypes, or has its attributes read via getAttributeMap, or is only logged.
 * Text goes into getValues under the latest start tag, and the end tag named by getTagName ends
 * the loop. Subclasses must seed their map in initFields, because only existing keys are filled.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * 
 * XMLをパースする基底クラス
 * 
 *
 */
public abstract class XmlParser {
	
	/**
	 * Stream over the current byte range, replaced on each parseBytes call.
	 */
	private ByteArrayInputStream input;

	/**
	 * These three hold the input only while parseDocument runs inside parseBytes and are reset to
	 * null and -1 afterwards, so hooks can reach the raw bytes during the parse.
	 */
	protected byte[] data = null;
	protected int offset = -1;
	protected int length = -1;
	/**
	 * Depth of the pull parser when this parse began; relativeDepth subtracts it, e.g. a tag at
	 * depth 5 under a start depth of 3 gives 2.
	 */
	private int startDepth = 0;
	
	/**
	 * Sets each existing key's value to null rather than removing it, so later text can still be
	 * stored; replacing a value is not a structural change, so writing while iterating the keys
	 * does not fail.
	 */
	protected void resetMap(HashMap<String, String> map) {
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			map.put(key, null);
		}
	}

	/**
	 * オーバーライド用メソッド.
	 * <br>
	 * パーサの種別を返却してください.
	 * @return パーサ種別
	 */
	public abstract int getType();
	
	/**
	 * オーバーライド用メソッド.
	 * <br>
	 * 変換オブジェクトのMapを初期化してください.
	 */
	public abstract void initFields();
	
	/**
	 * オーバーライド用メソッド.
	 * <br>
	 * データを格納するオブジェクトのフィールドを空にします
	 */
	public abstract void clear();
	
	/**
	 * 判定タグ用Map. <br>
	 * タグ名をkeyとし、そのタグの属性を格納するMapを返却します.
	 */
	public HashMap<String, HashMap<String, String>> getAttributeMap() {
		return null;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * 処理中タグ名を返却します
	 */
	public String getTagName() {
		return null;
	}
	
	public int relativeDepth(int depth) {
		return depth - this.startDepth;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * Mapで変換値を返却します.
	 * @return XML要素をkeyとするMap
	 */
	public HashMap<String, String> getValues() {
		return null;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * 子要素を格納するMapを返却します.
	 * @return XML子要素、子要素に対するProcessorタイプを格納するMap
	 */
	public HashMap<String, Integer> getChildTypes() {
		return null;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * 処理中のタグの属性値を判定して有効かどうかを返却します。<br>
	 * このメソッドの判定で「無効」と判定した場合、属性の解析を中止します。
	 * @param tagName String タグ名
	 * @param attrName 属性名
	 * @param attrValue 属性値
	 * @param depth 処理中タグのXMLツリー階層の深さ
	 * @return boolean メソッドの判定結果を返却します。<br>
	 * 無効の場合はfalse, 有効の場合はtrue
	 */
	public boolean validateAttribute(String tagName, String attrName, String attrValue, int depth) {
		return true;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * ドキュメント開始時の処理メソッド.
	 * @param parser XmlPullParser
	 * @return 処理結果(呼び出し元では使用されません)
	 */
	protected boolean onStartDocument(XmlPullParser parser)
			throws XmlParseException {
		return false;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * ドキュメント終了時の処理メソッド.
	 * @param parser XmlPullParser
	 * @return 処理結果(呼び出し元では使用されません)
	 */
	protected boolean onEndDocument(XmlPullParser parser)
			throws XmlParseException {
		return false;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * Startタグ通過時の処理メソッド。<br>
	 * 子要素のparse前、処理対象タグに対する前処理を行います。
	 * @param parser XmlPullParser
	 * @return boolean 自身のprocessor処理を続行する場合はfalse,<br>
	 * このタグに対する以降の処理を行わない場合はtrue
	 */
	protected boolean handleStartTag(XmlPullParser parser) 
			throws XmlParseException {
		return false;
	}
	
	/**
	 * Endタグ通過時の処理メソッド. <br>
	 * 子要素のparse後、処理対象タグに対する後処理を行います.
	 * @param parser XmlPullParser
	 * @return true:処理対象タグの終了判定を行わない false:終了判定を行う
	 */
	protected boolean onEndTag(XmlPullParser parser)
			throws XmlParseException {
		return false;
	}
	
	/**
	 * オーバーライド用メソッド.
	 * <br>
	 * 子要素がparseされ、終了したタイミングでコールされます.
	 * <br>
	 * @param name String 処理中子要素のタグ名
	 * @param proc 子要素のパーサ
	 * @return 処理結果
	 */
	public boolean onChildParsed(String name, XmlParser proc) {
		return true;
	}
	
	/**
	 * オーバーライド用メソッド. <br>
	 * Text処理時の処理メソッド
	 * @param parser XmlPullParser
	 * @param tagName String 処理中タグ名
	 * @return true:取得した値を格納しない false:取得した値をvaluesへ格納して継続
	 */
	protected boolean handleText(XmlPullParser parser, String tagName) throws XmlParseException {
		return false;
	}
	
	/**
	 * Stores each attribute whose name is a key of the given map, and logs unknown names and a
	 * count that differs from the map size. A null map returns true at once, and an attribute
	 * rejected by validateAttribute stops the loop with false, leaving earlier attributes stored.
	 */
	protected boolean parseAttributes(XmlPullParser parser, HashMap<String, String> attributes) {
		if (attributes == null) {
			return true;
		}
		int count = attributes.size();
		int gotCount = parser.getAttributeCount();
		if (gotCount != count) {
			ErrorLogger.logDebug("ERROR", "INVALID ATTRIBUTE COUNT: expected=" + count + ", given=" + gotCount);
		}
		String attrName, attrValue;
		for (int lp = 0; lp < gotCount; lp++) {
			attrName = parser.getAttributeName(lp);
			attrValue = parser.getAttributeValue(lp);
			ErrorLogger.logInfo("parseAttribute()", "attribute: in "
					+ parser.getName() + " : " + attrName + "=" + attrValue);
			if (validateAttribute(parser.getName(), attrName, attrValue,
					parser.getDepth()) == false) {
				ErrorLogger.logDebug(
						"parseAttribute()",
						"Invalid attribute : element=" + parser.getName()
								+ ", attrName=" + attrName + ", attrValue="
								+ attrValue + ", depth=" + parser.getDepth());
				return false;
			}
			// Mapに定義されている属性であれば格納する
			if (attributes.containsKey(attrName)) {
				attributes.put(attrName, attrValue);
			} else {
				ErrorLogger.logDebug("parseAttribute()", "Unexpected attribute " + attrName);
			}
		}
		return false;
	}
	
	/**
	 * Parse XML document
	 */
	@SuppressWarnings("null")
	public boolean parseDocument(XmlPullParser xpp) {
		int eventType = -1;
		String startTag = null;
		
		// Must come first: text is only stored for keys that already exist.
		this.initFields();
		// Captured while the pull parser still sits on the event that began this parse, so for a
		// child parser the element it was started on has relative depth 0.
		this.startDepth = xpp.getDepth();

		// Any exception below, including an XmlParseException from a hook, makes the method return
		// false with the values filled so far left in the map.
		try {
			HashMap<String, HashMap<String, String>> attrMap = this.getAttributeMap();
			if (attrMap != null) {
				ErrorLogger.logInfo("parseXml", this.getClass().getName() + ": " + this.getAttributeMap().toString());
			}
			
			// process the document
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					System.out.println("Start document");
					this.onStartDocument(xpp);
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					System.out.println("End document");
					this.onEndDocument(xpp);
				} else if (eventType == XmlPullParser.START_TAG) {
					startTag = xpp.getName();
					ErrorLogger.logInfo(this.toString() + "parseXml",
							"Start tag " + startTag);
					if (handleStartTag(xpp) == false) {
						HashMap<String, Integer> chdTagMap;
						chdTagMap = getChildTypes();
						if (chdTagMap != null
								&& chdTagMap.containsKey(startTag)) {
							// 子要素に遷移する処理の場合、子要素のProcessorに移譲(TypeはgetChildTypes()から取得)
							int type = chdTagMap.get(startTag);
							// The child keeps reading the same pull parser from this start tag and
							// returns after its own end tag, so this loop resumes after the child
							// element.
							XmlParser proc = ParserFactory.create(type);
							if (proc != null) {
								proc.parseDocument(xpp);
								this.onChildParsed(startTag, proc);
							}
						} else if (attrMap != null
								&& attrMap.containsKey(startTag)) {
							// Fills the map obtained from getAttributeMap at the start; the result
							// is ignored and parsing continues.
							parseAttributes(xpp, attrMap.get(startTag));
						} else {
							ErrorLogger.logInfo(toString() + "parseXml()", "A tag without attributes found : " + startTag);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					System.out.println("End tag " + xpp.getName());
					if (this.onEndTag(xpp) == false) {
						String tagName = this.getTagName();
						// Only the end tag named by getTagName ends this parser, e.g. for userData
						// the end tag of status just clears startTag while that of userData
						// returns true; a null tag name runs to the end of the document.
						if (tagName != null && tagName.equals(xpp.getName())) {
							return true;
						}
					}
					// Cleared so text after an end tag, such as whitespace between elements, is
					// not stored under the closed element's key.
					startTag = null;
				} else if (eventType == XmlPullParser.TEXT) {
					if (this.handleText(xpp, startTag) == false) {
						HashMap<String, String> values = this.getValues();
						// With startTag null or not seeded by initFields the text is discarded;
						// e.g. in <status>1</status> the text 1 replaces the status entry.
						if (values != null && values.containsKey(startTag)) {
							this.getValues().put(startTag, xpp.getText());
							System.out.println("Text: " + xpp.getText());
						}
					}
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		// Reached when the document ends without the end tag named by getTagName.
		return true;
	}
	
	/**
	 * 指定したデータを解析する.
	 * <br>
	 * 処理中データをクラス変数にセットして後の処理で利用
	 * @param data byte[] データ
	 * @param offset int オフセット
	 * @param length int データ長
	 * @return true:正常 false:異常
	 */
	public boolean parseBytes(byte[] data, int offset, int length) {
		// Rejects ranges that run past the array, e.g. with 10 bytes an offset of 4 and length of
		// 6 pass but a length of 7 returns false.
		if (offset < 0 || length < 0 || data.length < offset+length) {
			return false;
		}
		
		// 入力ストリームを生成
		this.input = new ByteArrayInputStream(data, offset, length);
		// parse document
		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			// A null encoding lets the pull parser detect it from the input.
			xpp.setInput(this.input, null);
		} catch (XmlPullParserException e) {
			ErrorLogger.logDebug(this.getClass().getName(), "cannot get the instance of XmlPullParser.");
			e.printStackTrace();
			return false;
		}

		// 処理対象ファイルをクラス変数へセット
		this.data = data;
		this.offset = offset;
		this.length = length;

		// Execute parse
		factory.setNamespaceAware(false);
		boolean ret = this.parseDocument(xpp);

		// 処理対象ファイルをクリア
		this.data = null;
		this.offset = -1;
		this.length = -1;

		return ret;
	}

	public abstract boolean isEnabled(Context context, DownloadCallbackList cb);

}
