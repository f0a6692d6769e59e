/*
 * Runs the browser's startup sequence from the main activity: it records the activity in App,
 * loads settings and ad rules, seeds default data on the first install, starts Umeng analytics,
 * optionally brings up the X5 web core and scripts, and shows a one-time agreement dialog.
 * version() and installDefaultData() decide on seeding from a stored install version, so the
 * defaults are written once. The agreement text is HTML whose link targets are keys rather than
 * addresses, and getClickableHtml and setLinkClickable turn those links into spans that show
 * bundled asset texts. Afterwards a background request may replace the search engine URL.
 */
package cn.wellalix.config

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.sql.HomeItemSql
import cn.wellalix.config.sql.UaSql
import cn.wellalix.utils.Configs
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.HttpUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.ScriptUtils
import cn.wellalix.utils.ad.AdManager
import cn.nr19.u.J
import cn.nr19.u.UFile
import cn.nr19.u.USystem

import com.tencent.smtt.sdk.QbSdk
import com.umeng.commonsdk.UMConfigure

object Start {

    fun r(ctx: BrowserActivity){
        // Set first, because showWelcome inflates its view with App.aty, its No button finishes
        // App.aty, and the agreement spans read assets through it.
        App.aty = ctx
        AppInfo.inin(ctx)
        // Before version(): on a first start that imports the bundled rules, which must not be
        // cleared or listed twice by inin.
        AdManager.inin()
        version(ctx)
        ininYm(ctx)
        // Runs after AppInfo.inin, so the webviewCore setting it reads is already loaded; only the
        // value 1 brings up X5.
        if ( AppInfo.webviewCore == 1 ) ininX5Web(ctx)
        ScriptUtils.inin()
        // This flag stays true until the welcome dialog's Yes button stores false, so declining
        // shows the dialog again on the next start.
        if ( Configs.get("firstOpen",true) ){
            showWelcome(ctx)
        }
        App.thread2 {
            HttpUtils.get( App.getString(R.string.engineUpdateUrl) ) { c, s ->
                if ( c == 0 ){
                    // Only a successful response (code 0) that is non-empty and contains a %s
                    // placeholder replaces engineUrl; any other response keeps the current value.
                    if ( !J.empty(s) && s.contains("%s") ){
                        AppInfo.engineUrl = s
                    }
                }
            }
        }
    }

    // 初始友盟统计
    private fun ininYm(ctx:Context){
        // Builds a device label of the form "Brand Model -- Version", which is passed as the last
        // init argument.
        val m = "${USystem.getDeviceBrand()} ${USystem.getSystemModel()} -- ${USystem.getSystemVersion()}"
        UMConfigure.init(ctx, ctx.getString(R.string.umkey),
            ctx.getString(R.string.app_name), UMConfigure.DEVICE_TYPE_PHONE,m)
        UMConfigure.setLogEnabled(false)
    }

    // 首次启动提示
    private fun showWelcome(ctx:BrowserActivity){
        val bt = AlertDialog.Builder(ctx,R.style.Translucent_NoTitle)
        val view = View.inflate(App.aty,R.layout.dialog_welcome,null)
        bt.setView(view)
        // Back and outside taps cannot dismiss the dialog, so it closes only through one of its
        // two buttons.
        bt.setCancelable(false)
        val dia = bt.create()
        dia.show()
        dia.window?.setBackgroundDrawableResource(R.color.transparent)
        val t = "欢迎使用${ctx.getString(R.string.app_name)}，使用此应用即表示您同意并遵守 <a href=\"fuwu\">《服务协议》</a> 和 <a href=\"yinsi\">《隐私政策》</a> 。"
        view.findViewById<TextView>(R.id.ttTips).text = getClickableHtml(t)
        // Taps reach the ClickableSpans only through LinkMovementMethod; without it the agreement
        // links would not respond.
        view.findViewById<TextView>(R.id.ttTips).movementMethod = LinkMovementMethod.getInstance()
        view.findViewById<View>(R.id.btnNo).setOnClickListener {
            dia.dismiss()
            // Declining closes the activity without storing the flag.
            App.aty!!.finish()
        }
        view.findViewById<View>(R.id.btnYes).setOnClickListener {
            dia.dismiss()
            Configs.set("firstOpen",false)
        }
    }

