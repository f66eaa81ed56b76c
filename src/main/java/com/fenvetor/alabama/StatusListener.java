/*
 * A single callback, given the entry's file key and its new state.
 */
package com.fenvetor.alabama;

/**
 * Told by an AudioCacheMap each time the state of one of its entries is set.
 */
public interface StatusListener
{
	void onStatusChanged(String file, CacheItem.CacheState status);
}
