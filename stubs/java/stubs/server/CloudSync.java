/*
 * Stand-in for the server's cloud sync of the shelf and the user data, and its order list (the
 * real one can't be had), mounted by StoreServer. It answers from the data it holds, as the app's
 * CloudShelfSyncService reads it:
 *  - GET /api/orderdiff?userid=U&...&info_status=S: the contents of user U in state S (available,
 *    expired, canceled; set by addOwned and takeOff) as parseDownloadJson reads them: a header with
 *    their count and a downloadInfo list of entries (category, alt, the urls, checksum, network and
 *    their contentsInfo) for available, a dropOutInfoExpired / dropOutInfoCanceled list of their
 *    content ids for the others;
 *  - POST /api/userdatasync: keeps the user data posted (extBookData: per content its contents,
 *    tags, tag links and bookmarks, joined with what it holds by their ids) and answers all it
 *    holds for the user, each content object on lines that start with "content_id", as
 *    parseUserData splits them;
 *  - GET /api/order?contents_id=ID1,ID2,...: the downloadInfo, as /api/orderdiff answers it, of
 *    each listed content that a test marked bought by the user (markBought); unpaid
 *    ({"result":"unpaid"}) where none is. The request names no user in its query: it is answered
 *    for the user of the session it carries (the cloud shelf's cookie, which StoreServer issued at
 *    that user's /cshelf/login), or without one for the device's user.
 * The userdatasync requests name no user: they are answered for the device's user, the one whose
 * shelf the device last asked for (/api/orderdiff's userid).
 */
