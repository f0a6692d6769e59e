package cn.wellalix.extensions.filelist

/**
 * 文件列表中可能出现的文件类型
 */
enum class ExtensionsFileType{
    //文件夹
    dir,
    //超文本文件
    html,
    //javascript
    js,
    //json 可能有的配置文件等
    json,
    //文本
    t,
    //启动配置文件
    start

}
