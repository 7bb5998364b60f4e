package jp.co.welrirel.bsfw.serversync.xmlparser;

public class AuthorProcessor extends IdNameValueParser {
	private static final String ELEMENT_NAME = "author";

	/**
	 * The arguments are ignored. Every instance parses "author" with type 5.
	 */
	AuthorProcessor(String aName, int aType) {
		super(ELEMENT_NAME, 5);
	}

	AuthorProcessor() {
		super(ELEMENT_NAME, 5);
	}

	@Override
	public void clear() {
		super.resetMap(values);
	}

	@Override
	public void initFields() {
		super.initFields();
		values.put("role", null);
		values.put("gender", null);
	}
}