package stubs.server;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudSync {

    /** content id -> {category, title, md5sum} of the contents named by addOwned and markBought. */
    private final Map<String, String[]> described = new LinkedHashMap<>();
    /** user -> content id -> state (available, expired, canceled). */
    private final Map<String, Map<String, String>> shelves = new LinkedHashMap<>();
    /** user -> content id -> bought. */
    private final Map<String, Map<String, Boolean>> bought = new LinkedHashMap<>();
    /** user -> content id -> its user data (contents, db_mst_tag, db_tbl_contents, db_all_bookmark_info). */
    private final Map<String, Map<String, JSONObject>> userData = new LinkedHashMap<>();
    private String deviceUser;

    /** Puts a content on the user's cloud shelf (available), with its file's MD5 sum. */
    public synchronized void addOwned(String user, String contentId, String category, String title, String md5sum) {
        described.put(contentId, new String[] {category, title, md5sum});
        shelves.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(contentId, "available");
    }

    /** Takes a content off the user's shelf: state "expired" or "canceled". */
    public synchronized void takeOff(String user, String contentId, String state) {
        shelves.get(user).put(contentId, state);
    }

    /** Marks a content bought by the user, which /api/order then answers. */
    public synchronized void markBought(String user, String contentId, String category, String title, String md5sum) {
        described.put(contentId, new String[] {category, title, md5sum});
        bought.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(contentId, true);
    }

    /** The user data held for a content of the user, or null. */
    public synchronized JSONObject userData(String user, String contentId) {
        return userData.getOrDefault(user, new LinkedHashMap<>()).get(contentId);
    }

    /** Holds user data of a content as another device of the user posted it. */
    public synchronized void putUserData(String user, String contentId, JSONObject data) throws JSONException {
        join(userData.computeIfAbsent(user, u -> new LinkedHashMap<>()), contentId, data);
    }

    /**
     * The answer to a request of the cloud sync or the order list, or null for a path it does not
     * serve; user is the user of the request's session, or null.
     */
    String answer(String path, String query, String body, String user, String base) throws java.io.IOException, JSONException {
        if (path.equals("/api/orderdiff")) {
            return orderDiff(CloudShelfBackups.queryParameter(query, "userid"),
                    CloudShelfBackups.queryParameter(query, "info_status"), base);
        } else if (path.equals("/api/order")) {
            return order(CloudShelfBackups.queryParameter(query, "contents_id"), user == null ? deviceUser : user, base);
        }
        return path.equals("/api/userdatasync") ? userDataSync(body) : null;
    }

    private synchronized String orderDiff(String user, String state, String base) throws JSONException {
        deviceUser = user;
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> c : shelves.getOrDefault(user, new LinkedHashMap<>()).entrySet()) {
            if (c.getValue().equals(state)) {
                list.put(state.equals("available") ? entry(c.getKey(), base)
                        : new JSONObject().put("content_id", c.getKey()));
            }
        }
        String key = state.equals("available") ? "downloadInfo"
                : state.equals("expired") ? "dropOutInfoExpired" : "dropOutInfoCanceled";
        return new JSONObject().put("header", new JSONObject().put("count", list.length())).put(key, list).toString();
    }

    private synchronized String order(String contentIds, String user, String base) throws JSONException {
        Map<String, Boolean> paid = bought.getOrDefault(user, new LinkedHashMap<>());
        JSONArray list = new JSONArray();
        for (String id : contentIds == null ? new String[0] : contentIds.split(",")) {
            if (paid.containsKey(id)) {
                list.put(entry(id, base));
            }
        }
        if (list.length() == 0) {
            return "{\"result\":\"unpaid\"}";
        }
        return new JSONObject().put("header", new JSONObject().put("count", list.length()))
                .put("downloadInfo", list).toString();
    }

    private synchronized String userDataSync(String body) throws JSONException {
        Map<String, JSONObject> held = userData.computeIfAbsent(deviceUser, u -> new LinkedHashMap<>());
        JSONArray posted = new JSONObject(body).optJSONArray("extBookData");
        for (int i = 0; posted != null && i < posted.length(); i++) {
            JSONObject content = posted.getJSONObject(i);
            join(held, content.getString("content_id"), content.getJSONObject("userData"));
        }
        StringBuilder out = new StringBuilder("{\"extBookData\":[");
        String separator = "{\n";
        for (Map.Entry<String, JSONObject> c : held.entrySet()) {
            String object = new JSONObject().put("content_id", c.getKey()).put("userData", c.getValue()).toString();
            out.append(separator).append(object.substring(1));
            separator = ",{\n";
        }
        return out.append("]}").toString();
    }

    /** Joins posted user data of a content with what is held: rows of the same id are replaced. */
    private static void join(Map<String, JSONObject> held, String contentId, JSONObject posted) throws JSONException {
        JSONObject data = held.computeIfAbsent(contentId, c -> new JSONObject());
        for (Iterator<String> keys = posted.keys(); keys.hasNext();) {
            String key = keys.next();
            JSONArray rows = posted.optJSONArray(key);
            JSONArray kept = data.optJSONArray(key);
            if (rows == null || kept == null || key.equals("contents")) {
                data.put(key, posted.get(key));
                continue;
            }
            Map<String, Object> joined = new LinkedHashMap<>();
            for (JSONArray part : new JSONArray[] {kept, rows}) {
                for (int i = 0; i < part.length(); i++) {
                    JSONObject row = part.getJSONObject(i);
                    joined.put(row.optString("_id", row.optString("tag_id")), row);
                }
            }
            data.put(key, new JSONArray(joined.values()));
        }
    }

    private JSONObject entry(String id, String base) throws JSONException {
        String[] c = described.get(id);
        String files = base + "/contents/";
        return new JSONObject().put("content_id", id).put("category", c[0]).put("alt", c[1])
                .put("content_url", files + id).put("checksum", c[2]).put("thumbnail_url", files + "thumb-" + id)
                .put("bookinfo_url", files + "info-" + id).put("ack_url", files + "ack-" + id).put("network", "any")
                .put("contentsInfo", new JSONObject().put("title", c[1]).put("title_kana", c[1])
                        .put("mime_type", "application/x-sharp-dotbook")
                        .put("authors", new JSONArray().put(new JSONObject().put("author_id", "a1")
                                .put("author_name", "Author One").put("author_name_kana", "AUTHOR ONE"))));
    }
}
