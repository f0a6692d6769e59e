/*
 * A ViewPager whose swipe paging stays off until setSlide(true). It swallows exceptions from touch
 * handling and drawing, and it can draw a shadow beside the incoming page. setShadow loads the
 * drawable and turns the shadow on. drawShadow only has a page to draw against after setSlideTrans
 * installs DepthPageTransformer, which records that page in cutView while scrolling.
 */
package cn.wellalix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import cn.wellalix.R;
import cn.nr19.u.Fun;

/**
 * 带阴影支持的 ViewPager
 */
public class MViewPager extends ViewPager {

    private View.OnTouchListener mOnTouchListener;
    private View cutView;
    /**
     * 阴影是否激活
     */
    private boolean shadow;
    /**
     * 阴影图片
     */
    private Drawable drawable;
    /**
     * 是否允许滑动切换
     */
    private boolean isSlide = false;

    /**
     * 设置是否允许滑动切换
     */
    public void setSlide( boolean b ){
        isSlide = b;
    }


    public boolean isSlide() {
        return isSlide;
    }

    public MViewPager(Context context) {
        super(context);
        init();
    }

    public MViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        // Turns off the edge glow shown when dragging past the first or last page.
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if( isSlide == false || ev == null ) return false; // 不允许滑动或获取空事件时 直接返回false 禁止事件处理
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置侧滑切换动画
     */
    public void setSlideTrans(){
        this.setPageTransformer(false, new DepthPageTransformer());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The stored listener sees every event before normal dispatch, even while paging is off.
        // Its return value is ignored, so it can't consume events.
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(this, ev);
        }
        try {
            return super.dispatchTouchEvent(ev);
        }catch (Exception e){
            return true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        try {
            super.draw(canvas);
            if( shadow )
                drawShadow(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setShadow(){
        shadow = true;
        drawable = getContext().getDrawable(R.drawable.xian_left);
        // The 12dp page margin leaves a gap left of each page, and drawShadow paints the 10dp
        // drawable into that gap.
        setPageMargin(Fun.dip2px( getContext(), 12 ));
        setPadding(0,0,0,0);
    }

    private void drawShadow(Canvas canvas){
        if( cutView == null )return;
        int x = cutView.getLeft();
        int bottom = cutView.getHeight();

        if( drawable != null ){
            drawable.setBounds( x - Fun.dip2px(getContext(),10),0,x,bottom);
            drawable.draw(canvas);
        }
    }


    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 1f;
        @Override
        public void transformPage(View view, float position) {
            final int width = view.getWidth();
            if (position < -1) {     // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 0) {

                view.setAlpha(1);
                // Shifting the outgoing page right by the distance it has scrolled keeps it in
                // place beneath the incoming page. For example, at position -0.25 on a 1080 px
                // page it moves 270 px.
                view.setTranslationX(width * -position);
            } else if (position <= 1) {
                view.setAlpha(1);
                // A page in (0, 1] is the incoming one, and drawShadow uses its left edge.
                cutView = view;
            } else {// (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * The listener is stored here instead of being registered with View, so it is called only from
     * dispatchTouchEvent.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mOnTouchListener = l;
    }
}
