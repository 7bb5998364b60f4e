/*
 * Builds JSON upload payloads from local sync records and keeps them under a 1 MB character limit.
 * uploadBookmarks queries tags, content-tag relations, contents and bookmarks for the given IDs.
 * After each query it adds that group's size estimate to a running total and checks it. It then
 * serializes everything into one object, checks the real string length, and sends it through a
 * backup connection whose response registerResponse turns into the return code. buildCreateRequest
 * instead builds one extBookData entry per content, each with its own userData object. Both set
 * the inherited errorCode on size failures. isNotMarkedInvalid reads the base class's
 * responseJson.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.Context;

import app.log.Logger;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;

import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkInfo;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.TagRecord;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;
import jp.co.welrirel.bsfw.serversync.ServerConfig;
import jp.co.welrirel.bsfw.serversync.UrlNormalizer;
import jp.co.welrirel.bsfw.utils.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkUploader extends BookmarkSyncBase {
	static final String TAG3 = "BookmarkUploader";
	static final String REPLACE_TAG_ID_KEY = "replace_tag_id";
	static final String BEFORE_KEY = "before";
	static final String AFTER_KEY = "after";
	/**
	 * Key of the response array that lists rejected contents; each entry is an object holding a
	 * contents_id, which isNotMarkedInvalid reads.
	 */
	static final String INVALID_KEY = "invalid";
	static final String CONTENTS_ID_KEY = "contents_id";

	/**
	 * Fixed character allowances added on top of the escaped field lengths by the estimate
	 * methods: one per table, and one per item for each record kind.
	 */
	static final int TAG_TABLE_OVERHEAD = 135;
	static final int TAG_ITEM_OVERHEAD = 93;
	static final int CONTENTS_ITEM_OVERHEAD = 54;
	static final int RELATION_ITEM_OVERHEAD = 96;
	static final int BOOKMARK_ITEM_OVERHEAD = 370;

	public BookmarkUploader(Context p_context) {
		super(p_context);
	}
	
	/**
	 * ethimate KIDJFContentsInfoSyncItem[] size in charactors, simple rouding up
	 * @param in_contents
	 * @return
	 */
	private int estimateContentsJsonLength(final ContentRecord[] in_contents) {
		// Adds, per record, the item overhead plus the escaped lengths of id, path and update
		// date. For example, id "a1", path "x/y" and a null date give 54 + 2 + 4 + 2 = 62. Once
		// the total passes 1048576 it returns at once, so the value is only reliable up to that
		// limit, which is all that callers test.
		int l_length = 0;

		for(int i = 0; i < in_contents.length; i++) {
			l_length += CONTENTS_ITEM_OVERHEAD; /* item JSON objects */
			l_length += escapedLengthOverhead(in_contents[i].getContentId()); /* id */
			l_length += escapedLengthOverhead(in_contents[i].getFilePath()); /* path */
			l_length += escapedLengthOverhead(in_contents[i].getUpdateDate()); /* update_date */

			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) { return l_length; }
		}
		return l_length;
	}
	
	/**
	 * ethimate KIDJFTagTableSyncItem[] size in charactors, simple rouding up
	 * @param in_tags
	 * @return
	 */
	private int estimateTagsJsonLength(final TagRecord[] in_tags) {
		// Adds, per tag, the item overhead, the digit count of the content count, and the escaped
		// lengths of name, ID, description and label. For example, a count of 12 with four null
		// strings gives 93 + 2 + 4 × 2 = 103.
		int l_length = 0;

		Logger.logDebug(TAG3, "tag number = " + in_tags.length + "[tags]");

		for(int i = 0; i < in_tags.length; i++) {
			l_length += TAG_ITEM_OVERHEAD; /* item JSON objects */
			l_length += digitCount(in_tags[i].getContentCount()); /* show_number */
			l_length += escapedLengthOverhead(in_tags[i].getTagName()); /* name */
			l_length += escapedLengthOverhead(in_tags[i].getTagId()); /* tag_id */
			l_length += escapedLengthOverhead(in_tags[i].getDescription()); /* update_date */
			l_length += escapedLengthOverhead(in_tags[i].getLabel()); /* create_date */

			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) { return l_length; }
		}

		Logger.logDebug(TAG3, "Estimated JSON length of KJFTagTableSyncItem[] = " + l_length + "[chars]");

		return l_length;
	}

	/**
	 * ethimate KIDJFContentsTagSyncItem[] size in charactors, simple rouding up
	 * @param in_contentsTags
	 * @return
	 */
	private int estimateRelationsJsonLength(final ContentTagRecord[] in_contentsTags) {
		// Adds, per relation, the item overhead, the digits of the priority, and the escaped
		// lengths of tag ID, content ID, tag name and update date. For example, priority -5 adds
		// 2, for the sign and one digit.
		int l_length = 0;

		Logger.logDebug(TAG3, "content-tag relation number = " + in_contentsTags.length + "[relations]");

		for(int i = 0; i < in_contentsTags.length; i++) {
			l_length += RELATION_ITEM_OVERHEAD; /* item JSON objects */

			l_length += digitCount(in_contentsTags[i].getPriority()); /* show_number */
			l_length += escapedLengthOverhead(in_contentsTags[i].getTagId()); /* tag_id */
			l_length += escapedLengthOverhead(in_contentsTags[i].getContentId()); /* contents_id */
			l_length += escapedLengthOverhead(in_contentsTags[i].getTagName()); /* create_date */
			l_length += escapedLengthOverhead(in_contentsTags[i].getUpdateDate()); /* update_date */

			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) { return l_length; }
		}

		Logger.logDebug(TAG3, "Estimated JSON length of KJFContentsTagSyncItem[] = " + l_length + "[chars]");

		return l_length;
	}


	/**
	 * ethimate KIDJFBookmarkTableSyncItem[] size in charactors, simple rouding up
	 * @param in_bookmarks
	 * @return
	 */
	private int estimateBookmarksJsonLength(final BookmarkInfo[] in_bookmarks) {
		// l_marked_text_length only feeds the debug log below and never enters the returned
		// estimate.
		int l_marked_text_length = 0;
		int l_length = 0;

		Logger.logDebug(TAG3, "marked text number = " + in_bookmarks.length + "[markers]");

		for(int i = 0; i < in_bookmarks.length; i++) {
			if(null != in_bookmarks[i].getAlias()) {
				l_marked_text_length += escapedLengthOverhead(in_bookmarks[i].getAlias());
			}

			// Each bookmark adds 370, the escaped lengths of eight string fields (2 each when
			// null) and the digit counts of nine int fields. A bookmark with all strings null and
			// all ints 0 estimates 370 + 16 + 9 = 395.
			l_length += BOOKMARK_ITEM_OVERHEAD; /* item JSON objects */
			l_length += escapedLengthOverhead(in_bookmarks[i].getCode()); /* contents_id */
			l_length += escapedLengthOverhead(in_bookmarks[i].getComment()); /* page_number */
			l_length += escapedLengthOverhead(in_bookmarks[i].getAlias()); /* marker */
			l_length += escapedLengthOverhead(in_bookmarks[i].getKey()); /* marker_comment */
			l_length += escapedLengthOverhead(in_bookmarks[i].getValue()); /* marker_comment_date_added */
			l_length += escapedLengthOverhead(in_bookmarks[i].getUrl()); /* current_position */
			l_length += escapedLengthOverhead(in_bookmarks[i].getLabel()); /* marker_date */
			l_length += escapedLengthOverhead(in_bookmarks[i].getTitle()); /* update_date */

			l_length += digitCount(in_bookmarks[i].getGroup()); /* view id */
			l_length += digitCount(in_bookmarks[i].getCategory()); /* flow_index */
			l_length += digitCount(in_bookmarks[i].getStatus()); /* start_offset */
			l_length += digitCount(in_bookmarks[i].getRank()); /* end_offset */
			l_length += digitCount(in_bookmarks[i].getOrder()); /* position */
			l_length += digitCount(in_bookmarks[i].getExtra()); /* color */
			l_length += digitCount(in_bookmarks[i].getPos()); /* marker_comment_font_size */
			l_length += digitCount(in_bookmarks[i].getIndex()); /* marker_comment_font_color */
			l_length += digitCount(in_bookmarks[i].getLimit()); /* marker_color */

			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) { return l_length; }
		}

		Logger.logDebug(TAG3, "marked text length = " + l_marked_text_length + "[chars]");
		Logger.logDebug(TAG3, "Estimated JSON length of KJFBookmarkTableSyncItem[] = " + l_length + "[chars]");

		return l_length;
	}

	/**
	 * counts the decimal characters of an int, including a leading minus sign
	 */
	private int digitCount(final int in_int) {
		// Counts digits in blocks of four: each pass either ends with 1 to 3 more digits or adds 4
		// and divides by 10000. For example, 123456 adds 4, leaves 12, then adds 2, giving 6;
		// 10000 adds 4 and then 1, giving 5; -7 gives 1 for the sign plus 1.
		int l_count = 0;
		int l_number = in_int;

		if(0 == l_number) {
			l_count = 1;
		}
		else {
			if(0 > l_number) {
				l_count = 1; /* `-' */
				l_number = -l_number;
			}

			while(0 < l_number) {
				if(10 > l_number) { l_count += 1; break; }
				else if(100 > l_number) { l_count += 2; break; }
				else if(1000 > l_number) { l_count += 3; break; }
				else { l_count += 4; l_number /= 10000; continue; }
			}
		}

		return l_count;
	}

	/**
	 * escaped value may reqruie more storage.
	 * returns the charactor count of the string after escaping
	 */
	private int escapedLengthOverhead(String in_string) {
		// Returns the whole escaped length, not just the extra characters: the string length plus
		// one for each slash, backslash and double quote.
		if(null == in_string) {
			/** null = 4 charactors;  nullable = 2 charactors */
			return 2;
		}

		// Example: the five characters a, quote, b, slash, c give 5 + 1 + 1 = 7.
		int l_length = in_string.length();
		int l_index;

		/** / --> \/ */
		l_index = 0;
		// Each scan resumes one past the previous match, so every occurrence is counted exactly
		// once. The length check ends the loop when the last match was the final character.
		while(true) {
			if(in_string.length() <= l_index) { break; }
			l_index = in_string.indexOf('/', l_index);
			if(0 > l_index) { break; }
			++l_index;
			++l_length;
		}

		/** \ --> \\ */
		l_index = 0;
		while(true) {
			if(in_string.length() <=l_index) { break; }
			l_index = in_string.indexOf('\\', l_index);
			if(0 > l_index) { break; }
			++l_index;
			++l_length;
		}

		/** " --> \" */
		l_index = 0;
		while(true) {
			if(in_string.length() <= l_index) { break; }
			l_index = in_string.indexOf('"', l_index);
			if(0 > l_index) { break; }
			++l_index;
			++l_length;
		}

		return l_length;
	}

	/**
	 * Writes JSONObject.NULL for a null value so the key still appears in the output. With
	 * org.json, putting a plain null removes the key instead.
	 */
	private void putNullableString(JSONObject in_object, String in_name, String in_value) throws JSONException {
		if(null == in_value) {
			in_object.put(in_name, JSONObject.NULL);
		}
		else {
			in_object.put(in_name, in_value);
		}
		return;
	}

	/**
	 * Reparses a GMT date-time in ServerConfig's slash format into its compact format. Returns
	 * null, after logging, for null or empty input or text that does not parse from the start.
	 * Both formatters are shared static instances, and their time zone is set to GMT on each call.
	 */
	public static String formatDisplayTime(final String in_dd) {
		String l_ret = null;

		if(null != in_dd && !"".equals(in_dd)) {
			ParsePosition l_pos = new ParsePosition(0);
			DateFormat l_sdf = ServerConfig.SLASH_DATE_TIME_FORMAT;
			l_sdf.setTimeZone(ServerConfig.GMT_ZONE);
			Date date = l_sdf.parse(in_dd, l_pos);
			if(null == date) {
				ErrorLogger.logInfo(TAG3, "changeTimeDisplay: Date format is wrong. inDate = " + in_dd);
			} else {
				DateFormat l_sdf2 = ServerConfig.COMPACT_DATE_FORMAT;
				l_sdf2.setTimeZone(ServerConfig.GMT_ZONE);
				l_ret = l_sdf2.format(date);
			}
		} else {
			ErrorLogger.logError(TAG3, "changeTimeDisplay: Date info is null.");
		}
		return l_ret;
	}

	/**
	 * Maps every bookmark, whatever its own delete flag, to one object keyed by BookmarkInfoTable
	 * columns, with the delete flag written as 0. String columns go through putNullableString, so
	 * nulls appear as JSON null.
	 */
	private JSONArray toBookmarkJsonArray(BookmarkInfo[] bookmarks) throws JSONException  {
		JSONArray jsonArray = new JSONArray();

		for( int i = 0; i < bookmarks.length; i++ ) {
			JSONObject jsonData = new JSONObject();
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_ID, bookmarks[i].getName() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_CONTENTS_ID, bookmarks[i].getCode() );
			jsonData.put( BookmarkInfoTable.COLUMN_KIND, bookmarks[i].getVersion() );
			jsonData.put( BookmarkInfoTable.COLUMN_VIEW_ID, bookmarks[i].getGroup() );
			jsonData.put( BookmarkInfoTable.COLUMN_FLOW_INDEX, bookmarks[i].getCategory() );
			jsonData.put( BookmarkInfoTable.COLUMN_START_OFFSET, bookmarks[i].getStatus() );
			jsonData.put( BookmarkInfoTable.COLUMN_END_OFFSET, bookmarks[i].getRank() );
			jsonData.put( BookmarkInfoTable.COLUMN_POSITION, bookmarks[i].getOrder() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_PAGE_NUMBER, bookmarks[i].getComment() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_MARKER, bookmarks[i].getAlias() );
			jsonData.put( BookmarkInfoTable.COLUMN_COLOR, bookmarks[i].getExtra() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_TEXT_COMMENT, bookmarks[i].getKey() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_TEXT_COMMENT_DATE_ADDED, bookmarks[i].getValue() );
			jsonData.put( BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_SIZE, bookmarks[i].getPos() );
			jsonData.put( BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_COLOR, bookmarks[i].getIndex() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_CURRENT_POSITION, bookmarks[i].getUrl() );
			jsonData.put( BookmarkInfoTable.COLUMN_BOOKMARK_COLOR, bookmarks[i].getLimit() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_MARKER_DATE, bookmarks[i].getLabel() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_UPDATED, bookmarks[i].getTitle() );
			jsonData.put( BookmarkInfoTable.COLUMN_DELETE_FLAG, 0 );

			jsonArray.put( jsonData );
		}
		return jsonArray;
	}

	/**
	 * One object per content record with ID, path and update date; nulls become JSON null.
	 */
	private JSONArray contentsToJsonArray(ContentRecord[] contents) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for( int i = 0 ; i < contents.length ; i++ ) {
			JSONObject jsonData = new JSONObject();
			putNullableString( jsonData, ContentsColumns.COLUMN_CONTENTS_ID, contents[i].getContentId() );
			putNullableString( jsonData, ContentsColumns.COLUMN_PATH, contents[i].getFilePath() );
			putNullableString( jsonData, ContentsColumns.COLUMN_UPDATE_DATE, contents[i].getUpdateDate() );

			jsonArray.put( jsonData );
		}
		return jsonArray;
	}

	/**
	 * The create date column is filled from getTagName, and the delete flag is fixed at 0 for
	 * every relation.
	 */
	private JSONArray relationsToJsonArray(ContentTagRecord[] relations) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for( int i = 0 ; i < relations.length ; i++ ) {
			JSONObject jsonData = new JSONObject();
			putNullableString( jsonData, ContentsTagTable.COLUMN_CONTENTS_ID, relations[i].getContentId() );
			putNullableString( jsonData, ContentsTagTable.COLUMN_TAG_ID, relations[i].getTagId() );
			jsonData.put( ContentsTagTable.COLUMN_SHOW_NUMBER, relations[i].getPriority() );
			putNullableString( jsonData, ContentsTagTable.COLUMN_CREATE_DATE, relations[i].getTagName() );
			putNullableString( jsonData, ContentsTagTable.COLUMN_UPDATE_DATE, relations[i].getUpdateDate() );
			jsonData.put( ContentsTagTable.COLUMN_DELETE_FLAG, 0 );

			jsonArray.put( jsonData );
		}
		return jsonArray;
	}

	/**
	 * The update date and create date columns take getDescription and getLabel; show number takes
	 * the content count.
	 */
	private JSONArray tagsToJsonArray(TagRecord[] in_tags) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for(int i = 0; i < in_tags.length; ++i) {
			JSONObject jsonData = new JSONObject();
			putNullableString(jsonData, TagTable.COLUMN_TAG_NAME, in_tags[i].getTagName());
			putNullableString(jsonData, TagTable.COLUMN_TAG_ID, in_tags[i].getTagId());
			jsonData.put(TagTable.COLUMN_SHOW_NUMBER, in_tags[i].getContentCount());
			putNullableString(jsonData, TagTable.COLUMN_UPDATE_DATE, in_tags[i].getDescription());
			putNullableString(jsonData, TagTable.COLUMN_CREATE_DATE, in_tags[i].getLabel());
			jsonData.put(TagTable.COLUMN_DELETE_FLAG, 0);
			jsonArray.put(jsonData);
		}
		return jsonArray;
	}

	/**
	 * Differs from toBookmarkJsonArray in three ways. It skips bookmarks whose delete flag is
	 * nonzero. It passes page number, marker, text comment and current position through
	 * UrlNormalizer.escapeQuotes. It writes the marker date and update date with a plain put, so a
	 * null there drops the key.
	 */
	private JSONArray toUnsyncedBookmarkJsonArray(BookmarkInfo[] bookmarks) throws JSONException  {
		JSONArray jsonArray = new JSONArray();

		for( int i = 0; i < bookmarks.length; i++ ) {
			// Only delete flag 0 gets past this check, so the flag written at the end of the
			// object is always 0.
			if ( bookmarks[i].getDeleteFlag() != 0 ) {
				continue;
			}

			JSONObject jsonData = new JSONObject();
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_ID, bookmarks[i].getName() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_CONTENTS_ID, bookmarks[i].getCode() );
			jsonData.put( BookmarkInfoTable.COLUMN_KIND, bookmarks[i].getVersion() );
			jsonData.put( BookmarkInfoTable.COLUMN_VIEW_ID, bookmarks[i].getGroup() );
			jsonData.put( BookmarkInfoTable.COLUMN_FLOW_INDEX, bookmarks[i].getCategory() );
			jsonData.put( BookmarkInfoTable.COLUMN_START_OFFSET, bookmarks[i].getStatus() );
			jsonData.put( BookmarkInfoTable.COLUMN_END_OFFSET, bookmarks[i].getRank() );
			jsonData.put( BookmarkInfoTable.COLUMN_POSITION, bookmarks[i].getOrder() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_PAGE_NUMBER, UrlNormalizer.escapeQuotes( bookmarks[i].getComment() ) );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_MARKER, UrlNormalizer.escapeQuotes( bookmarks[i].getAlias() ) );
			jsonData.put( BookmarkInfoTable.COLUMN_COLOR, bookmarks[i].getExtra() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_TEXT_COMMENT, UrlNormalizer.escapeQuotes( bookmarks[i].getKey() ) );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_TEXT_COMMENT_DATE_ADDED, bookmarks[i].getValue() );
			jsonData.put( BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_SIZE, bookmarks[i].getPos() );
			jsonData.put( BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_COLOR, bookmarks[i].getIndex() );
			putNullableString( jsonData, BookmarkInfoTable.COLUMN_CURRENT_POSITION, UrlNormalizer.escapeQuotes( bookmarks[i].getUrl() ) );
			jsonData.put( BookmarkInfoTable.COLUMN_BOOKMARK_COLOR, bookmarks[i].getLimit() );
			jsonData.put( BookmarkInfoTable.COLUMN_MARKER_DATE, bookmarks[i].getLabel() );
			jsonData.put( BookmarkInfoTable.COLUMN_UPDATED, bookmarks[i].getTitle() );
			jsonData.put( BookmarkInfoTable.COLUMN_DELETE_FLAG, bookmarks[i].getDeleteFlag() );

			jsonArray.put( jsonData );
		}
		return jsonArray;
	}

	/**
	 * Path and update date use a plain put, so a null value leaves the key out rather than writing
	 * JSON null as contentsToJsonArray does.
	 */
	private JSONArray contentsToCreateJsonArray(ContentRecord[] contents) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for( int i = 0 ; i < contents.length ; i++ ) {
			JSONObject jsonData = new JSONObject();
			putNullableString( jsonData, ContentsColumns.COLUMN_CONTENTS_ID, contents[i].getContentId() );
			jsonData.put( ContentsColumns.COLUMN_PATH, contents[i].getFilePath() );
			jsonData.put( ContentsColumns.COLUMN_UPDATE_DATE, contents[i].getUpdateDate() );

			jsonArray.put( jsonData );
		}
		return jsonArray;
	}

	/**
	 * Skips relations with nonzero flags, so every written delete flag is 0. The dates use a plain
	 * put and drop the key when null.
	 */
	private JSONArray toUnsyncedRelationsJsonArray(ContentTagRecord[] relations) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for( int i = 0 ; i < relations.length ; i++ ) {
			if ( relations[i].getFlags() != 0 ) {
				continue;
			}
			JSONObject jsonData = new JSONObject();
			putNullableString( jsonData, ContentsTagTable.COLUMN_CONTENTS_ID, relations[i].getContentId() );
			putNullableString( jsonData, ContentsTagTable.COLUMN_TAG_ID, relations[i].getTagId() );
			jsonData.put( ContentsTagTable.COLUMN_DELETE_FLAG, relations[i].getFlags() );
			jsonData.put( ContentsTagTable.COLUMN_SHOW_NUMBER, relations[i].getPriority() );
			jsonData.put( ContentsTagTable.COLUMN_CREATE_DATE, relations[i].getTagName() );
			jsonData.put( ContentsTagTable.COLUMN_UPDATE_DATE, relations[i].getUpdateDate() );

			jsonArray.put( jsonData );
		}
		return jsonArray;
	}

	/**
	 * Only the tag ID passes through escapeQuotes; the tag name goes through putNullableString,
	 * and the dates use a plain put.
	 */
	private JSONArray tagsToCreateJsonArray(TagRecord[] tags) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		for( int i = 0 ; i < tags.length ; i++ ) {
			JSONObject jsonData = new JSONObject();
			putNullableString( jsonData, TagTable.COLUMN_TAG_NAME, tags[i].getTagName() );
			putNullableString( jsonData, TagTable.COLUMN_TAG_ID, UrlNormalizer.escapeQuotes( tags[i].getTagId() ) );
			jsonData.put( TagTable.COLUMN_SHOW_NUMBER, tags[i].getContentCount() );
			jsonData.put( TagTable.COLUMN_UPDATE_DATE, tags[i].getDescription() );
			jsonData.put( TagTable.COLUMN_CREATE_DATE, tags[i].getLabel() );
			jsonData.put( TagTable.COLUMN_DELETE_FLAG, 0 );

			jsonArray.put( jsonData );
		}
		return jsonArray;
	}

	/**
	 * Returns -1002 when any query gives null. Returns -1102 with errorCode B3011 when the running
	 * estimate or the final string passes 1048576 characters. Returns -1101 on JSONException, with
	 * errorCode "B" plus the step mark, and -1102 with B0099 on OutOfMemoryError. Otherwise it
	 * returns whatever registerResponse makes of the backup reply.
	 */
	public int uploadBookmarks(String[] in_contentIdArray) {
		// Records the step reached so a JSONException reports where it happened. For example, a
		// failure while building the tag array leaves 3004, giving errorCode B3004.
		int l_errorMark = 3000;
		JSONObject jsonSendObject = new JSONObject();
		String sendStr = "";

		try {
			l_errorMark = 3001;

			// Each query is checked against the limit right after its estimate is added, so an
			// oversized early table returns before the later queries run. The tag total starts
			// with TAG_TABLE_OVERHEAD.
			final TagRecord[] tags = queryAllTags();
			if(null == tags) { return -1002; }
			int l_length;
			l_length = 0;
			l_length += TAG_TABLE_OVERHEAD;
			l_length += estimateTagsJsonLength(tags);
			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) {
				errorCode = "B3011";
				return -1102;
			}

			final ContentTagRecord[] relations = queryContentEntries(in_contentIdArray);
			if(null == relations) { return -1002; }
			l_length += estimateRelationsJsonLength(relations);
			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) {
				errorCode = "B3011";
				return -1102;
			}

			final ContentRecord[] contents = queryTagsByIds(in_contentIdArray);
			if(null == contents) { return -1002; }
			l_length += estimateContentsJsonLength(contents);
			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) {
				errorCode = "B3011";
				return -1102;
			}

			final BookmarkInfo[] bookmarks = queryContents(in_contentIdArray);
			if(null == bookmarks) { return -1002; }
			l_length += estimateBookmarksJsonLength(bookmarks);
			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) {
				errorCode = "B3011";
				return -1102;
			}

			Logger.logInfo(TAG3, "Upload : Estimated JSON Length to send = " + l_length + "[chars]");

			jsonSendObject.put("version", 1);
			l_errorMark = 3002;
			jsonSendObject.put("id", uuid);

			l_errorMark = 3003;
			jsonSendObject.put("contents", contentsToJsonArray(contents));
			l_errorMark = 3004;
			jsonSendObject.put("db_mst_tag", tagsToJsonArray(tags));
			l_errorMark = 3005;
			jsonSendObject.put("db_tbl_contents", relationsToJsonArray(relations));
			l_errorMark = 3006;
			jsonSendObject.put("db_all_bookmark_info", toBookmarkJsonArray(bookmarks));
		}
		catch (JSONException e) {
			e.printStackTrace();
			errorCode = "B" + l_errorMark;
			return -1101;
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			// Asks the VM to reclaim memory after the failed allocation before reporting the size
			// error.
			System.gc();
			errorCode = "B0099";
			return -1102;
		}

		try {
			// Serialization has its own OutOfMemoryError guard because the full request string is
			// allocated here.
			sendStr = jsonSendObject.toString();
		}
		catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			errorCode = "B0099";
			return -1102;
		}

		Logger.logDebug(TAG3, "JSON length to send = " + sendStr.length() + "[chars]");
		Logger.logInfo(TAG3, "TEST: " + escapedLengthOverhead("2012/03/21 10:51:39"));

		// The estimate only screens early; this test on the real serialized length decides whether
		// the backup is sent.
		if (1024 * 1024 < sendStr.length()) {
			errorCode = "B3011";
			return -1102;
		}

		// Sends the string through BMHttpConnection.backup and converts the reply with the base
		// class's registerResponse.
		return registerResponse(new BMHttpConnection(context).backup(sendStr));
	}

	/**
	 * Returns true only when the stored response has an invalid array and none of its entries
	 * carries this content ID. A missing response, a missing array or an entry without contents_id
	 * gives false.
	 */
	public boolean isNotMarkedInvalid(String contentID) {

		if(null == responseJson) {
			return false;
		}

		JSONArray invalidArray;
		try {
			invalidArray = responseJson.getJSONArray(INVALID_KEY);
			for(int i = 0; i < invalidArray.length(); i++) {
				if(invalidArray.getJSONObject(i).getString(CONTENTS_ID_KEY).equals(contentID)) {
					return false;
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Builds one extBookData entry per content, each with its own userData payload. It returns
	 * null if any query returns null or the estimate or the serialized request passes 1 MB, and
	 * leaves errorCode set in the size case.
	 */
	public JSONObject buildCreateRequest(String contentID) {

		JSONObject jsonRequestObject = new JSONObject();
		JSONArray extBookDataArray = new JSONArray();
		// The two ID lists are joined into mixedContentIDList, queryIdList results first. For
		// example, lengths 2 and 3 fill indexes 0 to 1 and then 2 to 4.
		String[] contentIDList = queryIdList(contentID);
		if(null == contentIDList) { return null; }
		String[] contentIDLessList = queryIds(contentID);
		if(null == contentIDLessList) { return null; }

		String[] mixedContentIDList = new String[contentIDList.length + contentIDLessList.length];
		int indexForAdding = 0;

		if(contentIDList.length > 0) {
			for(int l_index = 0; l_index < contentIDList.length; ++l_index) {
				mixedContentIDList[l_index] = new String(contentIDList[l_index]);
			}
			indexForAdding += contentIDList.length;
		}
		if(contentIDLessList.length > 0) {
			for(int i = 0; i < contentIDLessList.length; i++) {
				mixedContentIDList[i + indexForAdding] = new String(contentIDLessList[i]);
			}
		}
		// Reset here and reused below as the count of content entries processed, which decides
		// whether extBookData is written.
		indexForAdding = 0;

		ContentTagRecord[] relations = null;
		ContentRecord[] allContents = queryTagsFiltered(mixedContentIDList, contentID);
		if(null == allContents) { return null; }
		final TagRecord[] allTags = queryAllTags();
		if(null == allTags) { return null; }

		// The tag table is estimated once, while each content's relations and bookmarks add to the
		// same running total, so the limit applies to the whole request rather than to each entry.
		int l_length = 0;
		l_length += TAG_TABLE_OVERHEAD;
		l_length += estimateTagsJsonLength(allTags);
		/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
		if(1024 * 1024 < l_length) {
			errorCode = "B3011";
			return null;
		}

		for(int i = 0; i < allContents.length; i++) {
			String[] contentIDForCompleteInfo = new String[1];     //1セットずつJSONに入れるためにIDを1つずつqueryするため

			ContentRecord[] dataToBuildJson = new ContentRecord[1];
			dataToBuildJson[0] = allContents[i];
			contentIDForCompleteInfo[0] = new String (allContents[i].getContentId());
			// Starts as the content's own update date in compact form, or null when that date is
			// empty or unparsable.
			String localCreateDate = formatDisplayTime(dataToBuildJson[0].getUpdateDate());

			// Queries relations and bookmarks with a one-element ID array, so each entry holds
			// only this content's records.
			relations = queryContentRecords(contentIDForCompleteInfo);
			if(null == relations) { return null; }
			l_length += estimateRelationsJsonLength(relations);
			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) {
				errorCode = "B3011";
				return null;
			}

			BookmarkInfo[] allBookmarks = queryBookmarkInfos(contentIDForCompleteInfo);
			if(null == allBookmarks) { return null; }
			l_length += estimateBookmarksJsonLength(allBookmarks);
			/* 1Mbyteを超えたら計算を止めて戻る。最終的な送信可否は適切なところで判定する */
			if(1024 * 1024 < l_length) {
				errorCode = "B3011";
				return null;
			}

			Logger.logInfo(TAG3, "Create : Estimated JSON Length to send = " + l_length + "[chars]");

			String marksModifyDate;
			//どちらのlastModifiedDateが新しいかチェック
			if(allBookmarks.length == 0 && relations.length == 0) {
				marksModifyDate = localCreateDate;
			} else if(allBookmarks.length>0 && relations.length == 0 ) { 
				marksModifyDate = formatDisplayTime((allBookmarks[0].getTitle()));
			} else if(allBookmarks.length == 0 && relations.length > 0) {
				marksModifyDate = formatDisplayTime(relations[0].getUpdateDate());
			} else if((allBookmarks[0].getTitle()).compareTo(relations[0].getUpdateDate()) > 0) {
				marksModifyDate = formatDisplayTime(allBookmarks[0].getTitle());
			} else {
				marksModifyDate = formatDisplayTime(relations[0].getUpdateDate());
			}
			// Compares compact-format strings, which assumes they sort the same as time. A null
			// marksModifyDate (an empty or unparsable date) leaves the local date.
			if(localCreateDate == null || marksModifyDate != null && localCreateDate.compareTo(marksModifyDate) < 0) {
				localCreateDate = marksModifyDate;
			}
			// Counted before the try, so a content whose JSON building throws still counts here
			// even though no entry is added for it.
			indexForAdding++;
			JSONObject userDataObject;
			try {
				JSONObject contentsData = new JSONObject();
				userDataObject = new JSONObject();

				// userData follows the upload payload layout (bookmarks, relations, tags,
				// contents, id, version) but uses the unsynced and create builders, so deleted
				// bookmarks and flagged relations are left out.
				JSONArray allBookmarksArray = toUnsyncedBookmarkJsonArray(allBookmarks);
				JSONArray relationsArray = toUnsyncedRelationsJsonArray(relations);
				JSONArray tagsArray = tagsToCreateJsonArray(allTags);
				JSONArray contentsArray = contentsToCreateJsonArray(dataToBuildJson);

				userDataObject.put( "db_all_bookmark_info", allBookmarksArray );
				userDataObject.put( "db_tbl_contents", relationsArray );
				userDataObject.put( "db_mst_tag", tagsArray );
				userDataObject.put( "contents", contentsArray );
				userDataObject.put( "id", uuid );
				userDataObject.put( "version", 1 );

				contentsData.put("userData", userDataObject);
				// update_date carries the later of the content date and the mark date chosen
				// above, and content_id identifies the entry.
				contentsData.put("update_date", localCreateDate);
				contentsData.put("content_id", dataToBuildJson[0].getContentId());
				extBookDataArray.put(contentsData);

			}catch(JSONException e) {
				Logger.logErrorWithThrowable(TAG3, e);
			}
		}
		try {
			// With no contents, extBookData is left out and the request is an empty object.
			if(indexForAdding>0) {
				jsonRequestObject.put("extBookData", extBookDataArray);
			}
		} catch (JSONException e) {
			Logger.logErrorWithThrowable(TAG3, e);
		}
		// This check runs on the serialized request, where the full tag array appears once per
		// content entry.
		if (1024 * 1024 < jsonRequestObject.toString().length()) {
			errorCode = "B3011";
			return null;
		}
		return jsonRequestObject;
	}
}
