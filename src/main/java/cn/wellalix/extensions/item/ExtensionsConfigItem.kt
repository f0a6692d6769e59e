/*
 * Serializable extension description: text metadata, a version defaulting to 1, and mutable lists
 * of variables and events.
 */
package cn.wellalix.extensions.item

import java.io.Serializable

class ExtensionsConfigItem: Serializable {
    var sign = ""
    var name = ""
    var version = 1
    var author = ""
    var describe = ""

    var vars : MutableList<ExtensionsVarItem> = ArrayList()
    var events : MutableList<ExtensionsEventItem> = ArrayList()

}
