package com.rentanix.adlib.auil.cache.disc.naming;

/**
 * Names image file as hashcode of image URI
 *
 */
public class HashCodeFileNameGenerator implements FileNameGenerator {

    @Override
    public String generate(String imageUri) {
        // Distinct URIs can share a hash code and then map to one file name; the name may start
        // with a minus sign.
        return String.valueOf(imageUri.hashCode());
    }
}