    // 点击协议
    private fun getClickableHtml(html: String): CharSequence {
        val sequence = Html.fromHtml(html)
        val spannableStringBuilder = SpannableStringBuilder(sequence)
        // The hrefs fuwu and yinsi are lookup keys, not addresses, and each URLSpan found gets a
        // ClickableSpan over the same start, end and flags.
        val urlSpans = spannableStringBuilder.getSpans(0, sequence.length, URLSpan::class.java)
        for (urlSpan in urlSpans) {
            setLinkClickable(spannableStringBuilder, urlSpan)
        }
        return spannableStringBuilder
    }
    private fun setLinkClickable(clickableHtmlBuilder: SpannableStringBuilder, urlSpan: URLSpan) {
        val start = clickableHtmlBuilder.getSpanStart(urlSpan)
        val end = clickableHtmlBuilder.getSpanEnd(urlSpan)
        val flags = clickableHtmlBuilder.getSpanFlags(urlSpan)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // Any href other than fuwu falls through to the yinsi asset.
                if ( urlSpan.url == "fuwu" ){
                    val s = UFile.getAssets2String(App.aty,"text/fuwu")
                    DiaUtils.text(s)
                }else{
                    val s = UFile.getAssets2String(App.aty,"text/yinsi")
                    DiaUtils.text(s)
                }
            }
            // Draws every agreement link in one fixed colour with an underline.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = Color.argb(0xff, 0x36, 0x5c, 0x7c);
                ds.isUnderlineText = true
            } // set line color, and underline
        }
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags)
    }

    // 检查app版本
    fun version(ctx: Context){
        // A stored 0 means no install has been recorded, as on a fresh install. Seeding then runs
        // once and the current versionCode is saved, so a later start that reads, say, 12 skips
        // it, and an upgrade only overwrites the number.
        if ( Configs.get("installVersion",0) == 0 ){
            installDefaultData(ctx)
        }
        Configs.set("installVersion", USystem.versionCode(ctx))
    }

    // 安装数据
    fun installDefaultData(ctx: Context){
        // These rows are saved synchronously on the caller's thread: four user-agent presets, then
        // the default home page entries.
        UaSql("PC Chrome/58","Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36").save()
        UaSql("iPad AppleWebKit/603","Mozilla/5.0 (iPad; CPU OS 10_3_1 like Mac OS X) AppleWebKit/603.1.30 (KHTML, like Gecko) Version/10.0 Mobile/14E304 Safari/602.1").save()
        UaSql("PC IE","Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko").save()
        UaSql("Android简单搜索","Mozilla/5.0 (Linux; Android 7.0; wv) AppleWebKit/537.36\u00A0(KHTML, like Gecko) Version/4.0 Chrome/48.0.2564.116\u00A0Mobile Safari/537.36\u00A0T7/10.3 SearchCraft/2.6.2\u00A0(Baidu; P1 7.0)").save()
        // 设置首页默认数据
        HomeItemSql("油猴脚本","http://a.browserhome.example/hou.html","").save()
        HomeItemSql("腾讯新闻","https://xw.qq.com/","").save()
        HomeItemSql("百度热搜","http://top.baidu.com/m/","").save()
        HomeItemSql("微博热搜","https://s.weibo.com/top/summary","").save()
        HomeItemSql("知乎","https://www.zhihu.com/","").save()
        HomeItemSql("计算器","file:///android_asset/calculator/index.html","").save()
        HomeItemSql("天气预报","http://a.browserhome.example/tq.html","").save()
        HomeItemSql("日历","http://a.browserhome.example/ri.html","").save()
        HomeItemSql("快递查询","https://m.kuaidi100.com/","").save()
        HomeItemSql("优惠券","http://d.adsource.example","").save()
        App.thread2 {
            // The bundled rule list is read and imported under the name adt on a background
            // thread, so version() returns before the import finishes.
            val file = UFile.getAssets2String(ctx,"adt.txt")
            AdManager.importFile("adt","http://adsource.example/adt.txt",file)
        }
    }

    /* 启用X5内核 */
    fun ininX5Web(ctx: Activity){
        ctx.window.setFormat(PixelFormat.TRANSLUCENT)
        val cb = object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(b: Boolean) {
                // Records whether the X5 view initialised. On failure the user sees a message and
                // a fixed page is loaded through Manager.
                AppInfo.enableX5 = b
                if ( b == false ){
                    DiaUtils.text("启用X5内核失败")
                    Manager.load("http://debugtbs.qq.com/")
                }
            }
            override fun onCoreInitFinished() {
            }
        }
        QbSdk.initX5Environment(ctx, cb)
        val map: MutableMap<String, Any> = HashMap()
        map["use_speedy_classloader"] = true
        QbSdk.initTbsSettings(map)
        // Allows the core to download over mobile data as well as Wi-Fi.
        QbSdk.setDownloadWithoutWifi(true)
    }

}
