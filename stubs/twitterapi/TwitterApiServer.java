package twitterapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import twitter4j.JSONArray;
import twitter4j.JSONException;
import twitter4j.JSONObject;

/**
 * STAND-IN for the Twitter REST API, which can't be had here: a small HTTP server on 127.0.0.1
 * that serves the user timeline from its own data file (timeline.json beside this file, read anew
 * on each request), the bearer token for application-only sign-in, and the profile images (plain
 * one-colour placeholders). A request budget per window answers 429 with the reset time once it
 * is spent. twitter4j is pointed at it by its own settings: twitter4j.restBaseURL and
 * twitter4j.oauth2.tokenURL (see baseUrl()).
 */
public final class TwitterApiServer {
    private static final Pattern ENTITY = Pattern.compile("@(\\w+)|#(\\w+)|(https?://\\S+)");

    private final File data;
    private final int budget;
    private final long windowMillis;
    private final HttpServer server;
    private long windowEnd;
    private int spent;

    public TwitterApiServer(File data, int budget, long windowMillis) throws IOException {
        this.data = data;
        this.budget = budget;
        this.windowMillis = windowMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The token endpoint answers every request with the same bearer token and never checks the
        // client key or secret, unlike Twitter, which refuses wrong credentials.
        server.createContext("/oauth2/token", ex -> send(ex, 200, "application/json",
                "{\"token_type\":\"bearer\",\"access_token\":\"local\"}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/1.1/statuses/user_timeline.json", this::timeline);
        server.createContext("/images/", this::image);
        server.start();
    }

    /** http://127.0.0.1:port/ — the settings are this plus 1.1/ and oauth2/token. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * No Authorization header is read, so a timeline request succeeds with or without a token,
     * while Twitter's 1.1 API refuses unauthenticated calls.
     */
    private synchronized void timeline(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        if (now >= windowEnd) {
            windowEnd = now + windowMillis;
            spent = 0;
        }
        ex.getResponseHeaders().set("X-Rate-Limit-Limit", String.valueOf(budget));
        ex.getResponseHeaders().set("X-Rate-Limit-Reset", String.valueOf(windowEnd / 1000));
        if (spent >= budget) {
            ex.getResponseHeaders().set("X-Rate-Limit-Remaining", "0");
            send(ex, 429, "application/json",
                    "{\"errors\":[{\"code\":88,\"message\":\"Rate limit exceeded\"}]}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        spent++;
        ex.getResponseHeaders().set("X-Rate-Limit-Remaining", String.valueOf(budget - spent));
        try {
            Map<String, String> q = query(ex);
            send(ex, 200, "application/json;charset=utf-8", statuses(q).toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json",
                    ("{\"errors\":[{\"code\":131,\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}]}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The screen name's tweets, newest first, within since_id (exclusive) and max_id (inclusive), count at most. */
    private JSONArray statuses(Map<String, String> q) throws IOException, JSONException {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        JSONObject users = file.getJSONObject("users");
        JSONArray tweets = file.getJSONArray("tweets");
        String screenName = q.get("screen_name");
        long sinceId = Long.parseLong(q.getOrDefault("since_id", "0"));
        long maxId = Long.parseLong(q.getOrDefault("max_id", String.valueOf(Long.MAX_VALUE)));
        // count has no upper bound here, whereas Twitter returns at most 200 tweets per timeline
        // page.
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < tweets.length(); i++) {
            JSONObject t = tweets.getJSONObject(i);
            long id = t.getLong("id");
            if (t.getString("user").equalsIgnoreCase(screenName) && id > sinceId && id <= maxId) found.add(t);
        }
        found.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        SimpleDateFormat twitterDate = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        SimpleDateFormat fileDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        fileDate.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray out = new JSONArray();
        for (JSONObject t : found.subList(0, Math.min(count, found.size()))) {
            String name = t.getString("user");
            JSONObject user = users.getJSONObject(name);
            String text = t.getString("text");
            JSONObject status = new JSONObject();
            status.put("id", t.getLong("id"));
            status.put("text", text);
            try {
                status.put("created_at", twitterDate.format(fileDate.parse(t.getString("created_at"))));
            } catch (java.text.ParseException e) {
                throw new JSONException(e);
            }
            status.put("user", new JSONObject().put("id", user.getLong("id")).put("screen_name", name)
                    .put("name", user.getString("name")).put("profile_image_url", baseUrl() + "images/" + name + "_normal.png"));
            status.put("entities", entities(text));
            out.put(status);
        }
        return out;
    }

    /** Mentions, hashtags and links found in the text, with their places in it. */
    private static JSONObject entities(String text) throws JSONException {
        JSONArray mentions = new JSONArray(), hashtags = new JSONArray(), urls = new JSONArray();
        Matcher m = ENTITY.matcher(text);
        while (m.find()) {
            JSONArray indices = new JSONArray().put(m.start()).put(m.end());
            if (m.group(1) != null) {
                // Every mentioned user gets id 0 and a name equal to the screen name, where
                // Twitter gives that user's real id and display name.
                mentions.put(new JSONObject().put("screen_name", m.group(1)).put("name", m.group(1)).put("id", 0).put("indices", indices));
            } else if (m.group(2) != null) {
                hashtags.put(new JSONObject().put("text", m.group(2)).put("indices", indices));
            } else {
                // Links are returned as written, so url, expanded_url and display_url are equal,
                // unlike Twitter, which wraps each link in a t.co URL and shortens its display
                // form.
                urls.put(new JSONObject().put("url", m.group(3)).put("expanded_url", m.group(3)).put("display_url", m.group(3)).put("indices", indices));
            }
        }
        return new JSONObject().put("user_mentions", mentions).put("hashtags", hashtags).put("urls", urls);
    }

    /** A 48x48 placeholder in one colour that follows from the image's name. */
    private void image(HttpExchange ex) throws IOException {
        int rgb = ex.getRequestURI().getPath().hashCode() & 0x7F7F7F;
        byte[] row = new byte[1 + 48 * 3];
        for (int x = 0; x < 48; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < 48; y++) raw.write(row);
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buffer = new byte[8192];
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[] {0, 0, 0, 48, 0, 0, 0, 48, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        png.write(new byte[] {(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length});
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(body);
        long c = crc.getValue();
        png.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
