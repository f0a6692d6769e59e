/*
 * Measures and clears an app's cache storage. getTotalCacheSize adds up the file sizes under the
 * internal cache through getFolderSize. When external storage is mounted it also adds the external
 * cache, then formats the byte total with getFormatSize. clearAllCache removes the same caches
 * with the recursive deleteDir. Only while external storage is mounted does it also remove web
 * view folders, some directories under the external files dir and web view databases.
 */
package cn.wellalix.utils.third;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;

/**
 * 清除 应用数据 工具类
 */

public class DataCleanManagerUtils {

    /**
     * 获取缓存大小
     */
    public static String getTotalCacheSize(Context context) {
        long cacheSize = getFolderSize(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheSize += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(cacheSize);
    }

    /**
     * 清除所有缓存
     */
    public static void clearAllCache(Context context) {
        deleteDir(context.getCacheDir());
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            deleteDir(context.getExternalCacheDir());
            deleteDir(new File(context.getFilesDir().getParent()+"/app_webview"));
            deleteDir(new File(context.getFilesDir().getParent() + "/app_x5webview"));
            deleteDir(new File(context.getFilesDir().getParent() + "/app_tbs"));

            // getExternalFilesDir can return null, so the four paths below are built only when it
            // doesn't.
            if( context.getExternalFilesDir("") != null ){
                deleteDir(new File(context.getExternalFilesDir("").getPath() + "/VideoCache"));
                deleteDir(new File(context.getExternalFilesDir("").getPath() + "/backup"));
                deleteDir(new File(context.getExternalFilesDir("").getPath() + "/tbslog"));
                deleteDir(new File(context.getExternalFilesDir("").getPath() + "/tencent"));
            }

            context.deleteDatabase("webview.db");
            context.deleteDatabase("webviewCache.db");

            context.deleteDatabase("x5webview.db");
            context.deleteDatabase("x5webviewCache.db");
        }
    }

    /**
     * Deletes depth-first, because a non-empty directory can't be deleted: children go before
     * their directory. It stops and returns false at the first child that fails. A null argument
     * returns false, and a plain file is deleted directly. Callers here ignore the result.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            if( children!= null){
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) return false;
                }
            }
            return dir.delete();
        } else if (dir != null) {
            return dir.delete();
        } else {
            return false;
        }
    }

    /**
     * 获取文件夹大小
     * @param file File实例
     */

    public static long getFolderSize(File file) {
        long size = 0;
        if( file == null )return size;
        // listFiles gives null for a non-directory or on an I/O error, which counts as 0. Only
        // file lengths are added; directories contribute just their contents.
        File[] fileList = file.listFiles();
        if( fileList == null )return size;
        int count = fileList.length;
        if( count > 0 ){
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        }
        return size;
    }


    /**
     * 格式化单位
     */
    public static String getFormatSize(double size) {
        // Anything under 1 GB is shown in MB with two decimals, rounded half-up. For example,
        // 1,572,864 bytes gives 1536 KB, then 1.5 MB, then "1.50MB", while 512 bytes rounds to
        // "0.00MB". The same rule gives GB below 1 TB and TB above that.
        double kiloByte = size / 1024;
        double megaByte = kiloByte / 1024;
        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result1 = new BigDecimal(Double.toString(megaByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "MB";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(gigaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP)
                    .toPlainString() + "GB";
        }

        BigDecimal result3 = BigDecimal.valueOf(teraBytes);
        return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                + "TB";
    }
}
