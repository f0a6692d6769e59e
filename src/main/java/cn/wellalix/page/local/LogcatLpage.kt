/*
 * Shows the resources logged for one page as a filterable list. bindPage stores the page key in
 * SIGN and calls reload, which reads a JSON array of WebResItem stored under that key and "logcat"
 * in PageContentManager. reload sorts each entry by file extension, drops entries that fail the
 * selected filter and adds the rest to the list view. The search box narrows the shown list as the
 * text changes, and the type button picks a new curSelectType and reloads. Tapping an item opens a
 * four-option menu to copy its URL, load it, open it externally or add it as an ad-block rule.
 */
package cn.wellalix.page.local

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.page.web.c.WebResItem
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.PageContentManager
import cn.wellalix.utils.ad.AdManager
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UUrl
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.IListView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class LogcatLpage(context: Context) : LocalChildPage(context) {

    /**
     * Key of the bound page, which reload uses to fetch content; it stays empty until bindPage
     * sets it.
     */
    private var SIGN:String
    /**
     * Labels for the filter menu. A label's index is the value stored in curSelectType and
     * compared with type2 in reload. It is assigned at the end of init, so nothing may read it
     * before then.
     */
    lateinit var nTypeList:Array<String>
    // Changing the filter type also updates the type label
    var curSelectType = 0
        set(value) {
            field = value
            // Reads nTypeList, so assigning curSelectType in init before nTypeList is set would
            // throw; the initial 0 comes from the initializer and does not run this setter.
            findViewById<TextView>(R.id.textType).setText(nTypeList[field])
        }

    init {
        View.inflate(context, R.layout.lpage_logcat,this)

        findViewById<EditText>(R.id.editRetrieval).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Each change passes the whole current text, not just the edited part, to the
                // list's search.
                findViewById<IListView>(R.id.listView).search(s.toString())
            }
        })
        findViewById<LinearLayout>(R.id.buttonType).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                // The menu appears at the tapped button's position. The picked index becomes the
                // new filter, and reload rebuilds the list from stored content rather than
                // filtering the rows already shown.
                DiaUtils.redio_mini2(UView.getX(v), UView.getY(v), {
                    curSelectType = it
                    App.log("ititi",it, curSelectType)
                    reload()
                    findViewById<TextView>(R.id.textType).setText(nTypeList[it])
                }, nTypeList)
            }
        })
        findViewById<IListView>(R.id.listView).nRowSize = 1
        findViewById<IListView>(R.id.listView).inin(R.layout.item_logcat)
        // nAdapter is asserted with !!, so this line throws if the list has no adapter once inin
        // has run.
        findViewById<IListView>(R.id.listView).nAdapter!!.setOnItemClickListener { adapter, view, position ->
            val item = findViewById<IListView>(R.id.listView).get(position)
            if (item != null) {
                // The menu indices follow the order of the four labels passed at the end: 0
                // copies, 1 loads in the app, 2 opens externally and 3 adds an ad-block rule.
                DiaUtils.redio_mini(
                    findViewById<IListView>(R.id.listView).nDownX,
                    UView.getY(view),
                    {
                        when(it){
                            0 -> {
                                Fun.system_copy(context,item.url)
                                App.echo(App.getString(R.string.tips_copycomplete))
                            }
                            1 -> {
                                Manager.load(item.url)
                            }
                            2 -> {
                                if (item.type2 == 1){
                                    try {
                                        val intent = Intent(Intent.ACTION_VIEW)
                                        val type = "video/*"
                                        val uri = Uri.parse(item.url)
                                        intent.setDataAndType(uri, type)
                                        context.startActivity(intent)
                                    }catch (e: Exception){
                                        UUrl.open2(context,item.url)
                                    }
                                }else{
                                    UUrl.open2(context,item.url)
                                }
                            }
                            3 -> {
                                // Offered only for items that no rule has hit yet. The dialog is
                                // prefilled with the URL so it can be edited into a rule, and an
                                // empty entry saves nothing.
                                if (!item.b){
                                    DiaUtils.input(App.getString(R.string.addRule),"rule",item.url){ p,q ->
                                        if (!J.empty2(p)){
                                            // Saved as a custom rule. Its name is not struck out
                                            // here, and the next reload rebuilds b from
                                            // blockAdRule.
                                            AdManager.putCustom(p)
                                            item.b = true
                                            App.echo(App.getString(R.string.complete))
                                        }
                                    }
                                }
                            }
                        }
                    },
                    App.getString(R.string.name_copy_url),
                    App.getString(R.string.open_url),
                    App.getString(R.string.open_url)+"2",
                    App.getString(R.string.adblock_add)
                )
            }
        }
        findViewById<IListView>(R.id.listView).overScrollMode = View.OVER_SCROLL_NEVER

        // A private var that is not lateinit must be assigned during init; bindPage replaces this
        // value later.
        SIGN = ""

        nTypeList = arrayOf(
            App.getString(R.string.all),
            App.getString(R.string.media),
            App.getString(R.string.pic),
            App.getString(R.string.script),
            App.getString(R.string.block),
            App.getString(R.string.other)
        )
    }

    fun bindPage(sign:String){
        SIGN = sign
        reload()
    }

    fun reload(){
        // Clears first so every reload starts from an empty list, and the stored content is parsed
        // afresh each time.
        findViewById<IListView>(R.id.listView).clear()
        // A missing value becomes an empty string. Gson returns null for empty input, and the null
        // check below skips that case.
        val car = PageContentManager.getContent(SIGN,"logcat") as String? ?: ""
        val list = Gson().fromJson<List<WebResItem>>(car,object : TypeToken<List<WebResItem>>(){}.type)

        if (list != null){
            for (ii in list){
                val item = IListItem()
                val ext = UUrl.getFileExt(ii.url)

                // Example: if getFileExt gives "m3u8", the item gets type2 1 and the video icon.
                // Pictures get no icon resource; they use their own URL as the image instead.
                when(ext){
                    "js","jsp","min.js" ->{
                        item.type2 = 3
                        item.imgId = R.mipmap.ic_file_js
                    }
                    "mp4","avi","m3u8","mp3","m4a","ts" ->{
                        item.type2 = 1
                        item.imgId = R.mipmap.ic_video
                    }
                    "png","jpg","gif" ->{
                        item.img = ii.url
                        item.type2 = 2
                    }
                    else ->{
                        item.type2 = 5
                        item.imgId = R.mipmap.ic_browser
                    }
                }

                when {
                    // The block branch is tested before the general >= 1 branch. So filter 4 keeps
                    // blocked items of any type2, while filter 3 keeps only items with type2 3.
                    curSelectType == 0 -> {

                    }
                    // "block" keeps the items a rule blocked.
                    curSelectType == 4 -> {
                        if (ii.blockAdRule == null) continue
                    }
                    // Keeps only items whose type2 equals the selected index. Type2 values 1 to 3
                    // and 5 (media, pic, script, other) line up with their positions in nTypeList.
                    curSelectType >= 1 -> {
                        if (item.type2 != curSelectType){
                            App.log("curcur",curSelectType ,item.type2 )
                            continue
                        }
                    }
                }

                // Example: ext "js" with URL u gives a green "js" label followed by u. An empty
                // ext leaves just the URL.
                if (!J.empty2(ext)){
                    item.name = "<font color=\"#008500\">$ext  </font> "
                }else{
                    item.name = ""
                }

                item.name += ii.url
                item.url = ii.url
                item.b = ii.blockAdRule != null   // hit by an ad-block rule
                if (item.b){
                    // Wraps the whole name, extension label included, in a del tag.
                    item.name = """<del>${item.name}</del>"""
                }
                findViewById<IListView>(R.id.listView).add(item)
            }
        }
    }

    /**
     * Returns true when value equals any of values; with no values given it returns false.
     */
    fun isType(value:String,vararg values:String):Boolean{
        return values.any { s ->
            s == value
        }
    }
}
