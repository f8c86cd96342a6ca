/*
 * Stand-in: the HTML side of the replacement of the app's tenant API (see StubServer), for the
 * tests and the start: a post rendered as the page ItemActivity shows (with its ka_mobile script
 * object and the ka-synthesis-utility links the activity handles), text with {Type|ID} mentions and
 * #topics turned into links or plain names, and link previews read from a page's title and meta tags.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Pages {

    private static final Pattern MENTION = Pattern.compile("\\{(\\w+)\\|([^}|]+)\\}");
    private static final Pattern TOPIC = Pattern.compile("(^|\\s)#(\\w+)");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MMM d, yyyy 'at' h:mm a", Locale.US);
    /** The format ItemActivity reads the addevent link's dates with. */
    private static final DateTimeFormatter EVENT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss '+00:00'").withZone(ZoneOffset.UTC);

    private static final String SCRIPT = "var ka_mobile = {\n"
            + "  addUserComment: function (html) {\n"
            + "    var li = document.createElement('li'); li.innerHTML = '<b>You</b> ' + html;\n"
            + "    document.getElementById('comments').appendChild(li); },\n"
            + "  removeComment: function (id) {\n"
            + "    var li = document.getElementById('comment-' + id); if (li) li.parentNode.removeChild(li); },\n"
            + "  cancelRemoveComment: function () {\n"
            + "    var marked = document.querySelectorAll('li.removing');\n"
            + "    for (var i = 0; i < marked.length; i++) marked[i].className = ''; },\n"
            + "  addUserLike: function () { ka_mobile.likes(1); },\n"
            + "  removeUserLike: function () { ka_mobile.likes(-1); },\n"
            + "  likes: function (change) {\n"
            + "    var count = document.getElementById('likeCount');\n"
            + "    count.textContent = Math.max(0, parseInt(count.textContent, 10) + change); }\n"
            + "};\n";

    private Pages() {
    }

    /** The post as the page ItemActivity loads, its times shifted by the viewer's offset. */
    static String post(Store store, Store.Tenant t, Store.User u, JsonObject item, int tzOffsetMinutes) {
        JsonObject shown = store.itemOut(t, u, item, false);
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n<title>")
                .append(esc(Store.str(shown, "title"))).append("</title>\n<script>\n").append(SCRIPT).append("</script></head>\n<body>\n");
        html.append("<h1>").append(esc(Store.str(shown, "title"))).append("</h1>\n");
        html.append("<p class=\"byline\"><a href=\"").append(link(Store.str(shown, "subjectEntityType"), Store.str(shown, "subjectEntityID"),
                Store.str(shown, "subjectName"))).append("\">").append(esc(Store.str(shown, "subjectName"))).append("</a> &middot; ")
                .append(esc(local(Store.str(shown, "dateStamp"), tzOffsetMinutes))).append("</p>\n");
        html.append("<div class=\"content\">").append(rich(store, t, Store.str(item, "content"))).append("</div>\n");
        subItem(html, t, item, shown);
        html.append("<p class=\"likes\"><span id=\"likeCount\">").append(shown.get("likeCount").getAsInt()).append("</span> likes</p>\n");
        html.append("<ul id=\"comments\">\n");
        for (JsonElement e : item.getAsJsonArray("comments")) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("commentID").getAsInt();
            String author = store.nameOf(t, "Employee", Store.str(c, "authorID"));
            html.append("<li id=\"comment-").append(id).append("\"><b>").append(esc(author == null ? "" : author)).append("</b> ")
                    .append(rich(store, t, Store.str(c, "content"))).append(" <small>")
                    .append(esc(local(Store.str(c, "dateStamp"), tzOffsetMinutes))).append("</small>");
            if (Store.str(c, "authorID").equals(u.employeeID)) {
                html.append(" <a href=\"ka-synthesis-utility://comment/delete/").append(id)
                        .append("\" onclick=\"this.parentNode.className='removing'\">Delete</a>");
            }
            html.append("</li>\n");
        }
        return html.append("</ul>\n</body></html>\n").toString();
    }

    private static void subItem(StringBuilder html, Store.Tenant t, JsonObject item, JsonObject shown) {
        String type = Store.str(shown, "itemType"), imageId = Store.str(shown, "subItemImageID");
        String title = Store.str(shown, "subItemTitle"), url = Store.str(shown, "subItemProfileURL");
        html.append("<div class=\"subitem\">");
        if (!Store.str(shown, "galleryImageIDList").isEmpty()) {
            for (String id : Store.str(shown, "galleryImageIDList").split(",")) image(html, t, id.trim(), "600w600h");
        } else if (type.equals("Attached Document")) {
            html.append("<a href=\"ka-synthesis-utility://document/").append(esc(url)).append("\">").append(esc(title)).append("</a>");
        } else if (type.equalsIgnoreCase("New Event")) {
            html.append("<h2>").append(esc(title)).append("</h2><p>").append(esc(Store.str(shown, "subItemBody"))).append("</p>");
            JsonObject member = calendarMember(item);
            if (member != null) {
                String[] place = Store.str(shown, "subItemSubtitle").split("\\|");
                html.append("<a href=\"ka-synthesis-utility://addevent/?title=").append(enc(title))
                        .append("&amp;startDate=").append(enc(eventDate(Store.str(member, "startTime"))))
                        .append("&amp;endDate=").append(enc(eventDate(Store.str(member, "endTime"))))
                        .append("&amp;allDay=").append(enc(Store.str(member, "allDay")))
                        .append("&amp;location=").append(enc(place.length > 1 ? place[1].trim() : ""))
                        .append("&amp;duration=").append(enc(Store.str(member, "durationInSeconds")))
                        .append("\">Add to calendar</a>");
            }
        } else if (type.equals("Uploaded Video") && url.contains("|")) {
            html.append("<video controls poster=\"").append(esc(t.baseUrl + "video/" + imageId + "/preview/600w600h"))
                    .append("\" src=\"").append(esc(playable(t, imageId, url.split("\\|")[1]))).append("\"></video><p>").append(esc(title)).append("</p>");
        } else if (!title.isEmpty()) {
            html.append("<a href=\"").append(esc(url)).append("\">").append(esc(title)).append("</a><p>")
                    .append(esc(Store.str(shown, "subItemBody"))).append("</p>");
            if (!Store.str(shown, "subItemImageURL").isEmpty()) html.append("<img src=\"").append(esc(Store.str(shown, "subItemImageURL"))).append("\">");
        } else if (!imageId.isEmpty()) {
            image(html, t, imageId, "1024w768h");
        }
        html.append("</div>\n");
    }

    /** The mp4 of an uploaded video (what a page's video element plays), else the given URL. */
    private static String playable(Store.Tenant t, String mediaId, String url) {
        Store.MediaItem m = t.media.get(mediaId);
        if (m != null) {
            for (java.util.Map.Entry<String, Store.Blob> file : m.video.entrySet()) {
                if (file.getValue().type.equals("video/mp4")) return t.baseUrl + "video/" + mediaId + "/" + file.getKey();
            }
        }
        return url;
    }

    private static void image(StringBuilder html, Store.Tenant t, String mediaId, String size) {
        html.append("<img src=\"").append(esc(t.baseUrl + "media/" + mediaId + "/data/" + size)).append("\">");
    }

    private static JsonObject calendarMember(JsonObject item) {
        JsonElement collections = item.get("subItemCollections");
        if (collections == null || !collections.isJsonArray()) return null;
        for (JsonElement c : collections.getAsJsonArray()) {
            JsonObject collection = c.getAsJsonObject();
            JsonArray members = Store.array(collection, "collectionMembers");
            if (Store.str(collection, "collectionType").equalsIgnoreCase("CalendarEvent") && members.size() > 0) {
                return members.get(0).getAsJsonObject();
            }
        }
        return null;
    }

    /** Text with mentions and topics as links, HTML-escaped, line breaks kept. */
    static String rich(Store store, Store.Tenant t, String text) {
        Matcher m = MENTION.matcher(esc(text));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = store.nameOf(t, m.group(1), m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(name == null ? m.group(2)
                    : "<a href=\"" + link(m.group(1), m.group(2), name) + "\">" + esc(name) + "</a>"));
        }
        m.appendTail(out);
        Matcher topic = TOPIC.matcher(out.toString());
        StringBuffer linked = new StringBuffer();
        while (topic.find()) {
            topic.appendReplacement(linked, Matcher.quoteReplacement(topic.group(1) + "<a href=\"synthesis://hashtag/"
                    + enc(topic.group(2)) + "\">#" + topic.group(2) + "</a>"));
        }
        topic.appendTail(linked);
        return linked.toString().replace("\n", "<br>");
    }

    /** Text with each mention replaced by the name it stands for. */
    static String plain(Store store, Store.Tenant t, String text) {
        Matcher m = MENTION.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String name = store.nameOf(t, m.group(1), m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(name == null ? m.group(2) : name));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern ATTR = Pattern.compile("(\\w[\\w:-]*)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern IMG = Pattern.compile("<img\\s[^>]*src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /** Fills title, subTitle, description and images[].src from a page's Open Graph tags, title and meta tags. */
    static void preview(String html, String url, JsonObject result) {
        String title = "", siteName = "", description = "", ogDescription = "", image = "";
        Matcher meta = META.matcher(html);
        while (meta.find()) {
            String key = "", content = "";
            Matcher a = ATTR.matcher(meta.group());
            while (a.find()) {
                String value = a.group(3) != null ? a.group(3) : a.group(4);
                String attr = a.group(1).toLowerCase(Locale.ROOT);
                if (attr.equals("property") || attr.equals("name")) key = value.toLowerCase(Locale.ROOT);
                else if (attr.equals("content")) content = unesc(value);
            }
            if (key.equals("og:title")) title = content;
            else if (key.equals("og:site_name")) siteName = content;
            else if (key.equals("og:description")) ogDescription = content;
            else if (key.equals("description")) description = content;
            else if (key.equals("og:image") && image.isEmpty()) image = content;
        }
        Matcher t = TITLE.matcher(html);
        if (title.isEmpty() && t.find()) title = unesc(t.group(1).trim());
        Matcher img = IMG.matcher(html);
        if (image.isEmpty() && img.find()) image = unesc(img.group(1));
        URI page = URI.create(url.trim());
        result.addProperty("title", title);
        result.addProperty("subTitle", siteName.isEmpty() ? page.getHost() : siteName);
        result.addProperty("description", ogDescription.isEmpty() ? description : ogDescription);
        JsonArray images = new JsonArray();
        if (!image.isEmpty()) {
            JsonObject src = new JsonObject();
            src.addProperty("src", page.resolve(image).toString());
            images.add(src);
        }
        result.add("images", images);
    }

    /** The synthesis:// link ItemActivity turns into a ka-synthesis:// view intent. */
    private static String link(String type, String id, String name) {
        return "synthesis://" + type + "/" + enc(id) + "?name=" + enc(name);
    }

    private static String local(String isoDate, int offsetMinutes) {
        Instant when = Store.date(isoDate);
        return when == null ? "" : SHOWN.format(when.atOffset(ZoneOffset.ofTotalSeconds(offsetMinutes * 60)));
    }

    private static String eventDate(String isoDate) {
        Instant when = Store.date(isoDate);
        return when == null ? "" : EVENT.format(when);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unesc(String s) {
        return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&#39;", "'").replace("&amp;", "&");
    }
}
