/*
 * Runs a manual check: it registers one rule file holding a single rule, then logs whether pUrl
 * gave a non-null result for a sample URL.
 */
package cn.wellalix.utils.ad

import cn.wellalix.config.App

class Adtest {
}

fun main(){
    var adf = AdFile(-1)
    adf.put2("||de.as.pptv.com"){
        App.log("adend")
    }
    AdManager.ruleFileList.add(adf )

    // ff is true when pUrl returns null, so the log prints its negation.
    val ff = AdManager.pUrl("http://de.as.pptv.com/bia.html","http://baidu.com" ) == null

    App.log("ff",!ff)
}
