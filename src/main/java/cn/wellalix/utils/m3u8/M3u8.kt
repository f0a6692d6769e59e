/*
 * Holds a playlist's source URL and its segment list in playlist order.
 */
package cn.wellalix.utils.m3u8

class M3u8 {
    var url = ""//对应的源链接地址
    var tsList: ArrayList<M3u8ts> = arrayListOf()
    fun addTs(ts: M3u8ts) {
        tsList.add(ts)
    }
}
