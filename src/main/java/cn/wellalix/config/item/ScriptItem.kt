package cn.wellalix.config.item

class ScriptItem {
      var stop = false
      var sign = ""
      var name = ""
      @JvmField
      var require: List<String> = ArrayList()
      @JvmField
      var resource: Map<String,String> = HashMap()
      var match: List<String> = ArrayList()
      var version = "1"
      var info = ""
      var path = ""
      var code = ""
}
