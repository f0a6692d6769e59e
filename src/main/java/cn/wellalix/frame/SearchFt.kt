/*
 * A search overlay that sorts the typed text into empty, address or keyword, and uses that to set
 * the send button's label, the tip list and the filtered history list. send() reads the button
 * label back to decide whether to load the text as an address, run a search or just close. Keyword
 * tips come from a suggestion HTTP request whose wrapped reply is trimmed and parsed on the UI
 * thread; empty or address input shows a fixed list of address fragments. Callers fill the box
 * with setKeyword or setUrl, and onHide clears the box and the per-session fields.
 */
package cn.wellalix.frame

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.config.sql.SearchHistorySql
import cn.wellalix.config.type.DataType
import cn.wellalix.frame.search.SearchDataVue
import cn.wellalix.utils.DiaUtils
import cn.wellalix.utils.HttpUtils
import cn.wellalix.utils.Manager
import cn.wellalix.utils.RecordUtils
import cn.nr19.u.Fun
import cn.nr19.u.J
import cn.nr19.u.USystem
import cn.nr19.u.UText
import cn.nr19.u.UUrl
import cn.nr19.u.KeyboardResizer as 键盘遮挡处理
import cn.nr19.u.view.list.i.IListItem
import cn.nr19.u.view.list.i.YListView

import com.zhy.http.okhttp.callback.Callback

import okhttp3.Call
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

import java.net.URLEncoder

class SearchFt : FrameBaseFragment() {

    lateinit var mRoot: View;

    @BindView(R.id.input_tips)
    lateinit var mTips:YListView;

    @BindView(R.id.search_history)
    lateinit var mHistory: SearchDataVue

    @BindView(R.id.input_icon)
    lateinit var mInputIcon: ImageView;

    @BindView(R.id.input_clear)
    lateinit var mInputClear: ImageView;

    @BindView(R.id.search_copytips)
    lateinit var mCopyTips:View;

    @BindView(R.id.input_edit)
    lateinit var mInputEdit:EditText;

    @BindView(R.id.input_send)
    lateinit var mSend:TextView;

    /**
     * Once this is 1, later non-address text keeps it at 1, so no suggestions are fetched until
     * the box is emptied back to 0. A click on an address fragment also sets it to 1.
     */
    private var nCutInputType = 0;  // 0=空 1=输入网址 2=输入关键词


    protected var nCurUrl:String?=null;

    /**
     * -1 means unset; send falls back to nCurSelectEngine, and onHide resets it to -1.
     */
    private var nTmpSearchEngineId:Int = -1;    // 仅用于一次性的搜索

    private var nCurSelectEngine:Int = 0;        // 当前选中的搜索引擎

    protected var nCurKeyword:String?=null;

    /**
     * Last text sent to the suggestion request, so the same text typed again does not trigger a
     * second request.
     */
    private var oldKeyword = "";

    @OnClick(R.id.input_icon, R.id.input_clear, R.id.input_send)
    fun onClick(view: View) {
        when(view.id){
            R.id.input_clear -> {
                mInputEdit.setText(null);
            }
            R.id.input_send -> {
                send(mInputEdit.text.toString());
            };
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.browser_search,null);
        ButterKnife.bind(this,mRoot);

        键盘遮挡处理(mRoot.findViewById<View>(R.id.fff));

        // init runs after ButterKnife.bind because it uses the bound views.
        init();
        return mRoot;
    }

    override fun onResume() {
        super.onResume()

    }

