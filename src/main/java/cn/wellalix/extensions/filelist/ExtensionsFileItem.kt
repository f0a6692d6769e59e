package cn.wellalix.extensions.filelist

/**
 * 文件列表的显示项目
 */
class ExtensionsFileItem {
    //是否被选择
    var selected = false
    //文件类型
    var fileType: ExtensionsFileType =
        ExtensionsFileType.dir
    //名称
    var name = ""
        //地址
    var path = ""
}
