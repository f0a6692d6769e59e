// Stand-in for OkHttpUtils' request builder base: url and headers, then build() gives a RequestCall.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;
import java.util.Map;
import okhttp3.Request;

/**
 * Lacks the library's id, tag and addHeader, so callbacks always get id 0 (see RequestCall).
 */
public abstract class OkHttpRequestBuilder<B extends OkHttpRequestBuilder<B>> {
    protected String url;
    protected Map<String, String> headers;

    @SuppressWarnings("unchecked")
    public B url(String url) { this.url = url; return (B) this; }

    @SuppressWarnings("unchecked")
    public B headers(Map<String, String> headers) { this.headers = headers; return (B) this; }

    protected abstract void method(Request.Builder builder);

    public RequestCall build() {
        Request.Builder b = new Request.Builder().url(url);
        if (headers != null) for (Map.Entry<?, ?> e : headers.entrySet()) b.addHeader(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        method(b);
        return new RequestCall(b.build());
    }
}
