/*
 * Turns a JSON array of article entries into ArticleDescriptor objects. parse drives the outer
 * array and calls parseArticle once per element. parseArticle takes id and rootPath from the
 * element itself and the rest from its nested metadata object, sending date fields through
 * _parseDate and keyword arrays through _parseStringArray. The injected JsonFactory must be set
 * before parse is called.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.ArticleDescriptor;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticlesJsonParser {

   @Inject
   JsonFactory _jsonFactory;

   @Inject
   public ArticlesJsonParser() {

   }

   /**
    * Returns null when the root token is not an array, an empty list for [], and otherwise one
    * descriptor per element. A single failing element aborts the whole call with IOException, so
    * no partial list is returned.
    */
   public ArrayList<ArticleDescriptor> parse(final InputStream in) throws IOException {
      ArrayList<ArticleDescriptor> articleDescriptors= new ArrayList<ArticleDescriptor>();

      final JsonParser jp = _jsonFactory.createParser(in);

      if(JsonToken.START_ARRAY != jp.nextToken()) {
         articleDescriptors = null;
      }

      else {
         // Each nextToken lands on an element's START_OBJECT, which is where parseArticle begins.
         while (jp.nextToken() != JsonToken.END_ARRAY) {
            // parseArticle logs the IOException and returns null when parsing failed part way.
            ArticleDescriptor articleDescriptor = parseArticle(jp);
            if (articleDescriptor == null) {
               throw new IOException("Article could not be parsed");
            }
            articleDescriptors.add(articleDescriptor);
         }
      }

      return articleDescriptors;
   }

   /**
    * Reads fields until the element's END_OBJECT. id and rootPath are taken directly, type is
    * ignored, and metadata is walked field by field.
    */
   private ArticleDescriptor parseArticle(JsonParser jp) {
      String fieldName ;
      ArticleDescriptor articleDescriptor = new ArticleDescriptor();
      try{

         while (JsonToken.END_OBJECT != jp.nextToken()) {
            fieldName = jp.getCurrentName();
            // Steps from the field name onto its value before the branches read it.
            jp.nextToken();

            if ("id".equals(fieldName)) {
               articleDescriptor.entityId = jp.getText();
            } else if ("type".equals(fieldName)) {
               // Nothing to do
            } else if ("rootPath".equals(fieldName)) {
               articleDescriptor.root = new File(jp.getText());
            } else if ("metadata".equals(fieldName)) {
               while (jp.nextToken() != JsonToken.END_OBJECT) {
                  fieldName = jp.getCurrentName();
                  jp.nextToken();
                  // getText gives "null" for a JSON null token, so the check below drops JSON
                  // nulls and the literal text "null" in any case alike, leaving the field at its
                  // previous value.
                  String value = jp.getText();
                  if(value==null||"null".equalsIgnoreCase(value))
                     continue;

                  if ("entityName".equals(fieldName)) {
                     articleDescriptor.name = value;
                  } else if ("title".equals(fieldName)) {
                     articleDescriptor.title = value;
                  } else if ("socialShareUrl".equals(fieldName)) {
                     articleDescriptor.socialShareUrl = value;
                  } else if ("modified".equals(fieldName)) {
                     // Unparseable text leaves the field unset.
                     articleDescriptor.modified = _parseDate(value);
                  } else if ("accessState".equals(fieldName)) {
                     articleDescriptor.accessState = value;
                  }

                  else if ("abstract".equals(fieldName)) {
                     articleDescriptor.longAbstract = value;
                  } else if ("hideFromBrowsePage".equals(fieldName)) {
                     // Boolean.valueOf yields true only for "true" ignoring case, so "yes" or "1"
                     // become false.
                     articleDescriptor.hideFromBrowsePage = Boolean.valueOf(value);
                  } else if ("availabilityDate".equals(fieldName)) {
                     articleDescriptor.availabilityDate = _parseDate(value);
                  }

                  else if ("isAd".equals(fieldName)) {
                     articleDescriptor.isAd = Boolean.valueOf(value);
                  } else if ("adType".equals(fieldName)) {
                     articleDescriptor.adType = value;
                  } else if ("shortTitle".equals(fieldName)) {
                     articleDescriptor.shortTitle = value;
                  } else if ("adCategory".equals(fieldName)) {
                     articleDescriptor.adCategory = value;
                  } else if ("category".equals(fieldName)) {
                     articleDescriptor.category = value;
                  }

                  else if ("version".equals(fieldName)) {
                     articleDescriptor.version = value;
                  } else if ("shortAbstract".equals(fieldName)) {
                     articleDescriptor.shortAbstract = value;
                  } else if ("authorUrl".equals(fieldName)) {
                     articleDescriptor.authorUrl = value;
                  } else if ("department".equals(fieldName)) {
                     articleDescriptor.department = value;
                  } else if ("advertiser".equals(fieldName)) {
                     articleDescriptor.advertiser = value;
                  }

                  else if ("articleText".equals(fieldName)) {
                     articleDescriptor.articleText = value;
                  } else if ("importance".equals(fieldName)) {
                     articleDescriptor.importance = value;
                  } else if ("published".equals(fieldName)) {
                     articleDescriptor.published = _parseDate(value);
                  } else if ("author".equals(fieldName)) {
                     articleDescriptor.author = value;
                  }

                  else if ("created".equals(fieldName)) {
                     articleDescriptor.created = _parseDate(value);
                  } else if ("keywords".equals(fieldName)) {
                     // The parser sits on the keywords START_ARRAY here, and the helper consumes
                     // through its END_ARRAY.
                     articleDescriptor.keywords = _parseStringArray(jp);
                  }

                  else {
                     // Unknown metadata keys are logged, and their value is skipped along with any
                     // nested array or object.
                     DpsLog.w(DpsLogCategory.PARSING, "Unrecognized field '%s'!", fieldName);
                     jp.skipChildren();
                  }
               }
            }
         }
      } catch (IOException e) {
         // Only IOException is caught. The partially filled descriptor is discarded.
         DpsLog.e(DpsLogCategory.PARSING, e, "ArticleJsonParser.parseArticle failed");
         return null;
      }
      return articleDescriptor;
   }

   /**
    * Tries the RFC 3339 parser first, then the legacy Date(String) parsing, and returns null when
    * both fail. An empty string returns null from the first step without reaching the second.
    */
   private static Date _parseDate(final String value) {
      try {
         return BaseXmlParser.parseDateString(value);
      } catch (ParseException e) {
         // Not RFC 3339; the older Date(String) formats are tried next.
      }
      try {
         return new Date(value);
      } catch (IllegalArgumentException e) {
         DpsLog.w(DpsLogCategory.PARSING, "Unparseable date '%s'!", value);
         return null;
      }
   }

   /**
    * Adds the text of every token up to the END_ARRAY without checking its type, so ["a","b"]
    * gives [a, b].
    */
   private static ArrayList<String> _parseStringArray(final JsonParser jp) throws IOException {
      final ArrayList<String> stringList = new ArrayList<String>();

      while (jp.nextToken() != JsonToken.END_ARRAY) {
         stringList.add(jp.getText());
      }
      return stringList;
   }
}
