// Stand-in for OkHttpUtils' PostFormBuilder: the params go as a url-encoded form body.
package com.zhy.http.okhttp.builder;

import java.util.Map;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * Has no addFile or addParams, so the body is always a url-encoded form.
 */
public class PostFormBuilder extends OkHttpRequestBuilder<PostFormBuilder> {
    private Map<String, String> params;

    public PostFormBuilder params(Map<String, String> params) { this.params = params; return this; }

    @Override
    protected void method(Request.Builder builder) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) for (Map.Entry<?, ?> e : params.entrySet()) form.add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        builder.post(form.build());
    }
}
