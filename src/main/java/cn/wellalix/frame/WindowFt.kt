/*
 * Hosts a stack of Page objects in a swipeable Vp pager and drives back and forward steps across
 * both pager positions and a WebPage's own history. onCreateView wires the pager and a slide
 * listener. Dragging slides an edge arrow into view, and releasing with an arrow fully shown calls
 * goForward or goBack. onPageChange sets the displayBackImage and displayForwardImage flags, which
 * the slide listener reads, and decides which pager swipe directions stay open. Before
 * onCreateView binds the views, the query and navigation methods return null or false.
 */
package cn.wellalix.frame

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import butterknife.BindView
import butterknife.ButterKnife

import cn.wellalix.R
import cn.wellalix.config.AppInfo
import cn.wellalix.config.type.PageType
import cn.wellalix.page.Page
import cn.wellalix.utils.vp.Vp
import cn.wellalix.utils.vp.VpAdapter
import cn.nr19.mbrowser.view.main.pageview.web.WebPage
import cn.nr19.u.Fun

/**
 * 页面容器
 *
 * 定义了页面容器交互，vp左右滑动等操作
 *
 * @see Vp
 * @see VpAdapter
 * @see Page
 */
class WindowFt : FrameBaseFragment(){

    @BindView(R.id.leftImage)
    lateinit var mBackImage: ImageView
    @BindView(R.id.rightImage)
    lateinit var mForwardImage: ImageView
    @BindView(R.id.vp)
    lateinit var mVp : Vp
    private lateinit var nAdapter:VpAdapter
    /**
     * Set only in onPageChange; move() slides an arrow only while its flag is true.
     */
    private var displayBackImage : Boolean = false
    private var displayForwardImage : Boolean = false
    /**
     * Arrow width in pixels (35dp). A hidden arrow sits at margin -nImageWidth and a fully shown
     * one at 0.
     */
    private var nImageWidth : Int = 0
    private lateinit var mRoot : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRoot = inflater.inflate(R.layout.frame_window,null)
        ButterKnife.bind(this,mRoot)

