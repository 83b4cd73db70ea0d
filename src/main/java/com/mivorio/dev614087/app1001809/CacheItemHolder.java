package com.mivorio.dev614087.app1001809;

/**
 * Holds a screen's pending cache entry while the cache service is bound.
 */
class CacheItemHolder {
}
