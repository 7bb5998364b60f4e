/*
 * Maps a processor type code from 1 to 16 to a new parser. Codes 6, 7, 9 and 10 share
 * IdNameValueParser, which gets the element name and the same code.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

/**
 * Makes the parser for a processor type, the codes that the parsers' getType() and their child
 * type maps use.
 */
public final class ParserFactory {

	private ParserFactory() {
	}

	/**
	 * @return a new parser for the type, or null for an unknown type
	 */
	public static XmlParser create(int type) {
		// Each call builds a new parser, so no instance is shared between two parses. Any other
		// code, including 0 and negatives, gives null, which the caller must check before use.
		switch (type) {
		case 1:
			return new SddlListProcessor();
		case 2:
			return new ServerResult();
		case 3:
			return new TopicIndexProcessor();
		case 4:
			return new TopicsProcessor();
		case 5:
			return new AuthorProcessor();
		case 6:
			return new IdNameValueParser("brand", 6);
		case 7:
			return new IdNameValueParser("genre", 7);
		case 8:
			return new SeriesParser();
		case 9:
			return new IdNameValueParser("publisher", 9);
		case 10:
			return new IdNameValueParser("category", 10);
		case 11:
			return new LabelProcessor();
		case 12:
			return new ProductProcessor();
		case 13:
			return new ContentProcessor();
		case 14:
			return new UserDataParser();
		case 15:
			return new BookInfoProcessor();
		case 16:
			return new RecommendProcessor();
		default:
			return null;
		}
	}
}
