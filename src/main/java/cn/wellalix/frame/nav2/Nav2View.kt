/*
 * Shows a bar of five image buttons inside a layout inflated from frame_nav2, and each button has
 * its own marker view. Both constructors bind the five ImageViews and then call refresh to load
 * their icons from AppInfo.navConfig. They then call select(0), which hides every marker. Callers
 * later use select to mark one slot and call refresh after the nav configuration changes.
 */
package cn.wellalix.frame.nav2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import cn.wellalix.R
import cn.wellalix.config.AppInfo
import cn.wellalix.utils.NavUtils

class Nav2View :FrameLayout{

    companion object {

        /**
         * Slot codes that select accepts. Each one names the marker view with the same number, and
         * 0 or any other value matches none of them.
         */
        const val v1 = 0x00000001
        const val v2 = 0x00000002
        const val v3 = 0x00000003
        const val v4 = 0x00000004
        const val v5 = 0x00000005
    }

    /**
     * These are assigned in the constructors before refresh runs. refresh reads them, so calling
     * it earlier would throw for an uninitialized lateinit property.
     */
    private lateinit var mV1:ImageView
    private lateinit var mV2:ImageView
    private lateinit var mV3:ImageView
    private lateinit var mV4:ImageView
    private lateinit var mV5:ImageView

    /**
     * Holds the last value passed to select, even a value that matched no slot. The constructors
     * leave it at 0.
     */
    var select = 0
        private set

    constructor(context: Context) : super(context) {
        inflate(getContext(), R.layout.frame_nav2, this)
        mV1 = findViewById(R.id.v1)
        mV2 = findViewById(R.id.v2)
        mV3 = findViewById(R.id.v3)
        mV4 = findViewById(R.id.v4)
        mV5 = findViewById(R.id.v5)
        refresh()
        select(0)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(getContext(), R.layout.frame_nav2, this)
        mV1 = findViewById(R.id.v1)
        mV2 = findViewById(R.id.v2)
        mV3 = findViewById(R.id.v3)
        mV4 = findViewById(R.id.v4)
        mV5 = findViewById(R.id.v5)
        refresh()
        select(0)
    }


    override fun setOnTouchListener(listener: OnTouchListener) {
        super.setOnTouchListener(listener)
    }

    /**
     * All five markers are hidden first, so at most one is shown. For example, select(3) leaves
     * only v3x visible, while select(0) leaves none.
     */
    fun select(item:Int){
        findViewById<View>(R.id.v1x).visibility = View.GONE
        findViewById<View>(R.id.v2x).visibility = View.GONE
        findViewById<View>(R.id.v3x).visibility = View.GONE
        findViewById<View>(R.id.v4x).visibility = View.GONE
        findViewById<View>(R.id.v5x).visibility = View.GONE
        when(item){
            v1 -> {
                findViewById<View>(R.id.v1x).visibility = View.VISIBLE;
            }
            v2 -> {
                findViewById<View>(R.id.v2x).visibility = View.VISIBLE;
            }
            v3 -> {
                findViewById<View>(R.id.v3x).visibility = View.VISIBLE;
            }
            v4 -> {
                findViewById<View>(R.id.v4x).visibility = View.VISIBLE;
            }
            v5 -> {
                findViewById<View>(R.id.v5x).visibility = View.VISIBLE;
            }
        }

        select = item
    }

    /**
     * Each slot's icon is the matching navConfig field mapped to a drawable by NavUtils, so
     * calling this again picks up a changed config.
     */
    fun refresh(){
        mV1.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v1))
        mV2.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v2))
        mV3.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v3))
        mV4.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v4))
        mV5.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v5))
    }

}
