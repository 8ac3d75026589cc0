// Stand-in for the NoHttp library (not served by the registries): a request whose body is read as
// text, in the charset the response names (UTF-8 when it names none).
package com.yanzhenjie.nohttp.rest;

import com.yanzhenjie.nohttp.RequestMethod;

import java.io.IOException;

import okhttp3.ResponseBody;

public class StringRequest extends Request<String> {
    public StringRequest(String url, RequestMethod method) {
        super(url, method);
    }

    @Override
    protected String parse(ResponseBody body) throws IOException {
        return body.string();
    }
}
