// Stand-in for OkHttpUtils' RequestCall: runs the built request blocking (execute()) or async with a Callback.
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Only connTimeOut is offered, not the library's readTimeOut, writeTimeOut or cancel; each
 * callback gets id 0, and a non-2xx reply goes straight to onError.
 */
public class RequestCall {
    private final Request request;
    private long connTimeOut;

    public RequestCall(Request request) { this.request = request; }

    /** In milliseconds. */
    public RequestCall connTimeOut(long connTimeOut) { this.connTimeOut = connTimeOut; return this; }

    private Call call() {
        OkHttpClient c = OkHttpUtils.getOkHttpClient();
        if (connTimeOut > 0) c = c.newBuilder().connectTimeout(connTimeOut, TimeUnit.MILLISECONDS).build();
        return c.newCall(request);
    }

    public Response execute() throws IOException { return call().execute(); }

    public void execute(Callback<?> callback) { enqueue(callback); }

    private <T> void enqueue(Callback<T> cb) {
        Handler main = new Handler(Looper.getMainLooper());
        call().enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) { main.post(() -> cb.onError(call, e, 0)); }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response r = response) {
                    if (!r.isSuccessful()) throw new IOException("request failed, response code " + r.code());
                    T result = cb.parseNetworkResponse(r, 0);
                    main.post(() -> cb.onResponse(result, 0));
                } catch (Exception e) {
                    main.post(() -> cb.onError(call, e, 0));
                }
            }
        });
    }
}
