/*
 * Builds the popup editors used to define extension variables and event handlers, and maps file
 * names to ExtensionsFileType. The variable and event editors inflate a layout inside
 * App.uiThread, fill it from an existing item when one is passed, and give a result to the
 * listener only when Complete is pressed. An event's action target is kept as one string whose
 * prefix (e2=, js=, load=, dia= or nav) picks its kind. showEventToEditor, showEventToEditor2 and
 * showEventToEditor2Button build that string and call one another for nested button targets, and
 * getEventToTips turns it into a display label.
 */
package cn.wellalix.extensions

import android.view.View
import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.extensions.filelist.ExtensionsFileType
import cn.wellalix.extensions.item.ExtensionsEventItem
import cn.wellalix.extensions.item.ExtensionsVarItem
import cn.wellalix.utils.DiaUtils
import cn.nr19.u.Fun
import cn.nr19.u.UText
import cn.nr19.u.UUrl
import cn.nr19.u.UView
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.list_ed.EdListItem
import cn.nr19.u.view.list.list_ed.EdListView
import com.chad.library.adapter.base.BaseQuickAdapter

object ExtensionsUtils {

    /**
     * 变量编辑器
     */
    val VAR_TYPE_TEXT = 0
    /**
     * Type codes stored in ExtensionsVarItem.t: VAR_TYPE_TEXT shows the value field and saves its
     * text, while VAR_TYPE_TYPEARRAY hides the field and does not read a value on save.
     */
    val VAR_TYPE_TYPEARRAY = 1
    /**
     * Opens the variable dialog; with v null the Complete button is relabelled as Add. The result
     * is always a new ExtensionsVarItem, so from v only the name, the type and, for text
     * variables, the value carry over, through the filled fields and item.t.
     */
    fun showVariableEditor(v: ExtensionsVarItem?, listener: (ExtensionsVarItem) -> Unit) {
        App.uiThread {
            val view = View.inflate(it,R.layout.extensions_var,null)
            val item = ExtensionsVarItem()

            if (v==null) {
                UView.setText(view.findViewById(R.id.btnComplete),it.getString(R.string.add))
            } else {
                UView.setText(view.findViewById(R.id.tdName),v.a)
                item.t = v.t
                // A text variable shows its value field filled with v.v; any other type hides the
                // field, clears it and labels the type as text array.
                if (v.t == VAR_TYPE_TEXT) {
                    UView.setVisible(view.findViewById(R.id.frameValue),View.VISIBLE)
                    UView.setText(view.findViewById(R.id.tdValue),v.v)
                    UView.setText(view.findViewById(R.id.ttType),it.getString(R.string.text))
                } else {
                    UView.setVisible(view.findViewById(R.id.frameValue),View.GONE)
                    UView.setText(view.findViewById(R.id.tdValue),"")
                    UView.setText(view.findViewById(R.id.ttType),it.getString(R.string.textArray))
                }
            }

            //状态显示选择
            view.findViewById<View>(R.id.ttType).setOnClickListener { btn ->
                val x = UView.getX(btn)
                val y = UView.getY(btn)
                val ss = arrayOf(it.getString(R.string.text),it.getString(R.string.textArray))
                // The picker passes back the chosen index together with its label. The index is
                // used directly as the type code because the labels are listed in VAR_TYPE order:
                // 0 for text, 1 for array.
                DiaUtils.redio_mini2(x,y,{ type, name ->
                    item.t = type
                    UView.setText(view.findViewById(R.id.ttType),name)
                    when(type) {
                        VAR_TYPE_TEXT->{
                            UView.setVisible(view.findViewById(R.id.frameValue),View.VISIBLE)
                        }
                        VAR_TYPE_TYPEARRAY->{
                            UView.setVisible(view.findViewById(R.id.frameValue),View.GONE)
                        }
                    }
                },*ss)
            }

            // The buttons are wired inside the newView callback because the dialog and its host
            // (dia, at) are only available there. Both buttons hide the keyboard before
            // dismissing.
            DiaUtils.newView(view,{ dia,at->
                view.findViewById<View>(R.id.btnComplete).setOnClickListener {
                    Fun.hideInput(at,dia)
                    dia.dismiss()

                    item.a = UView.getTextView(view,R.id.tdName).text.toString()
                    // The value is read only for text variables, so for an array type item.v stays
                    // as the new item starts.
                    if (item.t == VAR_TYPE_TEXT) {
                        item.v = UView.getTextView(view,R.id.tdValue).text.toString()
                    }
                    listener(item)
                }
                view.findViewById<View>(R.id.btnCancel).setOnClickListener {
                    Fun.hideInput(at,dia)
                    dia.dismiss()
                }
            })
        }
    }


    //event列表
    val EVENT_LIST = arrayOf("pageStart","pageKill","loadResoures","pageResume","pagePause","varChange")

