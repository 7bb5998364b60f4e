/*
 * Stand-in for the cloud shelf's bookmark backup service of the server (the real one can't be had),
 * mounted by StoreServer under /cshelf. It answers the requests of the app's BMHttpConnection with
 * the JSON that BookmarkUploader and BookmarkDownloader read:
 *  - POST /cshelf/login (form userid, password, tid) checks the user table and opens a session
 *    (cookie cshelf_session); a wrong password is refused with 403 and body 40301;
 *  - POST /cshelf/mkbackup stores, per signed-in user, the contents, their tag links and bookmarks
 *    of the request, replaces the user's tags, and answers version, the request id and the
 *    contents it refuses ("invalid": contents the server's catalogue does not hold);
 *  - GET /cshelf/mkrestore?contents=ID&id=UUID and POST /cshelf/mkrestoreall ({"contents_id":[...]})
 *    give back what is stored for those contents, with the request id;
 *  - backup and restore without a session are answered 401, as the real service does.
 */
package stubs.server;

import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudShelfBackups {

    static final String COOKIE = "cshelf_session";

    /** One user's backup: content id -> {content, links, bookmarks}, and the tag list. */
    private static class UserBackup {
        final Map<String, JSONObject[]> contents = new LinkedHashMap<>();
        JSONArray tags = new JSONArray();
    }

    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Map<String, UserBackup> backups = new LinkedHashMap<>();

    /** Opens a session for a user of the table, or returns null for a wrong password. */
    synchronized String signIn(Map<String, String> passwords, String user, String password) {
        String expected = passwords.get(user);
        if (expected == null || !expected.equals(password)) {
            return null;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        return session;
    }

    /** The user of the session named in a Cookie header, or null. */
    synchronized String userOf(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String part : cookieHeader.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE)) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    /** Stores a backup request of the user and answers it. */
    synchronized String backup(String user, String body, Set<String> catalogue) throws JSONException {
        JSONObject request = new JSONObject(body);
        UserBackup saved = backups.computeIfAbsent(user, u -> new UserBackup());
        JSONArray invalid = new JSONArray();
        JSONArray contents = request.getJSONArray("contents");
        for (int i = 0; i < contents.length(); i++) {
            JSONObject content = contents.getJSONObject(i);
            String id = content.getString("contents_id");
            if (!catalogue.contains(id)) {
                invalid.put(new JSONObject().put("contents_id", id));
                continue;
            }
            saved.contents.put(id, new JSONObject[] {content,
                    new JSONObject().put("list", select(request.getJSONArray("db_tbl_contents"), id)),
                    new JSONObject().put("list", select(request.getJSONArray("db_all_bookmark_info"), id))});
        }
        saved.tags = request.getJSONArray("db_mst_tag");
        return new JSONObject().put("version", 1).put("id", request.getString("id"))
                .put("invalid", invalid).toString();
    }

    /** Answers a restore of the given contents with what the user stored for them. */
    synchronized String restore(String user, String requestId, JSONArray ids) throws JSONException {
        UserBackup saved = backups.get(user);
        JSONArray contents = new JSONArray();
        JSONArray links = new JSONArray();
        JSONArray bookmarks = new JSONArray();
        for (int i = 0; saved != null && i < ids.length(); i++) {
            JSONObject[] entry = saved.contents.get(ids.getString(i));
            if (entry != null) {
                contents.put(entry[0]);
                addAll(links, entry[1].getJSONArray("list"));
                addAll(bookmarks, entry[2].getJSONArray("list"));
            }
        }
        return new JSONObject().put("version", 1).put("id", requestId).put("contents", contents)
                .put("db_mst_tag", saved == null ? new JSONArray() : saved.tags)
                .put("db_tbl_contents", links).put("db_all_bookmark_info", bookmarks).toString();
    }

    /** The value of a query parameter of a raw query, decoded, or null. */
    static String queryParameter(String rawQuery, String name) throws java.io.IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return URLDecoder.decode(kv[1], "UTF-8");
            }
        }
        return null;
    }

    private static JSONArray select(JSONArray rows, String contentId) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (contentId.equals(rows.getJSONObject(i).optString("contents_id"))) {
                out.put(rows.getJSONObject(i));
            }
        }
        return out;
    }

    private static void addAll(JSONArray to, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            to.put(from.get(i));
        }
    }
}
