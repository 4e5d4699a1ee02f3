/*
 * Wraps ManifestJsonParser so that any failure while reading a manifest JSON stream is logged and
 * rethrown as ArticleReaderException. A non-null stream is closed whether parsing succeeds or
 * fails.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.ManifestJsonDescriptor;

import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ManifestJsonReader {
    @Inject
    ManifestJsonParser _manifestJsonParser;

    @Inject
    public ManifestJsonReader() {
        // Default constructor
    }

    public ManifestJsonDescriptor readManifestJson(InputStream inManifestJson)
            throws ArticleReaderException {

        ManifestJsonDescriptor manifestJson;
        try {
            manifestJson = _manifestJsonParser.parse(inManifestJson);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.PARSING, e, "Failed to read article manifest json");
            throw new ArticleReaderException(e);
        } finally {
            if (null != inManifestJson) {
                try {
                    // A failure to close is ignored, so it cannot replace the parsed result or the
                    // exception already thrown.
                    inManifestJson.close();
                } catch (Exception e) {}
            }
        }
        return manifestJson;
    }
}
