package com.rentanix.adlib.auil.cache.memory.impl;

import android.graphics.Bitmap;

import com.rentanix.adlib.auil.cache.memory.BaseMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Memory cache with {@linkplain java.lang.ref.WeakReference weak references} to bitmaps.
 */
public class WeakMemoryCache extends BaseMemoryCache {

    @Override
    protected Reference<Bitmap> createReference(Bitmap value) {
        // A weak reference lets the collector reclaim the bitmap once nothing else holds it
        // strongly, so entries can vanish at any collection.
        return new WeakReference<Bitmap>(value);
    }
}
