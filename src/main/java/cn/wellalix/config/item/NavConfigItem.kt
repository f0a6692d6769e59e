/*
 * Stores navigation settings as JSON under the "navConfig" key: inin parses the saved string into
 * an instance, falling back to a new one if parsing throws, and save writes AppInfo.navConfig
 * back, then calls reNavButton through App.uiThread.
 */
package cn.wellalix.config.item

import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.utils.Configs
import com.google.gson.Gson
import java.io.Serializable

class NavConfigItem: Serializable {
    var u1 = 0
    var u2 = 0
    var u3 = 0
    var u4 = 0

    var v1 = 0
    var v2 = 0
    var v3 = 0
    var v4 = 0
    var v5 = 0

    var event: List<NavEventItem> = ArrayList()

    companion object{
        fun inin(): NavConfigItem {
            var item:NavConfigItem
            try {
                item = Gson().fromJson(Configs.get("navConfig",""),NavConfigItem::class.java)
            }catch (e:Exception){
                item = NavConfigItem()
            }
            // A zero u1 or u3 counts as unset, so all nine numeric fields are overwritten, even
            // nonzero ones, while event keeps its parsed entries.
            if (item.u1 == 0 || item.u3 == 0){
                item.u1 = 1
                item.u2 = 2
                item.u3 = 3
                item.u4 = 4

                item.v1 = 2
                item.v2 = 7
                item.v3 = 3
                item.v4 = 8
                item.v5 = 10
            }
            return item
        }

        fun save(){
            Configs.set("navConfig", Gson().toJson(AppInfo.navConfig))
            App.uiThread { it.reNavButton() }
        }
    }
}
