/*
 * Groups integer codes for data categories, downloaders and web view cores, plus helpers that turn
 * a code into a display name or an icon. Names come from getNames, which builds a new map on each
 * call and covers only six codes. getNameList and valueOf both search that map, so codes outside
 * it get no name.
 */
package cn.wellalix.config.type

import cn.wellalix.R

/**
 *数据类型
 */
public object DataType {
    //通用数据
    const val all = 0       //所有数据
    const val record = 1    //记录类型
    const val website = 2   //网站
    const val bookmark = 3  //书签
    const val history = 4   //历史记录
    const val qz = 5 //轻站
    const val engine = 6    //搜索引擎
    const val msou = 7      //快搜
    const val video = 8   //视频
    const val read = 9     //阅读
    const val read2 = 10
    const val read1 = 11
    const val bnf = 12
    const val rss = 13
    const val menu = 14
    const val catalog = 15//目录
    const val `fun` = 110    //功能

    //文件管理
    const val ACTIVITY_FILEDW = 3

    const val ACTIVITY_SCAN = 11

    @JvmStatic
    fun getNames(): Map<Int, String>{
        val map = HashMap<Int, String>()
        map[all] = "所有"
        map[website] = "网站"
        map[qz] = "轻站"
        map[msou] = "快搜"
        map[read] = "阅读"
        map[video] = "视频"
        return map
    }

    /**
     * Returns the names of the given codes that have one, in the map's key order rather than the
     * order passed in. Unknown codes are skipped, and a code passed twice adds its name twice.
     */
    @JvmStatic
    fun getNameList(vararg ints: Int): List<String>{
        val map = getNames()
        val list = ArrayList<String>()
        map.keys.forEach {
            ints.forEach { i ->
                if ( it == i ){
                    list.add(map.getValue(it))
                }
            }
        }
        return list
    }

    /**
     * Returns null for any code without a name, such as bookmark (3).
     */
    @JvmStatic
    fun valueOf(type: Int): String? {
        val map = getNames()
        map.keys.forEach {
            if ( it == type ) return map[it]
        }
        return null
    }

    //获取类型的图片
    @JvmStatic
    fun getTypeImgResId( type: Int ): Int{
        // The three read codes share one icon.
        return when(type){
            DataType.read ,DataType.read1 ,DataType.read2 -> R.mipmap.ic_menu_read
            DataType.video ->  R.mipmap.ic_video
            DataType.catalog ->  R.mipmap.ic_folder
            //默认为网站图标
            else -> R.mipmap.ic_browser
        }
    }


    //下载器
    const val DOWNLOADER_DEFAULT = 0
    const val DOWNLOADER_SYSTEM = 1
    const val DOWNLOADER_IDM = 2
    const val DOWNLOADER_ADM = 3

    //Webview内核
    const val WEBCORE_WEBVIEW = 0
    const val WEBCORE_X5WEBVIEW = 1
}