    fun init(){
        // Taps on the root that land outside its children close the search, but only when the
        // clickNullContentExitSearch setting is on.
        mRoot.setOnClickListener {
            if(AppInfo.clickNullContentExitSearch) {
                App.uiThread {
                    it.hideSearch();
                }
            }
        }
        mInputEdit.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {
                if(mCopyTips.visibility == View.VISIBLE)
                    mCopyTips.visibility = View.GONE;

                mHistory.ininData(s.toString());

                // Examples: "" gives type 0 and label "取消"; text that UUrl.isUrl accepts gives
                // type 1 and label "进入"; "cat" gives type 2, fetches tips and sets label "搜索".
                if(s.toString().length < 1){
                    nCutInputType = 0;
                    mSend.text = "取消";
                    mInputClear.visibility=View.GONE;
                    ininDefaultTips();
                }else {
                    if (UUrl.isUrl(s.toString())){
                        nCutInputType = 1;
                        ininDefaultTips();
                        mSend.text = "进入";
                    }else{
                        if(nCutInputType != 1){
                            nCutInputType = 2;
                            getBaiduTips(s.toString());
                        }

                        mSend.text = "搜索";
                    }
                    mInputClear.visibility=View.VISIBLE;
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

        });

        // The listener returns false, so the key event is not consumed and still reaches the
        // EditText.
        mInputEdit.setOnKeyListener { v, keyCode, event ->
            if(keyCode == KeyEvent.KEYCODE_ENTER){
                send(mInputEdit.text.toString())
            }
            false
        }

        mTips.inin(R.layout.item_search_tips);

        // imgId 2 marks a suggestion, which replaces the whole text with the caret at the end. Any
        // other item is an address fragment inserted over the selection: "abc" with the caret at 3
        // plus ".com" gives "abc.com" with the caret at 7.
        mTips.nAdapter!!.setOnItemClickListener { adapter, view, position ->
            if(mTips[position]!!.imgId == 2){

                mInputEdit.setText(mTips[position]!!.name);
                mInputEdit.setSelection(mInputEdit.text.toString().length);
            }else {
                nCutInputType = 1;
                val caret = mInputEdit.selectionStart;
                mInputEdit.setText(UText.insert(mInputEdit.text.toString(), mTips[position]!!.name, mInputEdit.selectionStart, mInputEdit.selectionEnd)) ;


                mInputEdit.setSelection(caret + mTips[position]!!.name.length);
            }
        }


        // type2 0 is a saved search term and may be searched at once if clickRecord2Search is set.
        // Bookmark and history entries open the stored record instead.
        mHistory.onItemClickListener = { tb, postion ->
            when (tb.type2) {
                0 -> {
                    mInputEdit.setText(tb.name);
                    mInputEdit.setSelection(mInputEdit.text.toString().length);
                    if(AppInfo.clickRecord2Search) {
                        if(mInputEdit.text.toString().trim().length >= 1)
                            send(mInputEdit.text.toString())
                    }
                }
                DataType.bookmark -> {
                    RecordUtils.openBookmark(tb.id);
                }
                DataType.history ->{
                    App.uiThread {
                        it.hideSearch();
                    }
                    RecordUtils.openHistory(tb.id);
                }
            }
        }
        // Choice 0 in the confirm dialog deletes the row by id from LitePal and removes the same
        // position from the shown list.
        mHistory.onItemLongClickListener = { tb, postion ->
            DiaUtils.text2(App.getString(R.string.tips_delete)){

                if (it==0){
                    LitePal.delete(SearchHistorySql::class.java, tb.id.toLong());
                    mHistory.mTabList.del(postion);
                }
            }
        }

        mCopyTips.visibility = View.GONE;
        // Copies the current box text, then hides the keyboard and the search overlay.
        mCopyTips.setOnClickListener {
            USystem.copy(ctx,mInputEdit.text.toString())
            cn.nr19.u.Fun.系统_隐藏输入法(ctx,mInputEdit,true);
            App.uiThread {
                it.hideSearch();
            }
            App.echo("已复制")
        }

        ininDefaultTips();
    }

    fun setTmpSearchEngineID(id:Int) {
        nTmpSearchEngineId = id;
    }



    /**
     * Fixed address fragments, all marked imgId 1 so a click on one inserts it at the caret.
     */
    fun ininDefaultTips(){
        mTips.clear()
        mTips.add(IListItem("http://",1));
        mTips.add(IListItem("www.",1));
        mTips.add(IListItem(".com",1));
        mTips.add(IListItem(".cn",1));
        mTips.add(IListItem(".net",1));
    }