        //设置左右滑动响应
        nAdapter = VpAdapter(childFragmentManager, PagerAdapter.POSITION_NONE)
        mVp.adapter = nAdapter
        //最大缓存当前Frag
        mVp.offscreenPageLimit = AppInfo.cachePageSize;
        mVp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Each newly selected pager position is reported to ctx.onPageChange.
            override fun onPageSelected(position: Int) {
                ctx.onPageChange()
            }
        })
        mVp.setOnSlideListener(object : Vp.OnSlideListener{
            // On release, an arrow whose margin reached 0 triggers its step. Both arrows are then
            // pushed back off-screen either way.
            override fun up() {
               var params: FrameLayout.LayoutParams
                params = mForwardImage.layoutParams as FrameLayout.LayoutParams
                if(params.rightMargin == 0){
                    goForward()
                }
                params.rightMargin = -nImageWidth
                mForwardImage.layoutParams = params

                params = mBackImage.layoutParams as FrameLayout.LayoutParams
                if(params.leftMargin == 0){
                    goBack()
                }
                params.leftMargin = -nImageWidth
                mBackImage.layoutParams = params
            }

            override fun move(x: Float, x2: Float) {
                // The drag distance is divided by 3, so an arrow of width w needs a drag of 3w to
                // show fully. For example, with w = 105, x = 150 gives i = 50 and a margin of -55,
                // while any x of 315 or more clamps to 0.
                var i = (Math.abs(x) / 3).toInt()
                var params: FrameLayout.LayoutParams
                // A positive x moves the forward arrow at the right edge, and a negative x moves
                // the back arrow at the left edge.
                if (x > 0 && displayForwardImage) {
                    params =
                        mForwardImage.layoutParams as FrameLayout.LayoutParams
                    params.rightMargin = -nImageWidth + i
                    if (params.rightMargin > 0) params.rightMargin = 0 else if (params.rightMargin < -nImageWidth) params.rightMargin =
                        -nImageWidth
                    mForwardImage.layoutParams = params
                } else if (x < 0 && displayBackImage) {
                    params =
                        mBackImage.layoutParams as FrameLayout.LayoutParams
                    params.leftMargin = -nImageWidth + i
                    if (params.leftMargin > 0) params.leftMargin = 0 else if (params.leftMargin < -nImageWidth) params.leftMargin =
                        -nImageWidth
                    mBackImage.layoutParams = params

                }
            }

        })

        // This is set after the listeners are attached; it is only read once they fire.
        nImageWidth = Fun.dip2px(ctx ,35)
        return mRoot
    }

    /**
     * 顶层页面切换后调用的方法
     */
    fun onPageChange(){
        var page = cur() ?: return
        // With page animation off, pager swiping is locked both ways and the arrows handle every
        // step, pager positions included.
        if(AppInfo.pageAnim == PageType.PAGEANIM_NONE){
            mVp.canToLeft = false
            mVp.canToRight = false
            displayBackImage = canGoBack()
            displayForwardImage=canGoForward()
        }else{
            //不支持左右滑动的位置
            if (page is WebPage){
                displayBackImage = page.canGoBack()
                displayForwardImage = page.canGoForward()
            }else{
                displayBackImage = false
                displayForwardImage = false
            }
            mVp.canToRight = !displayBackImage
            mVp.canToLeft = !displayForwardImage
        }
    }

    /**
     * 重新生效动画
     */
    fun reAnim(){
        mVp.setAnim(AppInfo.pageAnim)
    }

    /**
     * 添加一个新的页面
     * @param pp 新加入的页面
     */
    fun addPage(pp : Page){

        // Animation stays off while the page is inserted, so the jump to the new last item is
        // instant.
        mVp.enableAnim = false
        // Lets the page ask the pager to stop or resume intercepting touch events.
        pp.touchSlideStateListener = { b -> mVp.requestDisallowInterceptTouchEvent(b) }

        //刷新
        nAdapter.delRightPage(mVp.currentItem)
        nAdapter.add(pp)
        setCurItem(nAdapter.count-1,false )

        mVp.enableAnim = true
    }

    /**
     * @return 当前页(顶层)
     */
    fun cur():Page?{
        if(!this::mVp.isInitialized) return null
        // The range check returns null for an empty adapter, where currentItem is 0 but count is
        // 0.
        return if (mVp.currentItem in 0 until nAdapter.count){
            nAdapter.getItem(mVp.currentItem)
        }else{
            null
        }
    }

    /**
     * 获取某个页面
     * @param sign 查找页的页面标识
     * @return 获取到的页，如果没有则是null
     */
    fun getPage(sign:String):Page?{
        // This is a linear scan. With duplicate signs the first match wins, and null is returned
        // when none matches.
        for ( page in nAdapter.list ){
            if(page.PAGE_SIGN == sign){
                return page

            }
        }
        return null
    }


    /**
     * 获取某个页面的content对象
     * @param pageSign 页面标识
     * @param contentSign 内容标识
     * @return 获取到的对象，或者有可能为null
     */
    fun getPageContent(pageSign:String,contentSign: String):Any?{
        return getPage(pageSign)?.getContent(contentSign)
    }

    /**
     * The callback is not invoked when no page has pageSign.
     */
    fun getPageContent(pageSign:String,contentSign: String,callback:(a:String?) -> Unit){
        getPage(pageSign)?.getContent(contentSign,callback)
    }

    /**
     * 是否可以后退
     * @return 是否可以后退
     */
    fun canGoBack():Boolean{
        if(!this::mVp.isInitialized) return false
        // Reports true if either a previous pager page or WebPage history is available.
        if(mVp.currentItem > 0){
            return true
        }else if(cur() is WebPage){
            return (cur() as WebPage).canGoBack()
        }
        return false
    }

    /**
     * 是否可以前进
     * @return 是否可以前进
     */
    fun canGoForward():Boolean{
        if(!this::mVp.isInitialized) return false
        if(mVp.currentItem < nAdapter.count - 1){
            return true
        }else if(cur() is WebPage){
            return (cur() as WebPage).canGoForward()
        }
        return false
    }

    /**
     * 执行后退
     * @return 执行结果
     */
    fun goBack():Boolean{
        if(!this::mVp.isInitialized) return false
        // A WebPage steps back through its own history before the pager moves to the previous
        // page.
        if(cur() is WebPage){
            if((cur() as WebPage).canGoBack()){
                (cur() as WebPage).goBack()
                return true
            }
        }
        if(mVp.currentItem > 0){
            setCurItem(mVp.currentItem-1,true)
            return true
        }
        return false
    }

    /**
     * 执行前进
     */
    fun goForward(){
        if(cur() is WebPage){
            if((cur() as WebPage).canGoForward()){
                (cur() as WebPage).goForward()
                return
            }
        }
        // This follows the same order as goBack: web history first, then the next pager page if
        // one exists.
        if(mVp.currentItem < nAdapter.count -1){
            setCurItem(mVp.currentItem+1,true)
        }
    }

    /**
     * Turns enableAnim off around setCurrentItem, and the anim argument still chooses a smooth or
     * an instant scroll.
     */
    private fun setCurItem(position:Int,anim: Boolean){
        try {
            mVp.enableAnim = false
            mVp.setCurrentItem(position,anim)
            mVp.enableAnim = true
        }catch (e:Exception){

        }
    }

    override fun onStart() {
        super.onStart()
    }
}
