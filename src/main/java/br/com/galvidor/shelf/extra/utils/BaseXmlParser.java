/*
 * Static helpers shared by XmlPullParser-based readers, plus a shared parser for RFC 3339 date
 * text.
 */
package br.com.galvidor.shelf.extra.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BaseXmlParser {
   /**
    * One instance serves all threads, so parseDateString holds its lock around every use. The
    * override turns a trailing Z into GMT and drops the colon of a trailing offset, so +05:30
    * becomes +0530, which the Z pattern accepts.
    */
   private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
        public Date parse(final String string, ParsePosition pos) {
            // Java's SimpleDateFormat cannot parse RFC 3339, but we can handle it rather easily
            if (string.endsWith("Z")) {
                // RFC 3339 'Zulu' times are a synonym for UTC, which Java does know how to handle
                return super.parse(string.substring(0, string.length() - 1) + "GMT", pos);
            } else {
                // Java cannot handle the colon in the timezone offset,
                // so just remove it and parse
                return super.parse(string.replaceFirst(":(?=[0-9]{2}$)",""), pos);
            }
        }
    };

   protected static XmlPullParser createParser(final InputStream in) throws XmlPullParserException {
      final XmlPullParser parser = PullParserFactory.getInstance().buildParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(in, null);
      return parser;
   }

   /**
    * Advances one event. For text it returns the text and moves on to the next tag; otherwise it
    * returns null and leaves the parser on that event, such as the END_TAG of an empty element.
    */
   protected static String readXmlText(final XmlPullParser parser) throws XmlPullParserException, IOException {
      String result = null;
      if (parser.next() == XmlPullParser.TEXT) {
         result = parser.getText();
         parser.nextTag();
      }
      return result;
   }

   protected static String readXmlTextNoFail(final XmlPullParser parser) throws XmlPullParserException, IOException {
      String result = readXmlText(parser);
      if (result == null) {
         result = "";
      }

      return result;
   }

   /**
    * Must be called on a START_TAG. depth counts open tags and the method returns after the
    * matching END_TAG, so for <a><b/></a> depth goes 1, 2, 1, 0.
    */
   protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
      int depth = 1;
      while (depth != 0) {
          switch (parser.next()) {
          case XmlPullParser.END_TAG:
              depth--;
              break;
          case XmlPullParser.START_TAG:
              depth++;
              break;
          }
      }
  }

   /**
    * Null or empty input returns null; other text that the format cannot read throws
    * ParseException.
    */
   public static Date parseDateString(final String dateString) throws ParseException {
      Date parsedDate = null;
      if(dateString != null && !dateString.isEmpty()) {
         synchronized (_dateParser) {
            parsedDate = _dateParser.parse(dateString);
         }
      }
      return parsedDate;
   }
}
