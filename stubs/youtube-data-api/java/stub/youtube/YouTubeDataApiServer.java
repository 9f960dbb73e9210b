/*
 * Stand-in for the YouTube Data API v3, which these machines cannot reach: a small HTTP server on
 * loopback over videos.json beside this class. Every answer is computed from the request and that
 * data: GET /search (q, order, maxResults, pageToken, key), GET /videos (id, key), and the
 * thumbnail URLs it hands out, which all serve one placeholder PNG.
 */
package stub.youtube;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class YouTubeDataApiServer {

    private final HttpServer server;
    private final List<JsonObject> videos = new ArrayList<>();
    private final byte[] thumbnail;

    /** Port 0 takes a free one. */
    public YouTubeDataApiServer(int port) throws IOException {
        try (InputStream in = YouTubeDataApiServer.class.getResourceAsStream("videos.json")) {
            for (JsonElement video : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("videos")) {
                videos.add(video.getAsJsonObject());
            }
        }
        try (InputStream in = YouTubeDataApiServer.class.getResourceAsStream("thumbnail.png")) {
            thumbnail = in.readAllBytes();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** What the app's youtube.base.url setting takes. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.startsWith("/thumbnail/")) {
                send(exchange, 200, "image/png", thumbnail);
            } else if (path.equals("/search") || path.equals("/videos")) {
                String key = params.get("key");
                // Any non-empty key passes here; the real API answers 400 for a key it does not
                // recognise.
                if (key == null || key.isEmpty()) {
                    sendError(exchange, 400, "The request is missing a valid API key.");
                } else if (path.equals("/search")) {
                    // The part parameter, which the real API requires for search and videos, is
                    // never read, so requests without it still succeed here.
                    sendJson(exchange, search(params, "http://" + exchange.getRequestHeaders().getFirst("Host")));
                } else {
                    sendJson(exchange, videoDetails(params.get("id")));
                }
            } else {
                sendError(exchange, 404, "Not found");
            }
        } catch (IllegalArgumentException e) {
            sendError(exchange, 400, e.getMessage());
        }
    }

    private JsonObject search(Map<String, String> params, String base) {
        List<String> words = new ArrayList<>();
        for (String word : params.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("[+ ]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject video : videos) {
            if (wordsOf(video).containsAll(words)) {
                found.add(video);
            }
        }
        found.sort(order(params.getOrDefault("order", "relevance"), words));

        // No 0 to 50 range check on maxResults here, while the real API rejects values outside
        // that range.
        int pageSize = Integer.parseInt(params.getOrDefault("maxResults", "5"));
        int start = 0;
        String pageToken = params.get("pageToken");
        if (pageToken != null && !pageToken.isEmpty()) {
            // Page tokens here are plain start offsets such as p5, unlike the real API's opaque
            // tokens.
            if (!pageToken.matches("p\\d+")) {
                throw new IllegalArgumentException("Invalid pageToken " + pageToken);
            }
            start = Integer.parseInt(pageToken.substring(1));
        }
        int end = Math.min(found.size(), start + pageSize);

        JsonObject reply = new JsonObject();
        JsonArray items = new JsonArray();
        for (JsonObject video : found.subList(Math.min(start, end), end)) {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", video.get("videoId").getAsString());
            JsonObject medium = new JsonObject();
            medium.addProperty("url", base + "/thumbnail/" + video.get("videoId").getAsString() + ".png");
            JsonObject thumbnails = new JsonObject();
            // Only the medium size is given; real search results also list default and high
            // thumbnails.
            thumbnails.add("medium", medium);
            JsonObject snippet = snippet(video);
            snippet.add("thumbnails", thumbnails);
            JsonObject item = new JsonObject();
            item.addProperty("etag", video.get("etag").getAsString());
            item.add("id", id);
            item.add("snippet", snippet);
            items.add(item);
        }
        if (end < found.size()) {
            reply.addProperty("nextPageToken", "p" + end);
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("totalResults", found.size());
        pageInfo.addProperty("resultsPerPage", pageSize);
        reply.add("pageInfo", pageInfo);
        reply.add("items", items);
        return reply;
    }

    private JsonObject videoDetails(String ids) {
        JsonArray items = new JsonArray();
        List<String> wanted = ids == null ? new ArrayList<String>() : Arrays.asList(ids.split(","));
        for (JsonObject video : videos) {
            if (wanted.contains(video.get("videoId").getAsString())) {
                JsonObject item = new JsonObject();
                item.addProperty("etag", video.get("etag").getAsString());
                item.addProperty("id", video.get("videoId").getAsString());
                item.add("snippet", snippet(video));
                items.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("items", items);
        return reply;
    }

    private static JsonObject snippet(JsonObject video) {
        JsonObject snippet = new JsonObject();
        snippet.addProperty("publishedAt", video.get("publishedAt").getAsString());
        snippet.addProperty("title", video.get("title").getAsString());
        snippet.addProperty("description", video.get("description").getAsString());
        return snippet;
    }

    /** relevance: more query words in the title first, then file order; the others by their figure. */
    private static Comparator<JsonObject> order(String order, final List<String> words) {
        switch (order) {
            case "relevance":
                return Comparator.comparingInt((JsonObject video) -> {
                    Set<String> title = tokens(video.get("title").getAsString());
                    int hits = 0;
                    for (String word : words) {
                        if (title.contains(word)) {
                            hits++;
                        }
                    }
                    return -hits;
                });
            case "viewCount":
                return Comparator.comparingLong((JsonObject video) -> video.get("viewCount").getAsLong()).reversed();
            case "rating":
                return Comparator.comparingDouble((JsonObject video) -> video.get("rating").getAsDouble()).reversed();
            case "date":
                return Comparator.comparing((JsonObject video) -> video.get("publishedAt").getAsString()).reversed();
            // title and videoCount, which the real API accepts as orders, end up here and give
            // 400.
            default:
                throw new IllegalArgumentException("Invalid order " + order);
        }
    }

    private static Set<String> wordsOf(JsonObject video) {
        Set<String> words = tokens(video.get("title").getAsString() + " " + video.get("description").getAsString());
        for (JsonElement word : video.getAsJsonArray("words")) {
            words.add(word.getAsString().toLowerCase(Locale.ROOT));
        }
        return words;
    }

    private static Set<String> tokens(String text) {
        return new HashSet<>(Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")));
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        // Real error replies also carry an errors array with reason codes; this one has only code
        // and message.
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        send(exchange, code, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendJson(HttpExchange exchange, JsonObject reply) throws IOException {
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
