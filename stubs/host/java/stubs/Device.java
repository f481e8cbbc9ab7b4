package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.service.notification.StatusBarNotification;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import br.com.calvelio.EASY2Go.AuthorizationHandler;
import br.com.calvelio.EASY2Go.MainActivity;
import br.com.calvelio.EASY2Go.R;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the device's part around the app (the user's hands and the system): launches the
 * real MainActivity, runs its main thread while background work finishes, and reads what the
 * screen shows. The console and the tests drive the app through it.
 */
public class Device {
    static final Application context = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> app;
    /** The services the system runs for the app, by class name. */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The count on the app's launcher icon: null when never set, 0 when removed. */
    public Integer badge;
    int toastsSeen, servicesSeen, drawerState;
    boolean closed = true;

    /** Starts the stand-in portal, installs the launcher and launches the app as a new install, with no tokens. */
    public Device start() throws Exception {
        AuthorizationHandler.getInstance().cleanAuthorization(context);
        Portal.start();
        Browser.reset();
        Downloads.reset();
        for (String action : new String[]{"android.intent.action.BADGE_COUNT_UPDATE", "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE"}) {
            ResolveInfo launcher = new ResolveInfo();
            launcher.activityInfo = new ActivityInfo();
            launcher.activityInfo.packageName = "com.android.launcher3";
            launcher.activityInfo.name = "com.android.launcher3.BadgeReceiver";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(action), launcher);
            context.registerReceiver(new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    badge = i.getIntExtra("badge_count", 0);
                    Browser.news.add("badge do ícone: " + badge);
                }
            }, new IntentFilter(action), Context.RECEIVER_EXPORTED);
        }
        launch();
        return this;
    }

    public void launch() throws Exception {
        launch(null);
    }

    void launch(Intent intent) throws Exception {
        app = Robolectric.buildActivity(MainActivity.class, intent).setup();
        closed = false;
        drawer().addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override public void onDrawerStateChanged(int state) { drawerState = state; }
        });
        settle();
    }

    /** The activity is finished and launched again; stored tokens stay. */
    public void restart() throws Exception {
        close();
        launch();
    }

    public void close() throws Exception {
        if (!closed) app.pause().stop().destroy();
        closed = true;
        settle();
    }

    /** The user removes the app's task: running services hear of it, and the activity goes. */
    public void removeTask() throws Exception {
        for (ServiceController<? extends Service> s : new ArrayList<>(services.values())) {
            s.get().onTaskRemoved(new Intent(context, MainActivity.class));
        }
        close();
    }

    /** Network on or off, as the system's connectivity reports it. */
    public void online(boolean on) {
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /** A page of origin asks for the camera and microphone; true when the app grants them. */
    public boolean askCamera(String origin) {
        boolean[] granted = {false};
        chrome().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted[0] = resources.length == 2; }
            @Override public void deny() { granted[0] = false; }
        });
        return granted[0];
    }

    /** A page of origin asks for the location; true when the app allows it. */
    public boolean askLocation(String origin) {
        boolean[] allowed = {false};
        chrome().onGeolocationPermissionsShowPrompt(origin, new GeolocationPermissions.Callback() {
            @Override public void invoke(String o, boolean allow, boolean retain) { allowed[0] = allow && o.equals(origin); }
        });
        return allowed[0];
    }

    WebChromeClient chrome() {
        return shadowOf(Browser.view).getWebChromeClient();
    }

    /** The page starts a download of url through the WebView's download listener. */
    public void download(String url) throws Exception {
        shadowOf(Browser.view).getDownloadListener().onDownloadStart(url, Browser.view.getSettings().getUserAgentString(),
                "attachment", "application/octet-stream", 0);
        settle();
    }

    /** The public Downloads folder's files. */
    public List<String> downloadsFolder() {
        String[] names = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list();
        List<String> r = new ArrayList<>(names == null ? List.of() : Arrays.asList(names));
        r.sort(null);
        return r;
    }

    /** What the page's file input received: null for a cancel. */
    public Uri[] received;

    /**
     * The page asks for a file and the user answers the chooser: "pick" a local file (path), "photo"
     * (the camera writes a picture where the app asked) or "cancel".
     */
    public void chooseFile(String how, String path) throws Exception {
        received = new Uri[0];
        ValueCallback<Uri[]> page = value -> {
            received = value;
            Browser.news.add("a página recebeu: " + Arrays.toString(value));
        };
        chrome().onShowFileChooser(Browser.view, page, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity()).getNextStartedActivityForResult();
        Browser.news.add("seletor: " + chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        if (how.equals("pick")) {
            shadowOf(activity()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        } else if (how.equals("photo")) {
            Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
            try (OutputStream out = context.getContentResolver().openOutputStream(camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT))) {
                out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}); // a JPEG's start and end marks
            }
            shadowOf(activity()).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        } else {
            shadowOf(activity()).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        }
        settle();
    }

    /** The notifications shown, with their ids. */
    public StatusBarNotification[] notifications() {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    /** The user taps a notification: its intent reaches the app (launched, or the running one: singleTask). */
    public void open(StatusBarNotification shown) throws Exception {
        Notification n = shown.getNotification();
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(shown.getId());
        }
        if (closed) launch(i);
        else app.newIntent(i);
        settle();
    }

    /** The user taps the drawer item shown with this label. */
    public void item(String label) throws Exception {
        Menu m = ((NavigationView) activity().findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < m.size(); i++) {
            if (m.getItem(i).isVisible() && m.getItem(i).getTitle().toString().trim().equals(label)) {
                m.performIdentifierAction(m.getItem(i).getItemId(), 0);
                settle();
                return;
            }
        }
        throw new IllegalArgumentException("Item não visível no menu: " + label);
    }

    /** The user taps a view of the drawer's header (logoutbutton, pushButton). */
    public void tapView(int id) throws Exception {
        activity().findViewById(id).performClick();
        settle();
    }

    public void drawer(boolean open) throws Exception {
        if (open) drawer().openDrawer(GravityCompat.START, false);
        else drawer().closeDrawer(GravityCompat.START, false);
        settle();
    }

    public void back() throws Exception {
        activity().onBackPressed();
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
            if (system()) busy = true;
            if (busy) quiet = System.currentTimeMillis();
            else if (System.currentTimeMillis() - quiet > 400) return;
            Thread.sleep(20);
        }
    }

    /**
     * The system's part: runs the services the app starts, and the drawer's slide (frames are drawn).
     * True when it did anything.
     */
    boolean system() {
        boolean did = false;
        List<Intent> started = shadowOf(context).getAllStartedServices();
        for (; servicesSeen < started.size(); servicesSeen++, did = true) {
            Intent i = started.get(servicesSeen);
            ServiceController<? extends Service> s = services.get(i.getComponent().getClassName());
            if (s == null) {
                try {
                    s = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(i.getComponent().getClassName(), s);
            }
            s.withIntent(i).startCommand(0, servicesSeen + 1);
            Browser.news.add("serviço iniciado: " + i.getComponent().getShortClassName() + (i.getExtras() == null ? "" : " " + new ArrayList<>(i.getExtras().keySet())));
        }
        services.values().removeIf(s -> {
            boolean stopped = shadowOf(s.get()).isStoppedBySelf();
            if (stopped) Browser.news.add("serviço parado: " + s.get().getClass().getSimpleName());
            return stopped;
        });
        if (!closed && drawerState == DrawerLayout.STATE_SETTLING) {
            drawer().computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            did = true;
        }
        return did;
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
        if (notifications().length > 0) s.append("notificações: ").append(notifications().length).append('\n');
        if (closed) return s.append("app fechado\n").toString();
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
