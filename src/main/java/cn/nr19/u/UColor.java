/*
 * Chooses dark text when a background's average RGB is high, judging transparent as white.
 */
package cn.nr19.u;

import android.graphics.Color;

public class UColor {
    public static boolean isDarkFont(int bgColor) {
        if(bgColor==Color.TRANSPARENT)
            bgColor = Color.WHITE;
        int grayLevel = Color.red(bgColor) + Color.green(bgColor) + Color.blue(bgColor);
        // E.g. RGB 200,200,200 averages 200, above 180, so true.
        grayLevel /= 3;
        return grayLevel > 180.0;
    }
}
