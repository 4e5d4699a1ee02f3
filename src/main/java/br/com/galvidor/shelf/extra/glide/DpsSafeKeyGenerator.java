/*
 * Turns Glide keys into hex SHA-256 names and remembers them in an LRU cache of up to 1000 keys.
 * The cache is locked only around get and put, so the hashing runs outside the lock.
 */
package br.com.galvidor.shelf.extra.glide;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Makes the disk cache file name of a Glide key: the hex SHA-256 of the key's disk cache bytes, the
 * same name Glide's own disk cache gives it.
 */
@Singleton
public class DpsSafeKeyGenerator {

    /**
     * Holds at most 1000 key-to-name entries; the least recently used ones are evicted first.
     */
    private final LruCache<Key, String> _safeKeys = new LruCache<Key, String>(1000);

    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(Key key) {
        String safeKey;
        // Two threads missing the same key may both hash it; the second put stores the same string
        // again.
        synchronized (_safeKeys) {
            safeKey = _safeKeys.get(key);
        }
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                // On this failure safeKey stays null, and null is what the caller gets back.
                DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "DpsSafeKeyGenerator: failed to hash key %s", key);
            }
            synchronized (_safeKeys) {
                _safeKeys.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
