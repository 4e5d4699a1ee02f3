/*
 * Configures Glide with the default decode format and a size-capped disk cache, and registers two
 * loaders. Plain GlideUrl models go through DpsOkHttpUrlLoader and DpsGlideUrl models go through
 * DpsContentElementLoader. The cache directory is chosen lazily, when Glide asks the factory to
 * build the cache.
 */
package br.com.galvidor.shelf.extra.glide;

import android.content.Context;

import br.com.galvidor.shelf.extra.MainApplication;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;

import java.io.File;
import java.io.InputStream;

public class DpsGlideModule implements GlideModule {

    /**
     * 250 MiB: 250 × 1024 × 1024 = 262,144,000 bytes, well within int range.
     */
    private static final int DISK_CACHE_MAX_SIZE = 250 * 1024 * 1024;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.DEFAULT);
        builder.setDiskCache(new DiskCache.Factory() {

                @Override
                public DiskCache build() {
                    // getExternalCacheDir returns null when shared storage is unavailable, so the
                    // internal cache directory is the fallback.
                    File cacheDir = MainApplication.getAppContext().getExternalCacheDir();
                    if (cacheDir == null) {
                        cacheDir = MainApplication.getAppContext().getCacheDir();
                    }
                    File cacheLocation = new File(cacheDir, "DpsDiskCache");
                    // The mkdirs result is ignored; it is also false when the directory already
                    // exists.
                    cacheLocation.mkdirs();
                    return DpsDiskLruCacheWrapper.get(cacheLocation, DISK_CACHE_MAX_SIZE);
                }
            });
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        glide.register(GlideUrl.class, InputStream.class, new DpsOkHttpUrlLoader.Factory());
        // DpsGlideUrl is a GlideUrl subclass; this registration gives that exact class its own
        // loader factory.
        glide.register(DpsGlideUrl.class, InputStream.class, new DpsContentElementLoader.Factory());
    }
}
