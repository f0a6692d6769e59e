/*
 * Holds the serializable result of an XHR call: state, status, response bodies, final URL and
 * headers.
 */
package cn.wellalix.page.web.c;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class XmlHttpItem implements Serializable {

    public int readyState;

    /**
     * Defaults to 200 and "OK", so an item whose status fields are never set reads as a success.
     */
    public int status = 200;

    public String statusText = "OK";

    // xhr返回的多维文档
    public String responseXML;

    // xhr返回的文本
    public String response;

    public String responseText;

    // xhr实际返回的最终url，因为可能发生了重定向
    public String finalUrl;

    // 返回头对象
    public Map<String, String> responseHeaders = new HashMap<>();

}
