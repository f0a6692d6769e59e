/*
 * Mutable record of one script's name, sign, matches, requirements, resources and code.
 */
package cn.wellalix.config.item

class ScriptItem {
      var stop = false
      var sign = ""
      var name = ""
      @JvmField
      var require: MutableList<String> = ArrayList()
      @JvmField
      var resource: MutableMap<String,String> = HashMap()
      var match: MutableList<String> = ArrayList()
      var version = "1"
      var info = ""
      var path = ""
      var code = ""
}
