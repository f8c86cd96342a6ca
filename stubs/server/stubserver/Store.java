/*
 * Stand-in: the data and the answers of the replacement of the app's directory service and tenant
 * REST API (see StubServer), for the tests and the start. Everything is loaded from stubs/seed.json
 * and the files beside it, kept in memory, and every answer is computed from it and from what the
 * app sends: paging, modDate deltas, deleted and hidden records, per-user follows and likes,
 * comments, posts, uploads and deletions. Every change bumps the changed record's modDate.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import stubserver.StubServer.HttpError;
import stubserver.StubServer.Reply;

public final class Store {

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    /** The five entity types: API path, key field, directory flag and display-name field. */
    enum Kind {
        Employee("employees", "employeeID", "showInCompanyDirectory", "fullName"),
        Contact("contacts", "contactID", "showInContactDirectory", "contactName"),
        Project("projects", "projectID", "showInProjectDirectory", "marketingName"),
        Company("companies", "companyID", "showInDirectory", "companyName"),
        Opportunity("opportunities", "opportunityID", "showInOpportunityDirectory", "opportunityName");

        final String path, idField, directoryField, nameField;

        Kind(String path, String idField, String directoryField, String nameField) {
            this.path = path;
            this.idField = idField;
            this.directoryField = directoryField;
            this.nameField = nameField;
        }

        String countField() {
            return name().toLowerCase(Locale.ROOT) + "Count";
        }

        static Kind byPath(String path) {
            for (Kind k : values()) if (k.path.equals(path)) return k;
            return null;
        }

        static Kind byName(String name) {
            for (Kind k : values()) if (k.name().equals(name)) return k;
            return null;
        }
    }

    static final class User {
        final String email, employeeID, sharepointLogin;
        String password;

        User(JsonObject seed) {
            email = seed.get("email").getAsString();
            password = seed.get("password").getAsString();
            employeeID = seed.get("employeeID").getAsString();
            sharepointLogin = str(seed, "sharepointLogin");
        }
    }

    /** Stored bytes with their content type. */
    static final class Blob {
        final byte[] bytes;
        final String type;

        Blob(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    /** A media record: its metadata (the app's Media fields) and its files. */
    static final class MediaItem {
        final JsonObject meta = new JsonObject();
        Blob data, anim, preview;
        final Map<String, Blob> video = new HashMap<>();
    }

    public static final class Tenant {
        final String clientId, baseUrl;
        final JsonObject settings;
        final Map<String, User> users = new LinkedHashMap<>();
        final Map<Kind, Map<String, JsonObject>> entities = new EnumMap<>(Kind.class);
        /** {typeA, idA, typeB, idB, role} */
        final List<String[]> relations = new ArrayList<>();
        final Map<String, MediaItem> media = new LinkedHashMap<>();
        final Map<Integer, JsonObject> communities = new LinkedHashMap<>();
        /** Keyed by the lower-cased tag. */
        final Map<String, JsonObject> hashtags = new LinkedHashMap<>();
        final TreeMap<Integer, JsonObject> items = new TreeMap<>();
        final Map<Integer, Set<String>> likes = new HashMap<>();
        /** employeeID to the followed "Type:ID" keys (Hashtag ids lower-cased). */
        final Map<String, Set<String>> follows = new HashMap<>();
        int nextCommentId = 1;

        Tenant(JsonObject seed, String origin) {
            settings = seed;
            clientId = seed.get("clientId").getAsString();
            baseUrl = origin + "/tenants/" + clientId + "/";
        }
    }

    private final Path dir;
    private final String origin;
    private final Map<String, Tenant> tenants = new LinkedHashMap<>();

    Store(Path dir, String origin) throws IOException {
        this.dir = dir;
        this.origin = origin;
        JsonObject seed = JsonParser.parseString(Files.readString(dir.resolve("seed.json"))).getAsJsonObject();
        for (JsonElement t : seed.getAsJsonArray("tenants")) load(t.getAsJsonObject());
    }

    // ---------------------------------------------------------------- loading the seed

    private void load(JsonObject seed) throws IOException {
        Tenant t = new Tenant(seed, origin);
        tenants.put(t.clientId.toLowerCase(Locale.ROOT), t);
        for (JsonElement u : seed.getAsJsonArray("users")) {
            User user = new User(u.getAsJsonObject());
            t.users.put(user.email.toLowerCase(Locale.ROOT), user);
        }
        for (Kind k : Kind.values()) {
            Map<String, JsonObject> records = new LinkedHashMap<>();
            JsonArray list = seed.getAsJsonObject("entities").getAsJsonArray(k.name());
            if (list != null) {
                for (JsonElement e : list) records.put(str(e.getAsJsonObject(), k.idField), e.getAsJsonObject());
            }
            t.entities.put(k, records);
        }
        for (JsonElement r : seed.getAsJsonArray("relations")) {
            JsonArray rel = r.getAsJsonArray();
            String[] a = rel.get(0).getAsString().split(":", 2), b = rel.get(1).getAsString().split(":", 2);
            t.relations.add(new String[]{a[0], a[1], b[0], b[1], rel.get(2).getAsString()});
        }
        for (JsonElement m : seed.getAsJsonArray("media")) loadMedia(t, m.getAsJsonObject());
        for (JsonElement c : seed.getAsJsonArray("communities")) {
            t.communities.put(c.getAsJsonObject().get("communityID").getAsInt(), c.getAsJsonObject());
        }
        for (JsonElement h : seed.getAsJsonArray("hashtags")) hashtag(t, h.getAsString());
        for (Map.Entry<String, JsonElement> f : seed.getAsJsonObject("follows").entrySet()) {
            for (JsonElement key : f.getValue().getAsJsonArray()) followSet(t, f.getKey()).add(key.getAsString());
        }
        for (JsonElement e : seed.getAsJsonArray("stream")) {
            JsonObject item = e.getAsJsonObject();
            int id = item.get("itemID").getAsInt();
            Set<String> likers = new LinkedHashSet<>();
            JsonElement l = item.remove("likes");
            if (l != null) for (JsonElement who : l.getAsJsonArray()) likers.add(who.getAsString());
            t.likes.put(id, likers);
            JsonArray comments = item.has("comments") ? item.getAsJsonArray("comments") : new JsonArray();
            for (JsonElement c : comments) c.getAsJsonObject().addProperty("commentID", t.nextCommentId++);
            item.add("comments", comments);
            for (JsonElement h : array(item, "hashtags")) hashtag(t, h.getAsString());
            t.items.put(id, item);
        }
    }

    private void loadMedia(Tenant t, JsonObject seed) throws IOException {
        MediaItem m = new MediaItem();
        String file = str(seed, "file");
        m.data = readFile(dir.resolve("media").resolve(file));
        if (seed.has("anim")) m.anim = readFile(dir.resolve("media").resolve(seed.get("anim").getAsString()));
        Blob original = m.data;
        if (seed.has("video")) {
            m.preview = m.data;
            for (Map.Entry<String, JsonElement> v : seed.getAsJsonObject("video").entrySet()) {
                Blob b = readFile(dir.resolve("media").resolve(v.getValue().getAsString()));
                m.video.put(v.getKey(), b);
                if (b.type.startsWith("video/")) original = b;
            }
        }
        describe(m, str(seed, "mediaID"), seed.has("video") ? "Video" : "Image", original, m.data,
                seed.has("originalFilename") ? str(seed, "originalFilename") : file, str(seed, "uploadedBy"), str(seed, "dateUploaded"));
        for (String f : new String[]{"title", "caption", "description"}) m.meta.addProperty(f, str(seed, f));
        t.media.put(str(seed, "mediaID"), m);
    }

    /** Fills a media record's metadata, measuring its image and hashing its original bytes. */
    private static void describe(MediaItem m, String id, String mediaType, Blob original, Blob image, String filename,
                                 String uploadedBy, String date) {
        int[] size = imageSize(image.bytes);
        m.meta.addProperty("mediaID", id);
        m.meta.addProperty("mediaType", mediaType);
        m.meta.addProperty("dateUploaded", date);
        m.meta.addProperty("modDate", date);
        m.meta.addProperty("mimeType", original.type);
        m.meta.addProperty("originalWidth", size == null ? "" : String.valueOf(size[0]));
        m.meta.addProperty("originalHeight", size == null ? "" : String.valueOf(size[1]));
        m.meta.addProperty("originalFilename", filename);
        m.meta.addProperty("uploadedBy", uploadedBy);
        m.meta.addProperty("sourceAssetHash", sha256(original.bytes));
    }

    private Blob readFile(Path file) throws IOException {
        return new Blob(Files.readAllBytes(file), typeOf(file.getFileName().toString()));
    }

    static String typeOf(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".mpd")) return "application/dash+xml";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static int[] imageSize(byte[] bytes) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            } finally {
                reader.dispose();
            }
        } catch (IOException e) {
            return null;
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- directory and sign-in

    synchronized JsonObject directory(String domain) {
        for (Tenant t : tenants.values()) {
            if (domain != null && str(t.settings, "domain").equalsIgnoreCase(domain.trim())) {
                JsonObject endpoint = new JsonObject();
                endpoint.addProperty("baseURL", t.baseUrl);
                JsonArray endpoints = new JsonArray();
                endpoints.add(endpoint);
                JsonObject out = new JsonObject();
                out.add("endpoints", endpoints);
                out.addProperty("externalAccessEnabled", t.settings.get("externalAccessEnabled").getAsInt());
                out.addProperty("externalAccessURL", str(t.settings, "externalAccessURL"));
                out.addProperty("mobileMiniLogoID", str(t.settings, "mobileMiniLogoID"));
                return out;
            }
        }
        throw new HttpError(404, "Unknown domain");
    }

    synchronized Tenant tenant(String clientId) {
        Tenant t = tenants.get(clientId.toLowerCase(Locale.ROOT));
        if (t == null) throw new HttpError(404, "Unknown tenant");
        return t;
    }

    /** Checks Basic auth: a wrong password is 401; an unknown user is 404 for the user lookup, else 401. */
    synchronized User authenticate(Tenant t, String header, boolean userLookup) {
        if (header == null || !header.startsWith("Basic ")) throw new HttpError(401, "Authorization required");
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(401, "Malformed authorization");
        }
        int colon = pair.indexOf(':');
        if (colon < 0) throw new HttpError(401, "Malformed authorization");
        User user = t.users.get(pair.substring(0, colon).toLowerCase(Locale.ROOT));
        if (user == null) throw new HttpError(userLookup ? 404 : 401, "Unknown user");
        if (!user.password.equals(pair.substring(colon + 1))) throw new HttpError(401, "Wrong password");
        return user;
    }

    // ---------------------------------------------------------------- the tenant API

    synchronized Reply api(Tenant t, User u, String method, List<String> p, Map<String, List<String>> q, byte[] body,
                           String contentType, Function<Blob, Reply> serve) {
        int n = p.size();
        String head = n == 0 ? "" : p.get(0);
        boolean get = method.equals("GET"), post = method.equals("POST"), delete = method.equals("DELETE");
        switch (head) {
            case "settings":
                if (get && n == 2 && p.get(1).equals("userSettings")) return Reply.json(userSettings(t, u));
                if (get && n == 3 && p.get(1).equals("employeeIDbyemail")) return Reply.json(employeeByEmail(t, p.get(2)));
                if (get && n == 2 && p.get(1).equals("availableEntities")) {
                    return Reply.json(results(t.settings.getAsJsonArray("availableEntities").deepCopy(), null));
                }
                break;
            case "communities":
                if (get && n == 1) return Reply.json(communities(t, u, q));
                break;
            case "hashtags":
                if (get && n == 1) return Reply.json(hashtags(t, u, q));
                break;
            case "stream":
                if (get && n == 1) return Reply.json(stream(t, u, q));
                if (post && n == 1) return Reply.json(post(t, u, json(body)));
                if (delete && n == 2) return Reply.json(deleteItem(t, u, number(p.get(1))));
                if (get && n == 3 && p.get(2).equals("html")) {
                    String offset = StubServer.first(q, "tzOffsetMinutes");
                    int minutes = offset == null ? 0 : Math.max(-1080, Math.min(1080, number(offset)));
                    return Reply.html(Pages.post(this, t, u, liveItem(t, number(p.get(1))), minutes));
                }
                break;
            case "comments":
                if (post && n == 1) return Reply.json(comment(t, u, json(body)));
                if (delete && n == 2) return Reply.json(deleteComment(t, u, number(p.get(1))));
                break;
            case "likes":
                if (post && n == 1) return Reply.json(like(t, u, json(body)));
                if (delete && n == 2) return Reply.json(unlike(t, u, number(p.get(1))));
                break;
            case "Subscriptions":
            case "subscriptions":
                if (post && n == 1) return Reply.json(subscribe(t, u, json(body)));
                break;
            case "website":
                if (get && n == 1) return Reply.json(preview(StubServer.first(q, "url")));
                if (get && n == 2 && p.get(1).equals("proxy")) return serve.apply(proxy(StubServer.first(q, "url")));
                break;
            case "media":
                if (post && n == 1) return Reply.json(upload(t, u, body, contentType));
                if (get && n == 4 && p.get(2).equals("data")) {
                    MediaItem m = media(t, p.get(1));
                    return serve.apply(p.get(3).contains("anim") && m.anim != null ? m.anim : m.data);
                }
                break;
            case "video":
                if (get && n == 4 && p.get(2).equals("preview")) return serve.apply(videoFile(t, p.get(1), null));
                if (get && n == 3) return serve.apply(videoFile(t, p.get(1), p.get(2)));
                break;
            default:
                Kind k = Kind.byPath(head);
                if (k == null) break;
                if (get && n == 1) return Reply.json(entities(t, u, k, q));
                if (get && n == 2) return Reply.json(results(arrayOf(entityOut(t, u, k, liveEntity(t, k, p.get(1)), select(q))), null));
                if (get && n == 3 && p.get(2).equals("media")) return Reply.json(entityMedia(t, k, p.get(1)));
                if (get && n == 3) return Reply.json(related(t, k, p.get(1), p.get(2)));
                break;
        }
        throw new HttpError(n > 0 && (get || post || delete) ? 404 : 405, "No such call: " + method + " " + String.join("/", p));
    }

    private JsonObject userSettings(Tenant t, User u) {
        JsonObject me = new JsonObject();
        me.addProperty("employeeID", u.employeeID);
        me.addProperty("email", u.email);
        me.addProperty("sharepointLogin", u.sharepointLogin);
        JsonObject employee = t.entities.get(Kind.Employee).get(u.employeeID);
        me.addProperty("fullName", employee == null ? "" : str(employee, "fullName"));
        JsonObject out = results(arrayOf(me), null);
        out.addProperty("clientID", t.clientId);
        return out;
    }

    private JsonObject employeeByEmail(Tenant t, String email) {
        for (JsonObject e : t.entities.get(Kind.Employee).values()) {
            if (!deleted(e) && str(e, "email").equalsIgnoreCase(email)) {
                JsonObject found = new JsonObject();
                found.addProperty("employeeID", str(e, "employeeID"));
                return results(arrayOf(found), null);
            }
        }
        throw new HttpError(404, "No employee with that email");
    }

    // ---------------------------------------------------------------- entities

    private JsonObject entities(Tenant t, User u, Kind k, Map<String, List<String>> q) {
        boolean directoryOnly = !"0".equals(StubServer.first(q, "directoryOnly"));
        boolean includeDeleted = "1".equals(StubServer.first(q, "includeDeleted"));
        Instant since = date(StubServer.first(q, "minModDate"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject record : t.entities.get(k).values()) {
            if (deleted(record) ? !includeDeleted : directoryOnly && !visible(k, record)) continue;
            if (since != null && modDate(record).isBefore(since)) continue;
            rows.add(record);
        }
        Set<String> select = select(q);
        return page(rows, q, 100, r -> entityOut(t, u, k, r, select));
    }

    /** A record as the API answers it: with the user's following flag, relation counts and media. */
    private JsonObject entityOut(Tenant t, User u, Kind k, JsonObject record, Set<String> select) {
        JsonObject out = record.deepCopy();
        String id = str(record, k.idField);
        out.addProperty("following", followSet(t, u.employeeID).contains(k.name() + ":" + id) ? "1" : "0");
        for (Kind other : Kind.values()) {
            if (other != k) out.addProperty(other.countField(), String.valueOf(relatedRecords(t, k, id, other).size()));
        }
        if (record.has("relatedMedia")) {
            JsonArray media = new JsonArray();
            for (JsonElement m : record.getAsJsonArray("relatedMedia")) media.add(media(t, m.getAsString()).meta.deepCopy());
            out.add("relatedMedia", media);
        }
        if (k == Kind.Opportunity && !str(record, "revenue").isEmpty() && !str(record, "probability").isEmpty()) {
            try {
                double weighted = Double.parseDouble(str(record, "revenue")) * Double.parseDouble(str(record, "probability")) / 100;
                out.addProperty("weightedRevenue", String.format(Locale.ROOT, "%.2f", weighted));
            } catch (NumberFormatException e) {
                out.addProperty("weightedRevenue", "");
            }
        }
        if (!out.has("deleted")) out.addProperty("deleted", "0");
        if (select != null) out.keySet().removeIf(key -> !select.contains(key) && !key.equals(k.idField));
        return out;
    }

    private static Set<String> select(Map<String, List<String>> q) {
        String select = StubServer.first(q, "$select");
        if (select == null || select.trim().isEmpty()) return null;
        Set<String> fields = new HashSet<>();
        for (String f : select.split(",")) fields.add(f.trim());
        return fields;
    }

    private JsonObject liveEntity(Tenant t, Kind k, String id) {
        JsonObject record = t.entities.get(k).get(id);
        if (record == null || deleted(record)) throw new HttpError(404, k + " " + id + " not found");
        return record;
    }

    private static boolean visible(Kind k, JsonObject record) {
        return !deleted(record) && !"N".equals(str(record, k.directoryField));
    }

    /** The live records of type other related to (k, id), each with the relation's role. */
    private Map<JsonObject, String> relatedRecords(Tenant t, Kind k, String id, Kind other) {
        Map<JsonObject, String> found = new LinkedHashMap<>();
        for (String[] r : t.relations) {
            String otherId = null;
            if (r[0].equals(k.name()) && r[1].equals(id) && r[2].equals(other.name())) otherId = r[3];
            else if (r[2].equals(k.name()) && r[3].equals(id) && r[0].equals(other.name())) otherId = r[1];
            JsonObject record = otherId == null ? null : t.entities.get(other).get(otherId);
            if (record != null && !deleted(record)) found.put(record, r[4]);
        }
        return found;
    }

    private JsonObject related(Tenant t, Kind k, String id, String relatedPath) {
        liveEntity(t, k, id);
        Kind other = Kind.byPath(relatedPath);
        if (other == null) throw new HttpError(404, "No such relation: " + relatedPath);
        JsonArray results = new JsonArray();
        for (Map.Entry<JsonObject, String> e : relatedRecords(t, k, id, other).entrySet()) {
            JsonObject r = e.getKey();
            JsonObject out = new JsonObject();
            out.addProperty("roleOrRelationship", e.getValue());
            out.addProperty("relatedEntityID", str(r, other.idField));
            out.addProperty("relatedEntityName", name(other, r));
            out.addProperty("relatedEntitySecondaryLabel", secondaryLabel(other, r));
            out.addProperty("relatedEntityInDirectory", visible(other, r) ? "Y" : "N");
            if (other == Kind.Contact) {
                for (String f : new String[]{"email", "mobilePhone", "workPhone"}) out.addProperty(f, str(r, f));
            } else if (other == Kind.Company) {
                out.addProperty("workPhone", str(r, "phone"));
                out.addProperty("address", join(", ", str(r, "streetAddress1"), str(r, "streetAddress2"), str(r, "city"),
                        join(" ", str(r, "state"), str(r, "zip"))));
            }
            results.add(out);
        }
        return results(results, null);
    }

    private static String secondaryLabel(Kind k, JsonObject r) {
        switch (k) {
            case Employee:
                return str(r, "title");
            case Contact:
                return join(", ", str(r, "title"), str(r, "companyName"));
            case Company:
                return join(", ", str(r, "city"), str(r, "state"));
            case Project:
                return str(r, "clientName");
            default:
                return join(", ", str(r, "clientName"), str(r, "stage"));
        }
    }

    private JsonObject entityMedia(Tenant t, Kind k, String id) {
        JsonObject record = liveEntity(t, k, id);
        JsonArray results = new JsonArray();
        if (record.has("relatedMedia")) {
            for (JsonElement m : record.getAsJsonArray("relatedMedia")) results.add(media(t, m.getAsString()).meta.deepCopy());
        } else if (!str(record, "primaryImageID").isEmpty()) {
            results.add(media(t, str(record, "primaryImageID")).meta.deepCopy());
        }
        return results(results, null);
    }

    static String name(Kind k, JsonObject record) {
        String name = str(record, k.nameField);
        return name.isEmpty() && k == Kind.Project ? str(record, "projectName") : name;
    }

    /** The display name of an entity, community or topic, or null when there is none. */
    String nameOf(Tenant t, String type, String id) {
        Kind k = Kind.byName(type);
        if (k != null) {
            JsonObject record = t.entities.get(k).get(id);
            return record == null ? null : name(k, record);
        }
        if (type.equals("Community")) {
            JsonObject c = t.communities.get(parseIntOrNull(id));
            return c == null ? null : str(c, "communityName");
        }
        return null;
    }

    // ---------------------------------------------------------------- communities and topics

    private JsonObject communities(Tenant t, User u, Map<String, List<String>> q) {
        return page(new ArrayList<>(t.communities.values()), q, 100, c -> {
            JsonObject out = c.deepCopy();
            out.addProperty("following", followSet(t, u.employeeID).contains("Community:" + c.get("communityID").getAsInt()) ? 1 : 0);
            return out;
        });
    }

    private JsonObject hashtags(Tenant t, User u, Map<String, List<String>> q) {
        Map<String, Integer> uses = new HashMap<>();
        for (JsonObject item : t.items.values()) {
            if (deleted(item)) continue;
            for (JsonElement h : array(item, "hashtags")) uses.merge(h.getAsString().toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        List<String> ranking = new ArrayList<>(t.hashtags.keySet());
        ranking.sort(Comparator.comparing((String h) -> -uses.getOrDefault(h, 0)).thenComparing(h -> h));
        return page(new ArrayList<>(t.hashtags.values()), q, 100, h -> {
            String key = bare(str(h, "hashtagID")).toLowerCase(Locale.ROOT);
            JsonObject out = h.deepCopy();
            // The most used topic ranks highest: the app lists the trending topics by this, descending.
            out.addProperty("globalTrendRanking", ranking.size() - ranking.indexOf(key));
            out.addProperty("following", followSet(t, u.employeeID).contains("Hashtag:" + key) ? 1 : 0);
            return out;
        });
    }

    private static JsonObject hashtag(Tenant t, String tag) {
        String bare = bare(tag);
        return t.hashtags.computeIfAbsent(bare.toLowerCase(Locale.ROOT), key -> {
            JsonObject h = new JsonObject();
            // The API names a topic with its "#", as the app shows and searches it.
            h.addProperty("hashtagID", "#" + bare);
            return h;
        });
    }

    /** A topic without its "#". */
    private static String bare(String tag) {
        return tag.startsWith("#") ? tag.substring(1) : tag;
    }

    // ---------------------------------------------------------------- the stream

    private JsonObject stream(Tenant t, User u, Map<String, List<String>> q) {
        int rowStart = Math.max(1, intParam(q, "rowStart", 1));
        int rowEnd = Math.max(rowStart - 1, intParam(q, "rowEnd", rowStart + 14));
        List<String> filters = q.getOrDefault("filter", new ArrayList<>());
        boolean withDeleted = "1".equals(StubServer.first(q, "enableDeleted")) || filters.contains("defaultwithdeleted");
        boolean active = filters.contains("active");
        boolean promotion = "1".equals(StubServer.first(q, "enablePromotion"));
        boolean byRank = "activityrank".equalsIgnoreCase(StubServer.first(q, "sort"));
        boolean following = "1".equals(StubServer.first(q, "following"));
        Instant since = date(StubServer.first(q, "filterModDate"));
        // A topic's stream names its topic with the mark: "#safety"
        String hashtag = StubServer.first(q, "hashtag") == null ? null : bare(StubServer.first(q, "hashtag"));
        String entityType = StubServer.first(q, "entityType"), entityID = StubServer.first(q, "entityID");
        if (entityType != null && Kind.byName(entityType) == null && !entityType.equals("Community")) {
            throw new HttpError(400, "Unknown entityType " + entityType);
        }
        String search = StubServer.first(q, "searchStr");

        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject item : t.items.values()) {
            boolean gone = deleted(item);
            if (gone && !withDeleted) continue;
            if (since != null && modDate(item).isBefore(since)) continue;
            if (hashtag != null && !hasHashtag(item, hashtag)) continue;
            if (entityType != null && !inContext(item, entityType, entityID)) continue;
            if (following && !followed(t, u, item)) continue;
            if (search != null && !search.trim().isEmpty() && !matches(t, item, search.trim())) continue;
            if (active && !gone && activityRank(t, item) == 0) continue;
            rows.add(item);
        }
        Comparator<JsonObject> order = Comparator.comparing(item -> promotion && promoted(item) ? 0 : 1);
        if (byRank) order = order.thenComparing(item -> -activityRank(t, item));
        order = order.thenComparing((JsonObject item) -> str(item, "dateStamp"), Comparator.reverseOrder())
                .thenComparing(item -> -item.get("itemID").getAsInt());
        rows.sort(order);

        JsonArray results = new JsonArray();
        for (int i = rowStart - 1; i < Math.min(rowEnd, rows.size()); i++) results.add(itemOut(t, u, rows.get(i), promotion));
        JsonObject out = results(results, rows.size());
        out.addProperty("rowStart", rowStart);
        out.addProperty("rowEnd", rowEnd);
        return out;
    }

    /** A stream item as the API answers it, with its subject, counts and the user's like and follow. */
    JsonObject itemOut(Tenant t, User u, JsonObject item, boolean promotion) {
        int id = item.get("itemID").getAsInt();
        JsonObject out = new JsonObject();
        out.addProperty("itemID", id);
        out.addProperty("authorID", str(item, "authorID"));
        String subjectType = str(item, "subjectEntityType"), subjectId = str(item, "subjectEntityID");
        Kind k = Kind.byName(subjectType);
        JsonObject subject = k == null ? null : t.entities.get(k).get(subjectId);
        out.addProperty("subjectEntityType", subjectType);
        out.addProperty("subjectEntityID", subjectId);
        out.addProperty("subjectName", subject == null ? "" : name(k, subject));
        out.addProperty("subjectImageID", subject == null ? "" : str(subject, "primaryImageID"));
        for (String f : new String[]{"itemType", "dateStamp", "modDate", "title", "promotedEndDate", "subItemImageID",
                "galleryImageIDList", "subItemTitle", "subItemSubtitle", "subItemBody", "subItemDateStamp", "subItemProfileURL"}) {
            out.addProperty(f, str(item, f).replace("{base}", t.baseUrl));
        }
        out.addProperty("subItemImageURL", webUrl(str(item, "subItemImageURL")));
        out.addProperty("subItemCollections", item.has("subItemCollections") ? item.get("subItemCollections").toString() : "");
        String text = Pages.plain(this, t, str(item, "content"));
        out.addProperty("lessContent", text.length() > 400 ? text.substring(0, 400) : text);
        MediaItem image = t.media.get(str(item, "subItemImageID"));
        out.addProperty("subItemImageOrigWidth", image == null ? 0 : parseIntOrZero(str(image.meta, "originalWidth")));
        out.addProperty("subItemImageOrigHeight", image == null ? 0 : parseIntOrZero(str(image.meta, "originalHeight")));
        Set<String> likers = t.likes.getOrDefault(id, new HashSet<>());
        out.addProperty("likeCount", likers.size());
        out.addProperty("likeStatus", likers.contains(u.employeeID) ? 1 : 0);
        out.addProperty("commentCount", item.getAsJsonArray("comments").size());
        out.addProperty("activityRank", activityRank(t, item));
        out.addProperty("promoted", promotion && promoted(item) ? 1 : 0);
        out.addProperty("following", followSet(t, u.employeeID).contains("StreamItem:" + id) ? 1 : 0);
        out.addProperty("deleted", deleted(item) ? 1 : 0);
        return out;
    }

    private static boolean promoted(JsonObject item) {
        Instant end = date(str(item, "promotedEndDate"));
        return end != null && end.isAfter(Instant.now());
    }

    /** Likes count once and comments twice. */
    private static int activityRank(Tenant t, JsonObject item) {
        return t.likes.getOrDefault(item.get("itemID").getAsInt(), new HashSet<>()).size()
                + 2 * item.getAsJsonArray("comments").size();
    }

    private static boolean hasHashtag(JsonObject item, String tag) {
        for (JsonElement h : array(item, "hashtags")) if (h.getAsString().equalsIgnoreCase(tag)) return true;
        return false;
    }

    private static boolean inContext(JsonObject item, String type, String id) {
        if (type.equals("Community")) return item.has("communityID") && String.valueOf(item.get("communityID").getAsInt()).equals(id);
        if (str(item, "subjectEntityType").equals(type) && str(item, "subjectEntityID").equals(id)) return true;
        for (JsonElement tag : array(item, "tags")) if (tag.getAsString().equals(type + ":" + id)) return true;
        return false;
    }

    private boolean followed(Tenant t, User u, JsonObject item) {
        Set<String> f = followSet(t, u.employeeID);
        if (f.contains("StreamItem:" + item.get("itemID").getAsInt())) return true;
        if (f.contains(str(item, "subjectEntityType") + ":" + str(item, "subjectEntityID"))) return true;
        if (item.has("communityID") && f.contains("Community:" + item.get("communityID").getAsInt())) return true;
        for (JsonElement tag : array(item, "tags")) if (f.contains(tag.getAsString())) return true;
        for (JsonElement h : array(item, "hashtags")) if (f.contains("Hashtag:" + h.getAsString().toLowerCase(Locale.ROOT))) return true;
        return false;
    }

    private boolean matches(Tenant t, JsonObject item, String search) {
        String needle = search.toLowerCase(Locale.ROOT);
        Kind k = Kind.byName(str(item, "subjectEntityType"));
        String subject = k == null ? "" : nameOrEmpty(nameOf(t, k.name(), str(item, "subjectEntityID")));
        for (String text : new String[]{str(item, "title"), Pages.plain(this, t, str(item, "content")), subject,
                str(item, "subItemTitle"), str(item, "subItemBody")}) {
            if (text.toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    private JsonObject liveItem(Tenant t, int id) {
        JsonObject item = t.items.get(id);
        if (item == null || deleted(item)) throw new HttpError(404, "Stream item " + id + " not found");
        return item;
    }

    /** Creates a post by the signed-in user (ComposeActivity's request). */
    private JsonObject post(Tenant t, User u, JsonObject b) {
        String title = str(b, "Title").trim(), content = str(b, "Content").trim();
        String mediaId = str(b, "MediaID"), url = str(b, "WebpageUrl").trim();
        if (title.isEmpty() && content.isEmpty() && mediaId.isEmpty() && url.isEmpty()) throw new HttpError(400, "Empty post");
        JsonObject item = new JsonObject();
        int id = t.items.isEmpty() ? 1 : t.items.lastKey() + 1;
        String now = now();
        item.addProperty("itemID", id);
        item.addProperty("authorID", u.employeeID);
        item.addProperty("subjectEntityType", "Employee");
        item.addProperty("subjectEntityID", u.employeeID);
        item.addProperty("dateStamp", now);
        item.addProperty("modDate", now);
        item.addProperty("title", title);
        item.addProperty("content", content);
        JsonArray tags = new JsonArray(), hashtags = new JsonArray();
        String contextType = str(b, "EntityType"), contextId = str(b, "EntityID");
        if (contextType.equals("Community")) {
            JsonObject community = t.communities.get(parseIntOrNull(contextId));
            if (community == null) throw new HttpError(404, "Community " + contextId + " not found");
            if (community.get("allowPosting").getAsInt() != 1) throw new HttpError(403, "Posting is not allowed in " + str(community, "communityName"));
            item.addProperty("communityID", community.get("communityID").getAsInt());
        } else if (contextType.equals("Topic") || contextType.equals("Hashtag")) {
            hashtags.add(bare(str(hashtag(t, contextId), "hashtagID")));
        } else if (!contextType.isEmpty() && !contextType.equals("Home")) {
            Kind k = Kind.byName(contextType);
            if (k == null) throw new HttpError(400, "Unknown EntityType " + contextType);
            liveEntity(t, k, contextId);
            tags.add(k.name() + ":" + contextId);
        }
        for (JsonElement e : array(b, "Tags")) {
            JsonObject tag = e.getAsJsonObject();
            if (str(tag, "Deleted").equals("1") || str(tag, "Deleted").equals("true")) continue;
            String type = str(tag, "EntityType"), tagId = str(tag, "EntityID");
            if (nameOf(t, type, tagId) == null) throw new HttpError(400, "Unknown tag " + type + " " + tagId);
            if (!tags.contains(new com.google.gson.JsonPrimitive(type + ":" + tagId))) tags.add(type + ":" + tagId);
        }
        for (JsonElement e : array(b, "Hashtags")) {
            JsonObject tag = e.getAsJsonObject();
            if (str(tag, "Deleted").equals("1") || str(tag, "Deleted").equals("true") || str(tag, "HashtagID").trim().isEmpty()) continue;
            hashtags.add(bare(str(hashtag(t, str(tag, "HashtagID").trim()), "hashtagID")));
        }
        item.add("tags", tags);
        item.add("hashtags", hashtags);
        item.addProperty("itemType", "Status Update");
        if (!mediaId.isEmpty()) {
            media(t, mediaId);
            item.addProperty("itemType", "Attached Image");
            item.addProperty("subItemImageID", mediaId);
        }
        if (!url.isEmpty()) {
            item.addProperty("itemType", "Attached Link");
            item.addProperty("subItemTitle", str(b, "WebpageTitle").trim().isEmpty() ? url : str(b, "WebpageTitle").trim());
            item.addProperty("subItemSubtitle", str(b, "WebpageSubTitle"));
            item.addProperty("subItemBody", str(b, "WebpageDescription"));
            item.addProperty("subItemProfileURL", url);
            item.addProperty("subItemImageURL", str(b, "WebpageImageUrl"));
        }
        item.add("comments", new JsonArray());
        t.items.put(id, item);
        t.likes.put(id, new LinkedHashSet<>());
        JsonObject created = new JsonObject();
        created.addProperty("itemID", id);
        return results(arrayOf(created), null);
    }

    private JsonObject deleteItem(Tenant t, User u, int id) {
        JsonObject item = liveItem(t, id);
        if (!str(item, "authorID").equals(u.employeeID)) throw new HttpError(403, "Only the author can remove a post");
        item.addProperty("deleted", "1");
        item.addProperty("modDate", now());
        return new JsonObject();
    }

    private JsonObject comment(Tenant t, User u, JsonObject b) {
        JsonObject item = liveItem(t, b.has("ItemID") ? number(str(b, "ItemID")) : 0);
        String content = str(b, "Content").trim();
        if (content.isEmpty()) throw new HttpError(400, "Empty comment");
        JsonObject c = new JsonObject();
        c.addProperty("commentID", t.nextCommentId++);
        c.addProperty("authorID", u.employeeID);
        c.addProperty("content", content);
        c.addProperty("dateStamp", now());
        item.getAsJsonArray("comments").add(c);
        item.addProperty("modDate", now());
        JsonObject out = c.deepCopy();
        out.addProperty("itemID", item.get("itemID").getAsInt());
        out.addProperty("commentContent", Pages.rich(this, t, content));
        return out;
    }

    private JsonObject deleteComment(Tenant t, User u, int commentId) {
        for (JsonObject item : t.items.values()) {
            JsonArray comments = item.getAsJsonArray("comments");
            for (int i = 0; i < comments.size(); i++) {
                JsonObject c = comments.get(i).getAsJsonObject();
                if (c.get("commentID").getAsInt() != commentId) continue;
                if (!str(c, "authorID").equals(u.employeeID)) throw new HttpError(403, "Only the author can delete a comment");
                comments.remove(i);
                item.addProperty("modDate", now());
                return new JsonObject();
            }
        }
        throw new HttpError(404, "Comment " + commentId + " not found");
    }

    private JsonObject like(Tenant t, User u, JsonObject b) {
        if (b.has("CommentLike") && !str(b, "CommentLike").equals("0")) throw new HttpError(400, "Only post likes are kept");
        JsonObject item = liveItem(t, b.has("TargetID") ? number(str(b, "TargetID")) : 0);
        t.likes.computeIfAbsent(item.get("itemID").getAsInt(), k -> new LinkedHashSet<>()).add(u.employeeID);
        item.addProperty("modDate", now());
        return new JsonObject();
    }

    private JsonObject unlike(Tenant t, User u, int id) {
        JsonObject item = liveItem(t, id);
        if (!t.likes.getOrDefault(id, new HashSet<>()).remove(u.employeeID)) throw new HttpError(404, "Not liked");
        item.addProperty("modDate", now());
        return new JsonObject();
    }

    private JsonObject subscribe(Tenant t, User u, JsonObject b) {
        if (!str(b, "Type").equals("Follow")) throw new HttpError(400, "Unknown subscription type " + str(b, "Type"));
        String type = str(b, "EntityType"), id = str(b, "EntityID");
        String enabled = str(b, "Enabled");
        boolean on = enabled.equals("1") || enabled.equals("true");
        String key;
        Kind k = Kind.byName(type);
        if (k != null) {
            liveEntity(t, k, id).addProperty("modDate", now());
            key = k.name() + ":" + id;
        } else if (type.equals("Community")) {
            if (!t.communities.containsKey(parseIntOrNull(id))) throw new HttpError(404, "Community " + id + " not found");
            key = "Community:" + Integer.parseInt(id.trim());
        } else if (type.equals("Hashtag")) {
            if (!t.hashtags.containsKey(bare(id).toLowerCase(Locale.ROOT))) throw new HttpError(404, "Topic " + id + " not found");
            key = "Hashtag:" + bare(id).toLowerCase(Locale.ROOT);
        } else if (type.equals("StreamItem")) {
            liveItem(t, number(id)).addProperty("modDate", now());
            key = "StreamItem:" + number(id);
        } else {
            throw new HttpError(400, "Unknown EntityType " + type);
        }
        if (on) followSet(t, u.employeeID).add(key);
        else followSet(t, u.employeeID).remove(key);
        return new JsonObject();
    }

    private static Set<String> followSet(Tenant t, String employeeId) {
        return t.follows.computeIfAbsent(employeeId, k -> new LinkedHashSet<>());
    }

    // ---------------------------------------------------------------- media and the outside web

    private MediaItem media(Tenant t, String id) {
        MediaItem m = t.media.get(id);
        if (m == null) throw new HttpError(404, "Media " + id + " not found");
        return m;
    }

    private Blob videoFile(Tenant t, String id, String name) {
        MediaItem m = media(t, id);
        Blob b = name == null ? m.preview : m.video.get(name);
        if (b == null) throw new HttpError(404, "No video file " + name + " for " + id);
        return b;
    }

    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Stores the file part of a multipart/form-data upload as a new media record. */
    private JsonObject upload(Tenant t, User u, byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) throw new HttpError(400, "Expected multipart/form-data with a boundary");
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        int part = raw.indexOf("--" + boundary);
        int headersEnd = part < 0 ? -1 : raw.indexOf("\r\n\r\n", part);
        if (headersEnd < 0) throw new HttpError(400, "No file part");
        int end = raw.indexOf("\r\n--" + boundary, headersEnd);
        if (end < 0) end = raw.length();
        byte[] data = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
        if (data.length == 0) throw new HttpError(400, "Empty upload");
        Matcher name = FILENAME.matcher(raw.substring(part, headersEnd));
        String filename = name.find() ? name.group(1) : "upload";
        MediaItem m = new MediaItem();
        m.data = new Blob(data, sniff(data, filename));
        String id = UUID.randomUUID().toString();
        describe(m, id, "Image", m.data, m.data, filename, u.employeeID, now());
        m.meta.addProperty("title", filename);
        m.meta.addProperty("caption", "");
        m.meta.addProperty("description", "");
        t.media.put(id, m);
        JsonArray results = new JsonArray();
        results.add(id);
        return results(results, null);
    }

    private static String sniff(byte[] d, String filename) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        return typeOf(filename);
    }

    /** The file stubs/web/<host><path> that stands for a page or file of the outside web, or null. */
    private Path webPath(String url) {
        try {
            URI uri = new URI(url.trim());
            if (uri.getHost() == null || uri.getScheme() == null || !uri.getScheme().toLowerCase(Locale.ROOT).startsWith("http")) return null;
            // Outside pages come only from files in the web folder beside seed.json, never from
            // the network, unlike the tenant API's link preview and document proxy, which load the
            // page behind the URL. A URL with no such file, or one whose path would leave that
            // folder, gives null here, so the preview answers with its error field and the proxy
            // with 404.
            Path root = dir.resolve("web").toAbsolutePath().normalize();
            String path = uri.getPath() == null ? "" : uri.getPath();
            Path file = root.resolve(uri.getHost().toLowerCase(Locale.ROOT) + (path.isEmpty() ? "/" : path)).normalize();
            if (!file.startsWith(root)) return null;
            if (Files.isDirectory(file)) file = file.resolve("index.html");
            else if (!Files.exists(file)) file = file.resolveSibling(file.getFileName() + ".html");
            return Files.isRegularFile(file) ? file : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    /** An outside URL as this server serves it (under /web/), or the URL unchanged when it holds no such file. */
    String webUrl(String url) {
        if (url.isEmpty()) return url;
        Path file = webPath(url);
        if (file == null) return url;
        Path root = dir.resolve("web").toAbsolutePath().normalize();
        return origin + "/web/" + root.relativize(file).toString().replace('\\', '/');
    }

    Blob webFile(String relative) {
        Path root = dir.resolve("web").toAbsolutePath().normalize();
        Path file = root.resolve(relative).normalize();
        try {
            if (file.startsWith(root) && Files.isRegularFile(file)) return readFile(file);
        } catch (IOException e) {
            throw new HttpError(500, e.toString());
        }
        throw new HttpError(404, "Not found");
    }

    private Blob webBlob(String url) {
        Path file = url == null ? null : webPath(url);
        if (file == null) return null;
        try {
            return readFile(file);
        } catch (IOException e) {
            return null;
        }
    }

    /** The link preview of a page (LinkingActivity): read from the page's title and meta tags. */
    private JsonObject preview(String url) {
        JsonObject result = new JsonObject();
        result.addProperty("url", url == null ? "" : url);
        Blob page = webBlob(url);
        if (page == null || !page.type.startsWith("text/html")) {
            result.addProperty("error", "The page could not be loaded");
        } else {
            Pages.preview(new String(page.bytes, StandardCharsets.UTF_8), url, result);
            JsonArray images = result.getAsJsonArray("images");
            for (JsonElement image : images) {
                JsonObject img = image.getAsJsonObject();
                img.addProperty("src", webUrl(str(img, "src")));
            }
        }
        return results(arrayOf(result), null);
    }

    /** The document proxy (FileDownloadTask): the file behind an outside URL. */
    private Blob proxy(String url) {
        if (url != null && !url.contains("://") && url.contains("%")) url = URLDecoder.decode(url, StandardCharsets.UTF_8);
        Blob file = webBlob(url);
        if (file == null) throw new HttpError(404, "Cannot fetch " + url);
        return file;
    }

    // ---------------------------------------------------------------- read access for tests

    /** A copy of a stored entity record (as stored, without the computed fields), or null. */
    public synchronized JsonObject entity(String clientId, String type, String id) {
        JsonObject record = tenant(clientId).entities.get(Kind.valueOf(type)).get(id);
        return record == null ? null : record.deepCopy();
    }

    /** Changes one field of a stored entity and bumps its modDate, as an edit on the server would. */
    public synchronized void updateEntity(String clientId, String type, String id, String field, String value) {
        JsonObject record = tenant(clientId).entities.get(Kind.valueOf(type)).get(id);
        record.addProperty(field, value);
        record.addProperty("modDate", now());
    }

    /** Changes a user's password, as a password change on the server does: the old one is refused. */
    public synchronized void changePassword(String clientId, String email, String password) {
        tenant(clientId).users.get(email.toLowerCase(Locale.ROOT)).password = password;
    }

    /** Marks a stored entity deleted and bumps its modDate. */
    public synchronized void deleteEntity(String clientId, String type, String id) {
        updateEntity(clientId, type, id, "deleted", "1");
    }

    /** Marks a stored stream item deleted and bumps its modDate, as its removal on the server would. */
    public synchronized void deleteStreamItem(String clientId, int itemId) {
        JsonObject item = tenant(clientId).items.get(itemId);
        item.addProperty("deleted", "1");
        item.addProperty("modDate", now());
    }

    /** A copy of a stored stream item (with its comments, and its likers under "likes"), or null. */
    public synchronized JsonObject streamItem(String clientId, int itemId) {
        Tenant t = tenant(clientId);
        JsonObject item = t.items.get(itemId);
        if (item == null) return null;
        JsonObject copy = item.deepCopy();
        JsonArray likers = new JsonArray();
        for (String who : t.likes.getOrDefault(itemId, new HashSet<>())) likers.add(who);
        copy.add("likes", likers);
        return copy;
    }

    /** The ids of the tenant's stream items, deleted ones included. */
    public synchronized List<Integer> streamItemIds(String clientId) {
        return new ArrayList<>(tenant(clientId).items.keySet());
    }

    /** Whether an employee follows a record: type is an entity type, Community, Hashtag or StreamItem. */
    public synchronized boolean isFollowing(String clientId, String employeeId, String type, String id) {
        String key = type + ":" + (type.equals("Hashtag") ? bare(id).toLowerCase(Locale.ROOT) : id);
        return followSet(tenant(clientId), employeeId).contains(key);
    }

    /** The metadata of a media record (uploads included), or null. */
    public synchronized JsonObject mediaInfo(String clientId, String mediaId) {
        MediaItem m = tenant(clientId).media.get(mediaId);
        return m == null ? null : m.meta.deepCopy();
    }

    /** The bytes stored for a media record, or null. */
    public synchronized byte[] mediaBytes(String clientId, String mediaId) {
        MediaItem m = tenant(clientId).media.get(mediaId);
        return m == null ? null : m.data.bytes.clone();
    }

    // ---------------------------------------------------------------- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonArray array(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean deleted(JsonObject o) {
        return str(o, "deleted").equals("1");
    }

    private static Instant modDate(JsonObject record) {
        Instant modDate = date(str(record, "modDate"));
        return modDate == null ? Instant.EPOCH : modDate;
    }

    static String now() {
        return ISO.format(Instant.now());
    }

    /** Parses the ISO dates the app sends and reads (yyyy-MM-ddTHH:mm:ss, UTC); null for none. */
    static Instant date(String text) {
        if (text == null || text.trim().isEmpty()) return null;
        String s = text.trim().replace(' ', 'T');
        try {
            return LocalDateTime.parse(s.length() > 19 ? s.substring(0, 19) : s).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException e) {
            throw new HttpError(400, "Bad date " + text);
        }
    }

    private static JsonObject json(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new HttpError(400, "Expected a JSON object");
        }
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Not a number: " + text);
        }
    }

    private static Integer parseIntOrNull(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int parseIntOrZero(String text) {
        Integer value = parseIntOrNull(text);
        return value == null ? 0 : value;
    }

    private static int intParam(Map<String, List<String>> q, String key, int fallback) {
        String value = StubServer.first(q, key);
        return value == null ? fallback : number(value);
    }

    private static String nameOrEmpty(String name) {
        return name == null ? "" : name;
    }

    static String join(String separator, String... parts) {
        StringBuilder out = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (out.length() > 0) out.append(separator);
            out.append(part);
        }
        return out.toString();
    }

    private static JsonArray arrayOf(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static JsonObject results(JsonArray results, Integer total) {
        JsonObject out = new JsonObject();
        out.add("results", results);
        out.addProperty("totalResults", total == null ? results.size() : total);
        return out;
    }

    /** One page (pageNum from 1, perPage up to 1000) of rows, with resultsPage and totalResults. */
    private static JsonObject page(List<JsonObject> rows, Map<String, List<String>> q, int defaultSize,
                                   Function<JsonObject, JsonObject> render) {
        int pageNum = Math.max(1, intParam(q, "pageNum", 1));
        int perPage = Math.min(1000, Math.max(1, intParam(q, "perPage", defaultSize)));
        JsonArray results = new JsonArray();
        for (int i = (pageNum - 1) * perPage; i < Math.min(rows.size(), pageNum * perPage); i++) results.add(render.apply(rows.get(i)));
        JsonObject out = results(results, rows.size());
        out.addProperty("resultsPage", pageNum);
        out.addProperty("perPage", perPage);
        return out;
    }
}
