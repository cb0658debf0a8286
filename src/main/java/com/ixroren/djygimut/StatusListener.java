/*
 * A single callback, keyed by file name, carrying the item's new state.
 */
package com.ixroren.djygimut;

/**
 * Told each time an item of an AudioCacheMap is given a state.
 */
public interface StatusListener
{
    void onStatusChanged(String fileName, CacheItem.ItemState state);
}
