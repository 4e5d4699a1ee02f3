package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.model.enums.EntityType;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import dagger.Lazy;

/**
 * Builds the requests the app sends to its services and the URLs they use.
 */
@Singleton
public class HttpUtils {
    /**
     * Group 1 is the text between the braces; an expression cannot contain '}'.
     */
    private static final Pattern TEMPLATE_EXPRESSION = Pattern.compile("\\{([^}]*)\\}");
    private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~";
    private static final String RESERVED = ":/?#[]@!$&'()*+,;=";
    private static final String GET_ENTITY_TEMPLATE = "/publication/{publicationId}/{entityType}/{entityName}?deviceSegment={deviceSegment}";

    @Inject OkHttpClient _httpClient;
    /**
     * Lazy, because SettingsService itself is built with this class.
     */
    @Inject Lazy<SettingsService> _settingsService;

    /**
     * Volatile, because it is set on one thread and read by whichever thread builds a request.
     */
    private volatile boolean _isPreview = false;

    @Inject
    public HttpUtils() {
    }

    public OkHttpClient getHttpClient() {
        return _httpClient;
    }

    /**
     * Set from the settings at start. Unpublished (preview) content changes at any time, so its
     * requests ask every cache on the way for a fresh answer.
     */
    public void setIsPreview(boolean isPreview) {
        _isPreview = isPreview;
    }

    public Request.Builder createRequestBuilder() {
        Request.Builder builder = new Request.Builder();
        if (_isPreview) {
            builder.header("Cache-Control", "no-cache");
        }
        return builder;
    }

    /**
     * Asks for the given versioned media type.
     */
    public Request addMimeType(Request request, String mimeType) {
        // newBuilder leaves the original request unchanged, and header replaces any Accept already
        // set.
        return request.newBuilder().header("Accept", mimeType).build();
    }

    /**
     * lastModified is an HTTP date, as the server sent it in Last-Modified.
     */
    public Request addIfModifiedSince(Request request, String lastModified) {
        return request.newBuilder().header("If-Modified-Since", lastModified).build();
    }

    /**
     * True when the response's Content-Type is the given media type with at least its parameters,
     * e.g. "application/vnd.adobe.view+json; version=2" is matched by "application/vnd.adobe.view+json;version=2;
     * charset=utf-8" but not by "application/vnd.adobe.view+json; version=1".
     */
    public boolean isContentTypeValid(Response response, String mimeType) {
        String contentType = response.header("Content-Type");
        // A missing Content-Type is never valid. Case, spaces and parameter order are ignored, and
        // extra parameters such as charset are allowed.
        return contentType != null && mediaTypeParts(contentType).containsAll(mediaTypeParts(mimeType));
    }

    /**
     * The href of an entity by type and name, e.g. "/publication/pub/article/name?deviceSegment=phone_android".
     */
    public String createGetEntityHref(EntityType type, String entityName, String deviceSegment) {
        Map<String, String> vars = new HashMap<String, String>();
        vars.put("publicationId", _settingsService.get().getProjectId());
        // Locale.US keeps the lowercasing the same under every device locale, e.g. a Turkish one.
        vars.put("entityType", type.toEdsIdString().toLowerCase(Locale.US));
        vars.put("entityName", entityName);
        vars.put("deviceSegment", deviceSegment);
        return expandTemplates(GET_ENTITY_TEMPLATE, vars);
    }

    /**
     * Asks the delivery service to embed the entity's children in its answer.
     */
    public String includeEmbedAllParam(String href) {
        // "/a?x=1" gives "/a?x=1&embed=all" and "/a" gives "/a?embed=all".
        return href + (href.indexOf('?') >= 0 ? "&" : "?") + "embed=all";
    }

    /**
     * "a=1&b=2" with names and values percent-encoded; a parameter without a value is just "a".
     */
    public String encodeUrlParameters(List<NameValuePair> parameters) {
        StringBuilder result = new StringBuilder();
        for (NameValuePair parameter : parameters) {
            if (result.length() > 0) {
                result.append('&');
            }
            result.append(encode(parameter.getName(), false));
            // A null value writes the name alone, while an empty value gives "a=".
            if (parameter.getValue() != null) {
                result.append('=').append(encode(parameter.getValue(), false));
            }
        }
        return result.toString();
    }

