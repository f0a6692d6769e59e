package cn.wellalix.extensions.item

/**
 * All three fields default to empty strings, never null.
 */
class ExtensionsEventItem {
    // 事件名称
    var event = ""
    //来自
    var be = ""
    //去向
    var to = ""
}
