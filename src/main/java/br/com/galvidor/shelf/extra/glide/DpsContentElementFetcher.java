/*
 * Glide data fetcher that returns an image stream for a DpsGlideUrl, reading a file under a
 * collection's root directory when one exists and otherwise loading over the network. loadData
 * turns the URL's cache key into a file name with the injected DpsSafeKeyGenerator and tries that
 * name first. It then tries the name derived from the original URL, and finally falls back to a
 * DpsOkHttpFetcher. The stream or fetcher it opens is kept in a field so cleanup can release it.
 * The constructor injects itself through the application graph, so the generator is set before
 * loadData can run.
 */
package br.com.galvidor.shelf.extra.glide;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.FilteredCollection;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.signature.EmptySignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;

public class DpsContentElementFetcher implements DataFetcher<InputStream> {

    @Inject DpsSafeKeyGenerator _safeKeyGenerator;

    private final DpsGlideUrl _url;
    /**
     * Set by loadData to the source it opened, so cleanup can release and clear it afterwards.
     */
    private DpsOkHttpFetcher _okHttpFetcher = null;
    private FileInputStream _fileInputStream = null;

    public DpsContentElementFetcher(DpsGlideUrl url) {
        _url = url;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public InputStream loadData(Priority priority) throws Exception {
        // EmptySignature adds nothing to the digest, so the file name depends on the cache key
        // alone.
        DpsOriginalKey originalKey = new DpsOriginalKey(_url.getCacheKey(), EmptySignature.obtain());
        String safeKey = _safeKeyGenerator.getSafeKey(originalKey);
        ContentElement contentElement = _url.getContentElement();
        if (contentElement instanceof Collection) {
            File file = loadFromLocalStorage(contentElement, safeKey);
            // When no file exists under the down-sampled URL's key, retry with the original URL's
            // key, but only if the model has an original URL.
            if (file == null && _url.getOriginalCacheKey() != null) {
                DpsOriginalKey origOriginalKey = new DpsOriginalKey(_url.getOriginalCacheKey(), EmptySignature.obtain());
                String origSafeKey = _safeKeyGenerator.getSafeKey(origOriginalKey);
                file = loadFromLocalStorage(contentElement, origSafeKey);
            }
            if (file != null) {
                DpsLog.v(DpsLogCategory.PINNING, "DpsContentElementFetcher: contentElement is loaded from disk");
                _fileInputStream = new FileInputStream(file);
                return _fileInputStream;
            }
        }
        else {
            // Elements that are not a Collection are only logged; they still fall through to the
            // network fetch below.
            DpsLog.e(DpsLogCategory.PINNING, "DpsContentElementFetcher invalid contentElement type");
        }

        // Reached when the element is not a Collection or when neither key names an existing file.
        _okHttpFetcher = new DpsOkHttpFetcher(_url);
        return _okHttpFetcher.loadData(priority);
    }

    @Override
    public void cleanup() {
        if (_fileInputStream != null) {
            try {
                // A failure to close is ignored; the field is still cleared below so the stream is
                // not closed twice.
                _fileInputStream.close();
            } catch (IOException e) {
                // The empty catch is intentional.
            }
            _fileInputStream = null;
        }
        if (_okHttpFetcher != null) {
            _okHttpFetcher.cleanup();
            _okHttpFetcher = null;
        }
    }

    @Override
    public String getId() {
        // The down-sampled URL's cache key, not the original URL's, identifies this load.
        return _url.getCacheKey();
    }

    /**
     * Does not forward to the network fetcher; whatever was opened is released in cleanup.
     */
    @Override
    public void cancel() {
    }

    /**
     * Casts to FilteredCollection to read its root directory, and returns the file named by key
     * under that root, or null when no such file exists.
     */
    private File loadFromLocalStorage(ContentElement contentElement, String key) {
        File result = new File(((FilteredCollection) contentElement).getRoot(), key);
        if (!result.exists()) {
            result = null;
        }
        return result;
    }
}
