/*
 * Glide URL model whose base GlideUrl holds the down-sampled URL, so that URL drives the primary
 * cache key. It also carries the content element the image belongs to and, optionally, the URL of
 * the full-size image.
 */
package br.com.galvidor.shelf.extra.glide;

import br.com.galvidor.shelf.extra.model.ContentElement;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

public class DpsGlideUrl extends GlideUrl {

    private final String _originalUrl;
    private final ContentElement _contentElement;

    public DpsGlideUrl(ContentElement contentElement, String downSampledUrl, String originalUrl) {
        super(downSampledUrl, Headers.DEFAULT);
        _contentElement = contentElement;
        _originalUrl = originalUrl;
    }

    public ContentElement getContentElement() {
        return _contentElement;
    }

    /**
     * Builds a throwaway GlideUrl so the original URL's key is computed exactly as GlideUrl
     * computes keys; returns null when no original URL was given.
     */
    public String getOriginalCacheKey() {
        String origCacheKey = null;
        if (_originalUrl != null) {
            GlideUrl origGlideUrl = new GlideUrl(_originalUrl, Headers.DEFAULT);
            origCacheKey = origGlideUrl.getCacheKey();
        }
        return origCacheKey;
    }
}
