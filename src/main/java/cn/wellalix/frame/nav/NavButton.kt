/*
 * A navigation bar button that shows a padded icon and, for one function type, a centred text
 * label on top of it. A click sends the stored function string to PageContentManager when it is
 * set, and otherwise opens the stored type through NavUtils. Calling inin sets the icon and
 * function and adds or removes the label; setText then updates that label.
 */
package cn.wellalix.frame.nav

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import cn.wellalix.R
import cn.wellalix.activity.BrowserActivity
import cn.wellalix.config.type.NavFunType
import cn.wellalix.utils.AppUtils
import cn.wellalix.utils.NavUtils
import cn.wellalix.utils.PageContentManager
import cn.nr19.u.Fun

class NavButton: FrameLayout {
    var mImageView = ImageView(context)
    var mTextView: TextView? = null
    /**
     * The click listener reads type and function when the click happens, so values set later by
     * inin apply without registering a new listener.
     */
    var type = 0
    var function = ""
    constructor(context: Context): super(context){
        // Turns 17 dp into pixels and uses it on all four sides, which shrinks the icon inside the
        // button.
        val padding = Fun.dip2px(context,17)
        mImageView.setPadding(padding,padding,padding,padding)
        addView(mImageView)
        setOnClickListener {
            if(function != ""){
                PageContentManager.putFunction(function)
            }else
                NavUtils.open(type)
        }
    }
    constructor(context: Context,attr: AttributeSet): super(context,attr){
        val padding = Fun.dip2px(context,17)
        mImageView.setPadding(padding,padding,padding,padding)
        addView(mImageView)
        setOnClickListener {
            if(function != ""){
                PageContentManager.putFunction(function)
            }else
                NavUtils.open(type)
        }
    }
    constructor(context: Context,attr: AttributeSet,style: Int): super(context,attr,style){
        val padding = Fun.dip2px(context,17)
        mImageView.setPadding(padding,padding,padding,padding)
        addView(mImageView)
        setOnClickListener {
            if(function != ""){
                PageContentManager.putFunction(function)
            }else
                NavUtils.open(type)
        }
    }
    fun inin(ctx: BrowserActivity, funType:Int, icon: String, function: String){
        // A repeat call with the same funType and function changes nothing, even if icon differs.
        if(funType == type && function == this.function)
            return
        this.function = function

        // An empty icon string falls back to the built-in image for funType.
        if(icon != "")
            AppUtils.setImageView(context,mImageView,icon)
        else mImageView.setImageResource(NavUtils.getFunButtomImageResid(funType))


        // function type 30 shows a text label over the icon
        if(funType == NavFunType.多窗口带索引){

            // The label is created only once and reused on later calls; because it is added after
            // the icon, it draws above it.
            if(mTextView == null){
                mTextView = TextView(context)
                val tv = mTextView!!
                tv.textSize = 10f
                tv.gravity = Gravity.CENTER
                tv.setTextColor(ctx.getColor(R.color.name))
                val params = LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT)
                params.gravity = Gravity.CENTER
                addView(tv,params)
            }

        }else{

            // Removing the label turns later setText calls into no-ops.
            if(mTextView != null){
                removeView(mTextView)
                mTextView = null
            }

        }
        // type is stored last, so the check above compares against the previous call's value.
        this.type = funType
    }
    fun setText(text: String){
        if(mTextView != null)
            (mTextView)!!.text = text
    }
}
