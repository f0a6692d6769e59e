// Stand-in for NBZxing's NBZxingView: no camera here (no preview, nothing scanned live); parseFile decodes an image's code with zxing core.
package com.ailiwean.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.util.Collections;

public abstract class NBZxingView extends FrameLayout {
    public NBZxingView(Context context, AttributeSet attrs) { super(context, attrs); }

    public NBZxingView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    /** Ties the camera to the activity's life; there is no camera to start here. */
    public void synchLifeStart(Activity activity) { }

    /** A code read by the camera. */
    public abstract void resultBack(String content);

    /** A code read from an image file by parseFile; "" when none was found. */
    public void resultBackFile(String content) { }

    public void parseFile(String path) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String text = decode(path);
            main.post(() -> resultBackFile(text));
        }).start();
    }

    private static String decode(String path) {
        try {
            Bitmap b = BitmapFactory.decodeFile(path);
            int w = b.getWidth(), h = b.getHeight();
            int[] pixels = new int[w * h];
            b.getPixels(pixels, 0, w, 0, 0, w, h);
            BinaryBitmap bits = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
            return new MultiFormatReader().decode(bits, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return "";
        }
    }
}
