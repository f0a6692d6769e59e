/*
 * Draws a darkening overlay and a 10dp gradient strip placed by the value passed to setPosition,
 * which redraws the view. Screen size and strip width are read once, in the constructor.
 */
package cn.wellalix.utils.vp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import cn.nr19.u.Fun;
import cn.nr19.u.ScreenUtils;

public class VpLeftShadowView extends View {

    private GradientDrawable mShadowDrawable;
    private int shadowWidth;
    private int width;
    private int height;
    //标示View滑动
    private float position;

    public VpLeftShadowView(Context context) {
        super(context);
        // RIGHT_LEFT puts the 0x66 black at the strip's right edge, fading to clear toward its
        // left.
        mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0x66000000, 0x00000000});
        mShadowDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        width = ScreenUtils.getScreenWidth(getContext());
        height = ScreenUtils.getScreenHeight(getContext())+ ScreenUtils.getStatusHeight(getContext());
        shadowWidth = Fun.dip2px(getContext(),10);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        //首先出现完全透明的灰色
        int color = 0;
        // Worked numbers: width 1080, shadowWidth 30 and position 0.5 give shadowLeft 510, temp
        // 0.53, alpha 52, hex 34, color #34000000. At position ±1, alpha peaks at 102, hex 66,
        // matching the strip's dark end.
        int shadowLeft = width - (int) (width * Math.abs(position)) - shadowWidth;

        float temp = ((float) (width - shadowLeft)) / width;

        //动态计算
        int alpha = (int) (temp * 100);
        int valueAlpha = (int) ((alpha * 100) * 1f / 100);

        // An alpha below 16 gives one hex digit, which makes a seven-digit color that parseColor
        // rejects, so the catch draws a fully transparent color.
        String alphaStr = Integer.toHexString(Math.round(valueAlpha));
        try {
            color = Color.parseColor("#" + alphaStr + "000000");
        }catch (Exception ex){
            color = Color.parseColor("#" + "00" + "000000");
        }

        canvas.drawColor(color);
        mShadowDrawable.setBounds(shadowLeft, 0, shadowLeft + shadowWidth, height);
        mShadowDrawable.draw(canvas);
    }

    public void setPosition(float position) {
        this.position = position;
        invalidate();
    }

}
