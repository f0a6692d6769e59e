/*
 * Wraps OkHttpUtils for plain GET requests. One form runs asynchronously and reports through a
 * callback; the other blocks the calling thread and returns the body or null.
 */
package cn.wellalix.utils

import com.zhy.http.okhttp.OkHttpUtils
import com.zhy.http.okhttp.callback.Callback
import okhttp3.Call
import okhttp3.Response

object HttpUtils {

    /**
     * Async GET: f(0, body) on success, f(-1, "") on failure.
     */
    fun get(url: String, f: (code: Int, body: String) -> Unit) {
        get(url, object : Callback<String?>() {
            // Reads the whole body as text; a response with no body gives null, which onResponse
            // passes on as an empty string.
            override fun parseNetworkResponse(response: Response, id: Int): String? = response.body()?.string()
            override fun onError(call: Call, e: Exception, id: Int) = f(-1, "")
            override fun onResponse(response: String?, id: Int) = f(0, response ?: "")
        })
    }

    fun get(url: String, callback: Callback<*>) {
        OkHttpUtils.get().url(url).build().execute(callback)
    }

    /**
     * Blocking GET; null when the request fails or the status is not 2xx.
     */
    fun getCode(url: String?): String? {
        // Any exception, a network failure included, is printed and yields null, so a caller sees
        // every failure the same way.
        return try {
            val res = OkHttpUtils.get().url(url).build().execute()
            if (res.isSuccessful) res.body()?.string() else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
