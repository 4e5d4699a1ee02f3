/*
 * Keeps the injected Android Context in one shared instance and defines no behavior beyond storing
 * it.
 */
package br.com.galvidor.shelf.extra.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils {
   private Context _context;

   @Inject
   public AssetUtils(final Context context) {
      _context = context;
   }
}
