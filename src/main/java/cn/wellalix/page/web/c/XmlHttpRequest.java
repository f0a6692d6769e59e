package cn.wellalix.page.web.c;

import java.util.Map;

public class XmlHttpRequest {
    // 请求方式，post/get
    public String method;

    // url地址
    public String url;

    /**
     * 请求头，对象。 例如:{"content-type": "application/json", "p1": "p1"}
     */
    public Map<String, String> headers;

    // 请求超时时间
    public long timeout;

    // 发送的参数
    public String data;

    /**
     * Both callbacks do nothing here; override them to receive results.
     */
    public void onload(String results) {

    }

    public void ontimeout()
    {

    }
}
