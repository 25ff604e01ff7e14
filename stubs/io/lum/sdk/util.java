// Stand-in for the monetisation SDK's file helpers, the ones io.lum.sdk.zerr calls, written for
// real on java.io.File.
package io.lum.sdk;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class util {

    /** Called by scandir for each entry of the directory; a non-zero answer stops the scan. */
    public interface scandir_cb {
        int cb(String dir, String name, File fp, Object appdata);
    }

    /** The current UTC time as "yyyy-MM-dd HH:mm:ss.SSS". */
    public static String date_now2sql() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    public static boolean file_exists(String path) {
        return new File(path).exists();
    }

    /** Renames the file, or copies and deletes it when a rename can't (another file system). */
    public static boolean file_move(File src, String dst) {
        File to = new File(dst);
        if (src.renameTo(to)) {
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            return false;
        }
        return src.delete();
    }

    public static boolean file_unlink(File file) {
        return file.delete();
    }

    public static String get_cachedir(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /** Creates the directory and its missing parents; true when it exists afterwards. */
    public static boolean mkdir_p(String path) {
        File dir = new File(path);
        return dir.mkdirs() || dir.isDirectory();
    }

    /**
     * Calls cb for each entry of dir, in name order. Returns -1 when dir can't be listed, the
     * first non-zero answer of cb, or 0.
     */
    public static int scandir(String dir, scandir_cb cb, Object appdata) {
        String[] names = new File(dir).list();
        if (names == null) {
            return -1;
        }
        Arrays.sort(names);
        for (String name : names) {
            int ret = cb.cb(dir, name, new File(dir, name), appdata);
            if (ret != 0) {
                return ret;
            }
        }
        return 0;
    }

    /** Deletes the path and everything under it; true when nothing is left. */
    public static boolean rmdir_recursive(String path) {
        delete_tree(new File(path));
        return !new File(path).exists();
    }

    /** A symbolic link is removed itself; the tree it points to is left alone. */
    private static void delete_tree(File file) {
        File[] children = is_symlink(file) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete_tree(child);
            }
        }
        file.delete();
    }

    private static boolean is_symlink(File file) {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            return parent != null && !file.getCanonicalFile().equals(
                    new File(parent.getCanonicalFile(), file.getName()));
        } catch (IOException e) {
            return true;
        }
    }
}
