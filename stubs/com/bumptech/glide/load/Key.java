/*
 * Stands in for Glide's com.bumptech.glide.load.Key (Glide is not served from Maven Central): a
 * cache key that writes its identity into a digest. Only the members that the app calls are added
 * here.
 */
package com.bumptech.glide.load;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface Key {
    Charset CHARSET = Charset.forName("UTF-8");

    void updateDiskCacheKey(MessageDigest messageDigest);
}
