/*
 * Lets the user choose which function each of nine navigation buttons runs. Each image view, v1 to
 * v5 and u1 to u4, maps to the field of the same name in the shared AppInfo.navConfig. A tap opens
 * a list built from NavUtils.nFunList, and the chosen item's id is written to the field for the
 * tapped view. The config is then saved through NavConfigItem.save, and refreshButtons redraws all
 * nine icons from the config.
 */
package cn.wellalix.page.local

import android.content.Context
import android.view.View
import android.widget.ImageView
import cn.wellalix.R
import cn.wellalix.config.AppInfo
import cn.wellalix.config.item.NavConfigItem
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.NavUtils
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.OnItemSelectedListener

class NavBtnSetupView(context: Context)  : LocalChildPage(context){

    /**
     * Icon views for the five v slots. They are assigned in init only after the layout is
     * inflated, because findViewById finds nothing before that.
     */
    private val buttonV1 : ImageView
    private val buttonV2 : ImageView
    private val buttonV3 : ImageView
    private val buttonV4 : ImageView
    private val buttonV5 : ImageView

    /**
     * Icon views for the four u slots, handled the same way as the v slots.
     */
    private val buttonU1 : ImageView
    private val buttonU2 : ImageView
    private val buttonU3 : ImageView
    private val buttonU4 : ImageView

    init {
        View.inflate(context,R.layout.lpage_navbtnsetup,this)

        // One listener serves all nine views. The tapped view v is captured by the inner callback,
        // so the chosen function goes to whichever slot was tapped.
        val clickListener = object :OnClickListener{
            override fun onClick(v: View) {
                getFun(object : OnItemSelectedListener {
                    override fun onClick(item: IListItem, i: Int) {
                        // An id outside these nine changes no field, but the config is still saved
                        // and the icons redrawn.
                        when(v.id){
                            R.id.v1 ->{
                                AppInfo.navConfig.v1 = item.id
                            }
                            R.id.v2 ->{
                                AppInfo.navConfig.v2 = item.id
                            }
                            R.id.v3 ->{
                                AppInfo.navConfig.v3 = item.id
                            }
                            R.id.v4 ->{
                                AppInfo.navConfig.v4 = item.id
                            }
                            R.id.v5 ->{
                                AppInfo.navConfig.v5 = item.id
                            }
                            R.id.u1 ->{
                                AppInfo.navConfig.u1 = item.id
                            }
                            R.id.u2 ->{
                                AppInfo.navConfig.u2 = item.id
                            }
                            R.id.u3 ->{
                                AppInfo.navConfig.u3 = item.id
                            }
                            R.id.u4 ->{
                                AppInfo.navConfig.u4 = item.id
                            }
                        }
                        // Saves only after the field is set so the stored config holds the new
                        // choice. It then redraws every icon, not just the tapped one.
                        NavConfigItem.save()
                        refreshButtons()
                    }
                })
            }
        }

        buttonU1 = findViewById(R.id.u1)
        buttonU2 = findViewById(R.id.u2)
        buttonU3 = findViewById(R.id.u3)
        buttonU4 = findViewById(R.id.u4)
        buttonV1 = findViewById(R.id.v1)
        buttonV2 = findViewById(R.id.v2)
        buttonV3 = findViewById(R.id.v3)
        buttonV4 = findViewById(R.id.v4)
        buttonV5 = findViewById(R.id.v5)
        // Looks the views up again instead of using the fields; they are the same views.
        findViewById<View>(R.id.v1).setOnClickListener(clickListener)
        findViewById<View>(R.id.v2).setOnClickListener(clickListener)
        findViewById<View>(R.id.v3).setOnClickListener(clickListener)
        findViewById<View>(R.id.v4).setOnClickListener(clickListener)
        findViewById<View>(R.id.v5).setOnClickListener(clickListener)
        findViewById<View>(R.id.u1).setOnClickListener(clickListener)
        findViewById<View>(R.id.u2).setOnClickListener(clickListener)
        findViewById<View>(R.id.u3).setOnClickListener(clickListener)
        findViewById<View>(R.id.u4).setOnClickListener(clickListener)
        // Draws the icons for the current config once, at creation.
        refreshButtons()
    }

    /**
     * Turns each stored function id into an icon through NavUtils.getFunButtomImageResid. It has
     * to stay in step with the nine fields set in the click listener.
     */
    private fun refreshButtons(){
        buttonU1.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.u1))
        buttonU2.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.u2))
        buttonU3.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.u3))
        buttonU4.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.u4))
        buttonV1.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v1))
        buttonV2.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v2))
        buttonV3.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v3))
        buttonV4.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v4))
        buttonV5.setImageResource(NavUtils.getFunButtomImageResid(AppInfo.navConfig.v5))
    }

    /**
     * Shows nFunList in a list dialog and passes back the item at the chosen index, together with
     * that index.
     */
    private fun getFun(listener: OnItemSelectedListener){
        DiaUtils.list(
            NavUtils.nFunList
        ) {
            listener.onClick(NavUtils.nFunList[it],it)
        }
    }
}
