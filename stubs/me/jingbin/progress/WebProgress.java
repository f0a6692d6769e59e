// Stand-in for WebProgress: a thin bar filled to the page's load progress, hidden at 100.
package me.jingbin.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class WebProgress extends View {
    private final Paint paint = new Paint();
    private int startColor = 0xFF4188D2, endColor = 0xFF4188D2, progress;

    public WebProgress(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setColor(String color) { setColor(color, color); }

    public void setColor(String startColor, String endColor) {
        this.startColor = Color.parseColor(startColor);
        this.endColor = Color.parseColor(endColor);
        invalidate();
    }

    public void setWebProgress(int newProgress) {
        // This stub jumps straight to the new value and hides at once at 100, while the library
        // animates toward the value and fades out.
        progress = Math.max(0, Math.min(100, newProgress));
        if (progress >= 100) hide();
        else show();
        invalidate();
    }

    public void show() { setVisibility(VISIBLE); }

    public void hide() { setVisibility(GONE); }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() * progress / 100f;
        if (w <= 0) return;
        paint.setShader(new LinearGradient(0, 0, w, 0, startColor, endColor, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, getHeight(), paint);
    }
}
