/*
 * Applies a cloud sync response to the local bookmark database. It parses the response's contents,
 * tag, content-tag and bookmark arrays into record arrays. It then deletes device rows for the
 * listed contents that the cloud no longer has, and writes the cloud rows back. The tag table is
 * rewritten last with the cloud tags plus the tags that exist only on this device. syncAll reads
 * the response already held in the responseJson field, syncFromJson takes one as an argument, and
 * registerContents and removeContent send requests whose results go to registerResponse. Each
 * public method reports failure through a negative return value, and most of them also set
 * errorCode.
 */
package jp.co.welrirel.exapps.cloudshelf;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.log.Logger;
import jp.co.welrirel.bsfw.cmc.dbaccess.InfoEntry;
import jp.co.welrirel.bsfw.cmc.dbaccess.TagInfo;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkInfo;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.BookmarkStore;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentSyncDb;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.ContentTagSyncDb;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.TagRecord;
import jp.co.welrirel.bsfw.cmc.dbaccess.cloudsync.TagStore;
import jp.co.welrirel.bsfw.cmc.provider.BookmarkInfoTable;
import jp.co.welrirel.bsfw.cmc.provider.ContentsColumns;
import jp.co.welrirel.bsfw.cmc.provider.ContentsTagTable;
import jp.co.welrirel.bsfw.cmc.provider.TagTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkDownloader extends BookmarkSyncBase {
    static final String LOG_TAG = "BookmarkDownloader";
    /**
     * Key under which registerContents sends the array of requested content ids.
     */
    static final String CONTENTS_ID_KEY = "contents_id";

    public BookmarkDownloader(Context context) {
        super(context);
    }

    /**
     * Concatenates the two arrays, cloud tags first and device tags after, then sorts the whole
     * result by label so the stored order does not depend on where a tag came from. Duplicates are
     * kept and both inputs must be non-null. For labels "b", null, "a" the result is ordered "a",
     * "b", null.
     */
    private TagRecord[] mergeTagItems(TagRecord[] tagRecords,
            TagRecord[] tagRecords2) {
        TagRecord[] result = new TagRecord[tagRecords.length + tagRecords2.length];
        for (int i = 0; i < tagRecords.length; i++) {
            result[i] = tagRecords[i];
        }
        for (int i = 0; i < tagRecords2.length; i++) {
            result[tagRecords.length + i] = tagRecords2[i];
        }

        Arrays.sort(result, new Comparator<TagRecord>() {

            @Override
            public int compare(TagRecord lhs, TagRecord rhs) {
                String labelL = lhs.getLabel();
                String labelR = rhs.getLabel();
                // Null labels compare as greater than any label, so they end up at the tail. Two
                // null labels are equal, and Arrays.sort is stable, so nulls keep their
                // concatenation order.
                if (labelL == null) {
                    if (labelR == null) {
                        return 0;
                    }
                    else {
                        return 1;
                    }
                }
                else if (labelR == null) {
                    return -1;
                }
                else {
                    return labelL.compareTo(labelR);
                }
            }
        });

        return result;
    }

    /**
     * Builds one BookmarkInfo per array element in the same order. getInt throws JSONException
     * when a numeric key is missing or not a number, so one malformed element fails the whole
     * array, and the caller maps that to an error code. String columns go through getStringOrNull
     * instead.
     */
    private BookmarkInfo[] parseBookmarks(JSONArray bookmarkItems)
            throws JSONException {
        BookmarkInfo[] result = new BookmarkInfo[bookmarkItems.length()];
        for (int i = 0; i < bookmarkItems.length(); i++) {
            JSONObject item = bookmarkItems.getJSONObject(i);

            // Getting JSON data
            String id = getStringOrNull(item, BookmarkInfoTable.COLUMN_ID);
            String contentsId = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_CONTENTS_ID);
            int kind = item.getInt(BookmarkInfoTable.COLUMN_KIND);
            int viewId = item.getInt(BookmarkInfoTable.COLUMN_VIEW_ID);
            int flowIndex = item.getInt(BookmarkInfoTable.COLUMN_FLOW_INDEX);
            int start = item.getInt(BookmarkInfoTable.COLUMN_START_OFFSET);
            int end = item.getInt(BookmarkInfoTable.COLUMN_END_OFFSET);
            int position = item.getInt(BookmarkInfoTable.COLUMN_POSITION);
            String pageNumber = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_PAGE_NUMBER);
            String marker = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_MARKER);
            int color = item.getInt(BookmarkInfoTable.COLUMN_COLOR);
            String textComment = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_TEXT_COMMENT);
            String textCommentDateAdded = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_TEXT_COMMENT_DATE_ADDED);
            int textCommentFontSize = item
                    .getInt(BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_SIZE);
            int textCommentFontColor = item
                    .getInt(BookmarkInfoTable.COLUMN_TEXT_COMMENT_FONT_COLOR);
            String currentPosition = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_CURRENT_POSITION);
            int bookmarkColor = item
                    .getInt(BookmarkInfoTable.COLUMN_BOOKMARK_COLOR);
            String markerDate = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_MARKER_DATE);
            String updated = getStringOrNull(item,
                    BookmarkInfoTable.COLUMN_UPDATED);

            result[i] = new BookmarkInfo(id, contentsId, kind, viewId,
                    flowIndex, start, end, position, pageNumber, marker, color,
                    textComment, textCommentDateAdded, textCommentFontSize,
                    textCommentFontColor, currentPosition, bookmarkColor,
                    markerDate, updated);
        }
        return result;
    }

    /**
     * Each content record carries only id, path and update stamp. The ids collected from this
     * array become the scope for the removal queries in the sync methods.
     */
    private ContentRecord[] parseContents(JSONArray contentItems)
            throws JSONException {
        ContentRecord[] result = new ContentRecord[contentItems.length()];
        for (int i = 0; i < contentItems.length(); i++) {
            JSONObject item = contentItems.getJSONObject(i);
            String id = getStringOrNull(item, ContentsColumns.COLUMN_CONTENTS_ID);
            String path = getStringOrNull(item, ContentsColumns.COLUMN_PATH);
            String updated = getStringOrNull(item, ContentsColumns.COLUMN_CONTENTS_UPDATED);

            result[i] = new ContentRecord(id, path, updated);
        }
        return result;
    }

    /**
     * Links between a content and a tag, with the display order in showNumber. The same strict
     * getInt rule as parseBookmarks applies.
     */
    private ContentTagRecord[] parseContentsTags(JSONArray tagItems)
            throws JSONException {
        ContentTagRecord[] result = new ContentTagRecord[tagItems.length()];
        for (int i = 0; i < tagItems.length(); i++) {
            JSONObject item = tagItems.getJSONObject(i);
            String contentId = getStringOrNull(item,
                    ContentsTagTable.COLUMN_CONTENTS_ID);
            String tagId = getStringOrNull(item, ContentsTagTable.COLUMN_TAG_ID);
            int showNumber = item.getInt(ContentsTagTable.COLUMN_SHOW_NUMBER);
            String createDate = getStringOrNull(item,
                    ContentsTagTable.COLUMN_CREATE_DATE);
            String updateDate = getStringOrNull(item,
                    ContentsTagTable.COLUMN_UPDATE_DATE);

            result[i] = new ContentTagRecord(contentId, tagId, showNumber,
                    createDate, updateDate);
        }
        return result;
    }

    /**
     * Tag master rows from the "db_mst_tag" array. Their tag ids are what selectDeviceOnlyTags
     * compares against.
     */
    private TagRecord[] parseTags(JSONArray tagItems) throws JSONException {
        TagRecord[] result = new TagRecord[tagItems.length()];
        for (int i = 0; i < tagItems.length(); i++) {
            JSONObject item = tagItems.getJSONObject(i);
            String tagId = getStringOrNull(item, TagTable.COLUMN_TAG_ID);
            String tagName = getStringOrNull(item, TagTable.COLUMN_TAG_NAME);
            int showNumber = item.getInt(TagTable.COLUMN_SHOW_NUMBER);
            String createDate = getStringOrNull(item, TagTable.COLUMN_CREATE_DATE);
            String updateDate = getStringOrNull(item, TagTable.COLUMN_UPDATE_DATE);

            result[i] = new TagRecord(tagId, tagName, showNumber, createDate, updateDate);
        }
        return result;
    }

    /**
     * Returns the device tags whose tag id appears in no cloud tag, or null after setting
     * errorCode when the device tags cannot be loaded. It works on a copy of the device list and,
     * for each cloud tag, removes the first device tag with the same id. If the device holds ids
     * T1, T2, T3 and the cloud holds T2, the result is T1, T3.
     */
    private TagRecord[] selectDeviceOnlyTags(TagRecord[] tagsOnCloud) {
        // Load tags in this device
        TagRecord[] tagsinDevice = TagStore.loadTags(context);
        if (tagsinDevice == null) {
            Logger.logDebug(
                    LOG_TAG,
                    "selectNoJSONTagTable() : KJFTagTableSyncAccess.getTagItems() returns null");
            errorCode = "B0891";
            return null;
        }

        // Construct the list
        List<TagRecord> deviceOnlyTags = new ArrayList<TagRecord>(
                Arrays.asList(tagsinDevice));
        // Only one device entry is removed per cloud tag. A device id stored twice therefore
        // survives once when the cloud lists it once.
        for (int i = 0; i < tagsOnCloud.length; i++) {
            TagInfo tagInfo = tagsOnCloud[i];
            for (int j = 0; j < deviceOnlyTags.size(); j++) {
                TagRecord deviceTag = deviceOnlyTags.get(j);
                if (deviceTag.getTagId().equals(tagInfo.getTagId())) {
                    deviceOnlyTags.remove(j);
                    break;
                }
            }
        }

        return deviceOnlyTags.toArray(new TagRecord[0]);
    }

    /**
     * Returns the non-default device bookmarks of the listed contents that have no cloud bookmark
     * with the same code and name. Those are the ones to delete. It returns null after setting
     * errorCode when the device query fails. Bookmarks of contents not in activeContentId are
     * never selected, so contents missing from the response keep their bookmarks.
     */
    private BookmarkInfo[] selectBookmarksToRemove(
            BookmarkInfo[] bookmarksOnCloud, String[] activeContentId) {
        // Load bookmarks in this device
        BookmarkInfo[] bookmarksInDevice = BookmarkStore
                .getNonDefaultBookmarks(context, activeContentId);
        if (bookmarksInDevice == null) {
            Logger.logDebug(
                    LOG_TAG,
                    "selectRemoveBookmarkTable() : KJFBookmarkTableSyncAccess.getItems() returns null");
            errorCode = "B0861";
            return null;
        }
        // Construct the list
        List<BookmarkInfo> removeBookmarks = new ArrayList<BookmarkInfo>(
                Arrays.asList(bookmarksInDevice));
        for (int i = 0; i < bookmarksOnCloud.length; i++) {
            InfoEntry cloudBookmark = bookmarksOnCloud[i];
            for (int j = 0; j < removeBookmarks.size(); j++) {
                InfoEntry deviceBookmark = removeBookmarks.get(j);
                // A match requires both code and name to be equal. A bookmark that changed either
                // one is deleted here and then re-added from the cloud copy in the insert phase.
                if (deviceBookmark.getCode().equals(cloudBookmark.getCode())
                        && deviceBookmark.getName().equals(cloudBookmark.getName())) {
                    removeBookmarks.remove(j);
                    break;
                }
            }
        }

        return removeBookmarks.toArray(new BookmarkInfo[0]);
    }

    /**
     * Same difference as selectBookmarksToRemove, applied to content-tag links of the listed
     * contents. Two links match when both content id and tag id are equal.
     */
    private ContentTagRecord[] selectContentsTagsToRemove(
            ContentTagRecord[] contentsTagOnCloud, String[] activeContentId) {
        ContentTagRecord[] contentsTagInDevice = ContentTagSyncDb
                .queryActiveTags(context, activeContentId);
        if (contentsTagInDevice == null) {
            Logger.logDebug(
                    LOG_TAG,
                    "selectRemoveContentsTagTable() : KJFContentsTagSyncAccess.getItems() returns null");
            errorCode = "B0881";
            return null;
        }

        // Construct the list
        List<ContentTagRecord> removeContentsTags = new ArrayList<ContentTagRecord>(
                Arrays.asList(contentsTagInDevice));
        for (int i = 0; i < contentsTagOnCloud.length; i++) {
            ContentTagRecord cloudLink = contentsTagOnCloud[i];
            for (int j = 0; j < removeContentsTags.size(); j++) {
                ContentTagRecord deviceLink = removeContentsTags.get(j);
                if (deviceLink.getContentId().equals(cloudLink.getContentId())
                        && deviceLink.getTagId().equals(cloudLink.getTagId())) {
                    removeContentsTags.remove(j);
                    break;
                }
            }
        }

        return removeContentsTags.toArray(new ContentTagRecord[0]);
    }

    /**
     * Replaces the device data for the contents in the held response. Returns 0 on success. It
     * returns -1202 when no response is held and -1201 on a parse error or OutOfMemoryError. It
     * returns -1002 when a device query fails, and otherwise gives the value of buildErrorCode for
     * a failed write. It stops at the first failure and does not undo writes already made, so a
     * later failure can leave deletions applied without the matching inserts.
     */
    public int syncAll() {
        // synchronize tables
        if (responseJson == null) {
            errorCode = "B3110";
            return -1202;
        }

        ContentRecord[] kjfContentItem;
        TagRecord[] kjfTagItem;
        ContentTagRecord[] kjfContentsTagItem;
        BookmarkInfo[] kjfBookmarkItem;
        try {
            // tracks the parsing step for the error code
            int errorStep = 3103;
            try {
                // get response items JSONArray and create each array list
                kjfContentItem = parseContents(responseJson
                        .getJSONArray("contents"));
                errorStep = 3104;
                kjfTagItem = parseTags(responseJson
                        .getJSONArray("db_mst_tag"));
                errorStep = 3105;
                kjfContentsTagItem = parseContentsTags(responseJson
                        .getJSONArray("db_tbl_contents"));
                errorStep = 3106;
                kjfBookmarkItem = parseBookmarks(responseJson
                        .getJSONArray("db_all_bookmark_info"));
            } catch (JSONException e) {
                e.printStackTrace();
                errorCode = "B" + errorStep;
                return -1201;
            }

            // Only the ids from the response's contents array scope the deletions below. An empty
            // contents array gives an empty scope.
            String [] activeContentId = new String[kjfContentItem.length];
            for (int i=0; i < kjfContentItem.length; i++) {
            	activeContentId[i] = kjfContentItem[i].getContentId();
            }

            // create all remove items
            ContentTagRecord[] removeContentsTags = selectContentsTagsToRemove(
                    kjfContentsTagItem, activeContentId);
            if (removeContentsTags == null) {
                return -1002;
            }
            BookmarkInfo[] removeBookmarks = selectBookmarksToRemove(
                    kjfBookmarkItem, activeContentId);
            if (removeBookmarks == null) {
                return -1002;
            }

            // delete all
            int errno = 0;
            // Deletes run before inserts so removed links and bookmarks are gone before the cloud
            // set is written. Empty lists skip the store call entirely.
            if (removeContentsTags.length > 0) {
                errno = ContentTagSyncDb.removeTags(
                        context, removeContentsTags);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }
            if (removeBookmarks.length > 0) {
                errno = BookmarkStore.remove(context, removeBookmarks);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }

            // insert all
            if (kjfContentItem.length > 0) {
                errno = ContentSyncDb.updateContents(context, kjfContentItem);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }
            if (kjfContentsTagItem.length > 0) {
                errno = ContentTagSyncDb.addTags(context, kjfContentsTagItem);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }
            if (kjfBookmarkItem.length > 0) {
                errno = BookmarkStore.add(context, kjfBookmarkItem);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }

            // The device tags that are absent from the cloud list are merged back in below so
            // that local-only tags survive the tag rewrite.
            TagRecord[] deviceOnlyTags = selectDeviceOnlyTags(kjfTagItem);
            if (deviceOnlyTags == null) {
                return -1002;
            }
            // Cloud tags and device-only tags are combined and sorted by label before one addTags
            // call. With cloud T2 and device-only T1, T3, the write contains all three.
            TagRecord[] addTagItem = mergeTagItems(kjfTagItem,
                    deviceOnlyTags);
            if (addTagItem == null) {
                return -1002;
            }
            errno = TagStore.addTags(context, addTagItem);
            if (errno != 0) {
                return buildErrorCode(errno);
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            errorCode = "B0099";
            return -1201;
        }

        return 0;
    }

    /**
     * Same sequence and return values as syncAll, applied to the given object instead of the held
     * response. This path never sets errorCode for a null input, a parse failure or
     * OutOfMemoryError. When excludeTag is true the "db_mst_tag" array is neither required nor
     * parsed, and the tag table is left as it is.
     */
    public int syncFromJson(JSONObject responseJsonObject, boolean excludeTag) {
        // synchronize tables
        if (responseJsonObject == null) {
            return -1202;
        }

        ContentRecord[] kjfContentItem;
        // Stays null when excludeTag is true. It is only read inside the matching excludeTag check
        // further down.
        TagRecord[] kjfTagItem = null;
        ContentTagRecord[] kjfContentsTagItem;
        BookmarkInfo[] kjfBookmarkItem;
        try {
            try {
                // get response items JSONArray and create each array list
                kjfContentItem = parseContents(responseJsonObject
                        .getJSONArray("contents"));
                if (excludeTag == false) {
                    kjfTagItem = parseTags(responseJsonObject
                            .getJSONArray("db_mst_tag"));
                }
                kjfContentsTagItem = parseContentsTags(responseJsonObject
                        .getJSONArray("db_tbl_contents"));
                kjfBookmarkItem = parseBookmarks(responseJsonObject
                        .getJSONArray("db_all_bookmark_info"));
            } catch (JSONException e) {
                e.printStackTrace();
                return -1201;
            }

            // Scope for the removal queries, taken only from this response's contents ids, as in
            // syncAll.
            String [] activeContentId = new String[kjfContentItem.length];
            for (int i=0; i < kjfContentItem.length; i++) {
            	activeContentId[i] = kjfContentItem[i].getContentId();
            }

            // create all remove items
            ContentTagRecord[] removeContentsTags = selectContentsTagsToRemove(
                    kjfContentsTagItem, activeContentId);
            if (removeContentsTags == null) {
                return -1002;
            }
            BookmarkInfo[] removeBookmarks = selectBookmarksToRemove(
                    kjfBookmarkItem, activeContentId);
            if (removeBookmarks == null) {
                return -1002;
            }

            int errno = 0;
            // delete all
            if (removeContentsTags.length > 0) {
                errno = ContentTagSyncDb.removeTags(
                        context, removeContentsTags);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }
            if (removeBookmarks.length > 0) {
                errno = BookmarkStore.remove(context, removeBookmarks);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }

            // insert all
            if (kjfContentItem.length > 0) {
                errno = ContentSyncDb.updateContents(context, kjfContentItem);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }
            if (kjfContentsTagItem.length > 0) {
                errno = ContentTagSyncDb.addTags(context, kjfContentsTagItem);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }
            if (kjfBookmarkItem.length > 0) {
                errno = BookmarkStore.add(context, kjfBookmarkItem);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }

            // Tag merge and rewrite run only when tags were parsed above, so kjfTagItem is
            // non-null here.
            if (excludeTag == false) {
                TagRecord[] deviceOnlyTags = selectDeviceOnlyTags(kjfTagItem);
                if (deviceOnlyTags == null) {
                    return -1002;
                }
                TagRecord[] addTagItem = mergeTagItems(kjfTagItem,
                        deviceOnlyTags);
                if (addTagItem == null) {
                    return -1002;
                }
                errno = TagStore.addTags(context, addTagItem);
                if (errno != 0) {
                    return buildErrorCode(errno);
                }
            }
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            return -1201;
        }

        return 0;
    }

    /**
     * Requests data for one content id together with the device's uuid. The HTTP result goes
     * straight to registerResponse, whose return value is passed through. The local responseJson
     * hides the field of the same name.
     */
    public int removeContent(String contentId) {
        BMHttpConnection httpClient = new BMHttpConnection(context);
        HttpResult responseJson = httpClient.download(contentId, uuid);
        return registerResponse(responseJson);
    }

    /**
     * Sends a JSON body with keys "version" (1), "id" (the uuid) and "contents_id" (the given ids
     * in order), then passes the response to registerResponse. A JSONException while building sets
     * errorCode to "B" plus the current step, from 3001 to 3003, and returns -1101. An empty id
     * array still sends an empty "contents_id" list.
     */
    public int registerContents(String[] contentsId) {
        JSONObject requestJson = new JSONObject();
        // tracks the building step for the error code
        int errorStep = 3001;
        try {
            requestJson.put("version", 1);
            errorStep = 3002;
            requestJson.put("id", uuid);
            errorStep = 3003;

            JSONArray contentsIdArray = new JSONArray();
            // Ids are appended in input order, and duplicates are sent as given.
            for (int i = 0; i < contentsId.length; i++) {
                contentsIdArray.put(contentsId[i]);
            }
            requestJson.put(CONTENTS_ID_KEY, contentsIdArray);
        } catch (JSONException e) {
            e.printStackTrace();
            errorCode = "B" + errorStep;
            return -1101;
        }

        try {
            BMHttpConnection httpClient = new BMHttpConnection(context);
            HttpResult responseJson = httpClient
                    .downloadAll(requestJson.toString());
            return registerResponse(responseJson);
        } catch(OutOfMemoryError e) {
            e.printStackTrace();
            errorCode = "B0099";
            return -1201;
        }
    }

    /**
     * Reports whether the held response's contents array lists the given id. It parses the whole
     * array on each call and scans it linearly, stopping at the first match.
     */
    public boolean hasContent(String contentId) {
        ContentRecord[] kjfContentItem;
        try {
            // get response items JSONArray and create each array list
            kjfContentItem = parseContents(responseJson
                    .getJSONArray("contents"));

            for (int i = 0; i < kjfContentItem.length; i++) {
                if (kjfContentItem[i].getContentId().equals(contentId)) {
                    return true;
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            return false;
        }
        return false;
    }

}
