// Stand-in for the NoHttp library (not served by the registries): how a request uses the disk cache.
// DEFAULT follows the HTTP cache headers; ONLY_REQUEST_NETWORK never reads the cache (the answer may
// be stored); NONE_CACHE_REQUEST_NETWORK neither reads nor stores.
package com.yanzhenjie.nohttp.rest;

/**
 * NoHttp's CacheMode has further modes, such as ONLY_READ_CACHE, which this stub leaves out.
 */
public enum CacheMode {
    DEFAULT, ONLY_REQUEST_NETWORK, NONE_CACHE_REQUEST_NETWORK
}
