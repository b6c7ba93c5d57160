// Replacement of the app's unavailable backend (stubs/server), written from what the client's Retrofit
// services send and what its response classes read. The app reaches it unchanged through the JVM
// settings http.proxyHost=127.0.0.1 / http.proxyPort=<port>: requests carry the absolute URL, and the
// server answers api.galtetro.com/1-1, api.audio-platform.example/1-1 (one shared state),
// icp.galtetro.com/app-status.json, the radios' .m3u files, the audios' files (media host, /a/<id>.mp3)
// and the pictures of the image host (one solid colour drawn from each .jpg/.png path).
package com.galtetro.backend;

import com.galtetro.backend.Store.Audio;
import com.galtetro.backend.Store.Comment;
import com.galtetro.backend.Store.Playlist;
import com.galtetro.backend.Store.Podcast;
import com.galtetro.backend.Store.Radio;
import com.galtetro.backend.Store.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static com.galtetro.backend.Store.obj;

/**
 * Answers every request through serve, which chooses the reply by path: a radio's .m3u playlist, a
 * generated picture, generated MP3 bytes, the status document, or else a JSON API call. The API
 * call is named by the "function" parameter and looked up in the functions map that register
 * fills. Handlers run while holding the store's monitor, so calls that arrive on several executor
 * threads read and change the in-memory Store one at a time.
 */
public class BackendServer {

    /**
     * Page size of most list functions: page n covers indexes (n-1)*10 to n*10-1, so page 3 gives
     * items 20 to 29.
     */
    static final int PAGE = 10;
    /**
     * Titles of the first and last home sections that sections builds; the client receives them as
     * they are.
     */
    static final String SUBSCRIPTIONS_SECTION = "Tus Suscripciones", SUGGEST_SECTION = "Te sugerimos";

    /**
     * One API operation. It receives the parsed request with the session's user already resolved
     * and returns the JSON tree that serve writes. serve calls it only while holding the store
     * lock.
     */
    private interface Handler {
        JsonElement handle(Req r);
    }

    /** The query string merged with the form body; repeated keys keep all their values. */
    private class Req {
        /**
         * Values arrive in parse order, and serve parses the query before the body. So when both
         * carry a key, the query's value comes first and str returns it.
         */
        final Map<String, List<String>> p = new HashMap<>();
        User user;

        /**
         * First value of the key, or null when the key is absent or has no values.
         */
        String str(String k) {
            List<String> v = p.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        /**
         * Trims and parses the first value. A missing key (trim on null) and a non-number both
         * throw RuntimeExceptions and give null: " 42 " gives 42, "4a" gives null.
         */
        Long opt(String k) {
            try {
                return Long.valueOf(str(k).trim());
            } catch (RuntimeException e) {
                return null;
            }
        }

        /**
         * Gives def both when the key is absent and when its value does not parse as a long.
         */
        long num(String k, long def) {
            Long v = opt(k);
            return v == null ? def : v;
        }

        /**
         * Clamps the page to at least 1, so a missing, 0 or negative "page" all read as the first
         * page.
         */
        int page() {
            return (int) Math.max(1, num("page", 1));
        }
    }

    private final HttpServer http;
    /**
     * A cached pool starts a new thread whenever no idle one is free, so slow requests do not
     * queue behind one another. Daemon threads do not by themselves keep the JVM running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-server");
        t.setDaemon(true);
        return t;
    });
    /**
     * The one store behind every response. Every access in this class happens inside synchronized
     * (store), either in serve directly or inside a handler that serve calls under the lock.
     */
    private final Store store = new Store();
    /**
     * Filled by register in the constructor before the server starts and only read afterwards, so
     * serve looks it up without the lock.
     */
    private final Map<String, Handler> functions = new HashMap<>();
    /**
     * serializeNulls keeps null members in the output. A gallery entry of an unhandled type is
     * therefore written with "object": null rather than without the key.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    /**
     * volatile so a setStatus from another thread is seen by the next request's thread.
     */
    private volatile String status = "UP";

    private BackendServer(int port) throws IOException {
        // A backlog of 0 lets the system pick its default. Port 0 binds a free port, which getPort
        // then reports.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // A single context at "/" sends every path on every host named in absolute URLs to serve.
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        // register runs before start, so the function map is complete before the first request can
        // arrive.
        register();
    }

    /**
     * An IOException, such as a port already in use, is rethrown unchecked, so callers need no
     * throws clause.
     */
    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /**
     * stop(0) closes at once without waiting for open exchanges; shutdownNow then interrupts the
     * pool's threads.
     */
    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The value app-status.json reports: "UP" or "DOWN". */
    public void setStatus(String status) {
        // Takes effect on the next app-status.json request. Any value other than "UP" also sends
        // the maintenance message.
        this.status = status;
    }

    public static void main(String[] args) {
        // The optional first argument is the port (default 8080); a non-numeric argument throws
        // NumberFormatException before anything is bound.
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening on 127.0.0.1:" + s.getPort());
    }

    // ---- HTTP

