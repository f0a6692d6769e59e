/*
 * Keeps the in-memory list of user scripts and syncs it with the .js files under
 * AppInfo.scriptPath. parserItem turns script text into a ScriptItem from its "//@key value"
 * header lines; saveScript writes an item back with a regenerated header and the "//
 * ==/configs/==" marker, which parserItem finds again on the next read. After a successful save,
 * saveScript calls upScriptList, which rebuilds scriptList from disk. eqScriptMatch decides from
 * an item's match rules whether it applies to a URL, and runScript hands an item to the current
 * web page.
 */
package cn.wellalix.utils

import android.Manifest
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.ScriptItem
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.UText
import cn.nr19.u.UUrl
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import java.io.File
import java.io.FileInputStream

object ScriptUtils {
    /**
     * Shared by every method here; upScriptList clears and refills it, and it is filled from a
     * background thread in several paths.
     */
    var scriptList: MutableList<ScriptItem> = ArrayList()

    /**
     * 将脚本内容解析为 ScriptItem 对象
     */
    fun parserItem(code: String): ScriptItem {
        val item = ScriptItem()
        // For each header match, index 2 is taken as the key and index 3 as the value; index 0,
        // the whole matched text, is used below to cut off the header.
        val list = UText.eqs(code, "(^|\\s)//[ ]*@([a-z-A-Z]+)[ |:]+(.+)")
        for (a in list) {
            if (a.size != 4) continue
            val key = a[2]
            val value = a[3]
            when (key) {
                "name" -> item.name = value
                "stop" -> item.stop = value.trim() == "true"
                "match", "include" -> item.match.add(value)
                "version" -> item.version = value
                "require" -> item.require.add(value)
                "resource" -> {
                    val resKey = UText.Left(value, " ")
                    if (resKey != null) {
                        val resValue = UText.Right2(value, " ")
                        if (resValue != null && !J.empty(resKey) && !J.empty(resValue)) {
                            item.resource[resKey] = resValue
                        }
                    }
                }
            }
        }
        // The sign is derived only from the name, so two scripts with the same name get the same
        // sign, and getItem returns the first of them.
        item.sign = Fun.getMD5(item.name)
        item.code = UText.Right(code, "==/configs/==")
            ?: UText.Right(code, "==/UserScript==") ?: ""
        // With no marker, the body is whatever follows the last header match: "//@name A\n//@match
        // x\nalert(1)" yields "alert(1)" after trimming. With one or no header line, the whole
        // text is kept.
        if (J.empty(item.code)) {
            if (list.size > 1) {
                val last = list[list.size - 1]
                item.code = UText.Right(code, last[0]) ?: code
            } else {
                item.code = code
            }
        }
        item.code = item.code.trim()
        return item
    }

