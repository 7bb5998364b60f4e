/*
 * Looks up a recommendation score in a parsed delivery-list DOM. getScoreByContentId scans the
 * content elements for one whose content_id matches and whose parent is a recommend element.
 * getScoreFromNode then reads that element's score attribute as an integer. No match or no score
 * yields null, and a non-numeric score raises ScorePriorityException.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser.dom;

import jp.co.welrirel.bsfw.utils.ErrorLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RecommendParser {
	private static final String LOG_TAG = "a";

	private static final String RECOMMEND_TAG = "recommend";
	private static final String CONTENT_TAG  = "content";
	private static final String CONTENT_ID_ATTR = "content_id";
	
	private static final String SCORE_ATTR = "score";

	Document document;
	public RecommendParser(Document doc){
		document = doc;
	}
	
	/**
	 * ノードからスコアを取得
	 * @param node contentノード
	 * @return スコア。score属性がない場合はnull
	 * @throws ScorePriorityException スコアが数値でない場合
	 */
	private Integer getScoreFromNode(Node node) throws ScorePriorityException{
		// SCORE ATTRを取得
		ErrorLogger.logInfo(LOG_TAG, "getContentScoreByNode node=" + node.getNodeName());
		Integer retScore = null;
		// Example: score="42" gives 42 and no attribute gives null; "4x" or " 42" makes parseInt
		// fail because it does not trim, and that failure is rethrown wrapped.
		Node priorityAttr = node.getAttributes().getNamedItem(SCORE_ATTR);
		if(priorityAttr != null){
			// priority値あり
			ErrorLogger.logInfo(LOG_TAG, "priority= " + priorityAttr.getNodeValue());
			try{
				retScore = Integer.parseInt(priorityAttr.getNodeValue());
			}catch(NumberFormatException e){
				// 数値ではない
				ErrorLogger.logDebug(LOG_TAG, "Wrong value for priority: " + priorityAttr.getNodeValue());
				throw new ScorePriorityException(e);
			}
		}
		return retScore;
	}

	/**
	 * 指定contentIDのスコアを取得
	 * @param contentID 対象のcontentID
	 * @return スコア。該当するcontentがない場合はnull
	 * @throws ScorePriorityException スコアが数値でない場合
	 */
	public Integer getScoreByContentId(String contentID) throws ScorePriorityException{
		Node node = null;
		// getElementsByTagName walks the whole document in order, so the first matching content
		// element wins and later duplicates are ignored.
		NodeList list = document.getElementsByTagName(CONTENT_TAG);
		if (list.getLength() > 0) {
			for (int i = 0; i < list.getLength(); i++) {
				node = list.item(i);
				
				Node contentIDAttr = node.getAttributes().getNamedItem(CONTENT_ID_ATTR);
				
				if (contentIDAttr != null && contentIDAttr.getNodeValue().equals(contentID)
						&& node.getParentNode() != null
						&& node.getParentNode().getNodeName().equals(RECOMMEND_TAG)) {
					ErrorLogger.logInfo(LOG_TAG, "hit!!!");
					ErrorLogger.logInfo(LOG_TAG, "id=" + contentIDAttr.getNodeName() + " value=" + contentIDAttr.getNodeValue() + " type="+contentIDAttr.getNodeType());
					ErrorLogger.logInfo(LOG_TAG, "parent=" + node.getParentNode().getNodeName());
					break;
				}
				// Clearing node on each miss keeps it null after the loop unless break left the
				// matched node in it.
				node = null;
			}
		}
		
		// スコア取得
		Integer score = null;
		if(node != null) {
			score = getScoreFromNode(node);
		}
		return score;
	}
}
