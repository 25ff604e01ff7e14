/*
 * Tests zerr logging: a component from create_comp writes printf-style lines with its tag and a
 * level name. The lines go to the cache "log/<name>.log" file once init and set_ready have both
 * been called, and into a buffer of recent lines. Writes run on zerr's single-thread executor, so
 * drain waits for them before the file is read. The ready flag is static, so setUp clears it with
 * uninit on a spare instance before each test.
 */
package io.lum.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class ZerrTest {
    private Context context;
    private zerr log;
    private zerr.comp comp;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The ready flag is static: uninit clears it.
        new zerr().uninit();
        log = new zerr();
        comp = log.create_comp("tag");
    }

    @Test
    public void afterInitAndSetReadyANoticeIsWrittenAndADebugLineIsDropped() throws Exception {
        // Only the context and the name "app" are given; the other arguments are null or empty.
        log.init(context, "app", null, "", null);
        log.set_ready();
        comp.notice("hello %d", 7);
        comp.debug("hidden");
        // With no arguments, "%" is kept as is rather than read as a format.
        comp.notice("at 100%");
        drain();

        assertEquals(new File(context.getCacheDir(), "log/app.log"), log.get_file());
        String text = read(log.get_file());
        assertTrue(text, text.contains(" tag NOTICE: hello 7\n"));
        assertTrue(text, text.endsWith(" tag NOTICE: at 100%\n"));
        assertFalse(text.contains("hidden"));
        assertTrue(log.get_recent_logs().contains(" tag NOTICE: hello 7\n"));
        assertFalse(log.get_recent_logs().contains("hidden"));
    }

    @Test
    public void linesBeforeSetReadyAreBufferedUntilInit() throws Exception {
        log.init(context, "app", null, "", null);
        // Before set_ready the line is held back, so the file stays empty.
        comp.warn("early");
        drain();
        assertEquals("", read(log.get_file()));

        // After uninit, set_ready and a new init, the held line is written before the new one.
        log.uninit();
        log.set_ready();
        log.init(context, "app", null, "", null);
        comp.err("late");
        drain();
        String text = read(log.get_file());
        // (?s) lets .* cross newlines, so WARNING must come before ERROR in the file.
        assertTrue(text, text.matches("(?s).* tag WARNING: early\n.* tag ERROR: late\n"));
    }

    @Test
    public void linesAfterARotationReachTheNewLogFile() throws Exception {
        log.init(context, "app", null, "", null);
        log.set_ready();
        // A 2 MiB line pushes the file into rotation.
        char[] big = new char[2 * 1024 * 1024];
        Arrays.fill(big, 'x');
        comp.notice(new String(big));
        comp.notice("after rotation");
        drain();
        String text = read(log.get_file());
        // Without (?s) the pattern matches a single line only, so the new file holds just the last
        // line.
        assertTrue(text, text.matches(".* tag NOTICE: after rotation\n"));
    }

    @Test
    public void recentLogsKeepTheLast50Lines() {
        for (int i = 0; i < 60; i++) {
            comp.notice("line " + i);
        }
        String[] lines = log.get_recent_logs().split("\n");
        assertEquals(50, lines.length);
        assertTrue(lines[0].endsWith("line 10"));
        assertTrue(lines[49].endsWith("line 59"));
    }

    /** Waits for the writes queued on zerr's single-thread executor. */
    private void drain() throws Exception {
        // m_ex is private, so it is read by reflection; the empty task returns only after every
        // write queued before it, as they run in order on one thread.
        Field field = zerr.class.getDeclaredField("m_ex");
        field.setAccessible(true);
        ((ExecutorService) field.get(log)).submit(() -> { }).get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
