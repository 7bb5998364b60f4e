package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

public class ContentProcessor extends XmlParser {
	private static final String TAG = "SCContentProcessor";

	private static final String CONTENT_ELEMENT     = "content";
	private static final String CLIENT_KIND_ELEMENT = "clientKind";

	/**
	 * This is true only while inside a clientKind element. It decides whether handleText keeps the
	 * text.
	 */
	private boolean inClientKind;

	private HashMap<String, String> stringFields = new HashMap<String, String>();
	ArrayList<String>			    clientKinds	 = new ArrayList<String>();


	public void clear() {
		super.resetMap(stringFields);
	}

	@Override
	public String getTagName() {
		return CONTENT_ELEMENT;
	}

	public HashMap<String, String> getValues() {
		return stringFields;
	}

	@Override
	public int getType() {
		return 13;
	}

	@Override
	public HashMap<String, Integer> getChildTypes() {
		return (HashMap<String, Integer>) null;
	}


	@Override
	public void initFields() {
		stringFields.put("id",			null);
		stringFields.put("mimeType",	null);
		stringFields.put("revision", 	null);
	}

	@Override
	protected boolean onEndTag(XmlPullParser parser) {
		if ( parser.getName() != null && CLIENT_KIND_ELEMENT.equals(parser.getName())) {
			inClientKind = false;
		}
		return false;
	}

	public boolean onChildParsed(String aNamespace, XmlParser aParser) {
		return true;
	}


	/**
	 * Any other start tag clears the flag, so text after a nested element is not collected as a
	 * client kind.
	 */
	@Override
	protected boolean handleStartTag(XmlPullParser parser) {
		if (parser.getName() != null && CLIENT_KIND_ELEMENT.equals(parser.getName())) {
			inClientKind = true;
			return true;
		} else {
			inClientKind = false;
			return false;
		}
	}

	@Override
	protected boolean handleText(XmlPullParser parser, String aType) {
		if (inClientKind) {
			// Each text event inside clientKind is appended. The list is never cleared, including
			// by clear().
			clientKinds.add(parser.getText());
			ErrorLogger.logInfo(TAG, "New client kind: " + parser.getText());
			return true;
		} else {
			return false;
		}
	}

    @Override
    public boolean isEnabled(Context ctx, DownloadCallbackList downloadCallbackList) {
		return true;
    }

	public ArrayList<String> getClientKinds() {
		return clientKinds;
	}


	public String getId() {
		return stringFields.get("id");
	}

	public String getMimeType() {
		return stringFields.get("mimeType");
	}

	public String getRevision() {
		return stringFields.get("revision");
	}

}
