// Stand-in for the entitlement service: sign in (native, or through its web sign-in page), tokens,
// entitlements, offers, receipts, content visibility and metered previews, computed from
// content/entitlement/service.json (the users, their passwords and the products each owns, the
// offers, the store orders it can verify, the metering quota) and from the accessState and
// productIds of the entities in the content folder. A store receipt is verified only against the
// store orders listed there, so it grants only what the data grants. Not part of the app.

package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Entitlements {

    private static final Pattern PROTECTED_MANIFEST = Pattern.compile("/publication/([^/]+)/article/([^/]+)/manifest\\.xml");

    /** Articles counted against the metered previews ("appId:entityId:period"), by viewer. */
    private static final Map<String, Set<String>> CONSUMED = new HashMap<String, Set<String>>();

    /** Devices signed in through the web sign-in page: user name by uuid, until they sign out. */
    private static final Map<String, String> WEB_SIGN_INS = new HashMap<String, String>();

    /** Store orders whose receipt a user handed in: user name by purchase token. */
    private static final Map<String, String> REDEEMED = new HashMap<String, String>();

    static void handle(ContentServer server, HttpExchange exchange, String path, String query) throws IOException {
        Map<String, Object> data = service(server.root());
        Map<String, List<String>> params = parseQuery(query);
        String body = "POST".equals(exchange.getRequestMethod()) ? server.posts.get("/entitlement" + path) : null;
        String token = first(params, "authToken");
        Map<String, Object> user = token == null ? null : userByToken(data, token);

        if (path.equals("/SignInWithCredentials")) {
            Map<String, Object> found = userByCredentials(data, element(body, "emailAddress"), element(body, "password"));
            if (found == null) {
                reply(exchange, 404, "InvalidCredentials", "", "");
            } else {
                reply(exchange, 200, null, "", "<authToken>" + escape(token(found)) + "</authToken>");
            }
        } else if (path.equals("/projectInfo")) {
            String type = String.valueOf(data.get("authentication"));
            String inner = "native".equals(type) ? "<serviceUrl>" + escape(server.base() + "/entitlement") + "</serviceUrl>"
                    : "web".equals(type) ? "<webAuthenticationUrl>" + escape(server.base()
                    + "/entitlement/webSignIn{?uuid,bundleId,bundleVersion,redirectUrl}") + "</webAuthenticationUrl>" : "";
            Map<String, Object> webUser;
            synchronized (WEB_SIGN_INS) {
                webUser = userByName(data, WEB_SIGN_INS.get(first(params, "uuid")));
            }
            // The token of the user this device signed in through the web sign-in page
            reply(exchange, 200, null, "", "<authentication type=\"" + escape(type) + "\">" + inner + "</authentication>"
                    + (webUser == null ? "" : "<authToken>" + escape(token(webUser)) + "</authToken>"));
        } else if (path.equals("/webSignIn")) {
            webSignIn(exchange, data, params, body);
        } else if (path.equals("/signOut")) {
            synchronized (WEB_SIGN_INS) {
                WEB_SIGN_INS.remove(first(params, "uuid"));
            }
            reply(exchange, 200, null, "", "");
        } else if (token != null && user == null) {
            // Every other request with a token this service did not give out
            reply(exchange, 401, "InvalidToken", "", "");
        } else if (path.equals("/refreshToken")) {
            if (user == null) {
                reply(exchange, 401, "InvalidToken", "", "");
            } else {
                reply(exchange, 200, null, "", "<authToken>" + escape(token) + "</authToken>");
            }
        } else if (path.equals("/entitlements")) {
            StringBuilder inner = new StringBuilder();
            for (String productId : list(params, "productId")) {
                if (owns(user, productId)) {
                    inner.append(entitlement(user, productId, number(data.get("entitlementDuration"))));
                }
            }
            reply(exchange, 200, null, "", inner.toString());
        } else if (path.equals("/offers")) {
            StringBuilder inner = new StringBuilder();
            List<String> requested = list(params, "productId");
            for (Object item : list(data.get("offers"))) {
                Map<String, Object> offer = map(item);
                String id = String.valueOf(offer.get("id"));
                if (requested.contains(id) && !owns(user, id)) {
                    inner.append("<offer id=\"").append(escape(id)).append("\" price=\"").append(escape(String.valueOf(offer.get("price"))))
                            .append("\"><label>").append(escape(String.valueOf(offer.get("label"))))
                            .append("</label><description>").append(escape(String.valueOf(offer.get("description"))))
                            .append("</description></offer>");
                }
            }
            reply(exchange, 200, null, "", inner.toString());
        } else if (path.equals("/receipt")) {
            // A receipt of a store order the data lists grants its product to the user who hands it in
            // first; otherwise only a product the user already owns is accepted.
            Matcher matcher = Pattern.compile("<receipt productId=\"([^\"]*)\"").matcher(body == null ? "" : body);
            String productId = matcher.find() ? unescape(matcher.group(1)) : null;
            Matcher purchaseToken = Pattern.compile("\"purchaseToken\"\\s*:\\s*\"([^\"]*)\"").matcher(String.valueOf(element(body, "purchaseData")));
            for (Object item : list(data.get("storeOrders"))) {
                Map<String, Object> order = map(item);
                if (user != null && order.get("productId").equals(productId) && order.get("signature").equals(element(body, "signature"))
                        && purchaseToken.find(0) && order.get("purchaseToken").equals(purchaseToken.group(1))) {
                    synchronized (REDEEMED) {
                        if (REDEEMED.putIfAbsent(purchaseToken.group(1), String.valueOf(user.get("name"))) == null) {
                            list(user.get("products")).add(productId);
                        }
                    }
                }
            }
            if (productId != null && owns(user, productId)) {
                reply(exchange, 200, null, "", "");
            } else {
                reply(exchange, 402, "PurchaseNotVerified", "", "");
            }
        } else if (path.equals("/contentVisibility")) {
            StringBuilder inner = new StringBuilder();
            Matcher matcher = Pattern.compile("<content id=\"([^\"]*)\"").matcher(body == null ? "" : body);
            while (matcher.find()) {
                String id = unescape(matcher.group(1));
                inner.append("<content id=\"").append(escape(id)).append("\" visible=\"")
                        .append(mayAccess(server.root(), id, user)).append("\"/>");
            }
            String hash = user == null ? String.format("%040d", 0) : digest("SHA-1", user.get("name") + ":" + user.get("password"));
            reply(exchange, 200, null, " timestamp=\"" + System.currentTimeMillis() / 1000 + "\" duration=\"3600\" hash=\"" + hash + "\"",
                    inner.toString());
        } else if (path.equals("/articlePreview")) {
            articlePreview(server.root(), exchange, data, params, user);
        } else {
            ContentServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * Whether a delivery request may have the file at path: the manifest.xml of a PROTECTED article
     * needs the signed access ticket of an entitlement to one of its products.
     */
    static boolean mayDeliver(File root, HttpExchange exchange, String path) throws IOException {
        Matcher matcher = PROTECTED_MANIFEST.matcher(path);
        if (!matcher.matches()) {
            return true;
        }
        Map<String, Object> article = entity(root, "urn:" + matcher.group(1) + ":article:" + matcher.group(2));
        if (article == null || !"protected".equalsIgnoreCase(String.valueOf(article.get("accessState")))) {
            return true;
        }
        String ticketHeader = exchange.getRequestHeaders().getFirst("x-es-ticket");
        String signature = exchange.getRequestHeaders().getFirst("x-es-signature");
        if (ticketHeader == null || signature == null) {
            return false;
        }
        String ticket;
        try {
            ticket = new String(Base64.getDecoder().decode(ticketHeader), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // productId;user;timeStamp;duration
        String[] parts = ticket.split(";");
        if (parts.length != 4) {
            return false;
        }
        Map<String, Object> user = null;
        for (Object item : list(service(root).get("users"))) {
            if (parts[1].equals(map(item).get("name"))) {
                user = map(item);
            }
        }
        try {
            return user != null && owns(user, parts[0]) && list(article.get("productIds")).contains(parts[0])
                    && signature.equals(digest("SHA-256", ticket + ";" + user.get("password")))
                    && System.currentTimeMillis() - Long.parseLong(parts[2]) <= Long.parseLong(parts[3]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void articlePreview(File root, HttpExchange exchange, Map<String, Object> data,
                                       Map<String, List<String>> params, Map<String, Object> user) throws IOException {
        Map<String, Object> metering = data.get("metering") == null ? null : map(data.get("metering"));
        if (metering == null) {
            reply(exchange, 200, null, " enabled=\"false\"", "");
            return;
        }
        int threshold = (int) number(metering.get("threshold"));
        YearMonth month = YearMonth.now(ZoneOffset.UTC);
        String viewer = user != null ? "user:" + user.get("name") : "uuid:" + first(params, "uuid");
        String appId = first(params, "appId");
        String articleId = first(params, "articleId");
        StringBuilder inner = new StringBuilder();
        int remaining;
        synchronized (CONSUMED) {
            Set<String> consumed = CONSUMED.get(viewer);
            if (consumed == null) {
                consumed = new HashSet<String>();
                CONSUMED.put(viewer, consumed);
            }
            List<String> current = new ArrayList<String>();
            for (String entry : consumed) {
                if (entry.endsWith(":" + month)) {
                    current.add(entry);
                }
            }
            remaining = Math.max(0, threshold - current.size());
            if ("POST".equals(exchange.getRequestMethod()) && articleId != null && remaining > 0) {
                // Only a METERED article the viewer holds no product of counts.
                String entry = appId + ":" + articleId + ":" + month;
                Map<String, Object> article = entity(root, articleId);
                if (article != null && "metered".equalsIgnoreCase(String.valueOf(article.get("accessState")))
                        && !ownsAny(user, list(article.get("productIds"))) && !current.contains(entry)) {
                    consumed.add(entry);
                    current.add(entry);
                    remaining--;
                }
            }
            Collections.sort(current);
            for (String entry : current) {
                inner.append("<consumed>").append(escape(entry)).append("</consumed>");
            }
        }
        long nextPeriodStart = month.plusMonths(1).atDay(1).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        reply(exchange, 200, null, " enabled=\"true\" period=\"" + escape(String.valueOf(metering.get("period")))
                + "\" threshold=\"" + threshold + "\" nextPeriodStart=\"" + nextPeriodStart
                + "\" remainingPreviews=\"" + remaining + "\"", inner.toString());
    }

    private static String entitlement(Map<String, Object> user, String productId, double duration) {
        long timeStamp = System.currentTimeMillis();
        String ticket = productId + ";" + user.get("name") + ";" + timeStamp + ";" + (long) duration;
        return "<entitlement productId=\"" + escape(productId) + "\" subscriberId=\"" + escape(String.valueOf(user.get("name")))
                + "\" subscriberType=\"publication\" timeStamp=\"" + timeStamp + "\" duration=\"" + (long) duration
                + "\" signingKeyId=\"users\"><source>account</source><accessTicket>" + escape(ticket)
                + "</accessTicket><signature>" + digest("SHA-256", ticket + ";" + user.get("password")) + "</signature></entitlement>";
    }

    /** An entity may be seen unless it is PROTECTED and the user owns none of its products. */
    private static boolean mayAccess(File root, String entityId, Map<String, Object> user) throws IOException {
        Map<String, Object> entity = entity(root, entityId);
        if (entity == null) {
            return false;
        }
        return !"protected".equalsIgnoreCase(String.valueOf(entity.get("accessState")))
                || ownsAny(user, list(entity.get("productIds")));
    }

    /** The entity JSON of "urn:{pub}:{type}:{name}" in the content folder, or null. */
    private static Map<String, Object> entity(File root, String entityId) throws IOException {
        String[] parts = entityId.split(":");
        if (parts.length != 4 || !parts[0].equals("urn") || entityId.contains("..") || entityId.contains("/")) {
            return null;
        }
        String path = "edge/publication/" + parts[1] + "/" + parts[2].toLowerCase() + "/" + parts[3] + ".json";
        return new File(root, path).isFile() ? map(readJson(root, path)) : null;
    }

    /**
     * The web sign-in page that the web authentication URL names, and the answer to its form: the
     * browser is sent to the redirect URL template, expanded with an error code for wrong
     * credentials; right ones sign the device (uuid) in.
     */
    private static void webSignIn(HttpExchange exchange, Map<String, Object> data, Map<String, List<String>> params, String body)
            throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            String page = "<!DOCTYPE html><html><body><form method=\"post\"><input type=\"email\" name=\"emailAddress\">"
                    + "<input type=\"password\" name=\"password\"><button type=\"submit\">Sign In</button></form></body></html>";
            ContentServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, List<String>> form = parseQuery(body);
        Map<String, Object> user = userByCredentials(data, first(form, "emailAddress"), first(form, "password"));
        Map<String, String> values = new HashMap<String, String>();
        if (user == null) {
            values.put("errorCode", "error");
            values.put("errorMessage", "Invalid e-mail address or password");
        } else {
            synchronized (WEB_SIGN_INS) {
                WEB_SIGN_INS.put(first(params, "uuid"), String.valueOf(user.get("name")));
            }
        }
        // {?name,...} expressions of the template, as a query of the values given
        Matcher matcher = Pattern.compile("\\{\\?([^}]*)\\}").matcher(String.valueOf(first(params, "redirectUrl")));
        StringBuffer location = new StringBuffer();
        while (matcher.find()) {
            StringBuilder query = new StringBuilder();
            for (String name : matcher.group(1).split(",")) {
                if (values.containsKey(name)) {
                    query.append(query.length() == 0 ? '?' : '&').append(name).append('=')
                            .append(URLEncoder.encode(values.get(name), "UTF-8").replace("+", "%20"));
                }
            }
            matcher.appendReplacement(location, Matcher.quoteReplacement(query.toString()));
        }
        matcher.appendTail(location);
        exchange.getResponseHeaders().set("Location", location.toString());
        ContentServer.send(exchange, 302, "text/plain", new byte[0]);
    }

    private static Map<String, Object> userByName(Map<String, Object> data, String name) {
        for (Object item : list(data.get("users"))) {
            if (map(item).get("name").equals(name)) {
                return map(item);
            }
        }
        return null;
    }

    private static Map<String, Object> userByCredentials(Map<String, Object> data, String name, String password) {
        for (Object item : list(data.get("users"))) {
            Map<String, Object> user = map(item);
            if (name != null && password != null && name.equals(user.get("name")) && password.equals(user.get("password"))) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, Object> userByToken(Map<String, Object> data, String token) {
        for (Object item : list(data.get("users"))) {
            if (token.equals(token(map(item)))) {
                return map(item);
            }
        }
        return null;
    }

    /** A user's token: derived from the credentials, so it stays valid across server restarts. */
    private static String token(Map<String, Object> user) {
        return digest("SHA-256", "token:" + user.get("name") + ":" + user.get("password"));
    }

    private static boolean owns(Map<String, Object> user, String productId) {
        return user != null && list(user.get("products")).contains(productId);
    }

    private static boolean ownsAny(Map<String, Object> user, List<Object> productIds) {
        for (Object productId : productIds) {
            if (owns(user, String.valueOf(productId))) {
                return true;
            }
        }
        return false;
    }

    //
    // Requests and answers
    //

    private static void reply(HttpExchange exchange, int code, String errorCode, String attributes, String inner) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result httpResponseCode=\"" + code + "\""
                + (errorCode != null ? " errorCode=\"" + errorCode + "\"" : "") + attributes + ">" + inner + "</result>";
        ContentServer.send(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, List<String>> parseQuery(String query) throws IOException {
        Map<String, List<String>> params = new HashMap<String, List<String>>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!params.containsKey(name)) {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static List<String> list(Map<String, List<String>> params, String name) {
        return params.containsKey(name) ? params.get(name) : Collections.<String>emptyList();
    }

    /** The text of the first element of that name in an XML body, or null. */
    private static String element(String xml, String name) {
        Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml == null ? "" : xml);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String digest(String algorithm, String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    //
    // A small JSON reader: objects, arrays, strings, numbers, true, false, null
    //

    /** service.json, each user's products with those of the store orders the user redeemed. */
    private static Map<String, Object> service(File root) throws IOException {
        Map<String, Object> data = map(readJson(root, "entitlement/service.json"));
        for (Object item : list(data.get("storeOrders"))) {
            String name;
            synchronized (REDEEMED) {
                name = REDEEMED.get(map(item).get("purchaseToken"));
            }
            Map<String, Object> user = userByName(data, name);
            if (user != null) {
                list(user.get("products")).add(map(item).get("productId"));
            }
        }
        return data;
    }

    private static Object readJson(File root, String path) throws IOException {
        String text = new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
        int[] pos = { 0 };
        return value(text, pos);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new HashMap<String, Object>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return value instanceof List ? (List<Object>) value : new ArrayList<Object>();
    }

    private static double number(Object value) {
        return value instanceof Double ? (Double) value : 0;
    }

    private static Object value(String text, int[] pos) {
        skip(text, pos);
        char c = text.charAt(pos[0]);
        if (c == '{') {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            pos[0]++;
            for (skip(text, pos); text.charAt(pos[0]) != '}'; skip(text, pos)) {
                String key = (String) value(text, pos);
                skip(text, pos);
                pos[0]++; // ':'
                result.put(key, value(text, pos));
                skip(text, pos);
                if (text.charAt(pos[0]) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return result;
        } else if (c == '[') {
            List<Object> result = new ArrayList<Object>();
            pos[0]++;
            for (skip(text, pos); text.charAt(pos[0]) != ']'; skip(text, pos)) {
                result.add(value(text, pos));
                skip(text, pos);
                if (text.charAt(pos[0]) == ',') {
                    pos[0]++;
                }
            }
            pos[0]++;
            return result;
        } else if (c == '"') {
            StringBuilder result = new StringBuilder();
            for (pos[0]++; text.charAt(pos[0]) != '"'; pos[0]++) {
                char d = text.charAt(pos[0]);
                if (d == '\\') {
                    d = text.charAt(++pos[0]);
                    if (d == 'u') {
                        d = (char) Integer.parseInt(text.substring(pos[0] + 1, pos[0] + 5), 16);
                        pos[0] += 4;
                    } else if (d == 'n') {
                        d = '\n';
                    } else if (d == 't') {
                        d = '\t';
                    }
                }
                result.append(d);
            }
            pos[0]++;
            return result.toString();
        }
        int start = pos[0];
        while (pos[0] < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        String word = text.substring(start, pos[0]);
        return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
                : word.equals("null") ? null : (Object) Double.valueOf(word);
    }

    private static void skip(String text, int[] pos) {
        while (pos[0] < text.length() && Character.isWhitespace(text.charAt(pos[0]))) {
            pos[0]++;
        }
    }
}
