package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.HashMap;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;

/**
 * Parses a product element. Every field is kept as the raw string, and no child elements are
 * expected.
 */
public class ProductProcessor extends XmlParser {
	private final static String TAG = "SCProductProcessor";

	private HashMap<String, String> stringFields = new HashMap<String, String>();
	private static final String ELEMENT_NAME = "product";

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
		return 12;
	}

	@Override
	public HashMap<String, Integer> getChildTypes() {
		return (HashMap<String, Integer>) null;
	}


	@Override
	public void initFields() {
		// Keys put here as null stay null when the element does not supply them.
		stringFields.put("id",		   null);
		stringFields.put("startDate",  null);
		stringFields.put("endDate",    null);
		stringFields.put("price",      null);
		stringFields.put("salesPrice", null);
		stringFields.put("pop",        null);
	}
    @Override
    public boolean isEnabled(Context ctx, DownloadCallbackList downloadCallbackList) {
        return false;
    }

	HashMap<String, String> getFields() {
		return stringFields;
	}
}
