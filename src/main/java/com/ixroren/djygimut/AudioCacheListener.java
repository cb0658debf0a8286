package com.ixroren.djygimut;

/**
 * Marks a component that owns an audio cache; AudioCacheService is the one that does.
 */
public interface AudioCacheListener
{
}
