// Stand-in for the publication's servers (configuration, delivery, entitlement, logging, preflight
// account and push registration services): a small working replacement on 127.0.0.1 that serves
// what a content folder holds. Not part of the app.

package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    private final File _root;
    private final HttpServer _server;
    private final String _base;
    /** Requests as "METHOD path?query", in order, so a caller can see what the app asked for. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Bodies of the POST requests, by path. */
    public final Map<String, String> posts = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public ContentServer(File root, int port) throws IOException {
        _root = root;
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        _server.createContext("/", this::handle);
    }

    public ContentServer start() {
        _server.start();
        return this;
    }

    public void stop() {
        _server.stop(0);
    }

    public String base() {
        return _base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.put(path, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            }
            if (path.startsWith("/config/")) {
                configuration(exchange);
            } else if (path.startsWith("/entitlement/")) {
                Entitlements.handle(this, exchange, path.substring("/entitlement".length()), query);
            } else if (path.startsWith("/amas/")) {
                accounts(exchange, path.substring("/amas".length()));
            } else if (path.startsWith("/logging/") || path.startsWith("/push/")) {
                send(exchange, 200, "text/plain", new byte[0]);
            } else if (path.startsWith("/edge/")) {
                delivery(exchange, URLDecoder.decode(path.substring("/edge".length()), "UTF-8"), query);
            } else {
                file(exchange, URLDecoder.decode(path, "UTF-8"), null);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The configuration service names the other services, all on this server. */
    private void configuration(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><apis/><endpoints>"
                + "<edge>" + _base + "/edge</edge>"
                + "<preview_edge>" + _base + "/edge</preview_edge>"
                + "<entitlement>" + _base + "/entitlement</entitlement>"
                + "<logging>" + _base + "/logging</logging>"
                + "<amas>" + _base + "/amas</amas>"
                + "</endpoints></result>";
        send(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The preflight account service: the accounts a signed-in user may proof. */
    private void accounts(HttpExchange exchange, String path) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        file(exchange, "/amas" + path + ".json", "application/json");
    }

    /**
     * Delivery: /publication/{id}[/{type}/{name}[/...]] with ";version=" matrix parameters and the
     * query left out; an entity is the file with ".json" added, other files are served as they are.
     */
    private void delivery(HttpExchange exchange, String path, String query) throws IOException {
        String plain = path.replaceAll(";[^/]*", "");
        File file = new File(_root, "edge" + plain);
        Matcher find = Pattern.compile("(?:^|&)find=(\\w+)(?::|%3A)([^&]+)").matcher(query == null ? "" : query);
        if (plain.endsWith("/elements") && find.find()) {
            // findElement: the first page that holds the entity
            String id = "\"entityId\"\\s*:\\s*\"urn:[^:\"]+:" + find.group(1) + ":" + Pattern.quote(URLDecoder.decode(find.group(2), "UTF-8")) + "\"";
            for (int page = 0; new File(file, page + ".json").isFile(); page++) {
                byte[] body = Files.readAllBytes(new File(file, page + ".json").toPath());
                if (Pattern.compile(id).matcher(new String(body, StandardCharsets.UTF_8)).find()) {
                    send(exchange, 200, entityMimeType(plain), body);
                    return;
                }
            }
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        if (plain.matches("/publication/[^/]+/search")) {
            search(exchange, path, query);
            return;
        }
        if (!Entitlements.mayDeliver(_root, exchange, plain)) {
            send(exchange, 403, "text/plain", new byte[0]);
            return;
        }
        if (!file.isFile()) {
            file = new File(_root, "edge" + plain + ".json");
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            send(exchange, 200, entityMimeType(plain), Files.readAllBytes(file.toPath()));
            return;
        }
        file(exchange, "/edge" + plain, null);
    }

    /**
     * Search: a search collection whose embedded elements are the entries of every collection's
     * pages with the query in their title or abstracts, laid out like the top-level collection.
     */
    private void search(HttpExchange exchange, String path, String query) throws IOException {
        Matcher q = Pattern.compile("(?:^|&)q=([^&]*)").matcher(query == null ? "" : query);
        String term = q.find() ? URLDecoder.decode(q.group(1), "UTF-8").toLowerCase(Locale.US) : "";
        File publication = new File(_root, "edge" + path.substring(0, path.length() - "/search".length()));
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode found = mapper.createArrayNode();
        java.util.Set<String> ids = new java.util.HashSet<>();
        File[] views = new File(publication, "view").listFiles(File::isDirectory);
        for (File view : views == null ? new File[0] : views) {
            for (int page = 0; new File(view, "elements/" + page + ".json").isFile(); page++) {
                for (JsonNode element : mapper.readTree(new File(view, "elements/" + page + ".json")).path("elements")) {
                    String text = (element.path("title").asText() + " " + element.path("abstract").asText() + " "
                            + element.path("shortAbstract").asText()).toLowerCase(Locale.US);
                    if (!term.isEmpty() && text.contains(term) && ids.add(element.path("entityId").asText())) {
                        found.add(element);
                    }
                }
            }
        }
        String top = mapper.readTree(new File(publication.getPath() + ".json")).path("_links")
                .path("topLevelContentBrowsePage").path("entityName").asText();
        ObjectNode result = (ObjectNode) mapper.readTree(new File(publication, "view/" + top + ".json"));
        String self = path + (query == null ? "" : "?" + query);
        result.put("entityId", "urn:" + publication.getName() + ":search:" + term);
        result.put("entityName", term);
        result.put("title", term);
        ObjectNode links = (ObjectNode) result.get("_links");
        links.putObject("self").put("href", self);
        links.remove("elements");
        links.remove("findElement");
        ObjectNode embedded = result.putObject("_embedded");
        ObjectNode elements = embedded.putObject("elements");
        elements.put("totalNumberOfItems", found.size());
        elements.putObject("_links").putObject("self").put("href", self);
        elements.set("elements", found);
        ObjectNode layout = (ObjectNode) mapper.readTree(entityFile(links.path("layout").path("href").asText()));
        embedded.set("layout", layout);
        ArrayNode templates = embedded.putArray("cardTemplates");
        for (JsonNode template : layout.path("_links").path("cardTemplates")) {
            templates.add(mapper.readTree(entityFile(template.path("href").asText())));
        }
        send(exchange, 200, "application/vnd.adobe.search+json; version=2", mapper.writeValueAsBytes(result));
    }

    /** The file of the entity at a delivery href. */
    private File entityFile(String href) {
        return new File(_root, "edge" + href.replaceAll(";[^/?]*", "").replaceAll("\\?.*", "") + ".json");
    }

    /** The versioned media type of the entity at a delivery path. */
    static String entityMimeType(String path) {
        String[] segments = path.substring(1).split("/");
        if (segments.length <= 2) {
            return "application/vnd.adobe.publication+json; version=1";
        }
        String last = segments[segments.length - 1];
        if ("productIds".equals(last)) {
            return "application/vnd.adobe.productids+json; version=1";
        }
        if ("search".equals(segments[2])) {
            return segments.length > 4 ? "application/vnd.adobe.searchelements+json; version=2"
                    : "application/vnd.adobe.search+json; version=2";
        }
        switch (segments[2]) {
            case "view":
                return segments.length > 4 ? "application/vnd.adobe.viewelements+json; version=2"
                        : "application/vnd.adobe.view+json; version=2";
            case "article": return "application/vnd.adobe.article+json; version=2";
            case "layout": return "application/vnd.adobe.layout+json; version=1";
            case "banner": return "application/vnd.adobe.banner+json; version=1";
            case "dynamicbanner": return "application/vnd.adobe.dynamicbanner+json; version=1";
            case "cardtemplate": return "application/vnd.adobe.cardtemplate+json; version=1";
            default: return "application/json";
        }
    }

    /** A file of the content folder, with Last-Modified, If-Modified-Since and a self Link for manifests. */
    void file(HttpExchange exchange, String path, String type) throws IOException {
        File file = new File(_root, path);
        if (file.isDirectory()) {
            // a folder URL (the local content dev server's articles) is its index page
            file = new File(file, "index.html");
        }
        if (!file.isFile() || !file.getCanonicalPath().startsWith(_root.getCanonicalPath())) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        long modified = file.lastModified() / 1000 * 1000;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(modified)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (format.parse(since).getTime() >= modified) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
            } catch (java.text.ParseException e) {
                // an unreadable date asks for the whole file
            }
        }
        if (file.getName().equals("manifest.json")) {
            exchange.getResponseHeaders().set("Link", "<" + exchange.getRequestURI().getRawPath() + ">; rel=\"self\"");
        }
        send(exchange, 200, type != null ? type : contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".json")) return "application/json";
        if (lower.endsWith(".xml")) return "application/xml";
        if (lower.endsWith(".html") || lower.endsWith(".htm")) return "text/html";
        if (lower.endsWith(".js")) return "application/javascript";
        if (lower.endsWith(".css")) return "text/css";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        return "application/octet-stream";
    }

    File root() {
        return _root;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
