/*
 * Reads a manifest JSON document token by token with Jackson's streaming parser and builds a
 * ManifestJsonDescriptor. The top-level version and targetViewer fields become Version values.
 * Each object in the resources array under _links becomes a Resource keyed by href, and
 * symbolic-link resources are also listed as shared. Other fields are skipped, and unknown
 * top-level fields are logged. The JsonFactory field must be injected before parse is called.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;
import br.com.galvidor.shelf.extra.model.vo.Resource;
import br.com.galvidor.shelf.extra.utils.Version;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonParser {

    @Inject
    JsonFactory _jsonFactory;

    @Inject
    public ManifestJsonParser() {
        // Default constructor
    }

    /**
     * Example: {"version":"2.0","_links":{"resources":[{"href":"a.png","length":12}]}} sets
     * formatVersion from "2.0". It adds one Resource with href a.png, length 12, and null type and
     * md5.
     */
    public ManifestJsonDescriptor parse(InputStream in) throws IOException {
        ManifestJsonDescriptor manifestJsonDescriptor = new ManifestJsonDescriptor();
        JsonParser jp = _jsonFactory.createParser(in);
        // The root must be an object. The loop below ends at that object's closing brace.
        if (jp.nextToken() != JsonToken.START_OBJECT) {  // token for root object's opening brace
            throw new IOException("Manifest root is not a JSON object.");
        }
        // Each pass starts on a field name and then consumes its value token. Nested values are
        // either walked or skipped, so the loop resumes at the next field name or at the root's
        // closing brace.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            if ("version".equals(fieldName)) {
                manifestJsonDescriptor.formatVersion = Version.fromString(jp.getText());
            } else if ("targetViewer".equals(fieldName)) {
                manifestJsonDescriptor.targetViewerVersion = Version.fromString(jp.getText());
            } else if ("dateModified".equals(fieldName)) {
                // Not parsed.
            } else if ("_links".equals(fieldName)) {
                // Walks _links field by field. skipChildren passes over a nested object or array
                // and does nothing on other tokens, so a value other than resources is stepped
                // over either here or on the next pass.
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    fieldName = jp.getCurrentName();
                    if ("resources".equals(fieldName)) {
                        jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                        // Each array element is expected to be an object. Fields missing from it
                        // stay null, or 0 in the case of length.
                        while (jp.nextToken() != JsonToken.END_ARRAY) {
                            String href = null;
                            String type = null;
                            int length = 0;
                            String md5 = null;
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                                if ("href".equals(fieldName)) {
                                    href = jp.getText();
                                } else if ("type".equals(fieldName)) {
                                    type = jp.getText();
                                } else if ("length".equals(fieldName)) {
                                    length = jp.getIntValue();
                                } else if ("md5".equals(fieldName)) {
                                    md5 = jp.getText();
                                } else {
                                    // Unknown resource fields are skipped whole, including any
                                    // nested structures.
                                    jp.skipChildren();
                                }
                            }
                            Resource resource = new Resource(href, type, length, md5);
                            manifestJsonDescriptor.resources.put(href, resource);
                            // Symbolic links are collected as shared resources.
                            if ("application/vnd.adobe.symboliclink+json".equals(resource.type)) {
                                manifestJsonDescriptor.sharedResources.add(resource);
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                }
            } else {
                // Unknown fields are logged as warnings and skipped, so extra fields do not fail
                // the parse.
                DpsLog.w(DpsLogCategory.PARSING,
                        "Unrecognized entitlement response field '%s'.", fieldName);
                jp.skipChildren();
            }
        }
        return manifestJsonDescriptor;
    }
}
