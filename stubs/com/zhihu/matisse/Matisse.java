// Stand-in for Matisse: starts the system image picker for a request code and reads the picked paths back.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import com.zhihu.matisse.engine.impl.GlideEngine;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class Matisse {
    private static Context context;
    private final Activity activity;
    private int maxSelectable = 1;

    private Matisse(Activity activity) { this.activity = activity; }

    public static Matisse from(Activity activity) {
        context = activity.getApplicationContext();
        return new Matisse(activity);
    }

    /**
     * This stub ignores the set, so the system picker always offers images, while Matisse filters
     * by the types given.
     */
    public Matisse choose(Set<MimeType> mimeTypes) { return this; }
    public Matisse countable(boolean countable) { return this; }
    public Matisse maxSelectable(int maxSelectable) { this.maxSelectable = maxSelectable; return this; }
    public Matisse gridExpectedSize(int size) { return this; }
    public Matisse restrictOrientation(int orientation) { return this; }
    public Matisse thumbnailScale(float scale) { return this; }
    public Matisse imageEngine(GlideEngine engine) { return this; }
    public Matisse showPreview(boolean showPreview) { return this; }

    public void forResult(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // This stub only switches multiple picking on, and the system picker does not cap the
        // count at maxSelectable the way Matisse does.
        if (maxSelectable > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        activity.startActivityForResult(intent, requestCode);
    }

    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        if (data == null) return paths;
        ClipData clip = data.getClipData();
        if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) paths.add(path(clip.getItemAt(i).getUri()));
        else if (data.getData() != null) paths.add(path(data.getData()));
        return paths;
    }

    /** A file uri's path; a content uri's media path, or else a copy of its bytes in the cache folder. */
    private static String path(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        try (Cursor c = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception ignored) { }
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            in.transferTo(out);
            return copy.getPath();
        } catch (Exception e) {
            return uri.toString();
        }
    }
}
