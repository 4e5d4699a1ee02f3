/*
 * Reads a JSON permission response into MasterAccount objects, each with its permission strings
 * and PreflightPublication list. The public method opens a Jackson streaming parser on the stream
 * and passes it to a chain of private readers. Each reader consumes one nested structure and
 * leaves the parser on that structure's closing token, so the caller's loop continues from there.
 * Entities are built through the injected EntityFactory, and both injected fields must be set
 * before any parse call.
 */
package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.model.preflight.PreflightPublication;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AmasParser {

   @Inject
   JsonFactory _jsonFactory;
   @Inject
   EntityFactory _entityFactory;

   @Inject
   public AmasParser() {

   }

   /**
    * Returns an empty list when the root object's first field is not "masters", and a list rather
    * than null on every successful parse. Jackson syntax errors are logged and rethrown as
    * IOException carrying the parser's message.
    */
   public ArrayList<MasterAccount> parsePermissionResponse(final InputStream response) throws IOException {
      ArrayList<MasterAccount> result = null;

      JsonParser jp = null;
      try {
         jp = _jsonFactory.createParser(response);
         // Moves onto the root START_OBJECT, which is where the helper expects to start.
         jp.nextToken();

         result = _parsePermissionResponse(jp);

         jp.close();
      }
      catch (JsonParseException e) {
         DpsLog.d(DpsLogCategory.PARSING, e);
         throw new IOException("Json parsing error : " + e.getMessage());
      }
      finally {
         // The finally block closes the parser on every path, including when parsing throws, and
         // swallows any close error there.
         if (null != jp) {
            try {
               jp.close();
            }
            catch (final IOException ex) {
               // ignore
            }
         }
      }

      return result;
   }

   /**
    * Only the first field of the root object is examined, and any root fields after that array are
    * not read. For example {"masters":[{"id":"a","title":"T","permissions":["read"]}]} yields one
    * account with permissions [read] and null publications.
    */
   private ArrayList<MasterAccount> _parsePermissionResponse(final JsonParser jp) throws IOException {
      final ArrayList<MasterAccount> result = new ArrayList<MasterAccount>();

      String fieldName;

      jp.nextToken();
      if ("masters".equals(jp.getText())) {
         jp.nextToken();

         while (jp.nextToken() != JsonToken.END_ARRAY) {
            String id = null, title = null;
            ArrayList<PreflightPublication> publications = null;
            ArrayList<String> permissions = null;

            while (jp.nextToken() != JsonToken.END_OBJECT) {
               final JsonToken currentToken = jp.getCurrentToken();

               if (currentToken == JsonToken.FIELD_NAME) {
                  fieldName = jp.getCurrentName();
                  // Steps onto the value, so the branches below read or skip the value and not the
                  // name; skipChildren on a scalar leaves the parser where it is.
                  jp.nextToken();

                  if ("id".equals(fieldName)) {
                     id = jp.getText();
                  }
                  else if ("title".equals(fieldName)) {
                     title = jp.getText();
                  }
                  else if ("permissions".equals(fieldName)) {
                     permissions = _parsePermissions(jp);
                  }
                  else if ("publications".equals(fieldName)) {
                     publications = _parsePublications(jp);
                  }
                  else {
                     jp.skipChildren();
                  }
               }
               else if (currentToken == JsonToken.START_ARRAY) {
                  jp.skipChildren();
               }
               else if (currentToken == JsonToken.START_OBJECT) {
                  jp.skipChildren();
               }
            }

            // Entries without both id and title are dropped; absent permissions or publications
            // reach the factory as null.
            if (id != null && title != null) {
               result.add(_entityFactory.createMasterAccount(id, title, permissions, publications));
            }

         }
      }

      return result;
   }

   /**
    * Starts on the publications START_ARRAY and returns after consuming its END_ARRAY, reading
    * each element with the same field loop as a master plus name and _links.
    */
   private ArrayList<PreflightPublication> _parsePublications(final JsonParser jp) throws IOException {
      final ArrayList<PreflightPublication> result = new ArrayList<PreflightPublication>();

      String fieldName;

      while (jp.nextToken() != JsonToken.END_ARRAY) {
         String id = null, title = null, name = null;
         ArrayList<String> permissions = null;
         Map<String, String> links = null;

         while (jp.nextToken() != JsonToken.END_OBJECT) {
            final JsonToken currentToken = jp.getCurrentToken();

            if (currentToken == JsonToken.FIELD_NAME) {
               fieldName = jp.getCurrentName();
               jp.nextToken();

               if ("id".equals(fieldName)) {
                  id = jp.getText();
               }
               else if ("title".equals(fieldName)) {
                  title = jp.getText();
               }
               else if ("name".equals(fieldName)) {
                  name = jp.getText();
               }
               else if ("permissions".equals(fieldName)) {
                  permissions = _parsePermissions(jp);
               }
               else if ("_links".equals(fieldName)) {
                  links = _parseLinks(jp);
               }
               else {
                  jp.skipChildren();
               }
            }
            else if (currentToken == JsonToken.START_ARRAY) {
               jp.skipChildren();
            }
            else if (currentToken == JsonToken.START_OBJECT) {
               jp.skipChildren();
            }
         }

         if (id != null && title != null) {
            // Only the href of the link named "producer" is passed on; a missing _links object or
            // producer entry gives null.
            result.add(_entityFactory.createPreflightPublication(id, title, name,
                  links != null ? links.get("producer") : null, permissions));
         }

      }

      return result;
   }

   /**
    * For example "_links":{"producer":{"href":"u"}} gives {producer=u}. Links without an href are
    * omitted, and a repeated link name keeps its last href.
    */
   private Map<String, String> _parseLinks(final JsonParser jp) throws IOException {
      final Map<String, String> result = new HashMap<String, String>();
      String fieldName;

      while (jp.nextToken() != JsonToken.END_OBJECT) {
         final String linkName = jp.getCurrentName();
         String linkUrl = null;
         // Moves onto the link's START_OBJECT so the inner loop reads its fields.
         jp.nextToken();

         while (jp.nextToken() != JsonToken.END_OBJECT) {
            fieldName = jp.getCurrentName();
            jp.nextToken();

            if ("href".equals(fieldName)) {
               linkUrl = jp.getText();
            }
            else {
               jp.skipChildren();
            }
         }

         if (linkUrl != null) {
            result.put(linkName, linkUrl);
         }
      }

      return result;
   }

   /**
    * Collects the string elements of the current array up to its END_ARRAY and passes over
    * numbers, booleans and nulls, so ["a",1,"b"] gives [a, b].
    */
   private ArrayList<String> _parsePermissions(final JsonParser jp) throws IOException {
      final ArrayList<String> result = new ArrayList<String>();

      while (jp.nextToken() != JsonToken.END_ARRAY) {
         final JsonToken currentToken = jp.getCurrentToken();

         if (currentToken == JsonToken.VALUE_STRING) {
             result.add(jp.getValueAsString());
          }
      }

      return result;
   }
}
