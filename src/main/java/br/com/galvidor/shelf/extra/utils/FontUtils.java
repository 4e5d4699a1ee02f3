package br.com.galvidor.shelf.extra.utils;

import android.content.Context;
import android.graphics.Typeface;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Looks up fonts by name, first among the fonts shipped in the assets' "fonts" folder, then among
 * the system font families. Each Typeface is created once and kept.
 */
@Singleton
public class FontUtils {
    private static final String FONTS_FOLDER = "fonts";

    private final Context _context;
    private final Map<String, Typeface> _typefaces = new HashMap<String, Typeface>();

    @Inject
    public FontUtils(Context context) {
        _context = context;
    }

    /**
     * A font file matches when its name without extension equals fontName, so "Serif-Bold" finds
     * "fonts/Serif-Bold.ttf". A null name gives null, which leaves a view's default typeface.
     */
    public Typeface getFontFace(String fontName) {
        if (fontName == null) {
            return null;
        }

        // The lookup and the creation run under one lock, so two threads cannot create and store
        // different Typefaces for one name.
        synchronized (_typefaces) {
            Typeface typeface = _typefaces.get(fontName);
            if (typeface == null) {
                String assetPath = findFontAsset(fontName);
                // Without a matching asset the name is handed to Typeface.create as a system
                // family. That result is cached as well.
                typeface = assetPath != null ? Typeface.createFromAsset(_context.getAssets(), assetPath)
                                             : Typeface.create(fontName, Typeface.NORMAL);
                _typefaces.put(fontName, typeface);
            }
            return typeface;
        }
    }

    private String findFontAsset(String fontName) {
        try {
            String[] files = _context.getAssets().list(FONTS_FOLDER);
            if (files != null) {
                for (String file : files) {
                    // dot > 0 makes a name that starts with a dot, like ".hidden", compare whole.
                    // When several files share a base name, the first in list order wins.
                    int dot = file.lastIndexOf('.');
                    if ((dot > 0 ? file.substring(0, dot) : file).equals(fontName)) {
                        return FONTS_FOLDER + "/" + file;
                    }
                }
            }
        } catch (IOException e) {
            // A listing failure is not fatal; the name then goes to the system families.
            DpsLog.w(DpsLogCategory.UTILS, e, "Unable to list the font assets");
        }
        return null;
    }
}
