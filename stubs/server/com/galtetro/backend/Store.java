// Replacement of the app's unavailable backend (stubs/server): the in-memory state and catalogue the
// server works on, written from what the client sends and reads (see BackendServer).
package com.galtetro.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

class Store {

    static final String IMG = "http://img.audio-host.example/";

    static class User {
        long id;
        String name, email, pwd, image, fbToken;
        boolean anonymous, premium, active;
        final List<Long> likes = new ArrayList<>(), history = new ArrayList<>(), pending = new ArrayList<>();
        final Set<Long> read = new HashSet<>(), listened = new HashSet<>();
        final Set<Long> radios = new LinkedHashSet<>(), sources = new LinkedHashSet<>();
        final Map<Long, Long> subs = new LinkedHashMap<>(); // podcast id -> subscription id
    }

    static class Podcast {
        long id, subcat;
        String name, description, image, channel, feedUrl;
        int channelId, ranking;
    }

    static class Audio {
        long id, podcast, subcat, genre, ts;
        String title, description, duration, file; // file: an external feed's enclosure, else the media host's
        int seconds, downloads, likes, comments;
        boolean donation, noComments, dead; // dead: the media host answers its file with a page
    }

    static class Radio {
        long id, cat;
        String title, file, stream, image;
        boolean top;
        int likes;
    }

    static class Playlist {
        long id, owner;
        String title, description;
        final List<long[]> entries = new ArrayList<>(); // {entry id, audio id}
    }

    static class Comment {
        long id, audio, user, ts;
        String username, userimage, text;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Long> sessions = new HashMap<>();
    final Map<Long, Podcast> podcasts = new LinkedHashMap<>();
    final Map<Long, Audio> audios = new LinkedHashMap<>();
    final Map<Long, Radio> radios = new LinkedHashMap<>();
    final Map<Long, JsonObject> radioCats = new LinkedHashMap<>();
    final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    final List<String> rateLog = new ArrayList<>();
    final Map<String, Integer> searches = new LinkedHashMap<>();
    final List<JsonObject> topCats = new ArrayList<>();
    final Map<Long, JsonObject> catNodes = new HashMap<>();
    final Map<Long, Long> parentOf = new HashMap<>();
    final Map<Long, String> names = new HashMap<>();
    final JsonArray genres, topics, gallery;
    final JsonObject magazine;
    long nextUser = 2001, nextPodcast = 9001, nextAudio = 20001, nextPlaylist = 301, nextEntry = 5001, nextComment = 7001, nextSub = 801;
    private long nextSession = 400000000L;
    private final Random random = new Random();

