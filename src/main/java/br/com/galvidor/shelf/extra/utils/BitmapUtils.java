/*
 * Helpers that build bitmap decode options and estimate bitmap memory from the pixel format.
 */
package br.com.galvidor.shelf.extra.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {

   @Inject
   public BitmapUtils() {

   }

   /**
    * Reusing a bitmap through inBitmap needs a mutable result, hence inMutable; an inSampleSize of
    * 2 decodes at half the width and height.
    */
   public BitmapFactory.Options createOptionsToRecycle(final Bitmap bitmapToRecycle, final int inSampleSize) {
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inBitmap = bitmapToRecycle;
      options.inSampleSize = inSampleSize;
      options.inMutable = true;
      return options;
   }

   /**
    * Assumes ARGB_8888 at 4 bytes per pixel.
    */
   public int getEstimatedBitmapSizeInBytes(int width, int height) {
      return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
   }

   public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
      // Computed in int, so 1024 by 768 at 4 bytes gives 3,145,728, and products beyond
      // Integer.MAX_VALUE wrap.
      return width * height * getBytesPerPixel(config);
   }

   public int getBytesPerPixel(Bitmap.Config config) {
      int bytesPerPixel;
      // The SDK-limited ARGB_4444 test must come before the plain ARGB_4444 one. A null or any
      // other config throws IllegalArgumentException.
      if (config == Bitmap.Config.ARGB_8888) {
         bytesPerPixel = 4;
      } else if (config == Bitmap.Config.ARGB_4444 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
         // config is ARGB_4444 and API is < KITKAT
         bytesPerPixel = 2;
      } else if (config == Bitmap.Config.ARGB_4444) {
         // from KITKAT on, ARGB_4444 is stored as ARGB_8888
         bytesPerPixel = 4;
      } else if (config == Bitmap.Config.RGB_565) {
         bytesPerPixel = 2;
      } else if (config == Bitmap.Config.ALPHA_8) {
         bytesPerPixel = 1;
      } else {
         throw new IllegalArgumentException("Unsupported config: " + config);
      }
      return bytesPerPixel;
   }
}
