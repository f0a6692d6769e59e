/*
 * Switches an activity into and out of a landscape full-screen mode, and reads screen and status
 * bar sizes. startFullScreen and cancelFullScreen form a pair: the first sets the orientation, the
 * fullscreen window flag and the system UI flags, and the second resets all three. Each returns at
 * once on a null activity.
 */
package cn.nr19.u;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;

public class ScreenUtils {

    /** Landscape, with status and navigation bars hidden. */
    public static void startFullScreen(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        hideStatusBar(activity);
        // With sticky immersive mode, a swipe shows the bars briefly and they then hide again.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void hideStatusBar(Activity activity) {
        if (activity == null) return;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /** Back to portrait with the bars shown. */
    public static void cancelFullScreen(Activity activity) {
        if (activity == null) return;
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This replaces the whole set of system UI flags, not only the flags added above.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusHeight(Context context) {
        // Looks up the platform dimen by name, and gives 0 when the platform has none.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
