package com.ixroren.djygimut;

/**
 * One entry of an AudioCacheMap: where its download stands and whether its file is cached.
 */
public class CacheItem
{
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public ItemState state = ItemState.READY;
    public int progress;
    /**
     * True once the file has been downloaded into the cache directory.
     */
    public boolean cached;
    /**
     * The name of the file in the cache directory.
     */
    public String fileName = "";
    /**
     * Where the file is written while it downloads.
     */
    public String tempPath = "";

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
