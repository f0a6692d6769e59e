/*
 * Callbacks from M3u8DownloadTask; only onError must be implemented, the rest do nothing.
 */
package cn.wellalix.utils.m3u8

interface OnDownloadListener {
    fun onStart(totalTsSize: Int){}
    fun onDownloading(curTsIndex: Int, totalTsSize: Int){}
    fun onComplete(){}
    fun onError(msg: String, exception: Exception?)
    fun onPause(){}                                               ///暂停响应
}
