/*
 * Static helpers for files on disk, app assets and serialized objects, with no shared state. Reads
 * decode the whole content as UTF-8 through read, and writes encode text as UTF-8 and replace any
 * existing file. Most failures are printed and turned into null, false or "" instead of being
 * thrown. Deletion recurses through del and clear, which call each other.
 */
package cn.nr19.u;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.StrictMode;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UFile {

    public static boolean has(String path) {
        return path != null && new File(path).exists();
    }

    /** null when the file is absent or unreadable. */
    public static String getFile2String(String path) {
        if (!has(path)) return null;
        try (InputStream in = new FileInputStream(path)) {
            return read(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Copies in 8 KB chunks until read returns -1. It then decodes all bytes at once, so a
        // multibyte character split across two chunks stays whole.
        for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
        return out.toString("UTF-8");
    }

    public static boolean del(String path) {
        return path != null && del(new File(path));
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean del(File file) {
        if (!file.exists()) return false;
        // clear does nothing on a plain file, because listFiles gives null. On a folder it removes
        // the contents first, because a folder must be empty to be deleted.
        clear(file);
        // Only the result for the top entry is returned; failures deeper down are not reported.
        return file.delete();
    }

    /** Empties a folder, keeping the folder itself. */
    public static void clear(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) return;
        for (File f : fs) del(f);
    }

    public static boolean newDir(String path) {
        File f = new File(path);
        // Returns false when the path already exists as a plain file or the folders can't be made.
        return f.isDirectory() || f.mkdirs();
    }

    public static boolean addDir(String path) {
        return newDir(path);
    }

    public static boolean writeStringFile(String path, String text) {
        return writeStringFile(new File(path), text);
    }

    /** Creates missing parent folders; null text writes an empty file. */
    public static boolean writeStringFile(File file, String text) {
        try {
            File p = file.getParentFile();
            // If the parent can't be made, opening the stream throws and false is returned.
            if (p != null) p.mkdirs();
            // Opening without append truncates an existing file.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write((text == null ? "" : text).getBytes("UTF-8"));
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean save_text(String dir, String name, String text) {
        return writeStringFile(new File(dir, name), text);
    }

    public static boolean saveSerializableObj(String path, Serializable obj) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(obj);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** null when absent or unreadable. */
    public static Object readSerializableObj(String path) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void open(Activity activity, String dir, String name) {
        open(activity, new File(dir, name).getPath());
    }

    /** Hands the file to an app that views its type. */
    public static void open(Activity activity, String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext == null ? "" : ext.toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A file:// uri is refused from API 24 unless this policy is relaxed.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        try {
            // When no app can view the file this throws; the error is printed and the call ends
            // quietly.
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The asset's text, or "" when it can't be read. */
    public static String getAssets2String(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return read(in);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isAssetsFileExists(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            // Opening the asset is the test, and the stream is closed at once. A folder path fails
            // to open and gives false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean renameFile(String from, String to) {
        // renameTo returns false when the target folder is missing or the move crosses file
        // systems.
        return new File(from).renameTo(new File(to));
    }

    /** e.g. 512 gives "512B", 1536 gives "1.50KB". */
    public static String getFileSizeText(long size) {
        if (size < 1024) return size + "B";
        // Each step divides by 1024 once more. For example, 1048576 is 1024 KB, which is not below
        // 1024, so it gives "1.00MB". String.format follows the default locale's decimal sign.
        if (size / 1024.0 < 1024) return String.format("%.2f", size / 1024.0) + "KB";
        if (size / 1024.0 / 1024 < 1024) return String.format("%.2f", size / 1024.0 / 1024) + "MB";
        return String.format("%.2f", size / 1024.0 / 1024 / 1024) + "GB";
    }
}
