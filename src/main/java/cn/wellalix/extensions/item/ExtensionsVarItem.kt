/*
 * Serializable entry held in ExtensionsConfigItem.vars; the integer starts at 0, strings empty.
 */
package cn.wellalix.extensions.item

import java.io.Serializable

class ExtensionsVarItem: Serializable {
    var t = 0
    var a = ""
    var v = ""
}
