/*
 * Glide cache key made of a string id and a signature key. equals, hashCode and the disk-cache
 * digest all use both parts, so two equal keys also feed identical bytes to the digest.
 */
package br.com.galvidor.shelf.extra.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DpsOriginalKey implements Key {

    private final String id;
    private final Key signature;

    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        }
        else if (o == null || getClass() != o.getClass()){
            result = false;
        }
        else {
            DpsOriginalKey that = (DpsOriginalKey) o;
            if (!id.equals(that.id)) {
                result = false;
            }
            else {
                result = signature.equals(that.signature);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        // The usual 31-multiplier mix, e.g. an id hash of 7 and a signature hash of 2 give 31 × 7
        // + 2 = 219.
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // The id's UTF-8 bytes go in first, then the signature's own contribution; swapping this
        // order changes the resulting digest.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
