package com.mivorio.dev614087.app1001809;

/**
 * Listens to a screen's audio cache while the cache service is bound.
 */
interface AudioCacheListener extends AudioCache.StatusListener {
}
