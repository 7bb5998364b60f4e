package jp.co.welrirel.bsfw.serversync.xmlparser;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

import jp.co.welrirel.bsfw.serversync.DownloadCallbackList;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

/**
 * Collects a bookInfo element. Child parsers are picked by element name through codeMap, and their
 * results come back in onChildParsed, keyed by the type numbers there.
 */
public class BookInfoProcessor extends XmlParser {
	private static final String TAG = "SCBookInfoProcessor";

	private IdNameItem publisherInfo;
	private IdNameItem categoryInfo;
	private SeriesItem seriesInfo;
	private LabelInfo  labelInfo;
	private HashMap<String, String> stringFields = new HashMap<String, String>();
	private HashMap<String, Integer> codeMap = new HashMap<String, Integer>();
	private ArrayList<IdNameItem> brands = new ArrayList<IdNameItem>();
	private ArrayList<IdNameItem> genres = new ArrayList<IdNameItem>();


	public void clear() {
		super.resetMap(stringFields);
	}

	public HashMap<String, String> getValues() {
		return stringFields;
	}


	public int getType() {
		return 15;
	}

	/**
	 * These numbers must match each child parser's getType(). onChildParsed casts on them, for
	 * example 11 to LabelProcessor.
	 */
	public HashMap<String, Integer> getChildTypes() {
		return codeMap;
	}

	@Override
	public void initFields() {
		stringFields.put("bookInfo", null);
		stringFields.put("bookCode", null);
		stringFields.put("title", null);
		stringFields.put("titleKana", null);
		stringFields.put("subtitle", null);
		stringFields.put("subtitleKana", null);
		stringFields.put("shortDesc", null);
		stringFields.put("longDesc", null);
		stringFields.put("keyword", null);
		stringFields.put("target", null);
		stringFields.put("ristricted", null);
		stringFields.put("detailUrl", null);
		stringFields.put("sampleFileUrl", null);
		stringFields.put("thumbnailUrl", null);
		stringFields.put("onSaleDate", null);

		codeMap.put("author", 5);
		codeMap.put("brand", 6);
		codeMap.put("genre", 7);
		codeMap.put("series", 8);
		codeMap.put("publisher", 9);
		codeMap.put("category", 10);
		codeMap.put("label", 11);
		codeMap.put("product", 12);
		codeMap.put("content", 13);
		codeMap.put("userData", 14);
	}

	/**
	 * The logging of label, series, category and publisher is skipped for any of these children
	 * that the bookInfo does not contain.
	 */
	@Override
	protected boolean onEndTag(XmlPullParser parser) {
		if (parser.getName().equals("bookInfo")) {
			for (IdNameItem brand : brands) {
				ErrorLogger.logInfo(TAG, "brand: " + "id="		+ brand.getId());
				ErrorLogger.logInfo(TAG, "brand: " + "name="	+ brand.getName());
				ErrorLogger.logInfo(TAG, "brand: " + "nameKana=" + brand.getNameKana());
			}
			for (IdNameItem genre : genres) {
				ErrorLogger.logInfo(TAG, "genre: " + "id="	 	+ genre.getId());
				ErrorLogger.logInfo(TAG, "genre: " + "name="	 + genre.getName());
				ErrorLogger.logInfo(TAG, "genre: " + "nameKana=" + genre.getNameKana());
			}
			if (labelInfo != null) {
			ErrorLogger.logInfo(TAG, "label: " + "new="			+ labelInfo.getNewLabel());
			ErrorLogger.logInfo(TAG, "label: " + "recommend=" 	+ labelInfo.getRecommendLabel());
			ErrorLogger.logInfo(TAG, "label: " + "limitedTime=" + labelInfo.getLimitedTimeLabel());
			}
			if (seriesInfo != null) {
			ErrorLogger.logInfo(TAG, "series: " + "id="			+ seriesInfo.getId());
			ErrorLogger.logInfo(TAG, "series: " + "name="	 	+ seriesInfo.getName());
			ErrorLogger.logInfo(TAG, "series: " + "nameKana="   + seriesInfo.getNameKana());
			ErrorLogger.logInfo(TAG, "series: " + "volume=" 	+ seriesInfo.getVolume());
			}
			if (categoryInfo != null) {
			ErrorLogger.logInfo(TAG, "category: " + "new=" 		+ categoryInfo.getId());
			ErrorLogger.logInfo(TAG, "category: " + "recommend="+ categoryInfo.getName());
			ErrorLogger.logInfo(TAG, "category: " + "limitedTime="+ categoryInfo.getNameKana());
			}
			if (publisherInfo != null) {
			ErrorLogger.logInfo(TAG, "publisher: " + "id="		+ publisherInfo.getId());
			ErrorLogger.logInfo(TAG, "publisher: " + "name="  	+ publisherInfo.getName());
			ErrorLogger.logInfo(TAG, "publisher: " + "nameKana="+ publisherInfo.getNameKana());
			}
		}
		return true;
	}

	@Override
	public boolean onChildParsed(String aNamespace, XmlParser aChildParser) {
		if( aChildParser instanceof AuthorProcessor ) {
		}
		else if( aChildParser.getType() == 6 ) {
			// Types 6, 7, 9 and 10 must be produced by IdNameValueParser subclasses, or this cast
			// throws.
			brands.add(((IdNameValueParser) aChildParser).getItem());
		}
		else if( aChildParser.getType() == 7 ) {
			genres.add(((IdNameValueParser) aChildParser).getItem());
		}
		else if( aChildParser.getType() == 8 ) {
			seriesInfo = ((SeriesParser) aChildParser).getItem();
		}
		else if( aChildParser.getType() == 9 ) {
			publisherInfo = ((IdNameValueParser) aChildParser).getItem();
		}
		else if( aChildParser.getType() == 10 ) {
			categoryInfo  = ((IdNameValueParser) aChildParser).getItem();
		}
		else if( aChildParser.getType() == 11 ) {
			labelInfo     = ((LabelProcessor) aChildParser).getLabelInfo();
		}
		else if( aChildParser.getType() == 12 ) {
			;
		}
		else if( aChildParser.getType() == 13 ) {
			;
		}
		else if( aChildParser.getType() == 14 ) {
			;
		}
		return true;
	}


    @Override
    public boolean isEnabled(Context ctx, DownloadCallbackList downloadCallbackList) {
        return false;
    }
}
