/*
 * Glide model loader that maps each DpsGlideUrl to a new DpsContentElementFetcher; its Factory
 * builds a fresh, stateless loader on each call, so teardown has nothing to release.
 */
package br.com.galvidor.shelf.extra.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import java.io.InputStream;

public class DpsContentElementLoader implements ModelLoader<DpsGlideUrl, InputStream> {

    public static class Factory implements ModelLoaderFactory<DpsGlideUrl, InputStream> {

        @Override
        public ModelLoader<DpsGlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
            return new DpsContentElementLoader();
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(DpsGlideUrl model, int width, int height) {
        // Width and height are ignored; the fetcher picks its file or URL from the model's keys
        // alone.
        return new DpsContentElementFetcher(model);
    }
}
