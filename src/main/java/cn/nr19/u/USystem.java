/*
 * Static helpers over Android system services: the app's version code, clipboard text, device
 * build strings, music-stream volume and screen brightness. Each call fetches its service from the
 * given Context; many return 0 or null instead of throwing when a service is missing or a lookup
 * fails. Brightness is set and read on a 0–255 scale and stored in the window as a 0–1 fraction;
 * reading falls back to the system setting when the window has no override.
 */
package cn.nr19.u;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;

public class USystem {
    /**
     * Looks up this app's own package; any Exception or NoSuchMethodError is printed and gives 0.
     */
    public static int versionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Returns the first clip item's text; a missing service, clip or item gives null, and an item
     * without text throws inside the try and also gives null.
     */
    public static String getCopyText(Context context){
        try{
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if(manager==null)
                return null;
            ClipData clipData = manager.getPrimaryClip();
            if(clipData==null)
                return null;
            if(clipData.getItemCount()>0){
                ClipData.Item item = clipData.getItemAt( 0 );
                if(item != null){
                    return item.getText().toString();
                }
            }
            return null;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Replaces the clipboard contents with cont as plain text.
     */
    public static void copy(Context ctx,String cont){
        ClipboardManager manager = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setText(cont);
    }
    public static String getSystemVersion(){
        return Build.VERSION.RELEASE;
    }
    public static String getSystemModel(){
        return Build.MODEL;
    }
    public static String getDeviceBrand(){
        return Build.BRAND;
    }
    /**
     * All three volume helpers act on STREAM_MUSIC and give 0 or do nothing when the audio service
     * is missing.
     */
    public static int getCurAudioVolume(Context context){
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio==null)
            return 0;
        return audio.getStreamVolume( AudioManager.STREAM_MUSIC );
    }
    public static int getMaxAudioVolume(Context context){
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio==null)
            return 0;
        return audio.getStreamMaxVolume( AudioManager.STREAM_MUSIC );
    }
    public static void setAudioVolume(Context context,int val){
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if(audio==null)
            return;
        // Flags 0 changes the level without showing the system volume panel.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
    }
    public static void set屏幕亮度(Activity activity, int num){
        try {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // Maps 0–255 to a window fraction, e.g. 128 gives about 0.502; only this window is
            // affected, not the system setting.
            layoutParams.screenBrightness = num * (1f / 255);
            activity.getWindow().setAttributes(layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public static int get屏幕亮度(Activity activity){
        try {
            float appBrightness = getAppBrightness(activity);
            // Truncates back to 0–255, e.g. 0.5 gives 127.
            return (int) (appBrightness * 255);
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * BRIGHTNESS_OVERRIDE_NONE is -1, which makes getAppBrightness fall back to the system
     * setting.
     */
    public static void set屏幕亮度Auto(Activity activity){
        try {
            WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
            // Returns control to the system setting.
            layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            activity.getWindow().setAttributes(layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A non-Activity context or a window value of -1 uses the system setting divided by the device
     * maximum, e.g. 128 of 255 gives about 0.502.
     */
    public static float getAppBrightness(Context mActivity) {
        float value = -1;
        if(mActivity instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) mActivity).getWindow().getAttributes();
            value = lp.screenBrightness;
        }
        if (value == -1) {
            value = getSystemBrightness(mActivity);
            value /= getBrightnessMax();
        }
        return value;
    }

    public static int getSystemBrightness(Context mActivity) {
        // 255 when the setting is absent.
        return Settings.System.getInt(mActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
    }

    /**
     * Looks the framework's brightness maximum resource up by name; id 0 or any exception gives
     * 255.
     */
    public static int getBrightnessMax() {
        Resources system = null;
        try {
            system = Resources.getSystem();
            int resourceId = system.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android");
            if (resourceId != 0) {
                return system.getInteger(resourceId);
            }
        } catch (Exception e) {
        }
        return 255;
    }

    /**
     * Returns null when data, context or cursor is null, or when the cursor has no row or no DATA
     * column. Reads the DATA column of the first row and closes the cursor before returning.
     */
    public static String getIntentPath(Context context, Intent data){
        if(data==null||context==null) return null;
        Uri uri = data.getData();
        String[] filePath = { MediaStore.Images.Media.DATA };
        // Queries only the DATA column of the Uri the intent carries.
        Cursor cursor = context.getContentResolver().query(uri, filePath, null, null, null);
        if(cursor==null) return null;
        int column = cursor.getColumnIndex(filePath[0]);
        String imagePath = cursor.moveToFirst() && column != -1 ? cursor.getString(column) : null;
        cursor.close();
        return imagePath;
    }
}
