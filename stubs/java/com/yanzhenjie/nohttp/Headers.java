// Stand-in for the NoHttp library (not served by the registries): the response headers as callers
// read them (the HTTP status code; 0 when no response arrived).
package com.yanzhenjie.nohttp;

public class Headers {
    private final int responseCode;

    public Headers(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
