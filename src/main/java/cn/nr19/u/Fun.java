/*
 * Independent static helpers over Android and Java APIs. None keeps state, so they can be called
 * in any order. The time helpers use the default locale and time zone, and hideInput routes
 * through 系统_隐藏输入法.
 */
package cn.nr19.u;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class Fun {

    public static int dip2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest value. For example, 3dp at density 2.75
        // is 8.25 and becomes 8, and 1dp at density 1.5 becomes 2.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, int px) {
        // The same rounding runs the other way: 100px at density 3 is 33.3, which gives 33.
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** 32 lower-case hex digits; null is hashed as "". */
    public static String getMD5(String str) {
        try {
            byte[] b = MessageDigest.getInstance("MD5").digest((str == null ? "" : str).getBytes("UTF-8"));
            StringBuilder s = new StringBuilder();
            // The mask makes each byte 0..255 so that it prints as two digits; byte -1 gives ff.
            for (byte x : b) s.append(String.format("%02x", x & 0xff));
            return s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Deep copy through serialization; null on failure. */
    public static Object clone(Serializable obj) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            new ObjectOutputStream(bo).writeObject(obj);
            // Every object reachable from obj must be Serializable; otherwise the write throws and
            // null is returned.
            return new ObjectInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean isMainThread() {
        // A thread without a looper gets null here, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void share(Activity activity, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null) intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title gives no subject and a chooser without a heading.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    public static void system_copy(Context context, String text) {
        USystem.copy(context, text);
    }

    public static void hideInput(Activity activity, Dialog dialog) {
        View v = dialog.getCurrentFocus();
        // Falls back to the decor view when nothing in the dialog has focus, since the decor view
        // carries the dialog's window token.
        if (v == null && dialog.getWindow() != null) v = dialog.getWindow().getDecorView();
        if (v != null) 系统_隐藏输入法(activity, v, true);
    }

    /** hide true hides the soft keyboard, false focuses the view and shows it. */
    public static void 系统_隐藏输入法(Context context, View view, boolean hide) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (hide) {
            // Hiding needs only the window token. Showing requests focus first, since the keyboard
            // is shown for the focused view.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** [0] width, [1] height, [2] density, [3] densityDpi, [4] status bar height (px). */
    public static float[] 系统_取窗口数据(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        // getRealMetrics gives the whole display, including the areas covered by system bars.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        return new float[]{dm.widthPixels, dm.heightPixels, dm.density, dm.densityDpi, ScreenUtils.getStatusHeight(activity)};
    }

    /** isSecond: time is in seconds rather than milliseconds. */
    public static String 时间_时间戳到日期文本(long time, String format, boolean isSecond) {
        // Seconds are scaled to milliseconds; for example, 90 becomes 90000.
        return new SimpleDateFormat(format).format(new Date(isSecond ? time * 1000 : time));
    }

    /** A relative time text, e.g. "5分钟前"; 30 days or older gives the date. */
    public static String convertTimeToFormat(long time) {
        // A time in the future gives a negative s and falls into the first branch. Trace: 7200
        // seconds ago gives 7200 / 3600 = 2, so "2小时前". 29 days gives "29天前", and 30 days reaches
        // the date.
        long s = (System.currentTimeMillis() - time) / 1000;
        if (s < 60) return "刚刚";
        if (s < 3600) return s / 60 + "分钟前";
        if (s < 86400) return s / 3600 + "小时前";
        if (s < 86400 * 30) return s / 86400 + "天前";
        return 时间_时间戳到日期文本(time, "yyyy-MM-dd", false);
    }

    /** A random int from min to max, both included. */
    public static int 随机数(int min, int max) {
        // max must be at least min. For example, 1 and 6 give nextInt(6), so the result runs from
        // 1 to 6.
        return min + new Random().nextInt(max - min + 1);
    }

    public static void log(Object... t) {
        StringBuilder s = new StringBuilder();
        for (Object o : t) s.append(o).append(" ");
        Log.i("Fun", s.toString());
    }
}
