/*
 * Opens named preference files through an injectable singleton, so classes such as
 * PreferencesService need no Context of their own and tests can swap it.
 */
package br.com.galvidor.shelf.extra.utils;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Opens the application's named preference files.
 */
@Singleton
public class SharedPreferencesFactory {
    private final Context _context;

    @Inject
    public SharedPreferencesFactory(Context context) {
        _context = context;
    }

    /**
     * The name and mode go straight to Context.getSharedPreferences, so the same name always opens
     * the same file.
     */
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return _context.getSharedPreferences(name, mode);
    }
}
