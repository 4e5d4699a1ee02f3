package br.com.galvidor.shelf.extra.browseview.utils;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import br.com.galvidor.shelf.extra.model.ContentElement;

import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills the text of a card template field from its content element. A token is a field name in
 * braces, for example "{title}" or "By {author}"; the names are the content element's metadata
 * fields (entityName, title, shortTitle, abstract, shortAbstract, department, category, author,
 * authorUrl, advertiser, importance, keywords, availabilityDate, published). A field without a
 * value gives an empty string, and an unknown token is left as written.
 */
public class ReplacementTokenParser {

    /**
     * \w matches only letters, digits and underscore, so "{first name}" or "{}" is not a token and
     * stays as written.
     */
    private static final Pattern TOKEN = Pattern.compile("\\{(\\w+)\\}");

    public static String parseTokenString(String text, ContentElement<?> content, Context context) {
        if (text == null) {
            return "";
        }
        Matcher matcher = TOKEN.matcher(text);
        // appendReplacement here takes a StringBuffer.
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = getFieldValue(matcher.group(1), content, context);
            if (value == null) {
                // unknown token: keep it as written
                value = matcher.group();
            }
            // quoteReplacement makes $ and \ in a value literal; a title "$5 off" would otherwise
            // be read as a group reference and throw.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        // Appends the text after the last token, or all of it when there is none.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * @return the field's text, "" when the field has no value, or null when the name is no field
     */
    private static String getFieldValue(String name, ContentElement<?> content, Context context) {
        // Names are case-sensitive, so "{Title}" is unknown and left as written. content is read
        // only for a known name.
        switch (name) {
            case "entityName":
                return valueOf(content.getName());
            case "title":
                return valueOf(content.getTitle());
            case "shortTitle":
                return valueOf(content.getShortTitle());
            case "abstract":
                return valueOf(content.getAbstract());
            case "shortAbstract":
                return valueOf(content.getShortAbstract());
            case "department":
                return valueOf(content.getDepartment());
            case "category":
                return valueOf(content.getCategory());
            case "author":
                return valueOf(content.getAuthor());
            case "authorUrl":
                return valueOf(content.getAuthorUrl());
            case "advertiser":
                return valueOf(content.getAdvertiser());
            case "importance":
                return valueOf(content.getImportance());
            case "keywords":
                List<String> keywords = content.getKeywords();
                // ["news", "sport"] gives "news, sport"; null gives "".
                return keywords != null ? TextUtils.join(", ", keywords) : "";
            case "availabilityDate":
                return formatDate(content.getAvailabilityDate(), context);
            case "published":
                return formatDate(content.getPublished(), context);
            default:
                return null;
        }
    }

    private static String valueOf(String value) {
        return value != null ? value : "";
    }

    private static String formatDate(Date date, Context context) {
        // Medium date style of the context's locale, for example "Jan 5, 2015" in US English.
        return date != null ? DateFormat.getMediumDateFormat(context).format(date) : "";
    }
}
