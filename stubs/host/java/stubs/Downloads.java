/*
 * Queues each request through Robolectric's download manager shadow, but nothing is fetched until
 * finish() runs; finish() downloads every queued URL, stores the file under the cache folder and
 * broadcasts completion.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Stand-in for the device's download service (Robolectric's DownloadManager downloads nothing):
 * finish() fetches each enqueued request's URL with its headers from the stand-in portal, stores
 * the file, marks the download done with its title, mime type and status, and broadcasts the
 * completion. The calls of DownloadManager that Robolectric lacks are answered from what it stored.
 */
@Implements(DownloadManager.class)
public class Downloads extends ShadowDownloadManager {
    static final List<Long> pending = new ArrayList<>();
    static final Map<Long, File> files = new HashMap<>();
    static final Map<Long, String> types = new HashMap<>();

    public static void reset() {
        pending.clear(); files.clear(); types.clear();
    }

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        pending.add(id);
        Browser.news.add("download na fila: " + ((ShadowRequest) Shadow.extract(request)).getUri());
        return id;
    }

    @Implementation
    protected Uri getUriForDownloadedFile(long id) {
        // Gives a file URI, where Android's DownloadManager gives a content URI for a finished
        // download.
        return files.containsKey(id) ? Uri.fromFile(files.get(id)) : null;
    }

    @Implementation
    protected String getMimeTypeForDownloadedFile(long id) {
        return types.get(id);
    }

    /** The download service finishes every pending download and says so. */
    public static void finish() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = Shadow.extract(dm);
        for (long id : new ArrayList<>(pending)) {
            pending.remove(id);
            DownloadManager.Request request = shadow.getRequest(id);
            ShadowRequest r = Shadow.extract(request);
            HttpURLConnection con = (HttpURLConnection) new URL(r.getUri().toString().replace("://10.0.2.2", "://127.0.0.1")).openConnection();
            for (Pair<String, String> h : r.getRequestHeaders()) con.setRequestProperty(h.first, h.second);
            if (con.getResponseCode() / 100 == 2) {
                String disposition = String.valueOf(con.getHeaderField("Content-Disposition"));
                String name = disposition.contains("filename=\"") ? disposition.replaceAll(".*filename=\"([^\"]*)\".*", "$1") : r.getUri().getLastPathSegment();
                File file = new File(context.getCacheDir(), "downloads/" + id);
                file.getParentFile().mkdirs();
                try (InputStream in = con.getInputStream()) { Files.write(file.toPath(), in.readAllBytes()); }
                files.put(id, file);
                types.put(id, String.valueOf(con.getContentType()).split(";")[0]);
                // Replaces the request's title with the server's file name, where Android's
                // DownloadManager keeps a title the app set.
                request.setTitle(name);
                r.setTotalSize(file.length());
                r.setBytesSoFar(file.length());
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            Browser.news.add("download " + id + (r.getStatus() == DownloadManager.STATUS_SUCCESSFUL ? " concluído: " + r.getTitle() : " falhou") + " (" + con.getResponseCode() + ")");
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