    /**
     * 更新脚本列表
     */
    fun upScriptList() {
        // Creates the script folder if it is missing; an unreadable folder leaves the list empty.
        scriptList.clear()
        if (!UFile.has(AppInfo.scriptPath)) {
            UFile.addDir(AppInfo.scriptPath)
        }
        val files = File(AppInfo.scriptPath).listFiles()
        if (files != null)
            for (file in files) {
                // Only files with a "js" extension are parsed; a file that throws is skipped after
                // its stack trace is printed.
                val ext = UUrl.getFileExt(file.name) ?: ""
                if (ext != "js") {
                    continue
                }
                try {
                    val fis = FileInputStream(file)
                    val buffer = ByteArray(fis.available())
                    fis.read(buffer)
                    val scriptItem = ScriptUtils.parserItem(String(buffer))
                    scriptItem.path = file.path
                    scriptList.add(scriptItem)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    /**
     * 初始化脚本设置
     */
    fun inin() {
        // Acts only when scripting is on; the callback switches it off on false, otherwise it
        // creates the folder and loads the list off the UI thread.
        if (AppInfo.enableScript) {
            Pw.get({
                if (!it) {
                    AppInfo.enableScript = false
                } else {
                    UFile.newDir(AppInfo.scriptPath)
                    App.thread {
                        upScriptList()
                    }
                }
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * 根据代码创建脚本
     */
    fun createScript(code: String, listener: (Boolean) -> Unit) {
        val item = parserItem(code)
        // Without a name no file name can be built, so the user is asked for one; empty input
        // reports false.
        if (J.empty2(item.name)) {
            // 弹窗 让用户自己输入脚本名
            DiaUtils.input(
                App.getString(R.string.script_setname),
                ""
            ) { td0, td1 ->
                if (J.empty2(td0)) {
                    listener(false)
                    return@input
                }
                item.name = td0
                createScript(item, listener)
            }
            return
        }
        createScript(item, listener)
    }

    /**
     * 根据脚本对象创建脚本
     */
    fun createScript(item: ScriptItem, listener: (Boolean) -> Unit) {
        // An existing file of the same name is overwritten only when the dialog returns choice 0;
        // any other choice reports false.
        if (UFile.has(AppInfo.scriptPath + item.name + ".js")) {
            DiaUtils.text2(App.getString(R.string.tips_fileExists2Replace)) {
                if (it == 0) {
                    saveScript(item) {
                        if (it) {
                            App.thread {
                                upScriptList()
                                listener(true)
                            }
                        } else listener(false)
                    }
                } else listener(false)
            }
        } else {
            scriptList.add(item)
            saveScript(item, listener)
        }
    }

    /**
     * 删除指定脚本
     */
    fun delScript(item: ScriptItem, listener: (Boolean) -> Unit) {
        App.thread {
            for (a in scriptList) {
                if (a.sign == item.sign) {
                    scriptList.remove(item)
                    break
                }
            }
            // The file is deleted even if no list entry had the same sign.
            UFile.del(item.path)
            listener(true)
        }
    }

    /**
     * 将脚本对象存入文件
     * 存入的文件路径和名称 由脚本头里的 name 指定，每次存入 会按照这个重命名文件
     */
    fun saveScript(item: ScriptItem, listener: (Boolean) -> Unit) {
        // Replacing "/" with "%" keeps the file directly under the script folder, e.g. name "a/b"
        // becomes "a%b.js".
        val name = item.name.replace("/", "%");
        val savePath = AppInfo.scriptPath + name + ".js"
        // When the name changed, the file under the old path is deleted, which makes a save act as
        // a rename.
        if (item.path != savePath && !J.empty2(item.path) && UFile.has(item.path)) {
            UFile.del(item.path)
        }
        item.path = savePath
        val s = StringBuilder()
            .append("//@name ${item.name}\n")
        if (item.stop)
            s.append("//@stop true").append("\n")
        for (a in item.match) {
            s.append("//@match ").append(a).append("\n")
        }
        for (a in item.require) {
            s.append("//@require ").append(a).append("\n")
        }
        for (a in item.resource) {
            s.append("// @resource   ").append(a.key).append(" ").append(a.value).append("\n")
        }
        s.append("\n")
        // parserItem looks for this marker first, so only the code after it is read back as the
        // body.
        s.append("// ==/configs/==").append("\n\n")
        s.append(item.code);

        val re = UFile.writeStringFile(item.path, s.toString())
        if (re) upScriptList()
        listener(re)
    }

    /**
     * 编辑指定脚本
     */
    fun editScript(item: ScriptItem, newCode: String, listener: (Boolean) -> Unit) {
        // The new text replaces the script; saveScript keeps its file (or renames it with the name).
        val n = parserItem(newCode)
        // A new text without a name keeps the old name, so the file is not renamed.
        if (J.empty2(n.name)) n.name = item.name
        n.path = item.path
        saveScript(n, listener)
    }

    /**
     * 运行指定脚本
     */
    fun runScript(item: ScriptItem) {
        // Does nothing when the current page is not a WebPage.
        App.uiThread { (it.cur() as? WebPage)?.putScript(item) }
    }

    /**
     * 获取指定脚本
     */
    fun getItem(sign: String): ScriptItem? {
        for (a in scriptList)
            if (a.sign == sign)
                return a
        return null
    }

    /**
     * 判断某个脚本是否适合当前网页
     */
    fun eqScriptMatch(match: List<String>, url: String): Boolean {
        // An empty rule list matches every URL.
        if (match.size == 0) return true
        for (rule in match) {
            if (J.empty2(rule)) continue
            var r = rule.trim()
            // 正则模式
            if (r.substring(0, 1) == "/" && r.substring(r.length - 1) == "/") {
                if (UText.equals(
                        url,
                        r.substring(1, r.length - 1)
                    )
                ) {
                    return true
                }
            } else if (r.substring(0, 1) == "*") {
                // These two branches pass the untrimmed rule to MiniRegex.p.
                if (MiniRegex.p(url, rule, false))
                    return true
            } else if (r.startsWith("http")) {
                if (MiniRegex.p(url, rule, false))
                    return true
            } else {
                // 域名模式
                if (r.matches("^[a-zA-Z0-9-]+\\.[a-zA-Z]+\$".toRegex())
                ) {
                    if (r == UUrl.getDomainName(url))
                        return true
                } else {
                    // Other rules drop one leading slash before being compared with UText.equals.
                    if (r.substring(0, 1) == "/") {
                        r = r.substring(1)
                    }
                    if (UText.equals(url, r)) {
                        return true
                    }
                }
            }
        }
        return false
    }
}
