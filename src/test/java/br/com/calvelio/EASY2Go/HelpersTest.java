/*
 * Checks the helper classes directly. It drives AnimationClass's expand and collapse frame by
 * frame by hand and reads the AuthMetrics counters by reflection. It also checks NetworkConfig's
 * retry delay, StringHelper's MD5 and ResourceManager's release of dialogs, handlers and WebViews.
 * Finally it calls UploadDownloadHelper's private file-name and file-creation methods by
 * reflection.
 */
package br.com.calvelio.EASY2Go;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** AnimationClass (job 18), AuthMetrics (job 19) and the helpers the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs a view's current animation by hand. With a start time of 0, one transformation at half
     * the duration and one just past the end make it apply a middle frame and then finish.
     */
    static void finish(View v) {
        Animation a = v.getAnimation();
        a.initialize(v.getWidth(), v.getHeight(), 100, 100);
        a.setStartTime(0);
        a.getTransformation(a.getDuration() / 2, new Transformation());
        a.getTransformation(a.getDuration() + 1, new Transformation());
    }

    @Test public void expandGrowsHiddenViewToWrappedHeightAndCollapseHidesIt() {
        LinearLayout parent = new LinearLayout(app);
        TextView v = new TextView(app);
        v.setText("Relatórios\nFinanceiro");
        v.setVisibility(View.GONE);
        parent.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AnimationClass().expand(v);
        assertEquals(View.VISIBLE, v.getVisibility());
        // Right after expand, the view is visible but only 1 pixel tall, the height the animation
        // grows from.
        assertEquals(1, v.getLayoutParams().height);
        finish(v);
        // Once the animation finishes, the height goes back to WRAP_CONTENT instead of staying at
        // a fixed pixel value.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, v.getLayoutParams().height);
        new AnimationClass().collapse(v);
        Animation a = v.getAnimation();
        a.initialize(0, 0, 100, 100);
        a.setStartTime(0);
        a.getTransformation(a.getDuration() / 2, new Transformation());
        // Midway through collapsing, the height must be below the measured height; the second case
        // accepts a view whose measured height is 0.
        assertTrue(v.getLayoutParams().height < v.getMeasuredHeight() || v.getMeasuredHeight() == 0);
        assertEquals(View.VISIBLE, v.getVisibility());
        a.getTransformation(a.getDuration() + 1, new Transformation());
        // The view turns GONE only at the end of the collapse, not midway through it.
        assertEquals(View.GONE, v.getVisibility());
    }

    /**
     * Reads a private static counter by reflection; going through Number lets the field be any
     * numeric type.
     */
    static int counter(String name) throws Exception {
        Field f = AuthMetrics.class.getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(null)).intValue();
    }

    @Test public void authMetricsCountAndLogNoSummaryInReleaseBuild() throws Exception {
        AuthMetrics.reset();
        AuthMetrics.recordRequest();
        AuthMetrics.recordRequest();
        AuthMetrics.recordSuccess(400);
        AuthMetrics.recordFailure();
        AuthMetrics.recordRetry();
        assertEquals(2, counter("totalRequests"));
        assertEquals(1, counter("successfulRequests"));
        assertEquals(1, counter("failedRequests"));
        assertEquals(1, counter("retryAttempts"));
        assertEquals(400, counter("totalResponseTime"));
        AuthMetrics.logMetrics();
        assertTrue(ShadowLog.getLogsForTag("AuthMetrics").isEmpty()); // BuildConfig.DEBUG is false
        AuthMetrics.reset();
        assertEquals(0, counter("totalRequests") + counter("totalResponseTime"));
    }

    @Test public void retryDelayDoublesAndMd5KeepsLeadingZeros() {
        // Delays double with each attempt, starting from 1000 ms: attempt 0 gives 1000, attempt 1
        // would give 2000 and attempt 2 gives 4000.
        assertEquals(1000, NetworkConfig.getRetryDelay(0));
        assertEquals(4000, NetworkConfig.getRetryDelay(2));
        // The expected digest begins with a 0, so a conversion that dropped leading zeros would
        // return 31 hex digits and fail this check.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", StringHelper.md5("a"));
    }

    @Test public void resourceManagerReleasesEachOnceAndGoesOnPastFailures() {
        ResourceManager rm = ResourceManager.getInstance();
        // ResourceManager is a singleton, so anything registered by earlier tests is released
        // first.
        rm.cleanupAll();
        // The dialog is built on a real Activity so that show() has a window to attach to.
        ProgressDialog dialog = new ProgressDialog(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        dialog.show();
        AtomicInteger ran = new AtomicInteger(), destroyed = new AtomicInteger();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(ran::incrementAndGet, 1000);
        WebView failing = new WebView(app) { @Override public void destroy() { throw new IllegalStateException("falha"); } };
        WebView ok = new WebView(app) { @Override public void destroy() { destroyed.incrementAndGet(); } };
        rm.registerProgressDialog(dialog);
        rm.registerHandler(handler);
        rm.registerWebView(failing);
        rm.registerWebView(ok);
        // The same WebView is registered twice and cleanup runs twice, yet it must be destroyed
        // only once.
        rm.registerWebView(ok);
        rm.cleanupAll();
        rm.cleanupAll();
        assertFalse(dialog.isShowing());
        // Two seconds of looper time pass the 1-second delay, so a run count still at 0 shows the
        // callback was removed from the handler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ran.get());
        // The failing WebView throws from destroy, yet the WebView registered after it is still
        // destroyed.
        assertEquals(1, destroyed.get());
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = UploadDownloadHelper.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        // The null receiver works because the reflected methods are static.
        return m.invoke(null, args);
    }

    static String sanitize(String name) throws Exception { return (String) call("sanitizeFilename", new Class<?>[]{String.class}, name); }

    @Test public void fileNamesAreSanitisedPathsOutsideDownloadsRefusedAndTakenNamesAvoided() throws Exception {
        // Traversal dots and slashes are stripped, and a reserved device name gets a file_ prefix.
        // Characters such as < and > become underscores, names are cut to 255 characters, and a
        // blank name yields null.
        assertEquals("etcpasswd", sanitize("../../etc/passwd"));
        assertEquals("file_CON.txt", sanitize("CON.txt"));
        assertEquals("a_b_c.txt", sanitize("a<b>c.txt"));
        assertEquals(255, sanitize("x".repeat(300)).length());
        assertNull(sanitize(" "));
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        Class<?>[] types = {java.io.InputStream.class, String.class, File.class};
        // A path that climbs out of the downloads folder through .. and a path elsewhere on disk
        // are both refused with null.
        assertNull(call("createFileFromInputStream", types, new ByteArrayInputStream(new byte[]{1}), new File(downloads, "../fora.txt").getPath(), downloads));
        assertNull(call("createFileFromInputStream", types, new ByteArrayInputStream(new byte[]{1}), "/tmp/fora.txt", downloads));
        File first = (File) call("createFileFromInputStream", types, new ByteArrayInputStream(new byte[]{1}), new File(downloads, "a.txt").getPath(), downloads);
        // Writing a second file under a name already taken picks a name with a -1 suffix before
        // the extension instead of overwriting the first file.
        File second = (File) call("createFileFromInputStream", types, new ByteArrayInputStream(new byte[]{2}), new File(downloads, "a.txt").getPath(), downloads);
        assertEquals("a.txt", first.getName());
        assertEquals("a-1.txt", second.getName());
    }
}
