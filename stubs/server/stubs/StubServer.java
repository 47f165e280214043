/*
 * Stand-in for the two servers the RKO app calls, for tests and local runs on this machine:
 *
 *  1. The remix list server (res strings csv_url, main_url + download_path,
 *     rating_comments_host / rating_comments_document):
 *       GET /rko/remixes.csv.gz   the remix list, gzipped CSV, Basic auth rko:remix
 *       GET /rko/mp3/<file>       the audio file of a remix (Range supported), 404 if none
 *       GET /shouts.php?id=<n>    the shouts page of a remix (a <marquee>)
 *  2. The remix64.com site, rooted at /remix64/ (the app's setting -Dremix64.host=
 *     http://127.0.0.1:8064/remix64/):
 *       POST /remix64/account/gb/                 login (form user, password)
 *       GET  /remix64/?logout=1                   logout
 *       GET  /remix64/account/gb/profile/         profile of the logged-in account
 *       GET  /remix64/voting/gb/rating-centre/?id=<box64Id>   vote page
 *       POST /remix64/voting/gb/rating-centre/    store or delete a vote and shout
 *
 * Answers are built from the files in stubs/data (remixes.txt, shouts.txt, accounts.txt, mp3/)
 * read at request time, and from the sessions and votes kept in memory by this process.
 * Plain Java 17, JDK only. Listens on 127.0.0.1:8064; the
 * data folder is -Dstubs.data, or stubs/data found upwards from the working directory or from
 * where this class was loaded.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public final class StubServer {
    public static final String CSV_USER = "rko";
    public static final String CSV_PASSWORD = "remix";
    public static final String DEFAULT_CSV_VERSION = "2";
    public static final String SESSION_COOKIE = "__Host-SessionID";
    public static final String REMIX64 = "/remix64/";

    private static HttpServer server;
    private static volatile boolean available = true;
    private static volatile String csvVersion = DEFAULT_CSV_VERSION;
    private static volatile boolean audioLength = true;
    private static volatile boolean log = false;
    /** session token -> user name */
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** "user|box64Id" -> {ranking, shout}, oldest first */
    private static final Map<String, String[]> votes = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private StubServer() {
    }

    // ---------------------------------------------------------------- public API

    /** Starts the server once per JVM (later calls do nothing) and returns its port. */
    public static synchronized int start() {
        if (server == null) {
            int port = 8064;
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
                s.createContext("/", StubServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
                server = s;
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the stub server on 127.0.0.1:" + port, e);
            }
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:<port>" */
    public static String baseUrl() {
        return "http://127.0.0.1:" + start();
    }

    /** The value for the app's remix64.host setting: "http://127.0.0.1:<port>/remix64/". */
    public static String remix64Host() {
        return baseUrl() + REMIX64;
    }

    /** false: the remix list server (list, audio, shouts) answers 503. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** The text after "# RKO:V" in the list; null leaves the version line out. */
    public static void setCsvVersion(String version) {
        csvVersion = version;
    }

    /** false: audio files are sent chunked, with no Content-Length. */
    public static void setAudioLength(boolean sendLength) {
        audioLength = sendLength;
    }

    /** Forgets every remix64 session, as if they had expired on the server. */
    public static void expireSessions() {
        sessions.clear();
    }

    /** Back to the starting state: available, version 2, audio lengths, no sessions, no votes. */
    public static void reset() {
        available = true;
        csvVersion = DEFAULT_CSV_VERSION;
        audioLength = true;
        sessions.clear();
        synchronized (votes) {
            votes.clear();
        }
    }

    public static void main(String[] args) {
        log = true;
        int port = start();
        System.out.println("Stub servers on http://127.0.0.1:" + port + "/ (data " + dataDir() + ")");
        System.out.println("  remix list  /rko/remixes.csv.gz (" + CSV_USER + ":" + CSV_PASSWORD
                + "), /rko/mp3/<file>, /shouts.php?id=<box64Id>");
        System.out.println("  remix64     -Dremix64.host=http://127.0.0.1:" + port + REMIX64);
        // The server's dispatcher thread keeps the JVM running.
    }

    // ---------------------------------------------------------------- routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (log) {
                System.out.println(method + " " + ex.getRequestURI());
            }
            if (path.equals("/rko/remixes.csv.gz")) {
                remixList(ex);
            } else if (path.startsWith("/rko/mp3/")) {
                audio(ex, path.substring("/rko/mp3/".length()));
            } else if (path.equals("/shouts.php")) {
                shouts(ex);
            } else if (path.equals(REMIX64) || path.equals("/remix64")) {
                home(ex);
            } else if (path.equals(REMIX64 + "account/gb/") || path.equals(REMIX64 + "account/gb")) {
                login(ex);
            } else if (path.equals(REMIX64 + "account/gb/profile/") || path.equals(REMIX64 + "account/gb/profile")) {
                profile(ex);
            } else if (path.equals(REMIX64 + "voting/gb/rating-centre/") || path.equals(REMIX64 + "voting/gb/rating-centre")) {
                if (method.equals("POST")) {
                    votePost(ex);
                } else {
                    votePage(ex);
                }
            } else {
                send(ex, 404, "text/plain", "Not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "Stub server error: " + e);
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- 1. remix list server

    private static void remixList(HttpExchange ex) throws IOException {
        if (!available) {
            send(ex, 503, "text/plain", "Remix list server unavailable");
            return;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (CSV_USER + ":" + CSV_PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"RKO\"");
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        StringBuilder csv = new StringBuilder();
        String version = csvVersion;
        if (version != null) {
            csv.append("# RKO:V").append(version).append('\n');
        }
        csv.append("# Remix list of the stub server, built from stubs/data/remixes.txt\n");
        for (String[] remix : remixes()) {
            csv.append('"').append(String.join("\";\"", remix)).append("\"\n");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(csv.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Gzip is the file format here, not a transfer encoding, so no Content-Encoding.
        ex.getResponseHeaders().set("Cache-Control", "max-age=3600");
        send(ex, 200, "application/gzip", bytes.toByteArray());
    }

    private static void audio(HttpExchange ex, String name) throws IOException {
        if (!available) {
            send(ex, 503, "text/plain", "Remix list server unavailable");
            return;
        }
        Path file = dataDir().resolve("mp3").resolve(name);
        if (!name.matches("[A-Za-z0-9._-]+") || name.startsWith(".") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "No such file: " + name);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            if (!audioLength) {
                ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
                ex.sendResponseHeaders(200, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
                return;
            }
            send(ex, 200, "audio/mpeg", data);
            return;
        }
        long first;
        long last;
        if (m.group(1).isEmpty()) { // suffix range: the last n bytes
            first = Math.max(0, data.length - Long.parseLong(m.group(2)));
            last = data.length - 1;
        } else {
            first = Long.parseLong(m.group(1));
            last = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        }
        if (first >= data.length || first > last) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(ex, 416, "text/plain", "Range not satisfiable");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
        send(ex, 206, "audio/mpeg", Arrays.copyOfRange(data, (int) first, (int) last + 1));
    }

    private static void shouts(HttpExchange ex) throws IOException {
        if (!available) {
            send(ex, 503, "text/plain", "Remix list server unavailable");
            return;
        }
        String id = query(ex).get("id");
        if (id == null || !id.matches("\\d+")) {
            send(ex, 400, "text/plain", "Missing or bad id");
            return;
        }
        // {name, rating, text}: the kept shouts, then those sent with votes on the remix64 stand-in
        List<String[]> shouts = new ArrayList<>();
        for (String[] s : readTable("shouts.txt", 4)) {
            if (s[0].equals(id)) {
                shouts.add(new String[] {s[1], s[2], s[3]});
            }
        }
        synchronized (votes) {
            for (Map.Entry<String, String[]> vote : votes.entrySet()) {
                String[] key = vote.getKey().split("\\|");
                String[] account = account(key[0]);
                if (key[1].equals(id) && !vote.getValue()[1].isBlank() && account != null) {
                    shouts.add(new String[] {account[3], vote.getValue()[0], vote.getValue()[1]});
                }
            }
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<title>Shouts</title></head><body>\n");
        if (shouts.isEmpty()) {
            html.append("<p class=\"none\">No shouts yet.</p>\n");
        } else {
            html.append("<marquee behavior=\"scroll\" direction=\"left\" scrollamount=\"2\">");
            for (String[] s : shouts) {
                html.append("<img src=\"/img/r").append(s[1]).append(".png\" alt=\"").append(s[1])
                        .append("\" class=\"r\"> <a href=\"").append(REMIX64).append("user/?nick=")
                        .append(URLEncoder.encode(s[0], StandardCharsets.UTF_8)).append("\">")
                        .append(text(s[0])).append("</a>: ").append(text(s[2])).append(' ');
            }
            html.append("</marquee>\n");
        }
        html.append("</body></html>\n");
        send(ex, 200, "text/html; charset=utf-8", html.toString());
    }

    // ---------------------------------------------------------------- 2. remix64 site

    private static void home(HttpExchange ex) throws IOException {
        if ("1".equals(query(ex).get("logout"))) {
            String token = sessionToken(ex);
            if (token != null) {
                sessions.remove(token);
            }
            send(ex, 200, "text/html; charset=utf-8", page("Logged out", "<p>You are logged out.</p>"));
        } else {
            String user = sessionUser(ex);
            send(ex, 200, "text/html; charset=utf-8", page("Remix64",
                    user == null ? loginForm("") : "<p>Welcome back, " + text(account(user)[3]) + ".</p>"));
        }
    }

    private static void login(HttpExchange ex) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            send(ex, 200, "text/html; charset=utf-8", page("Login", loginForm("")));
            return;
        }
        Map<String, String> form = form(ex);
        String[] account = account(form.getOrDefault("user", ""));
        if (account == null || !account[1].equals(form.get("password"))) {
            send(ex, 401, "text/html; charset=utf-8", page("Login", loginForm("Wrong user name or password.")));
            return;
        }
        String token = newToken();
        sessions.put(token, account[0]);
        // No "Secure": the stand-in is plain http on the loopback address.
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
        send(ex, 200, "text/html; charset=utf-8", page("Logged in", "<p>Logged in as " + text(account[3]) + ".</p>"));
    }

    private static void profile(HttpExchange ex) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            send(ex, 401, "text/html; charset=utf-8", page("Login", loginForm("Please log in.")));
            return;
        }
        String[] a = account(user);
        String body = "<form id=\"profile\" method=\"post\">\n"
                + input("uinfo_g1_nick", a[3]) + input("uinfo_g1_firma1", a[4])
                + input("uinfo_g1_firma2", a[5]) + input("uinfo_g1_email", a[6])
                + select("uinfo_g1_country_code", a[7], "DK", "Denmark", "SE", "Sweden", "NO", "Norway",
                        "DE", "Germany", "NL", "Netherlands", "GB", "United Kingdom", "US", "United States")
                + select("uinfo_g1_showdata", a[8], "all", "Show my data to everybody",
                        "members", "Show my data to members only", "nobody", "Do not show my data")
                + "</form>\n<p><a href=\"" + REMIX64 + "?logout=1\">Log out</a></p>";
        send(ex, 200, "text/html; charset=utf-8", page("Profile of " + text(a[3]), body));
    }

    private static void votePage(HttpExchange ex) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            send(ex, 200, "text/html; charset=utf-8", page("Rating centre", loginForm("Please log in to vote.")));
            return;
        }
        String id = query(ex).get("id");
        String[] remix = remixByBox64Id(id);
        if (remix == null) {
            send(ex, 404, "text/plain", "No such remix: " + id);
            return;
        }
        String[] vote;
        synchronized (votes) {
            vote = votes.get(user + "|" + id);
        }
        String body = "<h2>" + text(remix[4]) + " by " + text(remix[5]) + "</h2>\n"
                + "<form id=\"vote\" method=\"post\" action=\"" + REMIX64 + "voting/gb/rating-centre/\">\n"
                + hidden("user_fk", account(user)[2]) + hidden("mix_fk", id)
                + hidden("vote_v_ranking", vote == null ? "" : vote[0])
                + "<input type=\"text\" id=\"vote_r_shout\" name=\"vote_r_shout\" maxlength=\"255\" value=\""
                + attr(vote == null ? "" : vote[1]) + "\">\n"
                + "<button type=\"submit\" name=\"vote_submit\" value=\"1\">Vote</button>\n</form>";
        send(ex, 200, "text/html; charset=utf-8", page("Rating centre", body));
    }

    private static void votePost(HttpExchange ex) throws IOException {
        String user = sessionUser(ex);
        if (user == null) {
            send(ex, 401, "text/plain", "Not logged in");
            return;
        }
        Map<String, String> form = form(ex);
        String id = form.get("id");
        if (remixByBox64Id(id) == null) {
            send(ex, 404, "text/plain", "No such remix: " + id);
            return;
        }
        if (!account(user)[2].equals(form.get("user_fk")) || !id.equals(form.get("mix_fk"))) {
            send(ex, 400, "text/plain", "user_fk or mix_fk do not match");
            return;
        }
        String key = user + "|" + id;
        if ("1".equals(form.get("vote_submit_delete"))) {
            synchronized (votes) {
                votes.remove(key);
            }
            send(ex, 200, "application/json", "{\"status\":\"deleted\"}");
            return;
        }
        String ranking = form.getOrDefault("vote_v_ranking", "");
        if (!ranking.matches("[1-6]")) {
            send(ex, 400, "text/plain", "vote_v_ranking must be 1..6");
            return;
        }
        String shout = form.getOrDefault("vote_r_shout", "").replaceAll("[\\r\\n]+", " ").trim();
        if (shout.length() > 255) {
            shout = shout.substring(0, 255);
        }
        synchronized (votes) {
            votes.remove(key); // newest last
            votes.put(key, new String[] {ranking, shout});
        }
        send(ex, 200, "application/json", "{\"status\":\"saved\"}");
    }

    // ---------------------------------------------------------------- data

    static Path dataDir() {
        String configured = System.getProperty("stubs.data");
        if (configured != null) {
            return Paths.get(configured);
        }
        // Looked for from the working directory upwards, then from where this class was loaded.
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try {
            starts.add(Paths.get(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception e) {
            // no code source: the working directory has to do
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path candidate = dir.resolve("stubs").resolve("data");
                if (Files.isRegularFile(candidate.resolve("remixes.txt"))) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("stubs/data not found; set -Dstubs.data=<folder>");
    }

    /** Lines of a data file split on '|', skipping '#' comments and blank lines. */
    private static List<String[]> readTable(String file, int fields) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir().resolve(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] row = line.split("\\|", -1);
            if (row.length != fields) {
                throw new IOException(file + ": expected " + fields + " fields in: " + line);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The 13 CSV fields of each remix, in file order (ascending rkoId). */
    private static List<String[]> remixes() throws IOException {
        List<String[]> rows = readTable("remixes.txt", 13);
        for (String[] row : rows) {
            for (String field : row) {
                if (field.contains("\"")) {
                    throw new IOException("remixes.txt: a field contains a double quote: " + field);
                }
            }
            if (row[12].isEmpty()) {
                throw new IOException("remixes.txt: empty last field for rkoId " + row[0]);
            }
        }
        return rows;
    }

    private static String[] remixByBox64Id(String id) throws IOException {
        for (String[] row : remixes()) {
            if (row[11].equals(id)) {
                return row;
            }
        }
        return null;
    }

    /** {user, password, userId, nick, first, last, email, country, privacy} or null. */
    private static String[] account(String user) throws IOException {
        for (String[] row : readTable("accounts.txt", 9)) {
            if (row[0].equals(user)) {
                return row;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- sessions and requests

    private static String sessionToken(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] nv = cookie.trim().split("=", 2);
                if (nv.length == 2 && nv[0].equals(SESSION_COOKIE)) {
                    return nv[1].trim();
                }
            }
        }
        return null;
    }

    /** The user of the request's session, or null when there is none or it is unknown. */
    private static String sessionUser(HttpExchange ex) throws IOException {
        String token = sessionToken(ex);
        String user = token == null ? null : sessions.get(token);
        return user != null && account(user) != null ? user : null;
    }

    private static String newToken() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            token.append(chars.charAt(random.nextInt(chars.length())));
        }
        return token.toString();
    }

    private static Map<String, String> query(HttpExchange ex) {
        return decodeForm(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> decodeForm(String encoded) {
        Map<String, String> values = new LinkedHashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                if (!pair.isEmpty()) {
                    String[] nv = pair.split("=", 2);
                    values.putIfAbsent(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                            nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        // A 401 to a POST has no body: the JVM's HttpURLConnection (the test host's, where a device
        // has OkHttp) drops the body of a 401 to a streamed POST, and Ktor then fails on the
        // Content-Length instead of seeing the 401.
        if (status == 401 && ex.getRequestMethod().equals("POST")) {
            body = new byte[0];
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- HTML

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>\n<h1>" + title + "</h1>\n" + body + "\n</body></html>\n";
    }

    private static String loginForm(String message) {
        return (message.isEmpty() ? "" : "<p class=\"error\">" + text(message) + "</p>\n")
                + "<form id=\"login\" method=\"post\" action=\"" + REMIX64 + "account/gb/\">\n"
                + "<input type=\"text\" name=\"user\"> <input type=\"password\" name=\"password\">\n"
                + "<input type=\"hidden\" name=\"requirelogin\" value=\"1\">\n"
                + "<button type=\"submit\">Log in</button>\n</form>";
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + attr(value) + "\">\n";
    }

    private static String input(String id, String value) {
        return "<input type=\"text\" id=\"" + id + "\" name=\"" + id + "\" value=\"" + attr(value) + "\">\n";
    }

    /** A select of (value, label) pairs with the option of the given value selected. */
    private static String select(String id, String selected, String... options) {
        StringBuilder html = new StringBuilder("<select id=\"" + id + "\" name=\"" + id + "\">\n");
        if (!Arrays.asList(options).contains(selected)) { // a value without a label shows as itself
            options = Arrays.copyOf(options, options.length + 2);
            options[options.length - 2] = selected;
            options[options.length - 1] = selected;
        }
        for (int i = 0; i < options.length; i += 2) {
            html.append("<option value=\"").append(options[i]).append('"')
                    .append(options[i].equals(selected) ? " selected=\"selected\"" : "")
                    .append('>').append(text(options[i + 1])).append("</option>\n");
        }
        return html.append("</select>\n").toString();
    }

    /** Attribute values: only what would break the markup is escaped, as the app reads them raw. */
    private static String attr(String value) {
        return value.replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String text(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
