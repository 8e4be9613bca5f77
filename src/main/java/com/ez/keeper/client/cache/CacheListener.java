package com.ez.keeper.client.cache;

/**
 * A listener wait for cache change event.
 */
public interface CacheListener {

   void onCacheChanged(CacheEvent e);

}
