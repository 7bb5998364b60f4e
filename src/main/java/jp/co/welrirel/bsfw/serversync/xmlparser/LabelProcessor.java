package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;

/**
 * Parses a label element into three optional string fields.
 */
public class LabelProcessor extends XmlParser {
	private final static String TAG = "SCLabelProcessor";
	LabelInfo labelInfo;
	private HashMap<String, String> stringFields = new HashMap<String, String>();

	private static final String ELEMENT_NAME = "label";

	@Override
	public void clear() {
		super.resetMap(stringFields);
	}

	@Override
	public String getTagName()
	{
		return ELEMENT_NAME;
	}

	@Override
	public HashMap<String, String> getValues() {
		return stringFields;
	}

	@Override
	public int getType() {
		return 11;
	}

	@Override
	public void initFields() {
		stringFields.put("new",          null);
		stringFields.put("recommend",    null);
		stringFields.put("limitedTime",  null);
	}
    @Override
    public boolean isEnabled(Context ctx, DownloadCallbackList downloadCallbackList) {
        return false;
    }

	/**
	 * The LabelInfo is built on the first call and cached. Values parsed after that, or after
	 * clear(), are not reflected in it.
	 */
	public LabelInfo getLabelInfo(){
		if(labelInfo == null){
			labelInfo = new LabelInfo(
					stringFields.get("new"),
					stringFields.get("recommend"),
					stringFields.get("limitedTime")
					);
		}
		return labelInfo;
	}
}