    private void serve(HttpExchange ex) throws IOException {
        // The try spans every branch, so any RuntimeException becomes a JSON error "0500" with
        // HTTP 200. The finally block closes the exchange in every case.
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            // The body is read for every request, although only API calls use it.
            byte[] body = readAll(ex.getRequestBody());
            if (path.endsWith(".m3u") || path.endsWith(".m3u8")) {
                // The host comes from the absolute request URL when the client sent one (proxy
                // form), or else from the Host header without its port. A request with neither
                // throws here and is answered by the catch below.
                String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
                String stream = null;
                synchronized (store) {
                    // Finds the radio whose file URL equals this host and path. When several
                    // match, the last one in iteration order wins, and its stream becomes the only
                    // entry of the playlist.
                    for (Radio r : store.radios.values()) if (r.file.equals("http://" + host + path)) stream = r.stream;
                }
                if (stream == null) send(ex, 404, "text/plain", "not found");
                else send(ex, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Radio\n" + stream + "\n");
                return;
            }
            // Only requests whose absolute URL names the image host reach this branch. All of that
            // host's paths end here: .jpg or .png paths get a picture, others get 404, and none
            // reaches the audio or API branches.
            if (Store.IMG.equals("http://" + uri.getHost() + "/")) {
                if (path.matches("/.+\\.(jpg|png)")) send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", picture(path));
                else send(ex, 404, "text/plain", "not found");
                return;
            }
            // Matches audio files on any host. substring(3, length - 4) removes "/a/" and ".mp3",
            // so "/a/57.mp3" looks up id 57. A digit run too long for a long throws
            // NumberFormatException and is answered by the catch.
            if (path.matches("/a/\\d+\\.mp3")) {
                Audio a;
                synchronized (store) {
                    a = store.audios.get(Long.valueOf(path.substring(3, path.length() - 4)));
                }
                // An unknown id gets 404, but a dead audio gets an HTML page with status 200. A
                // client that trusts the status code therefore receives a body that is not audio.
                if (a == null) send(ex, 404, "text/plain", "not found");
                else if (a.dead) send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Audio not available</h1></body></html>");
                else send(ex, 200, "audio/mpeg", mp3(a));
                return;
            }
            JsonElement out;
            // The status document is served for any host whose path ends with this name; no
            // function lookup takes place.
            if (path.endsWith("/app-status.json")) {
                out = obj("status", status, "message", "UP".equals(status) ? "" : "The service is under maintenance. Please try again later.");
            } else {
                Req r = new Req();
                // The query is parsed before the form body, which gives query values precedence in
                // Req.str.
                parse(uri.getRawQuery(), r.p);
                parse(new String(body, StandardCharsets.UTF_8), r.p);
                // String.valueOf turns a missing function into "null", which has no handler, so
                // both missing and unknown names answer error "0404".
                Handler h = functions.get(String.valueOf(r.str("function")));
                synchronized (store) {
                    // The session lookup and the handler run under the same lock, so the user's
                    // state cannot change between the two. A missing session parameter is passed
                    // as 0.
                    r.user = store.bySession(r.num("session", 0));
                    out = h == null ? err("0404") : h.handle(r);
                }
            }
            // Every API answer uses HTTP 200 and reports failure in the body through "stat" and
            // "errorcode".
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(out));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(err("0500")));
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads 4 KB at a time until read returns -1 at the end of the stream (or 0).
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parse(String s, Map<String, List<String>> into) {
        if (s == null || s.isEmpty()) return;
        // Splits on '&' and then at the first '='. A pair without '=' keeps its key with the value
        // "". For "a=1&a=2&b" the map becomes a=[1,2], b=[""]. URLDecoder also turns '+' into a
        // space.
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                // A bad percent escape throws IllegalArgumentException. Only that pair is skipped;
                // the remaining pairs are still parsed.
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException ignored) {
                // a malformed pair is dropped
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The exact byte count is declared before writing, so the response is sent with a fixed
     * length. try-with-resources closes the body stream after the write.
     */
    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** An audio's file: MPEG frames (128 kbit/s, 44.1 kHz headers) of bytes drawn from its id, one frame per 10 seconds it lasts. */
    private static byte[] mp3(Audio a) {
        // One 417-byte frame per whole 10 seconds, with at least one frame. A 185-second audio
        // gets 18 frames (7506 bytes), and anything under 20 seconds gets a single frame.
        byte[] b = new byte[417 * Math.max(1, a.seconds / 10)];
        // The random generator is seeded with the id, so the same audio always yields identical
        // bytes across requests and restarts.
        new Random(a.id).nextBytes(b);
        // Writes the 4-byte frame header at each 417-byte step and leaves the rest random. The
        // length is a multiple of 417, so every header fits inside the array.
        for (int i = 0; i < b.length; i += 417) System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0}, 0, b, i, 4);
        return b;
    }

    /** A picture of the image host: 96x96 of one colour whose hue comes from the path, as PNG or JPEG by its name. */
    private static byte[] picture(String path) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The hue is the low 16 bits of the path's hash divided by 65536, which lies in [0, 1).
        // The same path always gives the same colour; different paths usually differ.
        g.setColor(Color.getHSBColor((path.hashCode() & 0xFFFF) / 65536f, 0.55f, 0.8f));
        g.fillRect(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Any name not ending in ".png" is encoded as JPEG, which matches the content type serve
        // declares for the same path.
        ImageIO.write(image, path.endsWith(".png") ? "png" : "jpg", out);
        return out.toByteArray();
    }

