/*
 * Shows a dialog that translates the text in its input field through a signed HTTP translation API
 * and displays the first result. The creation callback builds the view and wires the translate
 * button. It also wires two language pickers that set nFrom and nTo from yYs. When fanyi supplied
 * text beforehand, the callback fills the field and starts translating at once. startFanyi sends
 * the request on a worker thread, stores the parsed reply in fanyiResult and posts a status code
 * to handler, which restores the button label and shows the result or an error.
 */
package cn.wellalix.dialog

import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.HttpUtils
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.UUrl
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import com.google.gson.Gson
import java.io.Serializable

class FanyiDialog:DiaPage3() {

    lateinit var mResult: TextView
    lateinit var mYi: TextView
    lateinit var mTd: EditText
    lateinit var mRoot: View
    /**
     * Set by fanyi and read only when the creation callback runs, so calling fanyi afterwards does
     * not start a translation.
     */
    internal var nText: String?=null
    /**
     * Hold the code from the url field of the yYs item chosen in each picker; "auto" matches the
     * first entry.
     */
    internal var nFrom="auto"
    internal var nTo="auto"

    fun fanyi(text:String){
        this.nText = text
    }

    /**
     * Message codes: 0 means success, -1 means the response carried error_code, and -2 means
     * the request failed, the response was empty or parsing threw. Every message resets the
     * button label first.
     */
    val handler = Handler(Handler.Callback {
        mYi.text = App.getString(R.string.yi)
        when{
            it.what == -2 ->{
                App.echo(App.getString(R.string.tips_error))
            }
            it.what == 0 ->{
                // Only reached after startFanyi stored a reply with no error_code, so fanyiResult
                // holds the latest parsed reply.
                mResult.text = fanyiResult.trans_result!![0].dst
            }
            else ->{
                mResult.text = ":$fanyiResult${fanyiResult.error_msg}".trimIndent()
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        false
    })

    init {
        onCreateCompleteEvent = {
            mRoot = View.inflate(ctx, R.layout.dialog_fanyi,null)
            mRoot.findViewById<TextView>(R.id.yi).setOnClickListener {
                Fun.系统_隐藏输入法(ctx,mTd,true)
                startFanyi()
            }
            mRoot.findViewById<TextView>(R.id.yi1).setOnClickListener { v ->
                DiaUtils.redio_mini(UView.getX(v),UView.getY(v), yYs ){
                    (v as TextView).text = yYs[it].name
                    nFrom = yYs[it].url
                }
            }
            mRoot.findViewById<TextView>(R.id.yi2).setOnClickListener { v ->
                DiaUtils.redio_mini(UView.getX(v),UView.getY(v), yYs ){ pos ->
                    (v as TextView).text = yYs[pos].name
                    nTo = yYs[pos].url
                }
            }
            mYi  = mRoot.findViewById(com.wwwie.wow.R.id.yi)
            mTd  = mRoot.findViewById(com.wwwie.wow.R.id.td)
            mResult = mRoot.findViewById(R.id.result)
            setView(mRoot)
            setName("翻译")
            if(!J.empty2(nText)){
                mTd.setText(nText)
                mTd.setSelection(nText!!.length)
                startFanyi()
            }
        }
    }


    internal fun startFanyi(){
        // An empty label means a request is in flight. handler restores the label on every
        // outcome, so this blocks repeat taps until the reply is handled.
        if(mYi.text.toString() == ""){
            return
        }
        mYi.text = ""
        mYi.hint = "翻译中..."
        val mac = "YOUR_SECRET_KEY"
        // The salt is whole seconds since the epoch, and the same value goes into both the
        // signature and the query.
        val sin = System.currentTimeMillis()/1000
        val str = mTd.text.toString()
        // 签名 = appid + 原文 + salt + 密钥
        val sign = Fun.getMD5("YOUR_APP_ID$str${sin}$mac")
        // The query carries the URL-encoded text, while the signature was computed over the raw
        // text. For example, "a b" is signed as "a b" but sent in encoded form.
        val url = "http://api.fanyi.baidu.com/api/trans/vip/translate?q=${UUrl.getURLEncoderString(str)}&from=${nFrom}&to=${nTo}&appid=YOUR_APP_ID&salt=$sin&sign=$sign"
        App.thread2 {
            val cc = HttpUtils.getCode(url)
            if(cc!=null){
                try {
                    val fc = Gson().fromJson(cc,FanyiClass::class.java)
                    // Gson returns null for an empty body, which is reported the same way as a
                    // failed request.
                    if(fc==null){
                        handler.sendEmptyMessage(-2)
                        return@thread2
                    }
                    // Written on the worker thread before the message is sent, so handler reads
                    // this reply.
                    fanyiResult = fc

                    if(fanyiResult.error_code!=null){
                        handler.sendEmptyMessage(-1)
                    }else{
                        handler.sendEmptyMessage(0)

                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    handler.sendEmptyMessage(-2)
                }
            }else handler.sendEmptyMessage(-2)
        }
    }


    /**
     * Shared between the worker thread and handler, and replaced whole by each successful parse.
     */
    var fanyiResult = FanyiClass()
    //翻译类 收实体类
    inner class FanyiClass():Serializable{
        var from : String?=null
        var to: String?=null
        var trans_result : List<Trans>?=null
        var error_code : String?=null
        var error_msg : String?=null
        inner class Trans{
            var src: String?=null
            var dst:String?=null
        }
    }

    /**
     * Each item pairs a display name with a language code in its url field. The index from the
     * picker callback maps into this list.
     */
    var yYs = mutableListOf<IListItem>()

    /**
     * Runs after the first init block, which only stores the callback that reads this list.
     */
    init{
        yYs.add(IListItem("自动检测","auto"))
        yYs.add(IListItem("中文","zh"))
        yYs.add(IListItem("英文","en"))
        yYs.add(IListItem("粤语","yue"))
        yYs.add(IListItem("文言文","wyw"))
        yYs.add(IListItem("日语","jp"))
        yYs.add(IListItem("韩语","kor"))
        yYs.add(IListItem("法语","fra"))
        yYs.add(IListItem("西班牙语","spa"))
        yYs.add(IListItem("泰语","th"))
        yYs.add(IListItem("阿拉伯语","ara"))
        yYs.add(IListItem("俄语","ru"))
        yYs.add(IListItem("葡萄牙语","pt"))
        yYs.add(IListItem("德语","de"))
        yYs.add(IListItem("意大利语","it"))
        yYs.add(IListItem("希腊语","el"))
        yYs.add(IListItem("荷兰语","nl"))
        yYs.add(IListItem("波兰语","pl"))
        yYs.add(IListItem("保加利亚语","bul"))
        yYs.add(IListItem("爱沙尼亚语","est"))
        yYs.add(IListItem("丹麦语","dan"))
        yYs.add(IListItem("芬兰语","fin"))
        yYs.add(IListItem("捷克语","cs"))
        yYs.add(IListItem("罗马尼亚语","rom"))
        yYs.add(IListItem("斯洛文尼亚语","slo"))
        yYs.add(IListItem("瑞典语","swe"))
        yYs.add(IListItem("匈牙利语","hu"))
        yYs.add(IListItem("繁体中文","cht"))
        yYs.add(IListItem("越南语","vie"))
    }
}
