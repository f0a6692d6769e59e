package cn.nr19.u;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Url 操作类
 */
public class UUrl {


    /**
     * 获取url的类型 这个是用于下载用的 不一定跟文件后缀一样
     * @param url url
     * @return 协议
     */
    public static String getType(String url){
        if (J.empty(url)){
            return "";
        }
        String type;
        type = UText.Left(url,":");
        if (type.contains("/") || type.contains("?") || type.contains("=") || type.contains(".")){
            type = "";
        }
        return type;
    }
    /**
     * 获取域名
     */
    public static String getDomainName(String url) {
        String domain    = UText.eq(url,"[^|\\.|/][0-9a-zA-Z-]+(\\.(com|cn|net|org))?\\.[a-zA-Z]{1,10}(/|$|\\^|:)");
        if (J.empty(domain)){
            return "";
        }
        domain = domain.replace("/","").replace("^","").replace(":","");
        if (domain.length() > 1 && (domain.substring(0,1).equals("^") || domain.substring(0,1).equals("*")) ){
            domain = "";
        }
        return domain;
    }


    /**
     * 获取url一级域名
     */
    public static String getSonDomain(String url) {
        if (J.empty(url)) {
            return "";
        }
        if(url.contains("://")){
            url = UText.Right(url,"://");
        }
        if(url.contains("/")){
            url = UText.Left(url,"/");
        }
        if (url.contains(":")) {
            url = UText.Left(url,":");
        }
           return url;
    }

    public static String getFileName(String url) {
        if (J.empty(url)) {
            return null;
        }
        String name;
        if(url.contains("?")){
            name = UText.Left(url,"?");
        }else{
            name = url;
        }
        name = UText.Right2(name,"/");
        return name;
    }
    public static String getUrlPv(String url){
        int position = url.indexOf(":",9);
        if (position == -1){
            position = url.indexOf("/",9);
        }
        if (position == -1){
            return null;
        }
        return url.substring(position);
    }
    public static String getUrlHost(String url){
        String n = UText.Right(url,"://");
        String x = UText.Left(n,"/");
        if (!J.empty2(x)){
            return x;
        }
        return n;
    }
    /**
     * 获取url文件后缀
     */
    public static String getFileExt(String url) {

        if (url == null) {
            return null;
        }
        String name;
        if(url.contains("?")){
            name = UText.Left2(url,"?");
        }else{
            name = url;
        }
        name = UText.Right2(name,".");
        if (J.empty(name) || name.contains(".") || name.contains("/")){
         name = "";
        }
        return name;
    }

