/*
 * Decodes image files into bitmaps whose sides stay within a per-device limit, MAX_BITMAP_SIZE. It
 * chooses a power-of-two sample size from the file's bounds, which are read first without decoding
 * pixels. decodeFile works through the injected BitmapPool: at full size it decodes into a pooled
 * bitmap of matching dimensions, and when sampling is needed it decodes a new bitmap and lets the
 * pool reference-count it. The two methods that bypass the pool decode directly and then scale
 * with createScaledBitmap. Their out-of-memory errors are reported to the MemoryManager and leave
 * the bitmap null.
 */
package br.com.galvidor.shelf.extra.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import br.com.galvidor.shelf.extra.articlemodel.Asset;
import br.com.galvidor.shelf.extra.articlemodel.Dimension;
import br.com.galvidor.shelf.extra.articlemodel.Overlay;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.content.delegates.IContentLifecycle;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.BitmapUtils;
import br.com.galvidor.shelf.extra.utils.FileUtils;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The BitmapFactory class provides several methods for decoding images from various sources.
 * It uses the bitmap pool to optimize performance and reduce the memory footprint of decoding images.
 *
 * Consumers are required to reference count these Bitmaps in order to return them to the BitmapPool.
 */
@Singleton
public class BitmapFactory {

    /**
     * Computed once, when the class loads, from the screen size; every sample-size choice below
     * depends on it.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    @Inject
    public BitmapFactory(FileUtils fileUtils, BitmapUtils bitmapUtils, BitmapPool bitmapPool, MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Decodes an asset's file and returns the options with the decoded bitmap stored in inBitmap,
     * so a caller can pass them back to reuse that bitmap on the next decode. With null options it
     * starts fresh, using the smallest sample size that fits MAX_BITMAP_SIZE.
     */
    public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Overlay overlay, IContentLifecycle.LifecycleState lifecycleState, Asset asset, android.graphics.BitmapFactory.Options options) {
        if (null == options) {
            options = new android.graphics.BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = getMinimumInSampleSize(asset.size);
        } else if (null != options.inBitmap) {
            // Reuse is kept only for a full-size decode into a bitmap that exactly matches the
            // asset's size; otherwise the old bitmap is recycled and the sample size is
            // recomputed.
            if (options.inSampleSize != 1 || asset.size.width != options.inBitmap.getWidth() || asset.size.height != options.inBitmap.getHeight()) {
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
        }
        Bitmap decodedBitmap = null;
        String key = asset.uri.getPath();
        try {
            decodedBitmap = BitmapFactoryInstrumentation.decodeFile(key, options);
        }
        catch (OutOfMemoryError e) {
            _memoryManager.onOutOfMemory(overlay, lifecycleState);
        }
        // Null after a failed decode or an out-of-memory error, so callers must check inBitmap
        // before using it.
        options.inBitmap = decodedBitmap;
        return options;
    }

    /**
     * Fits the image inside requestedWidth × requestedHeight, keeping its aspect ratio. Both
     * values must be non-zero, since they divide the image dimensions.
     */
    public Bitmap decodeFileWithoutBitmapPool(File file, int requestedWidth, int requestedHeight) {
        String path = file.getAbsolutePath();
        Dimension dimensions = getDimensions(path);

        // Integer ratios round down, e.g. a 3000×2000 file requested at 800×600 gives 3 and 3.
        int wRatio = dimensions.width / requestedWidth;
        int hRatio = dimensions.height / requestedHeight;
        int minInSampleSize = getMinimumInSampleSize(dimensions);
        // Takes the larger of the two, so the result never falls below the size needed to fit
        // MAX_BITMAP_SIZE.
        int inSampleSize = Math.max(minInSampleSize, Math.max(wRatio, hRatio));

        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize = inSampleSize;

        Bitmap result = null;
        try {
            Bitmap decoded = BitmapFactoryInstrumentation.decodeFile(path, options);
            if (decoded == null) {
                return null;
            }
            int width = decoded.getWidth();
            int height = decoded.getHeight();
            float wScale = (float) requestedWidth / (float) width;
            float hScale = (float) requestedHeight / (float) height;

            // Scales by the smaller factor so that both sides fit, e.g. 1000×500 decoded for
            // 800×600 gives wScale 0.8 and hScale 1.2, so the else branch yields 800×400.
            if (wScale > hScale) {
                int processedWidth = (int) (width * hScale);
                result = createScaledBitmap(decoded, processedWidth, requestedHeight);
            }
            else {
                int processedHeight = (int) (height * wScale);
                result = createScaledBitmap(decoded, requestedWidth, processedHeight);
            }
            // The scaled copy is a new bitmap only when sizes differ; otherwise result is decoded
            // itself and is kept.
            if (result != decoded) {
                decoded.recycle();
            }
        } catch (OutOfMemoryError e) {
            // result is still null at this point, so the caller receives null.
            _memoryManager.onOutOfMemory(path , null);
        }
        return result;
    }

    /**
     * Returns src itself when its size already matches, which callers detect by identity.
     * Otherwise it draws src, filtered, into a new ARGB_8888 bitmap of the requested size and
     * leaves src for the caller to recycle.
     */
    public Bitmap createScaledBitmap(Bitmap src, int requestedWidth, int requestedHeight) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", requestedWidth, requestedHeight, srcWidth, srcHeight);

        if (requestedWidth != srcWidth || requestedHeight != srcHeight) {
            Bitmap scaledBmp = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
            Canvas targetCanvas = new Canvas();
            Paint targetPaint = new Paint();
            targetPaint.setFilterBitmap(true);
            targetCanvas.setBitmap(scaledBmp);
            targetCanvas.drawBitmap(src, null, new Rect(0, 0, requestedWidth, requestedHeight) , targetPaint);
            src = scaledBmp;
        }
        return src;
    }

    /**
     * This method retrieves an existing BitmapRef from the BitmapPool or creates a new one if
     * necessary. These Bitmaps should be released when they are no longer needed.
     */
    public RefCountedBitmap decodeFile(String path) {
        // Both the bounds read and the pixel decode use this normalized path.
        String cleanPath = _fileUtils.normalizeUnicodeInFilePath(path);
        Dimension dimensions = getDimensions(cleanPath);
        int inSampleSize = getMinimumInSampleSize(dimensions);
        // dimensions now hold the decoded size, e.g. 5000×3000 with a 2048 limit gets sample size
        // 4 and becomes 1250×750.
        dimensions = getScaledDimensions(dimensions, inSampleSize);

        RefCountedBitmap result;
        // Only full-size decodes reuse a pooled bitmap; a null from the pool leaves result null.
        if (inSampleSize == 1) {
            result = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
            if (null != result) {
                android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(result.getBitmap(), inSampleSize);
                Bitmap decoded = BitmapFactoryInstrumentation.decodeFile(cleanPath, options);
                // The decoder must have written into the pooled bitmap itself. A different or null
                // bitmap means reuse failed, so the pool reference is released and null is
                // returned.
                if (decoded != null && decoded == result.getBitmap()) {
                    result.setOptions(options);
                }
                else {
                    result.release();
                    result = null;
                }
            }
        }
        else {
            // Sampled decodes get a fresh bitmap, which the pool then wraps with a reference count
            // and these options.
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            Bitmap decoded = BitmapFactoryInstrumentation.decodeFile(cleanPath, options);
            result = _bitmapPool.refCountBitmap(decoded, options);
        }

        // A failed decode is only logged; the caller receives null and must check for it.
        if (result == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }

        return result;
    }

    public int getMinimumInSampleSize(Dimension dimension) {
        int result = 1;

        // Sides within the limit keep a sample size of 1.
        if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE) {
            int largestSideRatio;
            if (dimension.width > dimension.height) {
                largestSideRatio = (int) Math.ceil( dimension.width / (double) MAX_BITMAP_SIZE );
            }
            else {
                largestSideRatio = (int) Math.ceil( dimension.height / (double) MAX_BITMAP_SIZE );
            }

            // Rounds the longer side's ratio up to a power of two, e.g. 5000 px against 2048:
            // ceil(5000/2048) = 3, ceil(log2 3) = 2, giving 4.
            int power = (int) Math.ceil( Math.log(largestSideRatio) / Math.log(2) );
            result = (int) Math.pow(2, power);
        }

        return result;
    }

    /**
     * Integer division rounds down, e.g. 1001 px at sample size 2 gives 500. Sample size 1 returns
     * the same object, and values below 1 are rejected.
     */
    public Dimension getScaledDimensions(Dimension dimension, int sampleSize) {
        if (sampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        else if (sampleSize == 1) {
            return dimension;
        }

        return new Dimension(dimension.width / sampleSize, dimension.height / sampleSize);
    }

    /**
     * Makes a copy of the bitmap that the pool reference-counts as a PDF bitmap. If the pool
     * reports no room for that size and config, it drains the pool first. Null input gives null.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap pdfBitmap) {
        RefCountedPdfBitmap refBitmap = null;
        if (pdfBitmap != null) {
            if (!_bitmapPool.canCreateBitmap(pdfBitmap.getWidth(), pdfBitmap.getHeight(), pdfBitmap.getConfig())) {
                _bitmapPool.drain();
            }

            Bitmap bmpCopy = pdfBitmap.copy(pdfBitmap.getConfig(), pdfBitmap.isMutable());
            android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            refBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, options);
        }

        return refBitmap;
    }

    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    private Dimension getDimensions(String path) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
        // filled.
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(path, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    private static int getMaxBitmapSize() {
        // Rounds the larger screen side up to a supported size: 2048 or 4096.
        // Larger screens are not supported and are capped at 4096.

        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // For example, a 1080×1920 screen gives 1920, which becomes 2048, and a 2560×1600 screen
        // gives 2560, which becomes 4096.
        int screenSize = Math.max(metrics.widthPixels, metrics.heightPixels);

        if (screenSize <= 2048) {
            screenSize = 2048;
        }
        else if (screenSize > 2048 && screenSize <= 4096) {
            screenSize = 4096;
        }
        else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", screenSize);
            screenSize = 4096;
        }

        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", screenSize);

        return screenSize;
    }
}