    /**
     * 事件编辑主界面。v为空时新增
     */
    fun showEventEditor(v: ExtensionsEventItem?, listener: (ExtensionsEventItem) -> Unit) {
        App.uiThread {
            // When v is given it is edited in place, so the listener receives that same object;
            // otherwise a fresh item is filled.
            val item = v ?: ExtensionsEventItem()

            val view = View.inflate(it,R.layout.extensions_event,null)
            //event
            view.findViewById<View>(R.id.btnEvent).setOnClickListener {
                val x = UView.getX(it)
                val y = UView.getY(it)
                // The picker returns an index into EVENT_LIST and only the label text is updated.
                // item.event is read back from that label on Complete.
                DiaUtils.redio_mini2(x,y,{index->
                    UView.setText(view.findViewById(R.id.ttEvent), EVENT_LIST[index])
                }, EVENT_LIST)
            }
            //to
            view.findViewById<View>(R.id.btnTo).setOnClickListener {
                // The current target string is passed so an existing action can be edited or
                // replaced. The chosen target is stored on item as soon as it is picked and shown
                // through getEventToTips.
                showEventToEditor(it,item.to,{to->
                    item.to = to
                    UView.setText(view,R.id.ttTo,getEventToTips(to))
                })
            }

            //修改，重新设置
            if (v!=null) {
                // These values fill the views after the listeners are set. The event name and the
                // tdBe text are read back from the views on Complete, not taken from v.
                UView.setText(view,R.id.ttEvent,v.event)
                UView.setText(view,R.id.tdBe,v.be)
                UView.setText(view,R.id.ttTo,getEventToTips(v.to))
            }

            DiaUtils.newView(view,{ dia,at->
                view.findViewById<View>(R.id.btnComplete).setOnClickListener {
                    Fun.hideInput(at,dia)
                    dia.dismiss()

                    item.event = UView.getTextView(view,R.id.ttEvent).text.toString()
                    item.be = UView.getTextView(view,R.id.tdBe).text.toString()

                    listener(item)
                }
                view.findViewById<View>(R.id.btnCancel).setOnClickListener {
                    Fun.hideInput(at,dia)
                    dia.dismiss()
                }
            })
        }
    }


    //事件我的执行编辑
    fun showEventToEditor(btnView:View, v:String, listener: (String) -> Unit) {
        // A target of three characters or fewer, such as an empty string or a bare prefix like
        // js=, has nothing to edit, so the kind picker opens directly.
        if (v.length<=3) {
            showEventToEditor2(btnView,listener)
        } else {
            val x = UView.getX(btnView)
            val y = UView.getY(btnView)
            // Index 0 (Edit) reopens the current kind with UText.Right(v, "=") prefilled, or an
            // empty field if that is null, and puts the same prefix back on the result. Index 1
            // (Replace) starts over with the kind picker. For example, js=alert(1) edited to
            // alert(2) returns js=alert(2).
            DiaUtils.redio_mini(x,y,{
                when (it){
                    0->{
                        when {
                            v.startsWith("e2=") -> {
                                DiaUtils.input(App.getString(R.string.run)+" E2","e2", UText.Right(v,"=")?:"",{ td0, td1 ->
                                    listener("e2=" + td0)
                                })
                            }
                            v.startsWith("js=") -> {
                                DiaUtils.input(App.getString(R.string.run)+" JS","js", UText.Right(v,"=")?:"",{ td0, td1 ->
                                    listener("js=" + td0)
                                })
                            }
                            v.startsWith("load=") -> {
                                DiaUtils.input(App.getString(R.string.loadurl),"path&url", UText.Right(v,"=")?:"",{ td0, td1 ->
                                    listener("load=" + td0)
                                })
                            }
                            v.startsWith("dia=") -> {
                                DiaUtils.input(App.getString(R.string.diaload),"path&url", UText.Right(v,"=")?:"",{ td0, td1 ->
                                    listener("dia=" + td0)
                                })
                            }
                            else -> {
                                // Any other long value, such as a nav button target, is passed
                                // whole to the button editor.
                                showEventToEditor2Button(v,listener)
                            }
                        }
                    }
                    1-> {
                        showEventToEditor2(btnView,listener)
                    }
                }
            },App.getString(R.string.edit),App.getString(R.string.replace))
        }
    }