    /** Fetches an RSS feed (directly, not through the JVM's proxy) and reads it into its podcast; null when it doesn't answer or holds no feed. */
    private Podcast readFeed(String url) {
        Element channel;
        try {
            // Proxy.NO_PROXY makes the feed fetch go straight out even when the JVM's
            // http.proxyHost points back at this server. The 10-second limits also bound how long
            // the calling handler keeps the store locked.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            try (InputStream in = c.getInputStream()) {
                // Parses the whole response and takes the "channel" element directly under the
                // document root, as RSS places it under <rss>.
                channel = child(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement(), "channel");
            }
        } catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            return null;
        }
        // When the root has no channel, null is returned before any store change.
        if (channel == null) return null;
        // Takes the podcast tied to this feed URL and renames it to the channel title, keeping its
        // old name when the title is blank.
        Podcast p = store.podcastForFeed(url);
        p.name = text(channel, "title", p.name);
        // Drops all audios previously read for this podcast before adding the current items.
        // Re-reading a feed therefore gives its episodes new ids, and ids held in likes, history
        // or lists then point to removed audios.
        store.audios.values().removeIf(a -> a.podcast == p.id);
        // getElementsByTagName searches all descendants in document order, not only the channel's
        // direct children.
        NodeList items = channel.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i), enclosure = child(item, "enclosure");
            // Items without an enclosure have no file and are skipped, so they consume no audio
            // id.
            if (enclosure == null) continue;
            Audio a = new Audio();
            a.id = store.nextAudio++;
            a.podcast = p.id;
            a.title = text(item, "title", "");
            a.description = text(item, "description", a.title);
            // Matched by the literal node name including its prefix, because the parser factory is
            // left at its default. A feed that binds the iTunes namespace to another prefix gets
            // "0".
            a.duration = text(item, "itunes:duration", "0");
            // Only values made of digits and colons go to Store.seconds; anything else, such as
            // "45 min", counts as 0 seconds.
            a.seconds = a.duration.matches("[\\d:]+") ? Store.seconds(a.duration) : 0;
            a.file = enclosure.getAttribute("url");
            try {
                // Parses the RSS date form with Locale.US, so English day and month names parse
                // under any default locale. The result is converted from milliseconds to seconds.
                // A missing or unparsable date falls back to the current time.
                a.ts = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text(item, "pubDate", "")).getTime() / 1000;
            } catch (ParseException e) {
                a.ts = System.currentTimeMillis() / 1000;
            }
            store.audios.put(a.id, a);
        }
        return p;
    }

    /** An element's first child element of that name, or null. */
    private static Element child(Element e, String name) {
        // Compares only direct children by node name. Text and comment nodes are named "#text" and
        // "#comment", so they never match an element name.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (name.equals(n.getNodeName())) return (Element) n;
        return null;
    }

    /** The text of an element's first child element of that name, or the default when it has none. */
    private static String text(Element e, String name, String def) {
        Element c = child(e, name);
        // Text is trimmed, and blank text counts as absent, so the default is returned.
        return c == null || c.getTextContent().trim().isEmpty() ? def : c.getTextContent().trim();
    }

    // ---- helpers

    private static JsonObject ok() {
        return obj("stat", "ok");
    }

    private static JsonObject err(String code) {
        return obj("stat", "error", "errorcode", code);
    }

    private static <T> List<T> page(List<T> l, int page, int size) {
        // Pages are 1-based. For 23 items and size 10, page 3 spans indexes 20 to 22, and page 4
        // starts past the end and gives an empty list.
        int from = (page - 1) * size;
        // A negative start (page 0 or below, or an overflowing product) also gives an empty list.
        // Other results are subList views of the source, so callers use them before the source
        // changes.
        return from >= l.size() || from < 0 ? Collections.<T>emptyList() : l.subList(from, Math.min(l.size(), from + size));
    }

    private JsonArray audios(Collection<Audio> l, User u) {
        JsonArray a = new JsonArray();
        // Each audio is rendered for the given user, which may be null for anonymous views.
        for (Audio x : l) a.add(store.audio(x, u));
        return a;
    }

    private List<Audio> ids(Collection<Long> ids) {
        List<Audio> l = new ArrayList<>();
        // Keeps the order of the ids and drops ids whose audio is no longer in the store.
        for (Long id : ids) if (store.audios.containsKey(id)) l.add(store.audios.get(id));
        return l;
    }

    private static String[] words(String s) {
        // Normalizes the text with Store.norm and splits on whitespace runs. Blank text gives an
        // empty array, which the filters treat as having no word filter.
        String n = Store.norm(s).trim();
        return n.isEmpty() ? new String[0] : n.split("\\s+");
    }

    /** duration filter as the client's own downloads screen applies it: under N minutes, or 30 and over. */
    private static boolean fits(int seconds, Long minutes) {
        // Mirrors the downloads screen's duration filter. With 15, only audios under 900 seconds
        // pass. Any value of 30 or more keeps audios of 1800 seconds and longer. null or a value
        // of 0 or below disables the filter.
        return minutes == null || minutes <= 0 || (minutes < 30 ? seconds < minutes * 60 : seconds >= 1800);
    }

    /** The oldest upload time (seconds) a date filter lets through: today, this week, month or year. */
    private static long since(String date) {
        String d = Store.norm(date);
        long now = System.currentTimeMillis() / 1000;
        java.util.Calendar today = java.util.Calendar.getInstance();
        today.set(java.util.Calendar.HOUR_OF_DAY, 0);
        today.set(java.util.Calendar.MINUTE, 0);
        today.set(java.util.Calendar.SECOND, 0);
        // "today" also contains "day", so either word gives local midnight of today. The checks
        // run in order, so a value naming both a day and a week counts as a day. Dividing by 1000
        // drops the milliseconds the Calendar still holds.
        if (d.contains("today") || d.contains("day")) return today.getTimeInMillis() / 1000;
        if (d.contains("week")) return now - 7 * 86400;
        if (d.contains("month")) return now - 31 * 86400;
        if (d.contains("year")) return now - 365 * 86400;
        // Any other value, including none, yields the smallest long, so every upload time passes.
        return Long.MIN_VALUE;
    }

    /** The shared filter of every audio list: words, podcast, category, subcategory, genre, duration, date and order. */
    private List<Audio> filter(Req r, Collection<Audio> source) {
        final String[] words = words(r.str("search"));
        Long pod = r.opt("idPodcast"), cat = r.opt("idCategory"), sub = r.opt("idSubcategory"), genre = r.opt("idGender");
        // A category or subcategory id above 0 is expanded by store.expand into a set of
        // subcategory ids. When both are given, an audio's subcategory must be in both sets.
        Set<Long> cats = cat != null && cat > 0 ? store.expand(cat) : null, subs = sub != null && sub > 0 ? store.expand(sub) : null;
        long since = since(r.str("date"));
        final Map<Audio, Integer> hits = new HashMap<>();
        List<Audio> out = new ArrayList<>();
        for (Audio a : source) {
            // An audio is dropped when it fails any filter that was given: exact podcast id, the
            // category sets, a positive genre, the duration and the date.
            if ((pod != null && a.podcast != pod) || (cats != null && !cats.contains(a.subcat)) || (subs != null && !subs.contains(a.subcat))
                    || (genre != null && genre > 0 && a.genre != genre) || !fits(a.seconds, r.opt("duration")) || a.ts < since) continue;
            Podcast p = store.podcasts.get(a.podcast);
            // With search words, a negative result from Store.matches excludes the audio, and a
            // non-negative one is kept as its relevance score. Without words, every audio scores
            // 0.
            int h = words.length == 0 ? 0 : Store.matches(words, a.title, a.description, p.name, p.channel, store.catName(a.subcat));
            if (h < 0) continue;
            hits.put(a, h);
            out.add(a);
        }
        // String.valueOf turns a missing order into "null", which is then handled like "relevant".
        String order = String.valueOf(r.str("order"));
        Comparator<Audio> recent = (x, y) -> Long.compare(y.ts, x.ts);
        // "popular" sorts by downloads + 10 * likes, highest first, with newer audios first on
        // ties: 30 downloads and 2 likes (50) precede 45 downloads and no likes (45). "relevant"
        // with words sorts by score, then likes, then recency. All other cases sort newest first.
        if (order.equals("popular")) out.sort(Comparator.<Audio>comparingInt(a -> -(a.downloads + 10 * a.likes)).thenComparing(recent));
        else if ((order.equals("relevant") || order.equals("null")) && words.length > 0) out.sort(Comparator.<Audio>comparingInt(a -> -hits.get(a)).thenComparingInt(a -> -a.likes).thenComparing(recent));
        else out.sort(recent);
        return out;
    }

    private List<Podcast> filterPodcasts(Req r) {
        String[] words = words(r.str("search"));
        Long cat = r.opt("idCategory"), sub = r.opt("idSubcategory");
        // A category takes precedence over a subcategory; only when no positive category is given
        // does the subcategory filter apply.
        Set<Long> cats = cat != null && cat > 0 ? store.expand(cat) : sub != null && sub > 0 ? store.expand(sub) : null;
        List<Podcast> out = new ArrayList<>();
        for (Podcast p : store.podcasts.values()) {
            // Podcasts with a feed URL, which saveExternalFeed adds, never appear in podcast
            // searches.
            if (p.feedUrl != null || (cats != null && !cats.contains(p.subcat))) continue;
            if (words.length == 0 || Store.matches(words, p.name, p.description, p.channel, store.catName(p.subcat)) >= 0) out.add(p);
        }
        // Sorted by ranking ascending, so lower ranking values come first.
        out.sort(Comparator.comparingInt(p -> p.ranking));
        return out;
    }

    private List<Radio> filterRadios(String search) {
        String[] words = words(search);
        List<Radio> out = new ArrayList<>();
        // Empty words still go through Store.matches rather than a shortcut. The radio's category
        // title is matched as well, and it is read without a check, so every radio's category must
        // be in radioCats.
        for (Radio r : store.radios.values())
            if (Store.matches(words, r.title, store.radioCats.get(r.cat).get("title").getAsString()) >= 0) out.add(r);
        return out;
    }

    private JsonArray radios(Collection<Radio> l) {
        JsonArray a = new JsonArray();
        for (Radio r : l) a.add(store.radio(r));
        return a;
    }

    private JsonArray podcasts(Collection<Podcast> l) {
        JsonArray a = new JsonArray();
        for (Podcast p : l) a.add(store.podcast(p));
        return a;
    }

    /** The distinct subcategories of some audios, as the bundled tree describes them, titled by name (the client shows these titles as they come). */
    private JsonArray subcategories(Collection<Audio> l) {
        // The LinkedHashSet keeps the order in which subcategories first appear. Ids without a
        // node in catNodes are skipped.
        Set<Long> seen = new LinkedHashSet<>();
        for (Audio a : l) seen.add(a.subcat);
        JsonArray out = new JsonArray();
        for (Long id : seen) {
            if (!store.catNodes.containsKey(id)) continue;
            JsonObject c = gson.fromJson(store.catNodes.get(id), JsonObject.class);
            // Replaces the node's title with the name from catName.
            c.addProperty("title", store.catName(id));
            out.add(c);
        }
        return out;
    }

    private List<Audio> subscriptionAudios(User u, Long subId) {
        List<Audio> l = new ArrayList<>();
        // subs maps podcast id to subscription id. A null subId collects the episodes of every
        // subscribed podcast; otherwise only the podcast with that subscription id.
        for (Map.Entry<Long, Long> s : u.subs.entrySet())
            if (subId == null || subId.equals(s.getValue())) l.addAll(store.episodes(s.getKey()));
        return l;
    }

    private Long podcastOfSub(User u, Long subId) {
        // Reverse lookup from subscription id to podcast id. It gives null when none matches, and
        // also for a null subId, since equals(null) is false.
        for (Map.Entry<Long, Long> s : u.subs.entrySet()) if (s.getValue().equals(subId)) return s.getKey();
        return null;
    }

    private Playlist ownList(Req r, String key) {
        Playlist p = store.playlists.get(r.num(key, -1));
        // Returns the list only to its owner. A missing list and another user's list both give
        // null, so handlers answer the same error for each.
        return p != null && r.user != null && p.owner == r.user.id ? p : null;
    }

    private JsonArray entries(Playlist p) {
        JsonArray a = new JsonArray();
        // Each entry is a pair of entry id and audio id. The position is the current index, and
        // the audio is rendered without a viewer.
        for (int i = 0; i < p.entries.size(); i++)
            a.add(obj("id", p.entries.get(i)[0], "position", i, "audio", store.audio(store.audios.get(p.entries.get(i)[1]), null)));
        return a;
    }

    private JsonArray sections(User u) {
        JsonArray out = new JsonArray();
        Set<Long> shown = new java.util.HashSet<>();
        List<Audio> unread = new ArrayList<>();
        // The subscriptions section shows unread audios newest first. When none are unread, it
        // shows all subscription audios instead, but numaudios stays the unread count, which is 0
        // in that case.
        for (Audio a : subscriptionAudios(u, null)) if (store.unread(u, a)) unread.add(a);
        unread.sort((x, y) -> Long.compare(y.ts, x.ts));
        // The fallback is a fresh list that is not yet sorted, so the sort below is needed in that
        // case; for the unread list it is a repeat.
        List<Audio> subs = unread.isEmpty() ? subscriptionAudios(u, null) : unread;
        subs.sort((x, y) -> Long.compare(y.ts, x.ts));
        if (!subs.isEmpty())
            out.add(obj("id", 0, "name", SUBSCRIPTIONS_SECTION, "numaudios", unread.size(), "audios", audios(page(subs, 1, PAGE), u)));
        Set<Long> sectionIds = new LinkedHashSet<>();
        // A source that is itself in parentOf becomes a section directly. Otherwise the source is
        // expanded, and those of its members found in parentOf become sections. The LinkedHashSet
        // drops repeats and keeps source order.
        for (Long src : u.sources)
            if (store.parentOf.containsKey(src)) sectionIds.add(src);
            else for (Long s : store.expand(src)) if (store.parentOf.containsKey(s)) sectionIds.add(s);
        for (Long id : sectionIds) {
            List<Audio> l = new ArrayList<>();
            for (Audio a : store.audios.values()) if (a.subcat == id) l.add(a);
            if (l.isEmpty()) continue;
            l.sort((x, y) -> Long.compare(y.ts, x.ts));
            // Every audio of the section is recorded, not only the five shown, so the suggestion
            // section later leaves out whole subcategories already listed.
            for (Audio a : l) shown.add(a.id);
            out.add(obj("id", id, "name", store.catName(id), "numaudios", l.size(), "audios", audios(page(l, 1, 5), u)));
        }
        List<Audio> rest = new ArrayList<>();
        for (Audio a : store.audios.values()) if (!shown.contains(a.id) && !u.subs.containsKey(a.podcast)) rest.add(a);
        // Suggestions are audios outside the listed subcategories and outside subscribed podcasts,
        // ordered by downloads + 10 * likes. The first four are shown, and numaudios is capped at
        // 4 to match.
        rest.sort(Comparator.comparingInt(a -> -(a.downloads + 10 * a.likes)));
        if (!rest.isEmpty()) out.add(obj("id", 0, "name", SUGGEST_SECTION, "numaudios", Math.min(4, rest.size()), "audios", audios(page(rest, 1, 4), u)));
        return out;
    }

    private JsonElement magazine(int week) {
        JsonObject m = store.magazine;
        // The first issue's week lies the configured number of weeks before the current week's
        // start.
        long first = Store.weekStart(0) - m.get("weeks").getAsInt() * 7L * 86400;
        long from = Store.weekStart(week);
        // Counts whole weeks from the first issue, rounding so that a week boundary not exactly 7
        // * 86400 seconds apart still counts as one week. Weeks before the first issue give an
        // issue below 1 and a JSON null.
        int issue = (int) Math.round((from - first) / (7 * 86400.0)) + 1;
        if (issue < 1) return JsonNull.INSTANCE;
        JsonArray content = new JsonArray();
        for (JsonElement se : m.getAsJsonArray("sections")) {
            Set<Long> cats = new java.util.HashSet<>();
            for (JsonElement c : se.getAsJsonObject().getAsJsonArray("categories")) cats.addAll(store.expand(c.getAsLong()));
            List<Audio> pool = new ArrayList<>();
            for (Audio a : store.audios.values()) if (cats.contains(a.subcat)) pool.add(a);
            List<Audio> pick = new ArrayList<>();
            // Takes up to three audios in a rotation that advances three places per issue. Issue 1
            // takes indexes 0, 1 and 2; issue 2 with a pool of 5 takes 3, 4 and 0. A pool of fewer
            // than three gives all of it.
            for (int i = 0; i < Math.min(3, pool.size()); i++) pick.add(pool.get(((issue - 1) * 3 + i) % pool.size()));
            content.add(obj("name", se.getAsJsonObject().get("name").getAsString(), "audios", audios(pick, null)));
        }
        // "to" is one second before the next week's start, so consecutive issues do not overlap.
        return obj("issue", issue, "from", from, "to", Store.weekStart(week + 1) - 1, "content", content);
    }

    private JsonArray gallery() {
        JsonArray out = new JsonArray();
        int i = 0;
        for (JsonElement e : store.gallery) {
            JsonObject g = e.getAsJsonObject();
            String type = g.get("type").getAsString();
            JsonElement object = null;
            // Images are numbered from 1 in gallery order, so a picture's URL depends on the
            // entry's position, not on its object.
            String image = Store.IMG + "g/" + (++i) + ".jpg";
            if (type.equals("AUDIO")) object = store.audio(store.audios.get(g.get("audio").getAsLong()), null);
            else if (type.equals("PODCAST")) object = store.podcast(store.podcasts.get(g.get("podcast").getAsLong()));
            else if (type.equals("LIST")) object = store.playlist(store.playlists.get(g.get("list").getAsLong()));
            else if (type.equals("RADIO")) object = store.radio(store.radios.get(g.get("radio").getAsLong()));
            else if (type.equals("SEARCH")) object = obj("text", g.get("search").getAsString());
            else if (type.equals("SUBCATEGORY")) object = obj("idSubcategory", g.get("idSubcategory").getAsLong());
            // A type outside the handled six leaves object null, which is still written because of
            // serializeNulls.
            out.add(obj("title", g.get("title").getAsString(), "subtitle", g.get("subtitle").getAsString(),
                    "image", image, "type", type, "object", object));
        }
        return out;
    }

    private JsonArray surprise(Req r) {
        JsonObject topic = null;
        // Scans all topics, so when ids repeat the last matching topic is used. No match gives an
        // empty array.
        for (JsonElement t : store.topics) if (t.getAsJsonObject().get("id").getAsLong() == r.num("id", -1)) topic = t.getAsJsonObject();
        if (topic == null) return new JsonArray();
        Set<Long> cats = new java.util.HashSet<>();
        for (JsonElement c : topic.getAsJsonArray("categories")) cats.addAll(store.expand(c.getAsLong()));
        long minutes = r.num("time", 0);
        List<Audio> l = new ArrayList<>();
        for (Audio a : store.audios.values()) if (cats.contains(a.subcat) && (minutes <= 0 || a.seconds <= minutes * 60)) l.add(a);
        // The shuffle is seeded by topic and session. Paging with the same session walks one fixed
        // order, while other sessions see other orders. The time limit here uses "at most", unlike
        // fits.
        Collections.shuffle(l, new Random(topic.get("id").getAsLong() * 7919 + r.num("session", 0)));
        return audios(page(l, r.page(), PAGE), r.user);
    }

    // ---- the functions, by name

    private void register() {
        // account (both base URLs)
        functions.put("loginApp", r -> {
            String email = r.str("email"), pwd = r.str("pwd");
            // Unknown or missing email gives "0001"; a known email with another password gives
            // "0002".
            User u = email == null ? null : store.byEmail(email);
            if (u == null) return err("0001");
            if (!u.pwd.equals(pwd)) return err("0002");
            JsonObject o = store.login(u, store.newSession(u));
            o.addProperty("stat", "ok");
            return o;
        });
        functions.put("getMobileRegister", r -> {
            String name = r.str("username"), email = r.str("email"), pwd = r.str("pwd");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || store.byEmail(email) != null) return err("0001");
            if (name == null || name.trim().isEmpty() || pwd == null || pwd.isEmpty()) return err("0002");
            for (User x : store.users.values()) if (!x.anonymous && name.trim().equalsIgnoreCase(x.name)) return err("0002");
            User u = store.newUser(name.trim(), email.trim(), pwd, false);
            // Returns session 0: a registered account gets a real session only through
            // validateMobileUser or a login.
            return obj("stat", "ok", "id", u.id, "session", 0);
        });
        // An anonymous user has no email or password, so it cannot use loginApp and does not block
        // names for registration.
        functions.put("getMobilePreRegister", r -> obj("stat", "ok", "id", store.newUser("anonymous", null, null, true).id, "session", 0));
        functions.put("validateMobileUser", r -> {
            User u = store.users.get(r.num("idUser", -1));
            // Any non-null code is accepted; only the user id is checked before a new session is
            // issued.
            if (u == null || r.str("code") == null) return err("0001");
            return obj("stat", "ok", "id", u.id, "session", store.newSession(u));
        });
        functions.put("facebookLogin", r -> {
            String token = r.str("token");
            if (token == null || token.trim().isEmpty()) return err("0001");
            User u = null;
            // Looks for a user holding this token. The last match wins, and a new account is
            // created only when none matches.
            for (User x : store.users.values()) if (token.equals(x.fbToken)) u = x;
            if (u == null) {
                u = store.newUser("Facebook user", "fb" + store.nextUser + "@facebook.example", null, false);
                u.fbToken = token;
            }
            JsonObject o = store.login(u, store.newSession(u));
            o.addProperty("stat", "ok");
            return o;
        });
        functions.put("lostPwd", r -> {
            String email = r.str("email");
            if (email == null || email.trim().isEmpty()) return err("0002");
            // Only reports whether the email is known; nothing in the store changes.
            return store.byEmail(email) == null ? err("0001") : ok();
        });
        functions.put("getUserInfoBySession", r -> {
            if (r.user == null) return err("0001");
            // Echoes the caller's own session number in the login reply.
            JsonObject o = store.login(r.user, r.num("session", 0));
            o.addProperty("stat", "ok");
            return o;
        });
        // No session, or a non-premium user, gives false.
        functions.put("isPremium", r -> obj("ispremium", r.user != null && r.user.premium));

        // likes, history, listened / read marks
        functions.put("addToLike", r -> {
            Audio a = store.audios.get(r.num("audiolist", -1));
            if (r.user == null || a == null) return err("0001");
            // New likes go to the front, so the list is newest first. The like counter changes
            // only when the like is new, so repeated calls do not inflate it.
            if (!r.user.likes.contains(a.id)) { r.user.likes.add(0, a.id); a.likes++; }
            return ok();
        });
        functions.put("deleteFromLike", r -> {
            Audio a = store.audios.get(r.num("audiolist", -1));
            if (r.user == null || a == null) return err("0001");
            // remove reports whether the id was present, so the counter drops only for a real
            // removal.
            if (r.user.likes.remove(a.id)) a.likes--;
            return ok();
        });
        functions.put("getLikedAudios", r -> {
            // Lists the likes of the user named by user_id when given, otherwise the caller's.
            // Rendering is always for the caller.
            User u = r.opt("user_id") != null ? store.users.get(r.opt("user_id")) : r.user;
            return u == null ? new JsonArray() : audios(page(ids(u.likes), r.page(), PAGE), r.user);
        });
        functions.put("getListenedAudios", r -> r.user == null ? new JsonArray() : audios(page(ids(r.user.history), r.page(), PAGE), r.user));
        functions.put("deleteFromHistory", r -> {
            if (r.user == null) return err("0001");
            List<String> ids = r.p.containsKey("audiolist") ? r.p.get("audiolist") : Collections.<String>emptyList();
            // Ids may come as repeated keys or comma lists, and non-numeric parts are ignored: "3,
            // 7,x" removes 3 and 7.
            for (String id : ids) for (String one : id.split(",")) if (one.trim().matches("\\d+")) r.user.history.remove(Long.valueOf(one.trim()));
            return ok();
        });
        functions.put("markAsListenedAudio", r -> {
            Audio a = store.audios.get(r.num("audiolist", -1));
            if (r.user == null || a == null) return err("0001");
            // The downloads counter rises only when add reports a new element for this user. The
            // audio is marked read in every case.
            if (r.user.listened.add(a.id)) a.downloads++;
            r.user.read.add(a.id);
            return ok();
        });
        functions.put("writeInHistory", r -> {
            Audio a = store.audios.get(r.num("audiolist", -1));
            if (r.user == null || a == null) return err("0001");
            // Remove-then-insert keeps each id once in history, most recent first.
            r.user.history.remove(a.id);
            r.user.history.add(0, a.id);
            return ok();
        });
        functions.put("markAsReadAudio", r -> {
            Audio a = store.audios.get(r.num("audiolist", -1));
            if (r.user == null || a == null) return err("0001");
            r.user.read.add(a.id);
            return ok();
        });
        functions.put("setRateDialogInteraction", r -> {
            if (r.str("event") == null || r.str("option") == null) return err("0001");
            // Entries are only collected in memory as "os event option"; no reply depends on them.
            store.rateLog.add(r.str("os") + " " + r.str("event") + " " + r.str("option"));
            return ok();
        });

        // audio lookups
        functions.put("getAudioInfo", r -> {
            Audio a = store.audios.get(r.num("idAudio", -1));
            // An unknown id answers JSON null rather than an error object.
            return a == null ? JsonNull.INSTANCE : store.audio(a, r.user);
        });
        functions.put("getNextAudios", r -> {
            Audio cur = store.audios.get(r.num("idAudio", -1));
            if (cur == null) return new JsonArray();
            // Takes the episodes after the current one, then audios of other podcasts in the same
            // subcategory, newest first. If the current audio is missing from the episode list,
            // indexOf gives -1 and every episode is taken. Only the first page is returned.
            List<Audio> eps = store.episodes(cur.podcast), next = new ArrayList<>(eps.subList(eps.indexOf(cur) + 1, eps.size()));
            List<Audio> same = new ArrayList<>();
            for (Audio a : store.audios.values()) if (a.subcat == cur.subcat && a.podcast != cur.podcast) same.add(a);
            same.sort((x, y) -> Long.compare(y.ts, x.ts));
            next.addAll(same);
            return audios(page(next, 1, PAGE), r.user);
        });
        functions.put("getRelatedAudios", r -> {
            Audio cur = store.audios.get(r.num("idAudio", -1));
            if (cur == null) return new JsonArray();
            List<Audio> l = new ArrayList<>();
            for (Audio a : store.audios.values()) if (a.subcat == cur.subcat && a != cur) l.add(a);
            // Same-subcategory audios come first, then the podcast's other episodes not already
            // listed.
            for (Audio a : store.episodes(cur.podcast)) if (!l.contains(a) && a != cur) l.add(a);
            return audios(page(l, r.page(), PAGE), r.user);
        });
        functions.put("getAudiosByWordsAndFilters", r -> {
            String search = Store.norm(r.str("search")).trim().replaceAll("\\s+", " ");
            // The search is counted for suggestions only on page 1, so paging through results does
            // not count it again. Normalizing and collapsing spaces lets variants of one search
            // add to one count.
            if (!search.isEmpty() && r.page() == 1) store.searches.merge(search, 1, Integer::sum);
            return audios(page(filter(r, store.audios.values()), r.page(), PAGE), r.user);
        });

        // comments
        functions.put("getComments", r -> {
            List<Comment> l = new ArrayList<>();
            for (Comment c : store.comments) if (c.audio == r.num("idAudio", -1)) l.add(c);
            l.sort((x, y) -> Long.compare(y.ts, x.ts));
            JsonArray out = new JsonArray();
            for (Comment c : page(l, r.page(), PAGE)) out.add(store.comment(c));
            return out;
        });
        functions.put("getCommentPermission", r -> {
            Audio a = store.audios.get(r.num("idAudio", -1));
            // The conditions are checked in order: no user "1", unknown audio "2", comments closed
            // "3", premium "0", any other user "5".
            String code = r.user == null ? "1" : a == null ? "2" : a.noComments ? "3" : r.user.premium ? "0" : "5";
            return obj("code", code);
        });
        functions.put("commentAudio", r -> {
            Audio a = store.audios.get(r.num("idAudio", -1));
            String text = r.str("text");
            JsonArray out = new JsonArray();
            // A refused comment returns an empty array rather than an error; success returns a
            // one-element array with the new comment.
            if (r.user != null && a != null && !a.noComments && text != null && !text.trim().isEmpty())
                out.add(store.comment(store.addComment(r.user, a, text.trim(), System.currentTimeMillis() / 1000)));
            return out;
        });

        // playlists
        functions.put("setList", r -> {
            String title = r.str("list_title");
            if (r.user == null || title == null || title.trim().isEmpty()) return err("0001");
            // A missing description is stored as "".
            Playlist p = store.newPlaylist(r.user, title.trim(), r.str("list_description") == null ? "" : r.str("list_description"));
            return obj("stat", "ok", "id", p.id, "title", p.title);
        });
        functions.put("addAudioToList", r -> {
            Playlist p = ownList(r, "list_fklist");
            Audio a = store.audios.get(r.num("list_fkaudio", -1));
            if (p == null || a == null) return err("0001");
            // Entry ids come from one counter shared by all playlists, so the same audio can sit
            // twice in a list under distinct entry ids.
            long[] e = {store.nextEntry++, a.id};
            p.entries.add(e);
            return obj("stat", "ok", "id", e[0]);
        });
        functions.put("removeAudioFromList", r -> {
            if (r.user == null) return err("0001");
            long entry = r.num("list_audio_id", -1);
            // Removal is by entry id across all the caller's lists and stops at the first list
            // holding it. "0002" means no list of the caller holds that entry.
            for (Playlist p : store.playlists.values())
                if (p.owner == r.user.id && p.entries.removeIf(e -> e[0] == entry)) return ok();
            return err("0002");
        });
        functions.put("removeList", r -> {
            Playlist p = ownList(r, "list_id");
            if (p == null) return err("0001");
            store.playlists.remove(p.id);
            return ok();
        });
        functions.put("editList", r -> {
            Playlist p = ownList(r, "list_id");
            String title = r.str("list_title");
            if (p == null || title == null || title.trim().isEmpty()) return err("0001");
            p.title = title.trim();
            return ok();
        });
        functions.put("getAudiosByList", r -> {
            // No ownership check here, so any list can be read by its id.
            Playlist p = store.playlists.get(r.num("list_id", -1));
            return p == null ? new JsonArray() : entries(p);
        });
        functions.put("getListById", r -> {
            Playlist p = store.playlists.get(r.num("list_id", -1));
            // The playlist is returned under the key "stat"; an unknown id gives an empty object.
            return p == null ? new JsonObject() : obj("stat", store.playlist(p));
        });
        functions.put("getListsByUser", r -> {
            JsonArray out = new JsonArray();
            if (r.user == null) return out;
            List<Playlist> own = new ArrayList<>();
            for (Playlist p : store.playlists.values()) if (p.owner == r.user.id) own.add(p);
            // "pag" is 0-based, hence the +1 for page(). The page size comes from "output" and is
            // at least 1: pag=1 with output=5 gives the caller's lists 6 to 10.
            int size = (int) Math.max(1, r.num("output", PAGE));
            for (Playlist p : page(own, (int) Math.max(0, r.num("pag", 0)) + 1, size)) out.add(store.playlist(p));
            return out;
        });
        functions.put("orderAudiosInList", r -> {
            Playlist p = ownList(r, "list_id");
            if (p == null || r.str("audiolist") == null) return err("0001");
            List<long[]> left = new ArrayList<>(p.entries), ordered = new ArrayList<>();
            for (String id : r.str("audiolist").split(",")) {
                if (id.trim().isEmpty()) continue;
                long[] found = null;
                // The comma list holds audio ids, not entry ids. Each id takes the first
                // still-unplaced entry with that audio, so duplicates are used up in order.
                for (long[] e : left) if (String.valueOf(e[1]).equals(id.trim())) { found = e; break; }
                // An id with no remaining entry aborts before p.entries is touched, so the list
                // stays as it was.
                if (found == null) return err("0002");
                left.remove(found);
                ordered.add(found);
            }
            // Entries not named keep their relative order after the named ones: entries A, B, C
            // with "C,A" become C, A, B.
            ordered.addAll(left);
            p.entries.clear();
            p.entries.addAll(ordered);
            return ok();
        });

        // podcasts and subscriptions
        functions.put("getPodcastInfo", r -> {
            String id = r.str("idPodcast");
            // An all-digit id is looked up directly, and an id starting with "http" is treated as
            // a feed URL. Anything else gives an empty array.
            Podcast p = id == null ? null : id.matches("\\d+") ? store.podcasts.get(Long.valueOf(id))
                    : id.startsWith("http") ? store.podcastForFeed(id) : null;
            JsonArray out = new JsonArray();
            if (p != null) out.add(store.podcast(p));
            return out;
        });
        functions.put("getPodcastsByWordsAndFilters", r -> podcasts(page(filterPodcasts(r), r.page(), PAGE)));
        functions.put("addSuscription", r -> {
            Podcast p = store.podcasts.get(r.num("idPodcast", -1));
            if (r.user == null || p == null) return obj("stat", "error", "id", 0);
            // An existing subscription keeps its id, so a repeated call returns the same id; new
            // ones take the next counter value.
            if (!r.user.subs.containsKey(p.id)) r.user.subs.put(p.id, store.nextSub++);
            return obj("stat", "ok", "id", r.user.subs.get(p.id));
        });
        // The key is a podcast id, not a subscription id. Removing a podcast the caller is not
        // subscribed to gives "0001".
        functions.put("deleteSuscription", r -> r.user == null || r.user.subs.remove(r.num("idPodcast", -1)) == null ? err("0001") : ok());
        functions.put("getSuscriptions", r -> {
            JsonArray out = new JsonArray();
            if (r.user == null) return out;
            List<JsonObject> l = new ArrayList<>();
            for (Long pid : r.user.subs.keySet()) l.add(store.subscription(r.user, pid));
            // Sorted by "updatevalue" descending, a value that store.subscription supplies.
            l.sort(Comparator.comparingLong(o -> -o.get("updatevalue").getAsLong()));
            for (JsonObject o : l) out.add(o);
            return out;
        });
        functions.put("getSuscriptionAudios", r -> {
            if (r.user == null) return new JsonArray();
            List<Audio> l = new ArrayList<>();
            // With unread=1, only unread audios are kept; other values keep all of them.
            for (Audio a : subscriptionAudios(r.user, r.opt("idSuscription"))) if (r.num("unread", 0) != 1 || store.unread(r.user, a)) l.add(a);
            Req f = new Req();
            f.p.putAll(r.p);
            // The copy without "search" lets filter apply podcast, category, duration, date and
            // order while words never narrow this list.
            f.p.remove("search");
            return audios(page(filter(f, l), r.page(), PAGE), r.user);
        });
        functions.put("getSuscriptionCategories", r -> r.user == null ? new JsonArray() : subcategories(subscriptionAudios(r.user, r.opt("idSuscription"))));
        functions.put("markAsReadSuscription", r -> {
            // A given subscription id must belong to the caller. Without one, every subscription's
            // audios are marked read.
            if (r.user == null || (r.opt("idSuscription") != null && podcastOfSub(r.user, r.opt("idSuscription")) == null)) return err("0001");
            for (Audio a : subscriptionAudios(r.user, r.opt("idSuscription"))) r.user.read.add(a.id);
            return ok();
        });
        functions.put("getSubscriptionAudiosToDownload", r -> {
            Long pid = r.user == null ? null : podcastOfSub(r.user, r.opt("idSubscription"));
            if (pid == null) return new JsonArray();
            List<Audio> eps = store.episodes(pid), newer = new ArrayList<>();
            for (Audio a : eps) {
                // Collects episodes in episode order until the one with id lastId. When no episode
                // has that id, all of them are collected.
                if (a.id == r.num("lastId", 0)) break;
                newer.add(a);
            }
            // "ALL" returns every collected episode; any other type returns only the first.
            return audios("ALL".equals(r.str("type")) ? newer : page(newer, 1, 1), r.user);
        });
        functions.put("saveExternalFeed", r -> {
            String url = r.str("feed_url");
            // The URL must look like http(s)://host.with.dot/… before it is fetched. The fetch
            // runs while this handler holds the store lock.
            if (r.user == null || url == null || !url.trim().matches("(?i)https?://[^\\s/]+\\.[^\\s]+")) return err("0001");
            Podcast p = readFeed(url.trim());
            if (p == null) return err("0001");
            if (!r.user.subs.containsKey(p.id)) r.user.subs.put(p.id, store.nextSub++);
            return ok();
        });

        // pending list
        functions.put("addToPending2", r -> {
            Audio a = store.audios.get(r.num("audiolist", -1));
            if (r.user == null || a == null) return err("0001");
            // Adds at the end and ignores an audio already pending.
            if (!r.user.pending.contains(a.id)) r.user.pending.add(a.id);
            return ok();
        });
        // The cast makes this List.remove(Object) rather than removal by index, and a missing id
        // gives "0001".
        functions.put("deleteFromPending", r -> r.user == null || !r.user.pending.remove((Long) r.num("audiolist", -1)) ? err("0001") : ok());
        functions.put("getPendingAudios2", r -> {
            if (r.user == null) return new JsonArray();
            List<Audio> l = new ArrayList<>();
            Long sub = r.opt("idSubcategory");
            // Applies only the duration and an expanded subcategory; other filter parameters are
            // ignored here.
            for (Audio a : ids(r.user.pending)) if (fits(a.seconds, r.opt("duration")) && (sub == null || sub <= 0 || store.expand(sub).contains(a.subcat))) l.add(a);
            return audios(page(l, r.page(), PAGE), r.user);
        });
        functions.put("getPendingCategories", r -> r.user == null ? new JsonArray() : subcategories(ids(r.user.pending)));

        // radio
        functions.put("getRadioCategories", r -> {
            JsonArray out = new JsonArray();
            for (JsonObject c : store.radioCats.values()) out.add(c);
            return out;
        });
        functions.put("getRadiosByCategory", r -> {
            Long cat = r.opt("idCategory");
            List<Radio> l = new ArrayList<>();
            // Without idCategory, only radios marked top are listed; with it, that category's
            // radios. Either way they are sorted by likes, most first.
            for (Radio x : store.radios.values()) if (cat == null ? x.top : x.cat == cat) l.add(x);
            l.sort(Comparator.comparingInt(x -> -x.likes));
            return radios(page(l, r.page(), PAGE));
        });
        functions.put("getFavouriteRadios", r -> {
            List<Radio> l = new ArrayList<>();
            // Keeps the order of the user's favourite list.
            if (r.user != null) for (Long id : r.user.radios) l.add(store.radios.get(id));
            return radios(l);
        });
        functions.put("addFavouriteRadio", r -> {
            Radio x = store.radios.get(r.num("idRadio", -1));
            if (r.user == null || x == null) return err("0001");
            // The likes counter changes only when add reports a new favourite; removal below works
            // the same way.
            if (r.user.radios.add(x.id)) x.likes++;
            return ok();
        });
        functions.put("deleteFavouriteRadio", r -> {
            Radio x = store.radios.get(r.num("idRadio", -1));
            if (r.user == null || x == null) return err("0001");
            if (r.user.radios.remove(x.id)) x.likes--;
            return ok();
        });

        // search
        functions.put("getRadiosBySearch", r -> radios(page(filterRadios(r.str("search")), r.page(), PAGE)));
        functions.put("getSubcatsBySearch", r -> {
            Req f = new Req();
            // Only the search parameter is copied, so the counts and subcategories ignore every
            // other filter. A missing search becomes "" and matches everything.
            f.p.put("search", r.p.containsKey("search") ? r.p.get("search") : Collections.singletonList(""));
            List<Audio> l = filter(f, store.audios.values());
            // Adds the episodes of podcasts whose own fields match, so subcategories reachable
            // only through a podcast's name still appear.
            for (Podcast p : filterPodcasts(f)) for (Audio a : store.episodes(p.id)) if (!l.contains(a)) l.add(a);
            return subcategories(l);
        });
        functions.put("getNumObjectsBySearch", r -> {
            Req f = new Req();
            f.p.put("search", r.p.containsKey("search") ? r.p.get("search") : Collections.singletonList(""));
            JsonArray out = new JsonArray();
            // The counts are of whole result lists, without paging.
            out.add(obj("type", "audios", "position", 0, "order", 0, "count", filter(f, store.audios.values()).size()));
            out.add(obj("type", "podcasts", "position", 1, "order", 1, "count", filterPodcasts(f).size()));
            out.add(obj("type", "radios", "position", 2, "order", 2, "count", filterRadios(f.str("search")).size()));
            return out;
        });
        functions.put("getSuggestedSearches", r -> {
            List<Map.Entry<String, Integer>> l = new ArrayList<>(store.searches.entrySet());
            // Most-used searches first, limited to the first page of ten.
            l.sort((x, y) -> y.getValue() - x.getValue());
            JsonArray out = new JsonArray();
            for (Map.Entry<String, Integer> e : page(l, 1, PAGE)) out.add(new com.google.gson.JsonPrimitive(e.getKey()));
            return out;
        });

        // explore, home, magazine, surprise me, suggestion sources
        functions.put("getGenders", r -> store.genres);
        functions.put("getSuggestionSources", r -> {
            JsonArray out = new JsonArray();
            if (r.user != null) for (Long id : r.user.sources) out.add(obj("id", id, "type", "CATEGORY"));
            return out;
        });
        functions.put("getMyCategories", r -> {
            JsonArray out = new JsonArray();
            if (r.user != null) for (Long id : r.user.sources) if (store.catNodes.containsKey(id)) out.add(store.catNodes.get(id));
            return out;
        });
        Handler sources = r -> {
            if (r.user == null) return err("0001");
            // One handler serves both names, and the function parameter decides whether to add or
            // remove.
            boolean add = "setSuggestionSource".equals(r.str("function"));
            // Takes a comma list of ids. Parts that are not numbers or have no category node are
            // skipped silently.
            for (String id : String.valueOf(r.str("id")).split(","))
                if (id.trim().matches("\\d+") && store.catNodes.containsKey(Long.valueOf(id.trim()))) {
                    if (add) r.user.sources.add(Long.valueOf(id.trim()));
                    else r.user.sources.remove(Long.valueOf(id.trim()));
                }
            return ok();
        };
        functions.put("setSuggestionSource", sources);
        functions.put("deleteSuggestionSource", sources);
        functions.put("getSuggestedAudios", r -> r.user == null ? new JsonArray() : sections(r.user));
        // The week offset defaults to 0, the current week.
        functions.put("getMagazine", r -> magazine((int) r.num("week", 0)));
        functions.put("getFeaturedGallery", r -> gallery());
        functions.put("getSurpriseMeCategories", r -> {
            JsonArray out = new JsonArray();
            // Each topic's image URL is built from its id under "t/" on the image host, where
            // serve draws it.
            for (JsonElement t : store.topics)
                out.add(obj("id", t.getAsJsonObject().get("id"), "name", t.getAsJsonObject().get("name"),
                        "image", Store.IMG + "t/" + t.getAsJsonObject().get("id").getAsLong() + ".png"));
            return out;
        });
        // Shuffled per topic and session; see surprise.
        functions.put("getSurpriseMeAudios", this::surprise);
    }
}
