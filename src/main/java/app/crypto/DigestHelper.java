/*
 * Hashes salt followed by data with a caller-supplied digest, resetting it first so earlier input
 * does not leak into the result.
 */
package app.crypto;

import com.hierynomus.security.MessageDigest;

/**
 * Convenience helper for computing digest checksums.
 */
public abstract class DigestHelper {

    public static byte[] digest(MessageDigest messageDigest, byte[] salt, byte[] data) {
        messageDigest.reset();
        messageDigest.update(salt);
        messageDigest.update(data);
        return messageDigest.digest();
    }
}
