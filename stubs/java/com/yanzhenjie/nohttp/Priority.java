// Stand-in for the NoHttp library (not served by the registries): a request's place in the queue;
// a RequestQueue takes HIGH requests before DEFAULT ones, each in the order they were added.
package com.yanzhenjie.nohttp;

/**
 * Only two constants here; NoHttp's Priority also has LOWEST and HIGHEST.
 */
public enum Priority {
    DEFAULT, HIGH
}
