package jp.co.welrirel.bsfw.serversync.xmlparser;

/**
 * Holds the new, recommend and limited-time label values. Any of them may be null when the element
 * lacked them.
 */
public class LabelInfo {
	protected String newLabel;
	protected String recommendLabel;
	protected String limitedTimeLabel;

	LabelInfo(String aNewLabel, String aRecommendLabel, String aLimitedTimeLabel){
		newLabel = aNewLabel;
		recommendLabel = aRecommendLabel;
		limitedTimeLabel = aLimitedTimeLabel;
	}

	public String getLimitedTimeLabel() {
		return limitedTimeLabel;
	}
	public String getRecommendLabel() {
		return recommendLabel;
	}
	public String getNewLabel() {
		return newLabel;
	}
	public void setLimitedTimeLabel(String limitedTimeLabel){
		this.limitedTimeLabel = limitedTimeLabel;
	}
	public void setRecommendLabel(String recommendLabel){
		this.recommendLabel = recommendLabel;
	}
	public void setNewLabel(String newLabel){
		this.newLabel = newLabel;
	}
}
