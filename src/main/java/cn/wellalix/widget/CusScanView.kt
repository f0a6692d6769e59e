/*
 * Wraps the NBZxingView scanner so that results from live scanning and from local file parsing
 * both reach one callback.
 */
package cn.wellalix.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Toast

import com.ailiwean.core.view.NBZxingView

class CusScanView:NBZxingView {

    //构造方法，请指定此值
    constructor(context: Context, attributeSet: AttributeSet?) : super(context,attributeSet)

    constructor(context: Context, attributeSet: AttributeSet? = null, def: Int = 0) : super(context, attributeSet, def)

    /**
     * Receives every decoded string; while null, results are dropped.
     */
    var callback:((String)->Unit)?= null


    override fun resultBack(content: String) {
        callback?.invoke(content)
    }

    fun toParse(path: String) {
        parseFile(path)
    }

    //对本地文件识别的结果回调
    override fun resultBackFile(content: String) {
        resultBack(content)

        // The callback has already received the empty string before this toast shows.
        if (content.length==0)
            Toast.makeText(context,"未扫描到内容",Toast.LENGTH_SHORT).show()
    }
}