    /**
     * Skipped when tips are turned off in settings or when the text matches the last request.
     */
    private fun getBaiduTips(key:String){
        if(AppInfo.closeSearchTips)
            return ;
        if(key == oldKeyword)
            return ;
        oldKeyword = key;

        HttpUtils.get("http://suggestion.baidu.com/su?wd=${URLEncoder.encode(key, "UTF-8")}&p=3&cb=",object : Callback<Any>(){
            override fun parseNetworkResponse(response: Response, id: Int): Any {
                return response.body()!!.string();
            }

            override fun onResponse(response: Any?, id: Int) {
                val callback = UText.to(response);

                if(callback.length == 0)
                    return ;
                // Drops the first character and the last two, so a reply of "(X);" becomes X.
                val json = callback.substring(1,callback.length-2);
                // The tip list is a view, so it is updated on the UI thread.
                App.uiThread {

                    try {
                        val jsObj = JSONObject(json);
                        // The list is cleared only after the text parses as an object. If the "s"
                        // array is missing, the list stays empty and the defaults are restored
                        // below.
                        mTips.clear();

                        // 读取列表
                        val list = jsObj.getJSONArray("s");
                        for (i in 0 until list.length()){
                            mTips.add(IListItem(list[i] as String,2));
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    if(mTips.getList().size == 0) {
                        ininDefaultTips()
                    }
                }

            }

            override fun onError(call: Call, e: Exception, id: Int) {

            }
        });
    }

    /**
     * The label decides the action: "进入" loads the text as an address, "搜索" searches and records
     * the term, and any other label only closes the overlay. The engine id is stored with the
     * history entry, and nothing is stored in noRecordMode.
     */
    fun send(keyword:String){
        App.uiThread {
            Fun.系统_隐藏输入法(ctx,mInputEdit, true)
            if(mSend.text.toString() == "进入"){
                Manager.load(UUrl.newUrl(keyword))
            }else if(mSend.text.toString() == "搜索"){
                var id:Int = nTmpSearchEngineId;
                if(id == -1)
                    id = nCurSelectEngine;

                    Manager.search(keyword)

                if(!AppInfo.noRecordMode)
                    mHistory.add(id,keyword);
            }
            mCopyTips.visibility = View.GONE;
            it.hideSearch();
        }
    }

    /**
     * 设置关键词
     */
    fun setKeyword(key:String){

        nCurKeyword = key;

        // setText fires the TextWatcher, which sets its own label. The label set below runs
        // afterwards and overrides it, so a key that looks like an address still shows "搜索".
        mInputEdit.setText(key);
        mHistory.ininData(key)
        if (!J.empty(key)) {
            mInputEdit.setSelection(key.length);
            mSend.text = "搜索";
        }
        else
            mSend.text = "取消";
    }

    /**
     * 设置网址
     */
    fun setUrl(url:String){

        nCurUrl = url;
        // The TextWatcher fired by setText hides the copy tip and may set "进入". The lines below
        // run later, so the label ends as "取消" and the copy tip is shown for a non-empty address.
        mInputEdit.setText(url);
        mInputEdit.setSelection(url.length)
        mSend.text = "取消";
        if(!J.empty2(url)){
            mCopyTips.visibility = View.VISIBLE;
            showEngineList(false);
            mHistory.visibility = View.GONE;
        }
    }

    /**
     * true hides the history list and false shows it.
     */
    fun showEngineList(b:Boolean){
        if(b){
            mHistory.visibility = View.GONE;
        }else{
            mHistory.visibility = View.VISIBLE;
        }
    }

    fun setEngine(id:Int){
    }

    fun onShow() {
        cn.nr19.u.Fun.系统_隐藏输入法(ctx,mInputEdit,false );
        showEngineList(false);
    }

    fun onHide() {
        Fun.系统_隐藏输入法(ctx,mInputEdit, true);
        // Clearing the text also runs the TextWatcher, which resets the input type to 0 and
        // restores the default tips.
        mInputEdit.setText(null);
        nCurUrl = null;
        nCurKeyword = null;
        nTmpSearchEngineId = -1;

    }

    /**
     * Applies the closeSearchTips setting to the visibility of the tip list.
     */
    fun reload() {
        if(!AppInfo.closeSearchTips)
            mTips.visibility = View.VISIBLE;
        else
            mTips.visibility = View.GONE;
    }
}
