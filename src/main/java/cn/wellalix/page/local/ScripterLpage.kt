/*
 * Edits one script through five text fields and writes it into AppInfo.scriptPath as a .js file.
 * The script being edited is held in nItem, which is loaded from a file, an install request or a
 * Base64 JSON payload. parserItem copies nItem into the fields. save asks for write-storage
 * permission, then save2 reads the fields back into nItem and passes it to ScriptUtils.saveScript.
 */
package cn.wellalix.page.local

import android.Manifest
import android.content.Context
import android.util.Base64
import android.view.View
import android.widget.EditText

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.ScriptItem
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.Pw
import cn.wellalix.utils.ScriptUtils
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UText

import org.json.JSONObject

class ScripterLpage(context: Context) : LocalChildPage(context) {

    /**
     * save2 overwrites this item's name, lists, resource map and code from the fields, so the
     * fields must be filled by parserItem before any save.
     */
    var nItem: ScriptItem = ScriptItem()


    @BindView(R.id.scripter_title)
    lateinit var mTitle: EditText
    @BindView(R.id.scripter_match)
    lateinit var mMatch: EditText
    @BindView(R.id.scripter_code)
    lateinit var mCode: EditText
    @BindView(R.id.scripter_resource)
    lateinit var mResource: EditText
    @BindView(R.id.scripter_require)
    lateinit var mRequire: EditText

    init {
        View.inflate(context, R.layout.lpage_scripter,this)
        ButterKnife.bind(this,this)
        nItem = ScriptItem()
    }


    @OnClick(R.id.buttonBack,R.id.buttonSave)
    fun onClick(v :View){
        when(v.id){
            R.id.buttonBack ->{ Manager.back() }
            R.id.buttonSave ->{ save() }
        }
    }



    /**
     * A file already under AppInfo.scriptPath keeps its own path. Any other file is saved as a new
     * copy, whose path save2 derives from the title.
     */
    fun ininItem(filePath: String){
        nItem = ScriptUtils.parserItem(UFile.getFile2String(filePath) ?: "")
        parserItem()
        if(filePath.startsWith(AppInfo.scriptPath)){ nItem.path = filePath }
        else{
            save()
        }
    }


    /**
     * For a named item, the path is scriptPath plus the name with slashes replaced plus ".js", so
     * "a/b" gives "a_b.js". If that file exists, choice 0 in the dialog calls save2 directly,
     * without the permission check in save. If the name is empty or the file is new, nothing is
     * written here.
     */
    fun install(item: ScriptItem){
        if(item.name != ""){
            item.name = fileName(item.name)
            item.path = AppInfo.scriptPath + "${item.name}.js"
            if(UFile.has(item.path)){
                DiaUtils.text(App.getString(R.string.tips_fileExists2Replace)){
                    if(it==0) save2()
                }
            }
        }
        nItem = item
        parserItem()
    }

    /**
     * The payload is Base64 of a JSON object with name, url and code fields, and code is itself
     * Base64. The title and match fields are set after parserItem, so they replace the parsed
     * values. Any decode or JSON failure is shown in a dialog.
     */
    fun ininViaG(base64Value: String){
        try {
            val json = JSONObject(String(Base64.decode(base64Value, Base64.DEFAULT),Charsets.UTF_8))
            nItem = ScriptUtils.parserItem(String(Base64.decode(json.getString("code"), Base64.DEFAULT),Charsets.UTF_8))
            parserItem()
            mTitle.setText(json.getString("name"))
            mMatch.setText(json.getString("url") ?: "*")
            mCode.setText(nItem.code)
            save()
        }catch (e :Exception){
            e.printStackTrace()
            DiaUtils.text("ERROR:\n\n${e.toString()}")
        }
    }


    fun parserItem(){
        mTitle.setText(nItem.name)

        // Each match goes on its own line, matching how save2 splits the field on "\n".
        var s = ""
        for(i in nItem.match) { s += "$i\n" }
        mMatch.setText(s)

        StringBuilder().apply {
            for(i in nItem.require){ append(i).append("\n") }
        }.toString().apply {
            mRequire.setText(this)
        }

        StringBuilder().apply {
            // Each resource is written as key, two spaces, value. save2 splits the line at a space
            // again.
            for(i in nItem.resource){ append(i.key).append("  ").append(i.value).append("\n") }
        }.toString().apply {
            mResource.setText(this)
        }
        mCode.setText(nItem.code)
    }


    fun save(){
        Pw.get({
            if(!it){
                DiaUtils.text2(App.getString(R.string.tips_error),App.getString(R.string.tips_noFileReadPw)){
                }
            }else{
                save2()
            }
        },Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun fileName(name: String): String {
        return name.replace("\\","_").replace("/","_")
    }

    private fun save2(){
        // The recursive calls always set nItem.path first, so the second pass skips this branch
        // and saves.
        if(nItem.path == ""){
            if(mTitle.text.toString() == ""){
                DiaUtils.text(context.getString(R.string.tips_nameNoNull))
                return
            }
            val path =AppInfo.scriptPath + fileName(mTitle.text.toString()) + ".js"
            if(UFile.has(path)){
                DiaUtils.text(App.getString(R.string.tips_fileExists2Replace)){
                    if(it==0){
                        nItem.path = path
                        save2()
                    }
                }
            }
            else{
                nItem.path = path
                save2()
            }
            return
        }
        // The collections are cleared so that lines deleted in the fields do not survive the save.
        nItem.name = mTitle.text.toString()
        nItem.match.clear()
        nItem.require.clear()
        nItem.resource.clear()

        val matchStr = mMatch.text.toString()
        if(!J.empty(matchStr)){
            for(i in matchStr.split("\n")) {
                if(!J.empty(i)) { nItem.match.add(i) }
            }
        }

        val requireStr = mRequire.text.toString()
        for(i in requireStr.split("\n")) {
            if(!J.empty2(i)) { nItem.require.add(i.trim()) }
        }
        App.log(requireStr)

        val resourceStr = mResource.text.toString()
        for(i in resourceStr.split("\n")) {
            if(!J.empty2(i)) {
                // Lines without both a key and a value are skipped, not stored.
                val key = UText.Left(i," ") ?: continue
                val value = UText.Right2(i," ") ?: continue
                if(J.empty(key) || J.empty(value)) continue
                nItem.resource[key] = value
            }
        }
        nItem.code = mCode.text.toString()
        ScriptUtils.saveScript(nItem){
            if(it){ App.echo("已保存: ${nItem.path}") }
            else{ App.echo(App.getString(R.string.tips_error)) }
        }

    }


}
