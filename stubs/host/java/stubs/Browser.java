package stubs;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the device's WebView engine (Robolectric's WebView loads nothing): each URL the app
 * asks a WebView to load is fetched from the stand-in portal with the headers the app gave, and the
 * app's WebViewClient gets the calls a real WebView makes (onPageStarted, shouldInterceptRequest,
 * shouldOverrideUrlLoading for a redirect or link, onReceivedHttpError for 400 and up,
 * onPageFinished). javascript: URLs are the scripts the page would run: they are recorded.
 * Like the emulator, it takes 10.0.2.2 as 127.0.0.1.
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {
    @RealObject WebView self;

    static class Load {
        final WebView view; final String url, data; final Map<String, String> headers;
        Load(WebView v, String u, Map<String, String> h, String d) { view = v; url = u; headers = h; data = d; }
    }

    static final Deque<Load> pending = new ArrayDeque<>();
    /** What the page shows now. */
    public static String url, title, html = "";
    public static int status;
    public static WebView view;
    /** Every script the app ran in a page, and what happened since the console last looked. */
    public static final List<String> scripts = new ArrayList<>(), news = new ArrayList<>();

    public static void reset() {
        pending.clear(); scripts.clear(); news.clear();
        url = title = null; html = ""; status = 0; view = null;
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        if (!url.startsWith("javascript:")) super.loadUrl(url, headers); // a script leaves the page's URL alone
        pending.add(new Load(self, url, headers, null));
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        pending.add(new Load(self, baseUrl, null, data));
    }

    /** Carries out one load the app asked for; false when none is waiting. */
    public static boolean step() throws IOException {
        Load l = pending.poll();
        if (l == null) return false;
        view = l.view;
        if (l.url.startsWith("javascript:")) {
            scripts.add(l.url);
            news.add("script: " + (l.url.length() > 90 ? l.url.substring(0, 90) + "..." : l.url));
        } else if (l.data != null) {
            show(l.view, l.url, 200, l.data);
        } else if (l.url.startsWith("file:///android_asset/")) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(l.url.substring(22))) {
                show(l.view, l.url, 200, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } else {
            navigate(l.view, l.url, l.headers, "GET", null);
        }
        return true;
    }

    static void show(WebView v, String u, int s, String h) {
        WebViewClient c = client(v);
        if (c != null) c.onPageStarted(v, u, null);
        url = u; status = s; html = h;
        Matcher m = Pattern.compile("(?is)<title>(.*?)</title>").matcher(h);
        title = m.find() ? m.group(1) : "";
        news.add("página: " + u + " (" + s + ") " + title);
        if (c != null) c.onPageFinished(v, u);
    }

    /** A main-frame request: the page the user sees. */
    static void navigate(WebView v, String u, Map<String, String> headers, String method, byte[] body) throws IOException {
        WebViewClient c = client(v);
        Map<String, String> h = new HashMap<>(headers == null ? Map.of() : headers);
        h.put("User-Agent", v.getSettings().getUserAgentString());
        WebResourceRequest req = request(u, method, h);
        WebResourceResponse r = c.shouldInterceptRequest(v, req);
        if (r != null) {
            show(v, u, r.getStatusCode(), new String(r.getData().readAllBytes(), StandardCharsets.UTF_8));
            return;
        }
        HttpURLConnection con;
        int code;
        try {
            con = (HttpURLConnection) new URL(u.replace("://10.0.2.2", "://127.0.0.1")).openConnection();
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod(method);
            h.forEach(con::setRequestProperty);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = con.getOutputStream()) { os.write(body); }
            }
            code = con.getResponseCode();
        } catch (IOException e) {
            news.add("erro de rede: " + u + " (" + e.getMessage() + ")");
            c.onReceivedError(v, WebViewClient.ERROR_CONNECT, e.toString(), u);
            url = u; status = 0; title = "Página da web não disponível"; html = "";
            return;
        }
        String location = con.getHeaderField("Location");
        if (code / 100 == 3 && location != null) {
            String next = resolve(u, location);
            news.add("redirecionado: " + next);
            if (!c.shouldOverrideUrlLoading(v, next) && next.startsWith("http")) navigate(v, next, null, "GET", null);
            return;
        }
        InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
        String page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (code >= 400) {
            Map<String, String> rh = new LinkedHashMap<>();
            rh.put("Content-Type", String.valueOf(con.getContentType()));
            String reason = con.getResponseMessage();
            c.onReceivedHttpError(v, req, new WebResourceResponse("text/html", "UTF-8", code,
                    reason == null || reason.isEmpty() ? "Erro" : reason, rh, new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8))));
        }
        show(v, u, code, page);
    }

    /** The page requests a resource (fetch, image, a download link's GET): the page itself stays. */
    public static void fetch(String u) throws IOException {
        Map<String, String> h = new HashMap<>();
        h.put("User-Agent", view.getSettings().getUserAgentString());
        WebResourceResponse r = client(view).shouldInterceptRequest(view, request(u, "GET", h));
        news.add("recurso " + u + (r != null ? ": interceptado pelo app" : ": buscado pela página"));
        if (r == null) ((HttpURLConnection) new URL(u).openConnection()).getResponseCode();
    }

    /** The user taps a link of the page (any URL, inapp:// included). */
    public static void tap(String link) throws IOException {
        String u = resolve(url, link);
        if (!client(view).shouldOverrideUrlLoading(view, u)) navigate(view, u, null, "GET", null);
    }

    /** The user fills the page's form with these fields and sends it. */
    public static void submit(Map<String, String> fields) throws IOException {
        Matcher f = Pattern.compile("(?is)<form[^>]*action=\"([^\"]*)\"").matcher(html);
        if (!f.find()) throw new IllegalStateException("A página não tem formulário: " + url);
        StringBuilder body = new StringBuilder();
        Matcher in = Pattern.compile("(?is)<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(html);
        Map<String, String> all = new LinkedHashMap<>();
        while (in.find()) all.put(in.group(1), in.group(2).replace("&quot;", "\""));
        all.putAll(fields);
        all.forEach((k, val) -> body.append(body.length() == 0 ? "" : "&").append(Uri.encode(k)).append('=').append(Uri.encode(val)));
        navigate(view, resolve(url, f.group(1)),
                null, "POST", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The page's links (href of each anchor). */
    public static List<String> links() {
        List<String> r = new ArrayList<>();
        Matcher m = Pattern.compile("(?is)<a href=\"([^\"]+)\"").matcher(html);
        while (m.find()) r.add(m.group(1));
        return r;
    }

    /** A link as the page at base means it: absolute as it is, else a path on base's host. */
    static String resolve(String base, String link) {
        return link.contains("://") ? link : Uri.parse(base).buildUpon().encodedPath(link).encodedQuery(null).build().toString();
    }

    static WebViewClient client(WebView v) {
        return ((ShadowWebView) org.robolectric.shadow.api.Shadow.extract(v)).getWebViewClient();
    }

    static WebResourceRequest request(String u, String method, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(u); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