    /**
     * to编辑
     */
    fun showEventToEditor2(btnView:View,listener: (String) -> Unit){
        val x = UView.getX(btnView)
        val y = UView.getY(btnView)

        // Indices 0 to 4 map to the e2=, js=, load= and dia= prefixes and then to the button
        // editor, in the same order as the labels passed last.
        DiaUtils.redio_mini(x, y, { i ->
            when (i) {
                0 -> {
                    DiaUtils.input(App.getString(R.string.run)+" E2", "", { td0, td1 ->
                        listener("e2=" + td0)
                    })
                }
                1 -> {
                    DiaUtils.input(App.getString(R.string.run)+" JS", "", { td0, td1 ->
                        listener("js=" + td0)
                    })
                }
                2 -> {
                    DiaUtils.input(App.getString(R.string.loadurl), "", { td0, td1 ->
                        listener("load=" + td0)
                    })
                }
                3 -> {
                    DiaUtils.input(App.getString(R.string.diaload), "", { td0, td1 ->
                        listener("dia=" + td0)
                    })
                }
                4 -> {
                    // An empty string gives the button editor no stored parts to load.
                    showEventToEditor2Button("",listener)
                }
            }
        },App.getString(R.string.run)+" E2",App.getString(R.string.run)+" JS",App.getString(R.string.loadurl),App.getString(R.string.diaload),App.getString(R.string.extensions_event_change_button))
    }

    //编辑按钮
    fun showEventToEditor2Button(v:String,listener: (String) -> Unit){
        App.uiThread {

            //加载现有数据
            var button = UText.Center(v,"nav","##")?:"1"
            var t = UText.Right(v,"##")?:""
            var icon : String? = UText.Left(t,"##")
            t = UText.Right(t,"##")?:""
            var to = t

            val list = ArrayList<IListItem>()
            // There are nine choices: four nav buttons, then five touch buttons. button stores the
            // 1-based position in this list, so nav button 2 is "2" and touch button 1 is "5".
            for (i in 1..4){
                list.add(IListItem(it.getString(R.string.navbutton)+i))
            }
            for (i in 1..5) {
                list.add(IListItem(it.getString(R.string.touchbutton)+i))
            }

            val view = View.inflate(it, R.layout.extensions_event_fun, null)

            val listValue = view.findViewById<EdListView>(R.id.listValue)
            listValue.inin()
            // Rows are fixed as 0 button, 1 icon and 2 target, and the click handler depends on
            // that order. button must parse to a number from 1 to 9 to index list.
            listValue.add(EdListItem(0,it.getString(R.string.button),list[UText.toInt(button)-1].name))
            listValue.add(EdListItem(0,it.getString(R.string.icon),icon))
            listValue.add(EdListItem(0,it.getString(R.string.xml_extensions_event_to),getEventToTips(to)))


            listValue.nAdapter?.setOnItemClickListener(BaseQuickAdapter.OnItemClickListener { _,view2,index ->
                when(index){
                    // The picker is placed at the touch x position on the list and at the clicked
                    // row's y.
                    0->{DiaUtils.redio_mini(listValue.nDownPositionX,UView.getY(view2),list,{
                        // Stores the 1-based button number of the picked entry and shows that
                        // entry's name.
                        button = "${it+1}"
                        listValue.setValue(index,list[it].name)
                        listValue.re(index)
                    })}
                    1->{DiaUtils.input("set icon","icon",listValue.getValue(1),{ td0, td1 ->
                        icon = td0
                        listValue.setValue(index,td0)
                        listValue.re(index)
                    })}
                    // The target row reuses showEventToEditor, so a button's target can be any
                    // kind of action, including another nav button.
                    2->{showEventToEditor(view2,to,{
                        to = it
                        listValue.setValue(index,getEventToTips(to))
                        listValue.re(index)
                    })}
                }
            })

            DiaUtils.newView(view,{ dia,at ->
                view.findViewById<View>(R.id.btnComplete).setOnClickListener {
                    // The parts are joined in the order the parser above expects. For button 3,
                    // icon star and target js=x the result is nav3##star##js=x.
                    listener("nav$button##$icon##$to")

                    dia.dismiss()
                }

                view.findViewById<View>(R.id.btnCancel).setOnClickListener {
                    dia.dismiss()
                }
            })
        }
    }


    //获取真实名，tips
    fun getEventToTips(to:String):String{
        // Checks the prefixes in order and returns the label of the first match. An empty target
        // gives an empty label and an unrecognised one gives "--"; for example, load=page.html
        // gives the loadurl string.
        return if (to == "") ""
        else if (to.startsWith("js=")) { App.getString(R.string.run)+" JS" }
        else if (to.startsWith("e2=")){ App.getString(R.string.run)+" E2" }
        else if (to.startsWith("load=")) { App.getString(R.string.loadurl) }
        else if (to.startsWith("dia=")) { App.getString(R.string.diaload) }
        else if (to.startsWith("nav")) { App.getString(R.string.extensions_event_change_button) }
        else{ "--" }
    }

    fun getFileType(name:String): ExtensionsFileType {
        // start.json is matched by its exact name before the extension check, so it maps to start
        // rather than json. Any other name falls back to t when its extension is not js, json or
        // html.
        if (name == "start.json") return ExtensionsFileType.start
        return when(UUrl.getFileExt(name)){
            "js" -> ExtensionsFileType.js
            "json" -> ExtensionsFileType.json
            "html" -> ExtensionsFileType.html
            else -> ExtensionsFileType.t
        }
    }


}
