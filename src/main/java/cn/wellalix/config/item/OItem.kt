/*
 * Serializable string pair; the two-argument constructor turns null arguments into empty strings.
 */
package cn.wellalix.config.item

import java.io.Serializable

class OItem: Serializable {
    var a = ""
    var v = ""

    constructor()

    constructor(a: String?, v: String?) {
        this.a = a ?: ""
        this.v = v ?: ""
    }
}
