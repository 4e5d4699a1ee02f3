/*
 * Hooks the OkHttp fetcher into Glide: the nested Factory builds a loader, and the loader answers
 * each GlideUrl request with a new DpsOkHttpFetcher.
 */
package br.com.galvidor.shelf.extra.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

/**
 * Maps a GlideUrl to a fetcher that downloads it through OkHttp; width and height are ignored.
 */
public class DpsOkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream> {

    /**
     * Holds no resources, so teardown has nothing to release; each build returns a new loader.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsOkHttpUrlLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        // A new fetcher per request, because each fetcher keeps its own call, body and stream.
        return new DpsOkHttpFetcher(model);
    }
}
