/*
 * Parses an apk archive through PackageManager and loads its label or icon from that archive's
 * resources. info is the shared step: it returns null when the archive can't be parsed, and both
 * public methods pass that null on.
 */
package cn.nr19.u;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

/** Icon and label of an apk file that is not installed; null when it can't be read. */
public class UApkUtils {

    private static ApplicationInfo info(PackageManager pm, String path) {
        PackageInfo pi = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (pi == null || pi.applicationInfo == null) return null;
        // Resources of an archive are read only once these paths point at it.
        pi.applicationInfo.sourceDir = path;
        pi.applicationInfo.publicSourceDir = path;
        return pi.applicationInfo;
    }

    public static Drawable getApkIcon(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = info(pm, path);
        return ai == null ? null : ai.loadIcon(pm);
    }

    public static String getApkName(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = info(pm, path);
        // loadLabel falls back to the package name when the archive has no label.
        return ai == null ? null : ai.loadLabel(pm).toString();
    }
}
