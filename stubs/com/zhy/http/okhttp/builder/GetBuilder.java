// Stand-in for OkHttpUtils' GetBuilder.
package com.zhy.http.okhttp.builder;

import okhttp3.Request;

/**
 * Has no addParams, unlike the library.
 */
public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {
    @Override
    protected void method(Request.Builder builder) { builder.get(); }
}
