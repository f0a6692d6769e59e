/*
 * Serializable event entry held in ExtensionsConfigItem.events; every field defaults empty.
 */
package cn.wellalix.extensions.item

import java.io.Serializable

class ExtensionsEventItem: Serializable {
    // 事件名称
    var event = ""
    //来自
    var be = ""
    //去向
    var to = ""
}