    Store() {
        JsonObject seed = readJson("/backend-seed.json", "stubs/server/backend-seed.json").getAsJsonObject();
        File tree = new File("src/main/res/raw/explore_categories.json");
        JsonElement cats = tree.isFile() ? readJson(null, tree.getPath()) : seed.get("categories");
        for (JsonElement e : cats.getAsJsonArray()) {
            JsonObject top = e.getAsJsonObject();
            topCats.add(top);
            catNodes.put(top.get("id").getAsLong(), top);
            if (top.has("subCategories")) for (JsonElement s : top.getAsJsonArray("subCategories")) {
                catNodes.put(s.getAsJsonObject().get("id").getAsLong(), s.getAsJsonObject());
                parentOf.put(s.getAsJsonObject().get("id").getAsLong(), top.get("id").getAsLong());
            }
        }
        for (Map.Entry<String, JsonElement> n : seed.getAsJsonObject("names").entrySet())
            names.put(Long.valueOf(n.getKey()), n.getValue().getAsString());
        genres = seed.getAsJsonArray("genres");
        topics = seed.getAsJsonArray("topics");
        gallery = seed.getAsJsonArray("gallery");
        magazine = seed.getAsJsonObject("magazine");
        JsonArray terms = seed.getAsJsonArray("searches"); // most searched first
        for (int i = 0; i < terms.size(); i++) searches.put(terms.get(i).getAsString(), 2 * (terms.size() - i));
        for (JsonElement e : seed.getAsJsonArray("podcasts")) {
            JsonObject o = e.getAsJsonObject();
            Podcast p = new Podcast();
            p.id = o.get("id").getAsLong();
            p.name = o.get("name").getAsString();
            p.description = o.get("description").getAsString();
            p.channel = o.get("channel").getAsString();
            p.channelId = o.get("channelid").getAsInt();
            p.ranking = o.get("ranking").getAsInt();
            p.subcat = o.get("subcategory").getAsLong();
            p.image = IMG + "p/" + p.id + ".jpg";
            podcasts.put(p.id, p);
        }
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : seed.getAsJsonArray("audios")) {
            JsonObject o = e.getAsJsonObject();
            Audio a = new Audio();
            a.id = o.get("id").getAsLong();
            a.podcast = o.get("podcast").getAsLong();
            a.subcat = o.has("subcategory") ? o.get("subcategory").getAsLong() : podcasts.get(a.podcast).subcat;
            a.genre = o.get("genre").getAsLong();
            a.title = o.get("title").getAsString();
            a.description = o.has("description") ? o.get("description").getAsString()
                    : a.title + ". An episode of " + podcasts.get(a.podcast).name + ".";
            a.duration = o.get("duration").getAsString();
            a.seconds = seconds(a.duration);
            a.ts = now - (long) (o.get("age").getAsDouble() * 86400);
            a.downloads = o.get("downloads").getAsInt();
            a.likes = o.get("likes").getAsInt();
            a.donation = o.has("donation") && o.get("donation").getAsBoolean();
            a.noComments = o.has("nocomments") && o.get("nocomments").getAsBoolean();
            a.dead = o.has("dead") && o.get("dead").getAsBoolean();
            audios.put(a.id, a);
        }
        for (JsonElement e : seed.getAsJsonArray("radioCategories")) {
            JsonObject o = e.getAsJsonObject();
            long id = o.get("id").getAsLong();
            radioCats.put(id, obj("id", id, "title", o.get("title").getAsString(), "image", IMG + "rc/" + id + ".png",
                    "ordenation", radioCats.size()));
        }
        for (JsonElement e : seed.getAsJsonArray("radios")) {
            JsonObject o = e.getAsJsonObject();
            Radio r = new Radio();
            r.id = o.get("id").getAsLong();
            r.title = o.get("title").getAsString();
            r.cat = o.get("category").getAsLong();
            r.file = o.get("file").getAsString();
            r.stream = o.has("stream") ? o.get("stream").getAsString() : null;
            r.top = o.has("top") && o.get("top").getAsBoolean();
            r.likes = o.get("likes").getAsInt();
            r.image = IMG + "r/" + r.id + ".png";
            radios.put(r.id, r);
        }
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(o.get("name").getAsString(), o.has("email") ? o.get("email").getAsString() : null,
                    o.has("pwd") ? o.get("pwd").getAsString() : null, false);
            users.remove(u.id);
            nextUser--;
            u.id = o.get("id").getAsLong();
            u.premium = o.has("premium") && o.get("premium").getAsBoolean();
            u.fbToken = o.has("fbtoken") ? o.get("fbtoken").getAsString() : null;
            u.image = IMG + "u/" + u.id + ".jpg";
            users.put(u.id, u);
            for (long id : longs(o, "sources")) u.sources.add(id);
            for (long id : longs(o, "likes")) u.likes.add(id);
            for (long id : longs(o, "history")) { u.history.add(id); u.listened.add(id); u.read.add(id); }
            for (long id : longs(o, "pending")) u.pending.add(id);
            for (long id : longs(o, "radios")) u.radios.add(id);
            for (long id : longs(o, "subscriptions")) u.subs.put(id, nextSub++);
            if (o.has("playlists")) for (JsonElement pe : o.getAsJsonArray("playlists")) {
                JsonObject po = pe.getAsJsonObject();
                if (po.has("id")) nextPlaylist = po.get("id").getAsLong();
                Playlist p = newPlaylist(u, po.get("title").getAsString(), po.get("description").getAsString());
                for (long id : longs(po, "audios")) p.entries.add(new long[]{nextEntry++, id});
            }
            for (JsonElement ce : o.has("comments") ? o.getAsJsonArray("comments") : new JsonArray()) {
                JsonObject co = ce.getAsJsonObject();
                addComment(u, audios.get(co.get("audio").getAsLong()), co.get("text").getAsString(),
                        now - (long) (co.get("age").getAsDouble() * 86400));
            }
        }
    }

    private static List<Long> longs(JsonObject o, String key) {
        List<Long> l = new ArrayList<>();
        if (o.has(key)) for (JsonElement e : o.getAsJsonArray(key)) l.add(e.getAsLong());
        return l;
    }

    private static JsonElement readJson(String resource, String path) {
        try {
            InputStream in = resource == null ? null : Store.class.getResourceAsStream(resource);
            if (in == null) in = Files.newInputStream(new File(path).toPath());
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new JsonParser().parse(r);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    /** "MM:SS", "H:MM:SS" or plain seconds, as the client's Audio.saveAudio reads them. */
    static int seconds(String duration) {
        int s = 0;
        for (String part : duration.split(":")) s = s * 60 + Integer.parseInt(part.trim());
        return s;
    }

    // ---- users and sessions

    User newUser(String name, String email, String pwd, boolean anonymous) {
        User u = new User();
        u.id = nextUser++;
        u.name = name;
        u.email = email;
        u.pwd = pwd;
        u.anonymous = anonymous;
        u.image = IMG + "u/default.png";
        users.put(u.id, u);
        return u;
    }

    User byEmail(String email) {
        for (User u : users.values())
            if (!u.anonymous && u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    long newSession(User u) {
        nextSession += 1 + random.nextInt(9973);
        sessions.put(nextSession, u.id);
        u.active = true;
        return nextSession;
    }

    User bySession(long session) {
        Long id = sessions.get(session);
        return id == null ? null : users.get(id);
    }

    // ---- catalogue helpers

    String catName(long id) {
        if (names.containsKey(id)) return names.get(id);
        JsonObject n = catNodes.get(id);
        return n == null ? "" : n.get("title").getAsString();
    }

    /** The subcategory ids a category id stands for: itself, or all of a top-level category's children. */
    Set<Long> expand(long catId) {
        Set<Long> s = new HashSet<>();
        s.add(catId);
        for (Map.Entry<Long, Long> e : parentOf.entrySet()) if (e.getValue() == catId) s.add(e.getKey());
        return s;
    }

    Podcast podcastForFeed(String url) {
        for (Podcast p : podcasts.values()) if (url.equals(p.feedUrl)) return p;
        Podcast p = new Podcast();
        p.id = nextPodcast++;
        p.feedUrl = url;
        // the title comes from the URL: its last meaningful path segment, else the site name
        String[] parts = url.replaceFirst("^[a-zA-Z]+://", "").replaceAll("[?#].*$", "").split("/");
        String host = parts[0].replaceFirst("^(www|feeds?|rss)\\.", "");
        String title = host.contains(".") ? host.substring(0, host.lastIndexOf('.')) : host;
        for (int i = 1; i < parts.length; i++) {
            String seg = parts[i].replaceAll("\\.(xml|rss|php|aspx?)$", "");
            if (!seg.isEmpty() && !seg.matches("(?i)feeds?|rss|atom|podcasts?|index|\\d+")) title = seg;
        }
        title = title.replaceAll("[-_.+]+", " ").trim();
        p.name = title.isEmpty() ? url : Character.toUpperCase(title.charAt(0)) + title.substring(1);
        p.description = "External feed " + url;
        p.channel = parts[0];
        p.image = IMG + "p/external.png";
        p.ranking = 1000 + (int) p.id;
        podcasts.put(p.id, p);
        return p;
    }

    List<Audio> episodes(long podcastId) {
        List<Audio> l = new ArrayList<>();
        for (Audio a : audios.values()) if (a.podcast == podcastId) l.add(a);
        l.sort((x, y) -> Long.compare(y.ts, x.ts));
        return l;
    }

    boolean unread(User u, Audio a) {
        return u != null && u.subs.containsKey(a.podcast) && !u.read.contains(a.id) && !u.listened.contains(a.id);
    }

    Playlist newPlaylist(User u, String title, String description) {
        Playlist p = new Playlist();
        p.id = nextPlaylist++;
        p.owner = u.id;
        p.title = title;
        p.description = description;
        playlists.put(p.id, p);
        return p;
    }

    Comment addComment(User u, Audio a, String text, long ts) {
        Comment c = new Comment();
        c.id = nextComment++;
        c.audio = a.id;
        c.user = u.id;
        c.username = u.name;
        c.userimage = u.image;
        c.text = text;
        c.ts = ts;
        comments.add(c);
        a.comments++;
        return c;
    }

    /** Monday 00:00 (local time) of the week {@code week} weeks from the current one, in seconds. */
    static long weekStart(int week) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) c.add(Calendar.DAY_OF_MONTH, -1);
        c.add(Calendar.WEEK_OF_YEAR, week);
        return c.getTimeInMillis() / 1000;
    }

    static String norm(String s) {
        return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    /** How many of the words occur in the text; -1 when one is missing. */
    static int matches(String[] words, String... texts) {
        StringBuilder sb = new StringBuilder();
        for (String t : texts) sb.append(norm(t)).append(' ');
        int hits = 0;
        for (String w : words) {
            if (sb.indexOf(w) < 0) return -1;
            for (int i = sb.indexOf(w); i >= 0; i = sb.indexOf(w, i + 1)) hits++;
        }
        return hits;
    }

    // ---- JSON as the client's model classes read it

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v != null) o.addProperty(k, v.toString());
        }
        return o;
    }

    JsonObject audio(Audio a, User u) {
        Podcast p = podcasts.get(a.podcast);
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(a.ts * 1000));
        String slug = norm(a.title).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return obj("id", a.id, "title", a.title, "description", a.description,
                "file", a.file != null ? a.file : "http://media.audio-host.example/a/" + a.id + ".mp3", "image", p.image,
                "thumbnail", IMG + "p/" + p.id + "_t.jpg", "channeltitle", p.channel, "podcasttitle", p.name,
                "podcastid", p.id, "username", p.channel, "subcategory", catName(a.subcat), "subcategoryid", a.subcat,
                "duration", a.duration, "durationvalue", a.seconds, "date", date, "datevalue", a.ts,
                "datetext", new SimpleDateFormat("dd/MM/yyyy").format(new Date(a.ts * 1000)),
                "uplodate", date, "uplodateTimestamp", a.ts,
                "shareurl", "http://www.audio-host.example/" + slug + "-audios-mp3_rf_" + a.id + "_1.html",
                "downloads", a.downloads, "numcomments", a.comments, "numrecomends", a.likes,
                "filesize", Math.max(1, a.seconds * 16 / 1000), "unread", unread(u, a) ? 1 : 0, "donation", a.donation);
    }

    JsonObject podcast(Podcast p) {
        List<Audio> eps = episodes(p.id);
        long last = eps.isEmpty() ? 0 : eps.get(0).ts;
        String text = last == 0 ? "" : new SimpleDateFormat("dd/MM/yyyy").format(new Date(last * 1000));
        return obj("id", p.id, "name", p.name, "description", p.description, "image", p.image,
                "channelname", p.channel, "channelid", p.channelId, "ranking", p.ranking, "lastupdatetext", text,
                "lastupdate", text, "lastupdatetimestamp", last * 1000, "numaudios", eps.size());
    }

    JsonObject radio(Radio r) {
        return obj("id", r.id, "title", r.title, "name", r.title, "image", r.image, "file", r.file,
                "subcategory", radioCats.get(r.cat).get("title").getAsString(), "subcategoryid", String.valueOf(r.cat),
                "origin", "es", "numrecommends", r.likes, "numrecomends", r.likes);
    }

    JsonObject playlist(Playlist p) {
        return obj("id", p.id, "title", p.title, "description", p.description, "user", p.owner);
    }

    JsonObject comment(Comment c) {
        return obj("id", c.id, "text", c.text, "audioId", c.audio, "userid", String.valueOf(c.user),
                "username", c.username, "userimage", c.userimage, "timestamp", c.ts,
                "datepost", new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(c.ts * 1000)));
    }

    JsonObject subscription(User u, long podcastId) {
        Podcast p = podcasts.get(podcastId);
        int unread = 0;
        for (Audio a : episodes(podcastId)) if (unread(u, a)) unread++;
        JsonObject pj = podcast(p);
        return obj("id", u.subs.get(podcastId), "idsuscription", u.subs.get(podcastId), "title", p.name,
                "sendmail", false, "sendnotification", true, "unread", unread, "type", p.feedUrl == null ? "PODCAST" : "RSS",
                "podcast", pj, "updatevalue", pj.get("lastupdatetimestamp"));
    }

    JsonObject login(User u, long session) {
        return obj("id", u.id, "name", u.name, "username", u.name, "email", u.email, "session", session,
                "image", u.image);
    }
}
