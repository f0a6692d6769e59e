/*
 * Builds a tabbed search page that runs one keyword through five search URL templates, with one
 * web page per template. onCreateView reads the keyword stored by newPage and fills each template
 * with the encoded keyword. It adds a WebFragment per URL to a fragment adapter behind the
 * ViewPager, plus a matching tab in SlidingTabLayout. Each fragment's touch listener switches
 * pager swiping off and on. The offscreen cache grows from 1 to AppInfo.cachePageSize after the
 * first scroll-state change.
 */
package cn.wellalix.page.mso

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import cn.wellalix.R
import cn.wellalix.config.App
import cn.wellalix.config.AppInfo
import cn.wellalix.page.Page
import cn.wellalix.utils.PageUtils
import cn.wellalix.utils.adapter.BaseFragmentAdapter
import cn.wellalix.utils.adapter.WebFragment
import cn.wellalix.widget.MViewPager
import cn.wellalix.widget.slidingtab.SlidingTabLayout
import cn.nr19.u.UUrl

class MsoPage : Page() {
    
    private lateinit var mRoot: View
    private lateinit var mViewPager:MViewPager
    private lateinit var mTab:SlidingTabLayout
    private lateinit var nPageAdapter: BaseFragmentAdapter
    
    companion object{
        /**
         * Creates the page; the keyword stored under "keyword" is what onCreateView reads back.
         */
        fun newPage(keyword: String): MsoPage {
            val page = MsoPage()
            page.arguments = Bundle()
            page.arguments!!.putString("keyword",keyword)
            return page
        }
    }
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        
        try{
            // PAGE_KEYWORD holds the keyword for the loop below; a null value returns an error
            // view with the no-keyword message instead of the pager.
            PAGE_KEYWORD = arguments!!.getString("keyword")?:return PageUtils.createErrView(inflater.context,"未输入关键词")
            mRoot = View.inflate(inflater.context, R.layout.page_mso,null).apply {
                mTab = findViewById(R.id.slidingTab)
                mViewPager  = findViewById(R.id.viewPager)
                mViewPager.setSlide(true)
                nPageAdapter = BaseFragmentAdapter(
                    childFragmentManager,
                    PagerAdapter.POSITION_NONE
                )
                mViewPager.adapter = nPageAdapter
                // The limit starts at 1 so only neighbouring pages are built at first; the
                // listener below raises it.
                mViewPager.offscreenPageLimit = 1
                mViewPager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {
                        // This guard makes the raise happen on the first scroll-state change only,
                        // since the limit stops being 1 unless cachePageSize is itself 1.
                        if(mViewPager.offscreenPageLimit == 1){
                            mViewPager.offscreenPageLimit = AppInfo.cachePageSize
                        }
                    }
                    
                    override fun onPageScrolled(
                        page: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    
                    }
                    
                    override fun onPageSelected(position: Int) {
                        // Swiping is re-enabled on every page change, because a web fragment may
                        // have turned it off.
                        mViewPager.setSlide(true)
                    }
                })
                mTab.setViewPager(mViewPager)
                
                // The tab labels are paired with urlList by index, so both lists must keep the
                // same length and order.
                val nameList = listOf("默认","百度","夸克","360","头条")
                // The first entry is the configured engine URL; every template marks the keyword
                // position with %s.
                val urlList  = listOf(
                        AppInfo.engineUrl,
                        "https://m.baidu.com/s?word=%s",
                        "https://quark.sm.cn/s?q=%s",
                        "https://m.so.com/s?q=%s",
                        "https://m.toutiao.com/search/?keyword=%s")
                for (i in urlList.indices){
                    var url = urlList[i]
                    // Every "%s" is replaced with the URL-encoded keyword before UUrl.newUrl
                    // processes the result.
                    url = url.replace("%s", UUrl.getURLEncoderString(PAGE_KEYWORD))
                    url = UUrl.newUrl(url)
                    App.log("url",url)
                    val itemWeb = WebFragment.newItem(url).apply {
                        // When the fragment reports true, swiping is turned off so touches stay in
                        // the web content; false turns swiping back on.
                        touchSlideStateListener = {
                            isShow -> mViewPager.setSlide(!isShow)
                        }
                    }
                    // The fragment and its tab are appended in the same iteration, so adapter
                    // positions and tab indices stay aligned.
                    nPageAdapter.nList.add(itemWeb)
                    mTab.addNewTab(nameList[i])
                }
                // The adapter is notified once, after all five fragments have been added.
                nPageAdapter.notifyDataSetChanged()
                
            }
            return mRoot
        }catch (e: Exception){
            // Any exception while building the view is printed and shown as an error view with its
            // text, instead of being thrown.
            e.printStackTrace()
            return PageUtils.createErrView(inflater.context,e.toString())
        }
       
    }
    
}
