// Stand-in for the app's backend (the real server can't be had here): a small working replacement
// on the JDK's HTTP server. Its state lives in memory, seeded from data.json; the app's calls are
// form posts to /api/<call>, answered with JSON, and an error (unknown token, missing parameter,
// unknown name) is answered with an HTTP error status and a plain-text message, as a server would.
// Every picture URL that it hands out, and blink_thumb/<name> and editor_thumb/<editor>, answers a
// placeholder PNG of one solid colour for each name.
//
// Start: mvn -q compile exec:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=test
// Settings: -Dbackend.port (default 8137, the port of the app's base_url), -Dbackend.data.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {
    public static final int DEFAULT_PORT = 8137;
    public static final String DEFAULT_DATA = "stubs/backend/data.json";

    /** A refused call: its HTTP status and message. */
    static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One device's user, known by the token that login gave it. */
    static class User {
        final String uniqueId;
        final String token = UUID.randomUUID().toString();
        Double latitude, longitude;
        final Set<String> blockedEditors = new HashSet<>();
        final Set<String> blockedFriends = new HashSet<>();
        final Set<String> blockedCategories = new HashSet<>();
        String facebookToken;
        String email;
        String pushId;
        final List<JSONObject> shares = new ArrayList<>();
        int notificationsDelivered = 0;

        User(String uniqueId) {
            this.uniqueId = uniqueId;
        }
    }

    private final HttpServer server;
    private final String dataFile;
    private JSONObject data;
    private final Map<String, JSONObject> blinks = new LinkedHashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, User> usersByUniqueId = new HashMap<>();

    public BackendServer(int port, String dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("backend.port", DEFAULT_PORT);
        new BackendServer(port, System.getProperty("backend.data", DEFAULT_DATA));
        System.out.println("PikaBlink backend stand-in on http://127.0.0.1:" + port + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every user and reloads the seed data. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        blinks.clear();
        JSONArray seeded = data.getJSONArray("blinks");
        for (int i = 0; i < seeded.length(); i++) {
            blinks.put(seeded.getJSONObject(i).getString("name"), seeded.getJSONObject(i));
        }
        usersByToken.clear();
        usersByUniqueId.clear();
    }

    /** The push id that register_apns stored for the user of that token. */
    public synchronized String pushId(String token) {
        return usersByToken.get(token).pushId;
    }

    /** The shares that notify_share recorded for the user of that token. */
    public synchronized List<JSONObject> shares(String token) {
        return usersByToken.get(token).shares;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        // "//editor_thumb/x" would read as a host: the slashes are folded before the path is parsed
        String path = URI.create(exchange.getRequestURI().toString().replaceAll("/+", "/")).getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        try {
            if (path.startsWith("/api/") && "POST".equals(exchange.getRequestMethod())) {
                Map<String, String> params = readForm(exchange);
                JSONObject answer;
                synchronized (this) {
                    answer = call(path.substring("/api/".length()), params, base);
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Matcher picture = Pattern.compile("^/(image|blink_thumb|editor_thumb)/(.+)$").matcher(path);
            if (picture.matches() && "GET".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "image/png", placeholder(picture.group(1) + "/" + picture.group(2)));
                return;
            }
            throw new ApiError(404, "Not found: " + path);
        } catch (ApiError e) {
            send(exchange, e.status, "text/plain; charset=utf-8", e.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", ("Server error: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher charset = Pattern.compile("charset=([^;\\s]+)").matcher(type == null ? "" : type);
        String encoding = charset.find() ? charset.group(1) : "ISO-8859-1";
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
            params.put(name, eq < 0 ? null : URLDecoder.decode(pair.substring(eq + 1), encoding));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A PNG of one solid colour, picked from the name. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(name.hashCode(), 360) / 360f, 0.55f, 0.85f);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---------------------------------------------------------------- the API

    private JSONObject call(String name, Map<String, String> p, String base) throws ApiError, JSONException {
        if (name.equals("login")) {
            String uniqueId = param(p, "unique_id");
            param(p, "language");
            if (uniqueId.isEmpty()) throw new ApiError(400, "Empty unique_id");
            User user = usersByUniqueId.get(uniqueId);
            if (user == null) {
                user = new User(uniqueId);
                usersByUniqueId.put(uniqueId, user);
                usersByToken.put(user.token, user);
            }
            return new JSONObject().put("token", user.token);
        }
        User user = usersByToken.get(param(p, "token"));
        if (user == null) throw new ApiError(401, "Unknown token");

        switch (name) {
            case "get_home_blink":
                return new JSONObject().put("result", homeBlinks(user, p.get("filter_text"), base));
            case "get_homepage_carousel": {
                JSONArray images = new JSONArray();
                JSONArray carousel = data.getJSONArray("carousel");
                for (int i = 0; i < carousel.length(); i++)
                    images.put(new JSONObject().put("img", url(base, carousel.getString(i))));
                return new JSONObject().put("carouselImage", images);
            }
            case "lookup": {
                JSONObject blink = blinks.get(param(p, "blink_name"));
                double distance = blink == null ? -1 : distance(user, blink);
                return new JSONObject()
                        .put("blink", blink == null ? JSONObject.NULL : details(blink, base))
                        .put("geo_spatial_info", new JSONObject().put("in_radius",
                                distance >= 0 && distance <= blink.getDouble("radius")));
            }
            case "set_position":
                try {
                    user.latitude = Double.parseDouble(param(p, "latitude"));
                    user.longitude = Double.parseDouble(param(p, "longitude"));
                } catch (NumberFormatException e) {
                    throw new ApiError(400, "Not a coordinate");
                }
                return new JSONObject().put("latitude", user.latitude).put("longitude", user.longitude);
            case "get_nearest_blink_for_user": {
                JSONObject nearest = null;
                if (user.latitude != null) {
                    for (JSONObject blink : blinks.values())
                        if (nearest == null || distance(user, blink) < distance(user, nearest)) nearest = blink;
                }
                return new JSONObject().put("blink", nearest == null ? JSONObject.NULL : summary(user, nearest, base));
            }
            case "get_all_known_editors": {
                JSONArray editors = new JSONArray();
                JSONArray known = data.getJSONArray("editors");
                for (int i = 0; i < known.length(); i++)
                    editors.put(new JSONObject().put("name", known.getString(i))
                            .put("is_blocked", user.blockedEditors.contains(known.getString(i))));
                return new JSONObject().put("editors", editors);
            }
            case "all_friends": {
                JSONArray friends = new JSONArray();
                for (JSONObject friend : friendsOf(user))
                    friends.put(new JSONObject().put("_id", friend.getString("_id")).put("name", friend.getString("name"))
                            .put("blocked", user.blockedFriends.contains(friend.getString("_id"))));
                return new JSONObject().put("friends", friends);
            }
            case "get_home_categories": {
                JSONArray categories = new JSONArray();
                JSONArray known = data.getJSONArray("categories");
                for (int i = 0; i < known.length(); i++) {
                    JSONObject category = known.getJSONObject(i);
                    categories.put(new JSONObject().put("_id", category.getString("_id"))
                            .put("category_name", category.getString("category_name"))
                            .put("blocked", user.blockedCategories.contains(category.getString("_id"))));
                }
                return new JSONObject().put("result", categories);
            }
            case "block_editor":
            case "unblock_editor":
                return block(user.blockedEditors, name, known("editors", null, param(p, "editor_name")));
            case "block_friend":
            case "unblock_friend":
                return block(user.blockedFriends, name, known("friends", "_id", param(p, "friend_id")));
            case "block_category":
            case "unblock_category":
                return block(user.blockedCategories, name, known("categories", "_id", param(p, "category_id")));
            case "notifications": {
                JSONArray waiting = data.getJSONArray("notifications");
                JSONArray fresh = new JSONArray();
                for (; user.notificationsDelivered < waiting.length(); user.notificationsDelivered++) {
                    JSONObject notification = new JSONObject(waiting.getJSONObject(user.notificationsDelivered).toString());
                    notification.put("read", false)
                            .put("preview_image", url(base, notification.getString("preview_image")))
                            .put("background_image", url(base, notification.getString("background_image")));
                    fresh.put(notification);
                }
                return new JSONObject().put("notifications", fresh);
            }
            case "register_apns":
                param(p, "platform");
                user.pushId = param(p, "apns_token");
                return new JSONObject().put("result", "ok");
            case "facebook_login": {
                String facebookToken = param(p, "facebook_token");
                account(facebookToken);
                user.facebookToken = facebookToken;
                return new JSONObject().put("unique_id", user.uniqueId);
            }
            case "user_info": {
                String facebookToken = param(p, "facebook_token");
                if (!facebookToken.equals(user.facebookToken)) throw new ApiError(403, "No Facebook account linked");
                JSONObject account = account(facebookToken);
                return new JSONObject().put("user", new JSONObject()
                        .put("profile_image_url", url(base, account.getString("picture")))
                        .put("facebook_first_name", account.getString("first_name"))
                        .put("facebook_last_name", account.getString("last_name"))
                        .put("facebook_friends", account.getJSONArray("friends").length())
                        .put("total_shared_blink", user.shares.size())
                        .put("email_address", user.email != null ? user.email : account.getString("email")));
            }
            case "update_user_email":
                user.email = param(p, "new_email_address");
                return new JSONObject().put("new_email_address", user.email);
            case "notify_share": {
                String blinkName = param(p, "blink_name");
                if (!blinks.containsKey(blinkName)) throw new ApiError(404, "Unknown blink: " + blinkName);
                user.shares.add(new JSONObject().put("blink_name", blinkName)
                        .put("share_type", param(p, "share_type"))
                        .put("shared_text", param(p, "shared_text"))
                        .put("shared_image_url", param(p, "shared_image_url")));
                return new JSONObject().put("result", "ok");
            }
            default:
                throw new ApiError(404, "Unknown call: " + name);
        }
    }

    private static String param(Map<String, String> p, String name) throws ApiError {
        String value = p.get(name);
        if (value == null) throw new ApiError(400, "Missing parameter: " + name);
        return value;
    }

    private static String url(String base, String path) {
        return path.startsWith("http") ? path : base + path;
    }

    /** The name itself when one of the seeded list (read under field, if given) holds it. */
    private String known(String list, String field, String name) throws ApiError, JSONException {
        JSONArray known = data.getJSONArray(list);
        for (int i = 0; i < known.length(); i++) {
            if (name.equals(field == null ? known.getString(i) : known.getJSONObject(i).getString(field)))
                return name;
        }
        throw new ApiError(404, "Unknown " + list + " entry: " + name);
    }

    private static JSONObject block(Set<String> blocked, String call, String name) throws JSONException {
        if (call.startsWith("block_"))
            blocked.add(name);
        else
            blocked.remove(name);
        return new JSONObject().put("result", "ok");
    }

    private JSONObject account(String facebookToken) throws ApiError, JSONException {
        JSONObject accounts = data.getJSONObject("facebook_accounts");
        if (!accounts.has(facebookToken)) throw new ApiError(401, "Unknown Facebook token");
        return accounts.getJSONObject(facebookToken);
    }

    private List<JSONObject> friendsOf(User user) throws JSONException {
        List<JSONObject> friends = new ArrayList<>();
        if (user.facebookToken == null) return friends;
        JSONArray ids = data.getJSONObject("facebook_accounts").getJSONObject(user.facebookToken).getJSONArray("friends");
        JSONArray all = data.getJSONArray("friends");
        for (int i = 0; i < all.length(); i++) {
            for (int j = 0; j < ids.length(); j++)
                if (all.getJSONObject(i).getString("_id").equals(ids.getString(j))) friends.add(all.getJSONObject(i));
        }
        return friends;
    }

    private JSONArray homeBlinks(User user, String filter, String base) throws JSONException {
        Set<String> hiddenEditors = new HashSet<>(user.blockedEditors);
        JSONArray allFriends = data.getJSONArray("friends");
        for (int i = 0; i < allFriends.length(); i++) {
            if (user.blockedFriends.contains(allFriends.getJSONObject(i).getString("_id")))
                hiddenEditors.add(allFriends.getJSONObject(i).getString("name"));
        }
        String needle = filter == null ? "" : filter.toLowerCase(Locale.ROOT);
        JSONArray result = new JSONArray();
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            if (user.blockedCategories.contains(category.getString("_id"))) continue;
            JSONArray list = new JSONArray();
            for (JSONObject blink : blinks.values()) {
                if (blink.getString("category").equals(category.getString("_id"))
                        && !hiddenEditors.contains(blink.getString("editor"))
                        && (blink.getString("title").toLowerCase(Locale.ROOT).contains(needle)
                        || blink.getString("name").toLowerCase(Locale.ROOT).contains(needle)))
                    list.put(summary(user, blink, base));
            }
            result.put(new JSONObject().put("category_name", category.getString("category_name"))
                    .put("geolocation", category.getBoolean("geolocation")).put("blinks", list));
        }
        return result;
    }

    /** A blink as the home lists show it; distance is 0 inside its radius, -1 with no position. */
    private JSONObject summary(User user, JSONObject blink, String base) throws JSONException {
        double real = distance(user, blink);
        long distance = real < 0 ? -1 : Math.max(0, Math.round(real - blink.getDouble("radius")));
        return new JSONObject().put("_id", blink.getString("_id")).put("name", blink.getString("name"))
                .put("title", blink.getString("title")).put("editor", blink.getString("editor"))
                .put("image_home", url(base, blink.getString("image_home")))
                .put("distance", distance).put("real_distance", real < 0 ? -1 : Math.round(real));
    }

    private JSONObject details(JSONObject blink, String base) throws JSONException {
        JSONObject copy = new JSONObject(blink.toString());
        copy.put("image_home", url(base, blink.getString("image_home")));
        JSONArray images = new JSONArray();
        for (int i = 0; i < blink.getJSONArray("extra_blink_image_list").length(); i++)
            images.put(url(base, blink.getJSONArray("extra_blink_image_list").getString(i)));
        return copy.put("extra_blink_image_list", images);
    }

    /** Metres from the user's last position to the blink, or -1 when no position was set. */
    private static double distance(User user, JSONObject blink) throws JSONException {
        if (user.latitude == null) return -1;
        JSONArray coordinates = blink.getJSONArray("coordinates");
        double lat1 = Math.toRadians(user.latitude), lat2 = Math.toRadians(coordinates.getDouble(1));
        double dLat = lat2 - lat1, dLon = Math.toRadians(coordinates.getDouble(0) - user.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
