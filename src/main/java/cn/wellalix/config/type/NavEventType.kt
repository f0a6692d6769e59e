/*
 * Names navigation event codes 1 to 3 by their own constant names, and gives an empty string for
 * any other code.
 */
package cn.wellalix.config.type

/**
 * 导航类型获取
 */
object NavEventType {

    const val 嗅探到视频 = 1
    const val 打开指定页面 = 2
    const val 主页 = 3

    @JvmStatic
    fun valueOf(navEvent: Int): String {
        return when(navEvent){
            嗅探到视频 -> "嗅探到视频"
            打开指定页面 -> "打开指定页面"
            主页 -> "主页"
            else -> ""
        }
    }


}