    /**
     * Expands a URI template (RFC 6570): {var}, {+var}, {#var}, {.var}, {/var}, {;var}, {?var}
     * and {&var}, each with a comma-separated variable list. Variables missing from vars are
     * left out.
     */
    public String expandTemplates(String template, Map<String, String> vars) {
        Matcher matcher = TEMPLATE_EXPRESSION.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement is needed because expanded values may hold '$' or '\', which
            // appendReplacement would otherwise read as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(expandExpression(matcher.group(1), vars)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String expandExpression(String expression, Map<String, String> vars) {
        // An empty expression "{}" has no operator and is looked up as the variable "".
        char operator = expression.isEmpty() ? 0 : expression.charAt(0);
        String first = "";
        String separator = ",";
        boolean named = false;
        boolean allowReserved = false;
        switch (operator) {
            case '+': allowReserved = true; break;
            case '#': first = "#"; allowReserved = true; break;
            case '.': first = "."; separator = "."; break;
            case '/': first = "/"; separator = "/"; break;
            case ';': first = ";"; separator = ";"; named = true; break;
            case '?': first = "?"; separator = "&"; named = true; break;
            case '&': first = "&"; separator = "&"; named = true; break;
            // Any other first character is part of the first variable name, so nothing is cut off
            // below.
            default: operator = 0;
        }

        StringBuilder result = new StringBuilder();
        boolean isFirst = true;
        // For example "{?a,b}" with a=1 and b=2 gives "?a=1&b=2", and "{/a,b}" gives "/1/2".
        for (String name : (operator == 0 ? expression : expression.substring(1)).split(",")) {
            // Value modifiers (":3", "*") change nothing for plain string values.
            name = name.replaceAll("[:*].*$", "");
            String value = vars.get(name);
            // A missing variable adds no separator. When all are missing, the expression expands
            // to "" without its prefix.
            if (value == null) {
                continue;
            }
            result.append(isFirst ? first : separator);
            isFirst = false;
            if (named) {
                result.append(name);
                // Only ';' drops the '=' for an empty value, giving ";name"; '?' and '&' give
                // "name=".
                if (value.isEmpty() && operator == ';') {
                    continue;
                }
                result.append('=');
            }
            result.append(encode(value, allowReserved));
        }
        return result.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of everything but unreserved characters, and with
     * allowReserved also keeps reserved characters and existing %XX escapes.
     */
    private static String encode(String value, boolean allowReserved) {
        StringBuilder result = new StringBuilder();
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xff maps the bytes of non-ASCII characters to 128..255. These are in
            // neither set, so they are always encoded, e.g. "é" gives "%C3%A9".
            char c = (char) (bytes[i] & 0xff);
            if (UNRESERVED.indexOf(c) >= 0 || (allowReserved && (RESERVED.indexOf(c) >= 0 || isEscape(bytes, i)))) {
                result.append(c);
            } else {
                // Locale.US and %02X give two upper-case hex digits for every byte.
                result.append(String.format(Locale.US, "%%%02X", (int) c));
            }
        }
        return result.toString();
    }

    private static boolean isEscape(byte[] bytes, int i) {
        // Two hex digits must follow the '%'. Only the '%' is tested here, since the digits
        // themselves are unreserved and kept anyway.
        return bytes[i] == '%' && i + 2 < bytes.length
                && Character.digit(bytes[i + 1], 16) >= 0 && Character.digit(bytes[i + 2], 16) >= 0;
    }

    private static Set<String> mediaTypeParts(String mediaType) {
        Set<String> parts = new HashSet<String>();
        // Each part is lowercased and stripped of spaces, so "A; b=1" and "a;b=1" give the same
        // set.
        for (String part : mediaType.toLowerCase(Locale.US).split(";")) {
            parts.add(part.replace(" ", ""));
        }
        return parts;
    }
}
