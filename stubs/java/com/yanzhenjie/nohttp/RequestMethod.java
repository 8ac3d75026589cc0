// Stand-in for the NoHttp library (not served by the registries): the HTTP method of a request
// (the app only sends GET).
package com.yanzhenjie.nohttp;

/**
 * NoHttp's RequestMethod also has POST, PUT, DELETE and other methods; this stub has GET alone.
 */
public enum RequestMethod {
    GET
}
