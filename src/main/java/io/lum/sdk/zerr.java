/*
 * Writes tagged log lines with a severity to a per-app file under the cache directory, while
 * keeping the last 50 lines in memory and optionally echoing them to Android logcat. File writes
 * run on one background thread under m_lock. Until the static ready flag is set, text collects in
 * m_membuf instead of going to the file. init picks the file and opens the writer, and set_ready
 * enables direct writes. The file rotates at 2 MiB, and comp objects bind a tag so callers can log
 * per component.
 */
package io.lum.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class zerr
{
    /**
     * Static, so every instance shares this flag; while it is false, queued printf tasks append to
     * m_membuf instead of the file.
     */
    private static boolean m_ready = false;

    public final Object m_lock = new Object();
    private boolean m_is_test = false;
    private boolean m_is_debug = false;
    private boolean m_is_release = false;

    /**
     * Flag bits live in the upper byte (LFLAGS_MASK) and the severity in the low nibble, so one
     * level value can carry both.
     */
    public static final int LDOEXIT     = 512;
    public static final int LDOCANCEL   = 1024;
    public static final int LDOPASS     = 4096;
    public static final int LLONGMSG    = 2048;
    public static final int LDOFLUSH    = 8192;
    public static final int LCONSOLE    = 256;

    public static final int LPANIC      = LDOEXIT;
    /**
     * 514 is 512 plus 2: get_flags gives 512 (LDOEXIT) and get_severity gives 2 (CRITICAL), so the
     * line is logged and then _zerr throws. LPANIC is 512, severity 0, EMERGENCY.
     */
    public static final int LEXIT       = 514;

    private static final int LFLAGS_MASK          = 0xFF00;
    private static final int LSEVERITY_MASK       = 0xF;

    private static final int LEMERG     = 0;
    public static  final int LALERT     = 1;
    public static  final int LCRIT      = 2;
    public static  final int LERR       = 3;
    public static  final int LWARNING   = 4;
    public static  final int LNOTICE    = 5;
    public static  final int LINFO      = 6;
    public static  final int LDEBUG     = 7;

    private static final String[] severity_str = {
        "EMERGENCY",
        "ALERT",
        "CRITICAL",
        "ERROR",
        "WARNING",
        "NOTICE",
        "INFO",
        "DEBUG"
    };

    /**
     * Flag bits are masked off first, so only EMERGENCY through NOTICE (0 to 5) pass, and INFO and
     * DEBUG lines are dropped entirely.
     */
    private static boolean check(int level)
    {
        return get_severity(level) <= LNOTICE;
    }

    private static int str2level(String str)
    {
        for (int i = 0; i < severity_str.length; ++i) {
            if (severity_str[i].equals(str)) {
                return i;
            }
        }

        return -1;
    }

    private static int get_flags(int level)
    {
        return (level & LFLAGS_MASK);
    }

    private static int get_severity(int level)
    {
        return (level & LSEVERITY_MASK);
    }

    private static String level2severity_str(int level)
    {
        return severity_str[get_severity(level)];
    }

    private File m_file;
    private FileWriter m_fw;
    private String m_membuf = "";
    public void set_ready()
    {
        m_ready = true;
    }

    /**
     * The task takes m_lock on the executor thread, so text queued while init holds the lock is
     * written only after init returns.
     */
    private void printf(String str)
    {
        m_ex.submit(() -> {
            synchronized(m_lock) {
                if (m_ready == false) {
                    m_membuf += str;
                    return;
                }
                if (m_fw == null) {
                    return;
                }

                // Write failures are ignored, and the line is lost.
                try {
                    m_fw.write(str);
                    m_fw.flush();
                } catch (IOException e) {
                }

                // rotate the log file once it reaches 2MB
                if (m_file.length() >= 2097152) {
                    // This also clears the ready flag; it is set again once the new file is open.
                    uninit();
                    // Example: with app name "demo", the full file is moved to m_path +
                    // "/demo.log.1", replacing nothing else. Without an existing m_path it is
                    // deleted.
                    if (m_path != null && util.file_exists(m_path)) {
                        util.file_move(m_file, get_log_filename(m_path) + ".1");
                    } else {
                        util.file_unlink(m_file);
                    }
                    try {
                        // If reopening fails, ready stays false and later lines pile up in
                        // m_membuf.
                        m_fw = new FileWriter(m_file, true);
                        m_ready = true;
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    private String m_app_name;
    private String m_filename_fmt = "%s.log";
    private String get_log_filename(String logdir)
    {
        // With the default "%s.log" and app name "demo", this gives logdir + "/demo.log".
        return logdir + "/" + String.format(m_filename_fmt, m_app_name);
    }

    /**
     * Compares the whole level, so a value carrying flag bits, and EMERGENCY or ALERT, never
     * reaches logcat.
     */
    private static void log(String tag, int level, String msg)
    {
        if (level == LDEBUG) {
            Log.d(tag, msg);
        } else if (level == LNOTICE || level == LINFO) {
            Log.i(tag, msg);
        } else if (level == LWARNING) {
            Log.w(tag, msg);
        } else if (level == LERR) {
            Log.e(tag, msg);
        } else if (level == LCRIT) {
            Log.wtf(tag, msg);
        }
    }

    /**
     * Returns -1 on every path that does not throw. The file line is queued and the ring updated
     * before the exit flag is checked, so the fatal message is recorded first.
     */
    public int _zerr(String tag, int level, String msg)
    {
        if (check(level) == false) {
            return -1;
        }

        if (m_is_debug || m_is_test) {
            log(tag, level, msg);
        }

        String line = util.date_now2sql() + " " + tag + " " + level2severity_str(level) + ": " + msg;

        printf(line + "\n");

        // Keeps at most 50 entries, dropping the oldest first.
        synchronized(m_logs) {
            if (m_logs.size() >= 50) {
                m_logs.remove(0);
            }
            m_logs.add(line.trim());
        }

        int flags = get_flags(level);
        if ((flags & LDOEXIT) != 0) {
            throw new RuntimeException("zexit " + tag + " " + msg);
        }
        return -1;
    }

    public int _zerr(String tag, int level, String msg, Object... args)
    {
        // Calls without extra arguments pass an empty array, not null: their msg is kept as it is,
        // '%' included.
        if (args != null && args.length > 0) {
            msg = String.format(Locale.ENGLISH, msg, args);
        }
        return _zerr(tag, level, msg);
    }

    /**
     * Holds m_lock so it cannot interleave with a write task. Clearing the shared ready flag sends
     * later text to m_membuf.
     */
    public void uninit()
    {
        synchronized(m_lock) {
            m_ready = false;
            if (m_fw == null) {
                return;
            }
            try {
                m_fw.flush();
                m_fw.close();
            } catch (IOException e) {
            }
            m_fw = null;
        }
    }

    /**
     * Returns the cache directory itself, not the log subdirectory it creates.
     */
    private static String mkdir(Context ctx)
    {
        String cache_dir = util.get_cachedir(ctx);
        util.mkdir_p(cache_dir + "/log");
        return cache_dir;
    }

    private void flush_membuf()
    {
        try {
            // Opens in append mode, so earlier content survives. The buffered text is resubmitted
            // through printf and lands back in m_membuf if ready is still unset when the task
            // runs.
            m_fw = new FileWriter(m_file, true);
            if (m_membuf.equals("") == false) {
                printf(m_membuf);
                m_membuf = "";
            }
        } catch (IOException e) {
            Log.i("lumsdk/zerr", "zerr_mkdir failed: " + e);
        }
    }

    /**
     * Only affects files chosen later, so it must be called before init or a rotation.
     */
    public void set_filename_fmt(String fmt)
    {
        m_filename_fmt = fmt;
    }

    private void create_log_file(String logdir)
    {
        String filename = get_log_filename(logdir);
        // Only builds the path; the file appears on disk when a FileWriter opens it.
        m_file = new File(filename);
    }

    /**
     * Guarded by its own monitor rather than m_lock.
     */
    private volatile ArrayList<String> m_logs = new ArrayList<String>();
    public String get_recent_logs()
    {
        synchronized(m_logs) {
            return TextUtils.join("\n", m_logs);
        }
    }

    /**
     * Gives "" for null, otherwise the full stack trace text as printStackTrace prints it.
     */
    public static String e2s(Throwable e)
    {
        if (e == null) {
            return "";
        } else {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            return errors.toString();
        }
    }


    public void set_is_release(boolean x)
    {
        m_is_release = x;
    }

    public void set_is_test(boolean x)
    {
        m_is_test = x;
    }
    public void set_is_debug(boolean x)
    {
        m_is_debug = x;
    }

    private ExecutorService m_ex = Executors.newSingleThreadExecutor();
    public void init(Context ctx, String app_name, String ext_dir, String text, Runnable dispatcher)
    {
        synchronized(m_lock) {
            m_app_name = app_name;
            String cache_dir = mkdir(ctx);
            String logdir = cache_dir + "/log";
            create_log_file(logdir);

            // The dispatcher runs under m_lock before the writer is opened.
            if (dispatcher != null) {
                dispatcher.run();
            }
            flush_membuf();

            // Fallback used for rotation when no external directory is given; in that case text is
            // never written.
            m_path = cache_dir + "/ext/log";
            if (ext_dir == null) {
                return;
            }

            m_path = ext_dir + "/log";
            util.mkdir_p(m_path);
            // Moves old files such as "app_perr_x.log" to the new directory. "perr_.log" does not
            // match, because ".+" needs at least one character before ".log".
            util.scandir(cache_dir + "/ext/log", (dir, name,fp,appdata) -> {
                if (name.matches(".*perr_.+\\.log$") == false) {
                    return 0;
                }
                util.file_move(fp, m_path + "/" + name);
                return 0;
            }, null);
            util.rmdir_recursive(cache_dir + "/ext");
            printf(text);
        }
    }

    String get_path()
    {
        return m_path;
    }

    public File get_file()
    {
        return m_file;
    }

    private String m_path;
    /**
     * Inner (non-static) class, so each comp logs through the zerr instance that created it. A
     * null tag becomes "".
     */
    public class comp {
        public String m_tag;

        public comp(String tag)
        {
            m_tag = tag != null ? tag : "";
        }

        public void notice(String str, Object... args) {
            _zerr(m_tag, LNOTICE, str, args);
        }

        public void warn(String str, Object... args) {
            _zerr(m_tag, LWARNING, str, args);
        }

        public void err(String str)
        {
            // Uses the overload without format arguments, so the text is logged as given, '%'
            // included.
            _zerr(m_tag, LERR, str);
        }

        public void err(Throwable e)
        {
            _zerr(m_tag, LERR, e2s(e));
        }

        public void err(String str, Object... args) {
            _zerr(m_tag, LERR, str, args);
        }
        public void debug(String str, Object... args) {
            // DEBUG lines are dropped by check, so debug output reaches the log only in test
            // builds that are not release, where it is raised to NOTICE.
            _zerr(m_tag, m_is_test && m_is_release == false ? LNOTICE : LDEBUG, str, args);
        }

        public String tag()
        {
            return m_tag;
        }
    }

    public comp create_comp(String tag)
    {
        return new comp(tag);
    }
}
