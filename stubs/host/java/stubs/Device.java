package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.calvelio.EASY2Go.MainActivity;
import br.com.calvelio.EASY2Go.R;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device's part around the app (the user's hands and the system): launches the
 * real MainActivity, runs its main thread while background work finishes, and reads what the
 * screen shows. The console and the tests drive the app through it.
 */
public class Device {
    public ActivityController<MainActivity> app;
    int toastsSeen;

    /** Starts the stand-in portal and launches the app. */
    public Device start() throws Exception {
        Portal.start();
        Browser.reset();
        launch();
        return this;
    }

    public void launch() throws Exception {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /** The activity is finished and launched again; stored tokens stay. */
    public void restart() throws Exception {
        close();
        launch();
    }

    public void close() throws Exception {
        app.pause().stop().destroy();
        settle();
    }

    public MainActivity activity() {
        return app.get();
    }

    /** Runs the main thread and the page loads until nothing has happened for a moment. */
    public void settle() throws Exception {
        long end = System.currentTimeMillis() + 30000, quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = Portal.inFlight.get() > 0 || appWorking();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) { shadowOf(Looper.getMainLooper()).idle(); busy = true; }
            if (Browser.step()) busy = true;
            if (busy) quiet = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quiet > 400) return;
            Thread.sleep(20);
        }
    }

    /** Whether a thread other than this one runs the app's code or a request (the app's background work). */
    static boolean appWorking() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement f : e.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("providers.") || c.startsWith("br.com.calvelio.") || c.startsWith("com.android.volley.toolbox.BasicNetwork")) return true;
            }
        }
        return false;
    }

    /** N seconds pass, for the app's timers and, in real time, for the tokens. */
    public void pass(int seconds) throws Exception {
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    public void login(String user, String password) throws Exception {
        Browser.submit(Map.of("username", user, "password", password));
        settle();
    }

    public void tap(String link) throws Exception {
        Browser.tap(link);
        settle();
    }

    public DrawerLayout drawer() {
        return activity().findViewById(R.id.drawer_layout);
    }

    /** The drawer's visible items, as shown. */
    public List<String> items() {
        List<String> r = new ArrayList<>();
        Menu m = ((NavigationView) activity().findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < m.size(); i++) if (m.getItem(i).isVisible()) r.add(m.getItem(i).getTitle().toString());
        return r;
    }

    /** What the screen shows, a line a part. */
    public String screen() {
        StringBuilder s = new StringBuilder();
        for (String n : Browser.news) s.append("  ").append(n).append('\n');
        Browser.news.clear();
        s.append("página: ").append(Browser.url).append(" (").append(Browser.status).append(") ").append(Browser.title).append('\n');
        String text = Browser.html.replaceAll("(?is)<head>.*</head>|<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        if (!text.isEmpty()) s.append("texto: ").append(text.length() > 120 ? text.substring(0, 120) + "..." : text).append('\n');
        DrawerLayout d = drawer();
        s.append("menu: ").append(d.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED ? "bloqueado"
                : d.isDrawerOpen(GravityCompat.START) ? "aberto " + items() : "fechado").append('\n');
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            s.append("diálogo: ").append(dialog instanceof ProgressDialog ? "carregando"
                    : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())).append('\n');
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        if (toasts.size() > toastsSeen) s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        toastsSeen = toasts.size();
        return s.toString();
    }
}
