/*
 * Serializable entry of NavConfigItem.event with bt, type, icon and function.
 */
package cn.wellalix.config.item

import java.io.Serializable

class NavEventItem: Serializable {
    var bt = 0
    var type = 0
    var icon = ""
    var function = ""
}
