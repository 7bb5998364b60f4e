/*
 * Stand-in for the delivery, sync and notice server of the app (the real one can't be had).
 * A small working server on 127.0.0.1 (com.sun.net.httpserver): https on one port and plain http
 * on another, answering from the data it holds:
 *  - sign-in (POST /device/login, form userid, password, tid) from its own user table; a wrong
 *    password is refused with 403 and body 40301, which the login path reports as "login info wrong";
 *  - user authentication (POST /api/verify, form m, p) from the same table: the user id as the
 *    body, or 403 with body 40305 (the activation path's "login info wrong") for a wrong password;
 *  - the mail address of the last signed-in user (GET /device/mailaddress, JSON {"mail": ...});
 *  - activation (POST /device/slogin?mode=init) always refuses: 403 with body 40302, which the
 *    activation path reports as a refused activation (10005);
 *  - time and licence checks (/device/slogin?mode=checktime, /device/stime, /device/time,
 *    /device/vid/sissue, /device/firmware) always refuse: 403 with body 40305;
 *  - the delivery list (GET /api/subscription, the app's delivery URL, and GET /delivery/list) as
 *    the XML that the app's parsers read: a subscription per issue it delivers (addSubscribed), its
 *    subscription_id the periodical, and the recommends it holds (addRecommend);
 *  - content files (GET /contents/ID; bookInfoXml gives a book info to serve);
 *  - the font list it holds (GET /common/fontlist/fontlist.xml, http; setFontList) and its MD5 sum
 *    (GET /common/fontlist/fontlist.xml.md5sum, 32 lowercase hex digits), published with the list;
 *    setFontListMd5sum replaces the published sum alone, as a sum file that belongs to another list;
 *    404 while no list is held;
 *  - cloud shelf backup and restore (/cshelf/mkbackup POST stores the JSON body, /cshelf/mkrestore
 *    and /cshelf/mkrestoreall give it back, /cshelf/login);
 *  - the cloud sync (/api/orderdiff, /api/userdatasync) and the order list (/api/order, unpaid
 *    unless a test marks a content bought; for the user of the cloud shelf's session cookie):
 *    CloudSync, from the data it holds.
 * Point the app at it with ApiConfig's settings: setProperties() sets exapps.api.host and
 * exapps.http.host to its ports. The https key is made by the JDK's keytool at the first start in
 * the process (a self-signed key for 127.0.0.1, shared by all servers of the process);
 * trustStorePath() is the store that holds its certificate. requestedPaths() lists the paths asked.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreServer {

    /** A content the server lists and serves. */
    public static class Content {
        public final String id;
        public final String category;
        public final byte[] data;
        public final String type;

        public Content(String id, String category, byte[] data) {
            this(id, category, data, "application/octet-stream");
        }

        /** A content served with the given MIME type (null: with no Content-Type header). */
        public Content(String id, String category, byte[] data, String type) {
            this.id = id;
            this.category = category;
            this.data = data;
            this.type = type;
        }
    }

    private final Map<String, String> passwords = new LinkedHashMap<>();
    private final Map<String, String> mails = new LinkedHashMap<>();
    private final Map<String, Content> contents = new LinkedHashMap<>();
    private final Map<String, String> backups = new LinkedHashMap<>();
    private final Map<String, String[]> recommends = new LinkedHashMap<>();
    private final Map<String, String[]> subscribed = new LinkedHashMap<>();
    private final java.util.List<String> requested = new java.util.ArrayList<>();
    private volatile String signedIn;
    private String fontList;
    private String fontListMd5sum;
    private HttpsServer https;
    private HttpServer http;
    private File keyStore;
    private static File sharedKeyStore;

    public synchronized void addUser(String userId, String password, String mail) {
        passwords.put(userId, password);
        mails.put(userId, mail);
    }

    public synchronized void addContent(Content content) {
        contents.put(content.id, content);
    }

    /**
     * Recommends a content it holds in the delivery list (control entity, network any): its file
     * ID, with thumb-ID, info-ID and ack-ID as its thumbnail, book info and ACK, the MD5 sum of its
     * file and its score.
     */
    public synchronized void addRecommend(String contentId, String category, String title, String md5sum, int score) {
        recommends.put(contentId, new String[] {category, title, md5sum, String.valueOf(score)});
    }

    /** Delivers a content it holds, an issue of the periodical, in the delivery list's subscription of that periodical, with the attributes of a recommend. */
    public synchronized void addSubscribed(String contentId, String periodical, String category, String title, String md5sum) {
        subscribed.put(contentId, new String[] {category, title, md5sum, "0", periodical});
    }

    /** Publishes the font list (fontlist.xml) with its MD5 sum (fontlist.xml.md5sum). */
    public synchronized void setFontList(String xml) throws Exception {
        fontList = xml;
        StringBuilder sum = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(xml.getBytes(StandardCharsets.UTF_8))) {
            sum.append(String.format("%02x", b));
        }
        fontListMd5sum = sum.toString();
    }

    /** Replaces the published MD5 sum of the font list, leaving the list as it is. */
    public synchronized void setFontListMd5sum(String md5sum) {
        fontListMd5sum = md5sum;
    }

    /** The book info (bookInfo XML) the server gives for a content: one author, genre and product (with its start date), its detail page. */
    public static byte[] bookInfoXml(String contentId, String title) {
        return bookInfoXml(contentId, title, null);
    }

    /** The book info of a content; for an issue of a periodical (non-null periodicalId) also the periodical as its series. */
    public static byte[] bookInfoXml(String contentId, String title, String periodicalId) {
        return ("<bookInfo><contentID>" + contentId + "</contentID><bookCode>B-" + contentId + "</bookCode>"
                + "<title>" + title + "</title><titleKana>" + title + "</titleKana>"
                + (periodicalId == null ? "" : "<series><id>" + periodicalId + "</id><name>" + periodicalId
                        + "</name><nameKana>" + periodicalId + "</nameKana><volume>1</volume></series>")
                + "<authors><author><id>a1</id><name>Author One</name><nameKana>AUTHOR ONE</nameKana>"
                + "<role>author</role><gender>0</gender></author></authors>"
                + "<genres><id>g1</id><name>Novels</name><nameKana>NOVELS</nameKana></genres>"
                + "<thumbnailUrl>https://127.0.0.1/thumbnail/" + contentId + "</thumbnailUrl>"
                + "<detailUrl>https://127.0.0.1/detail/" + contentId + "</detailUrl>"
                + "<product><id>p-" + contentId + "</id><startDate>2024-01-01T00:00:00+0000</startDate><price>100</price></product>"
                + "<content><id>" + contentId + "</id><mimeType>application/x-sharp-dotbook</mimeType>"
                + "<revision>1</revision><clientKinds><clientKind>reader</clientKind></clientKinds></content>"
                + "<userData><updated>2024-01-01T00:00:00+0000</updated>"
                + "<purchased>2024-01-01T00:00:00+0000</purchased></userData></bookInfo>")
                .getBytes(StandardCharsets.UTF_8);
    }

    public synchronized String getBackup(String userOrAll) {
        return backups.get(userOrAll);
    }

    public synchronized void putBackup(String key, String json) {
        backups.put(key, json);
    }

    public String getSignedInUser() {
        return signedIn;
    }

    /** The paths of the requests received so far, in order. */
    public synchronized java.util.List<String> requestedPaths() {
        return new java.util.ArrayList<>(requested);
    }

    /**
     * One key for every server of the process: the JDK builds its default trust from the
     * trustStore settings only once, so a later server with a key of its own would not be trusted.
     */
    private static synchronized File sharedKeyStore() throws Exception {
        if (sharedKeyStore == null) {
            File file = File.createTempFile("standin", ".p12");
            file.delete();
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", "standin", "-keypass", "standin")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            file.deleteOnExit();
            sharedKeyStore = file;
        }
        return sharedKeyStore;
    }

    public void start() throws Exception {
        keyStore = sharedKeyStore();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", new Router());
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new Router());
        http.start();
    }

    public void stop() {
        if (https != null) {
            https.stop(0);
        }
        if (http != null) {
            http.stop(0);
        }
    }

    public String httpsHost() {
        return "127.0.0.1:" + https.getAddress().getPort();
    }

    public String httpHost() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The PKCS12 store (password "standin") that holds the server's certificate. */
    public String trustStorePath() {
        return keyStore.getPath();
    }

    /** Points ApiConfig's settings at this server. */
    public void setProperties() {
        System.setProperty("exapps.api.host", httpsHost());
        System.setProperty("exapps.http.host", httpHost());
    }

    private class Router implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            try {
                route(ex);
            } finally {
                ex.close();
            }
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        synchronized (this) {
            requested.add(path);
        }
        if (path.equals("/device/login")) {
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            String user = form.get("userid");
            if (passwordMatches(user, form.get("password"))) {
                signedIn = user;
                reply(ex, 200, "text/plain", "0");
            } else {
                reply(ex, 403, "text/plain", "40301");
            }
        } else if (path.equals("/device/mailaddress")) {
            String user = signedIn;
            if (user == null) {
                reply(ex, 403, "text/plain", "40302");
            } else {
                reply(ex, 200, "application/json", "{\"mail\":\"" + mails.get(user) + "\"}");
            }
        } else if (path.equals("/api/verify")) {
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            if (passwordMatches(form.get("m"), form.get("p"))) {
                reply(ex, 200, "text/plain", form.get("m"));
            } else {
                reply(ex, 403, "text/plain", "40305");
            }
        } else if (path.equals("/device/slogin") && "mode=init".equals(query)) {
            reply(ex, 403, "text/plain", "40302");
        } else if (path.startsWith("/device/slogin") || path.startsWith("/device/stime")
                || path.startsWith("/device/time")
                || path.startsWith("/device/vid/") || path.startsWith("/device/firmware")) {
            reply(ex, 403, "text/plain", "40305");
        } else if (path.equals("/api/subscription") || path.equals("/delivery/list")) {
            reply(ex, 200, "text/xml", "<sddl version=\"1\">" + subscriptionXml() + recommendXml() + "</sddl>");
        } else if (path.startsWith("/contents/")) {
            Content c;
            synchronized (this) {
                c = contents.get(path.substring("/contents/".length()));
            }
            if (c == null) {
                reply(ex, 404, "text/plain", "");
            } else {
                replyBytes(ex, 200, c.type, c.data);
            }
        } else if (path.equals("/common/fontlist/fontlist.xml") || path.equals("/common/fontlist/fontlist.xml.md5sum")) {
            String list;
            String md5sum;
            synchronized (this) {
                list = fontList;
                md5sum = fontListMd5sum;
            }
            if (list == null) {
                reply(ex, 404, "text/plain", "");
            } else if (path.endsWith(".md5sum")) {
                reply(ex, 200, "text/plain", md5sum);
            } else {
                reply(ex, 200, "text/xml", list);
            }
        } else if (path.startsWith("/cshelf/")) {
            cloudShelf(ex, path, query, body);
        } else if (path.startsWith("/api/order") || path.equals("/api/userdatasync")) {
            try {
                String answer = cloudSync.answer(path, query, new String(body, StandardCharsets.UTF_8),
                        cloudShelf.userOf(ex.getRequestHeaders().getFirst("Cookie")), "https://" + httpsHost());
                reply(ex, answer == null ? 404 : 200, "application/json", answer == null ? "" : answer);
            } catch (org.json.JSONException e) {
                reply(ex, 400, "text/plain", "");
            }
        } else {
            reply(ex, 404, "text/plain", "");
        }
    }

    private synchronized boolean passwordMatches(String user, String password) {
        String expected = passwords.get(user);
        return expected != null && expected.equals(password);
    }

    private final CloudShelfBackups cloudShelf = new CloudShelfBackups();
    private final CloudSync cloudSync = new CloudSync();

    /** The cloud sync's data: the users' shelves, the contents they bought, their user data. */
    public CloudSync cloudSync() {
        return cloudSync;
    }

    /** Signs a user in to the cloud shelf as its web page does; the session for the cookie, or null. */
    public synchronized String openCloudShelfSession(String userId, String password) {
        return cloudShelf.signIn(passwords, userId, password);
    }

    private void cloudShelf(HttpExchange ex, String path, String query, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        try {
            if (path.equals("/cshelf/login")) {
                Map<String, String> form = parseForm(text);
                String session = openCloudShelfSession(form.get("userid"), form.get("password"));
                if (session == null) {
                    reply(ex, 403, "text/plain", "40301");
                } else {
                    ex.getResponseHeaders().add("Set-Cookie", CloudShelfBackups.COOKIE + "=" + session + "; Path=/");
                    reply(ex, 200, "application/json", "{\"result\":0}");
                }
                return;
            }
            String user = cloudShelf.userOf(ex.getRequestHeaders().getFirst("Cookie"));
            if (user == null) {
                reply(ex, 401, "text/plain", "");
            } else if (path.equals("/cshelf/mkbackup")) {
                java.util.Set<String> catalogue;
                synchronized (this) {
                    catalogue = new java.util.HashSet<>(contents.keySet());
                }
                reply(ex, 200, "application/json", cloudShelf.backup(user, text, catalogue));
            } else if (path.equals("/cshelf/mkrestore")) {
                reply(ex, 200, "application/json", cloudShelf.restore(user, CloudShelfBackups.queryParameter(query, "id"),
                        new org.json.JSONArray().put(CloudShelfBackups.queryParameter(query, "contents"))));
            } else if (path.equals("/cshelf/mkrestoreall")) {
                org.json.JSONObject request = new org.json.JSONObject(text);
                reply(ex, 200, "application/json", cloudShelf.restore(user, request.getString("id"),
                        request.getJSONArray("contents_id")));
            } else {
                reply(ex, 404, "text/plain", "");
            }
        } catch (org.json.JSONException e) {
            reply(ex, 400, "text/plain", "");
        }
    }

    /** One subscription per subscribed issue (the app reads one content each), its id the periodical. */
    private synchronized String subscriptionXml() {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String[]> s : subscribed.entrySet()) {
            xml.append("<subscription subscription_id=\"").append(s.getValue()[4]).append("\">")
                    .append(entityXml(s.getKey(), s.getValue())).append("</subscription>");
        }
        return xml.toString();
    }

    private synchronized String recommendXml() {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, String[]> r : recommends.entrySet()) {
            xml.append("<recommend not_after=\"2099-01-01T00:00:00+0000\">").append(entityXml(r.getKey(), r.getValue()))
                    .append("</recommend>");
        }
        return xml.toString();
    }

    private String entityXml(String id, String[] v) {
        String base = "https://" + httpsHost() + "/contents/";
        return "<content content_id=\"" + id + "\" content_category=\"" + v[0] + "\" control=\"entity\" alt=\"" + v[1]
                + "\" checksum=\"" + v[2] + "\" network=\"any\" score=\"" + v[3] + "\" content_url=\"" + base + id
                + "\" thumbnail_url=\"" + base + "thumb-" + id + "\" bookinfo_url=\"" + base + "info-" + id
                + "\" ack_url=\"" + base + "ack-" + id + "\"/>";
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        replyBytes(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void replyBytes(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
            out.close();
        }
    }

    /** Runs the stand-in until the process ends; prints the hosts for ApiConfig's settings. */
    public static void main(String[] args) throws Exception {
        StoreServer server = new StoreServer();
        server.addUser("user1", "pass1", "user1@example.com");
        server.start();
        System.out.println("-Dexapps.api.host=" + server.httpsHost() + " -Dexapps.http.host=" + server.httpHost()
                + " -Djavax.net.ssl.trustStore=" + server.trustStorePath() + " -Djavax.net.ssl.trustStorePassword=standin");
        Thread.currentThread().join();
    }
}