    public static String getWebsiteUrl(String url) {
        if (url == null) {
            return null;
        }
        int n = url.indexOf("/",8); // 清除https://共8个字符
        if (n == -1) {
            return url;
        }else{
            return url.substring(0,n);
        }
    }
    public static boolean open(Context m, String url) throws Exception {
       if (url == null || url.length() < 5){
           return false;
       }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // startActivity throws ActivityNotFoundException when no installed app handles the URI;
        // open passes that on, while open2 prints it and returns false.
        m.startActivity(intent);
        return true;
    }
    public static boolean open2(Context m, String url) {
        try {
            return open(m,url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 截取播放器的电影地址
     * @param url 原路径
     */
    public static String delPlayerUrl(String url){
        int ls = url.indexOf("?");
        if (ls == -1){
            return decodeUrl(url);
        }else{
            int htStart = url.indexOf("=http",ls);
            if (htStart != -1){
                return delPlayerUrl(url.substring(htStart + 1));
            }else{
                return decodeUrl(url);
            }
        }
    }
    private  static String decodeUrl(String url){
        try {
            return URLDecoder.decode(url,"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
    /**
     * 从代码中寻找m3u8或其它方式的正则地址
     */
    public static List<String> getVideoUrlReg(String content,String http){
        String decoded = URLDecoderString(content);
        // A non-null http is itself the regex over the decoded text. Otherwise the raw content
        // must contain one of five media extensions before the decoded text is scanned for http(s)
        // links ending in one of them with no second 'http' in the path; null means no extension
        // was found.
        if (http != null){
            return UText.eqs1(decoded,http);

        }else{
            String[] HZ = new String[]{".m3u8",".mp4",".flv",".mky",".wmv"};
            for (int i = 0; i < HZ.length; i++) {
                if (content.contains(HZ[i])){
                    return UText.eqs1(decoded,"https?://[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]+){1}(\\:[0-9]+)*/((?!http).)*\\.((m3u8)|(mp4)|(flv)|(mky)|(wmv))");
                }
            }
        }
        return null;
    }





    /**
     * URLEncoding字符编码
     */
    public static String getURLEncoderString(final String url) {
        String result = "";
        if (url == null) {
            return "";
        }
        try {
            result = java.net.URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * URLDecode字符解码
     */
    public static String URLDecoderString(final String url) {
        // Null gives "", and text that does not decode, such as a lone "%", is returned as it is.
        String result = "";
        if (url == null) {
            return "";
        }
        try {
            result = java.net.URLDecoder.decode(url, "UTF-8");
        }catch (Exception e){
            result = url;
        }
        return result;
    }

    /**
     * 从url中提取出正则表示的域名
     */
    public static String getHostRex(final String url) {
        return  UText.reg(url,"[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+\\.?");

    }

    public static boolean isUrl(String url){
        if (url == null)return false;
        url = url.trim();
        boolean validate = url.matches("^(\\w+://)?([-\\w]+\\.)+[a-zA-Z]{1,5}(:[0-9]{1,6})?(/.*)*$");
        if(validate){
            return validate;
        }
        if(url.matches("^((https?)|(rtmp)|(rtsp)|(file))://.*$")){
            return true;
        }
        validate = url.matches("^(\\w+://)?([0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{1,4})?(/.*)*$");
        if (validate){
            // 校验ip是否为000.000.000.000格式

            // 提取IP部分
            String ipStr = UText.eq(url,"([0-9]{1,3}\\.){3}[0-9]{1,3}");
            String[] ips = ipStr.split("[.]");
            for (String x:ips) {
                if (x.length() > 1){
                    // 判断ip00.000.000.000
                    String sx = x.substring(0,1);
                    if (sx.equals("0")){
                        return false;
                    }
                }
                int ix = UText.toInt(x);
                if (ix > 255){
                    return false;
                }



            }
        }
        return validate;
    }
    public static boolean isIP(String url){
        // 排除非网站 path 例如 aaa/bbb.ccc
        String[] a2 = {"/",":","^","\\*"};
        for (String x:a2) {
            if (url.contains(x)){
                return false;
            }
        }

        boolean validate = url.matches("^(\\w+://)?([0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{1,4})?(/.*)*$");
        if (validate){
            // 校验ip是否为000.000.000.000格式
            // 提取IP部分
            String ipStr = UText.eq(url,"([0-9]{1,3}\\.){3}[0-9]{1,3}");
            String[] ips = ipStr.split("[.]");
            for (String x:ips) {
                if (x.length() > 1){
                    // 判断ip00.000.000.000
                    String sx = x.substring(0,1);
                    if (sx.equals("0")){
                        return false;
                    }
                }
                int ix = UText.toInt(x);
                if (ix > 255){
                    return false;
                }
            }
        }
        return  validate;
    }

    /**
     * 根据当前地址 获取一个全新地址
     */
    public static String newUrl(String html) {
        return newUrl(html,null);
    }
    public static String newUrl(String html,String thisUrl) {
        if (J.empty(html)) {
            return html;
        }
        if (html.startsWith("#")){
            return html;
        }
        // 原理是是否含有 . / 等符号
        String[] a2 = {".","\\","/",":"};
        boolean valid = false;
        for (String x:a2) {
            valid = html.contains(x);
            if(valid)break;
        }
        if (!valid){
            return html;
        }

        if(thisUrl != null){
            String nowType = UUrl.getType(thisUrl);
            if(J.empty(nowType)){
                // thisUrl无类型时
                thisUrl = "http://"+thisUrl;
            }
        }
        String type = UText.Left(html,"://");
        if(J.empty(type)){
            type = UText.Left(html,":?");
        }
        if (type == null || type.isEmpty()) {
            if(html.length() > 1 && html.substring(0, 2).equals("//")){
                if(thisUrl == null){
                    html = "http:" + html;
                }else{
                    html = UText.Left(thisUrl,"//")+html;
                }
            }else if (html.substring(0, 1).equals("/")) { // 以斜杠/开头
                if (thisUrl != null) {
                   html = UText.Left(thisUrl,9,"/")+html;
                }
            } else {
                if (thisUrl == null) {
                    html = "http://" + html;
                } else { // 拼接到当前地址尾部
                    int sh = thisUrl.lastIndexOf("/");
                    if(sh == thisUrl.length() -1){
                        html = thisUrl + html;
                    }else if(sh < 8){ // 当前地址不含斜杠/。可能为地址，也可能为一个文件
                        html = thisUrl + "/" + html;
                    }else{
                        // 判断斜杠后是否为文件名
                        boolean isWenDir = thisUrl.indexOf(".",sh) == -1;
                        // A query after the last slash means the part before it is a file, not a folder.
                        boolean chu = thisUrl.indexOf("?",sh) == -1;
                        if(isWenDir && chu){
                            html = thisUrl + "/" + html;
                        }else{
                            // 尾部是文件 截取到文件前
                            html = thisUrl.substring(0,sh)+"/"+html;
                        }
                    }
                }
            }
        }
        // Backslash-escaped slashes, as found in JSON or script text, are unescaped in the result.
        return html.replace("\\/","/");
    }


    /**
     * URL编码
     * @param url url
     * @param type gbk 或 utf-8
     * @return value
     */
    public static String encodeUrl(String url,String type){
        // An unknown charset throws inside the try and the input is returned unencoded.
        if (J.empty(type) || J.empty(url)){
            return url;
        }
        try {
            url = URLEncoder.encode(url,type);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * 解码地址
     * @param url 地址
     * @param type 编码
     * @return 结果
     */
    public static String dncodeUrl(String url,String type){
        if (J.empty(url)){
            return url;
        }
        try {
            url = URLDecoder.decode(url,type);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return url;
    }
    public static boolean isVideoHz(String lx){
        if (J.empty(lx)){
            return false;
        }
        String[] HZ = new String[]{"m3u8","flac","mp4","3gp","flv","wmv","av1","avi","qqBFdownload","ts","mp3","wav","mov","m4a","ogg","flac","mky","navi","mpeg","mpeg1","mpeg2","mpeg4","mpg","rm","rmvb","rmvp","mkv","f4v"};
        for (String x:HZ) {
            // Each entry must match the whole argument case-insensitively, so it has to be a bare
            // extension: 'MP4' matches, '.mp4' does not.
            if (lx.matches("^(?i)"+x+"$")){
                return true;
            }
        }
        return false;
    }
    public static boolean isM3U8(String lx){
        if (J.empty(lx)){
            return false;
        }
        return lx.matches("^(?i)m3u8$");
    }
    public static boolean isMusic(String lx){
        if (J.empty(lx)){
            return false;
        }
        String[] HZ = new String[]{"flac","mp3","m4a"};
        for (String x:HZ) {
            if (lx.matches("^(?i)"+x+"$")){
                return true;
            }
        }
        return false;
    }
    public static boolean isVideo(String lx){
        if (isVideoQZ(getType(lx))){
            return true;
        }
        if (isVideoHz(getFileExt(lx))){
            return true;
        }
        return false;
    }
    public static boolean isVideoQZ(String lx){
        if (J.empty(lx)){
            return false;
        }
        String[] PROTOCOL = new String[]{"p2p","tvbus","p3p","p7p","p9p","rtsp","rtmp","rtp","rtcp","mms","hls"};
        for (String x:PROTOCOL) {
            if (lx.matches("^(?i)"+x+"$")){
                return true;
            }
        }
        return false;
    }

    public static boolean isImage后缀(String ext){
        String[] exts = new String[]{"png","jpg","gif","ico"};
        for (String x:exts) {
            if (ext.matches("^(?i)"+x+"$")){
                return true;
            }
        }
        return false;
    }
    /**
     * 获取header头的值
     * @param header header
     * @return value
     */
    public static String getHeaderValue(Map<String,String> header,String key){
        // A missing key and a key mapped to null both give ''.
        String value = header.get(key);
        if (value == null){
            value = "";
        }
        return value;
    }
}
