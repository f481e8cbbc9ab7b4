/*
 * Runs one HTTPS server, started once per JVM, that serves three path prefixes: login,
 * authorization codes, tokens and revocation; a bearer-protected JSON API for the menu, push
 * registrations and badges; and HTML pages and file downloads. All three share in-memory maps that
 * start() empties. Access tokens are HS256 JWTs signed with a random key made once per JVM. Each
 * is tied through its jti to the grant behind its refresh token, so revoking either kind of token
 * revokes that grant and every access token issued from it.
 */
package stubs;

import br.com.calvelio.EASY2Go.BuildConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the company portal and its identity server, which cannot be had here: an HTTPS
 * server for https://portal.example on 127.0.0.1:443 (the JVM is given a hosts file and a trust
 * store, see pom.xml). Identity server under /Wkp.IdentityServer/ (login form, authorization codes,
 * tokens, revocation), portal API under /Wkp.Portal.WebApi/api/v1/ (menu, push registrations,
 * badge) and portal pages under /Portal/. Users, menu and files come from stubs/data.
 */
public class Portal {
    public static final String ID = "/Wkp.IdentityServer/", API = "/Wkp.Portal.WebApi/api/v1/", MVC = "/Portal/";

    /** A token's life in seconds: -Dportal.tokenLifetime, 120 unless given. */
    public static long tokenLifetime = Long.getLong("portal.tokenLifetime", 120);
    /** Every request, as "METHOD path", in arrival order. */
    public static final List<String> log = new ArrayList<>();
    public static final AtomicInteger inFlight = new AtomicInteger();

    static class Code { String user, redirectUri; long expires; boolean used; }
    static class Grant { String user; boolean revoked; }
    static class Device { String token, md5; Device(String t) { token = t; md5 = md5(t); } }

    static final Map<String, Code> codes = new ConcurrentHashMap<>();
    static final Map<String, Grant> grants = new ConcurrentHashMap<>();      // refresh token -> grant
    static final Map<String, Grant> accessGrants = new ConcurrentHashMap<>(); // access jti -> grant
    static final Map<String, List<Device>> devices = new ConcurrentHashMap<>();
    static final Map<String, Integer> badges = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();
    static final byte[] key = new byte[32];
    static Path data;

    /** Starts the server (once per JVM) and forgets every code, token and registration. */
    public static synchronized void start() throws Exception {
        tokenLifetime = Long.getLong("portal.tokenLifetime", 120);
        codes.clear(); grants.clear(); accessGrants.clear(); devices.clear(); badges.clear();
        synchronized (log) { log.clear(); }
        if (System.getProperties().get("stubs.portal") != null) return;
        random.nextBytes(key);
        data = Paths.get(System.getProperty("portal.data", "stubs/data"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore", "target/tls/server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS"); // default provider: Robolectric puts Conscrypt first
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Portal::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.getProperties().put("stubs.portal", server);
    }

    static void handle(HttpExchange ex) throws IOException {
        inFlight.incrementAndGet();
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            synchronized (log) { log.add(method + " " + ex.getRequestURI()); }
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith(ID)) identity(ex, method, path.substring(ID.length()), new String(body, StandardCharsets.UTF_8));
            else if (path.startsWith(API)) api(ex, method, path.substring(API.length()), new String(body, StandardCharsets.UTF_8));
            else if (path.startsWith(MVC)) page(ex, path.substring(MVC.length()));
            else send(ex, 404, "text/plain", "Não encontrado");
        } catch (Exception e) {
            send(ex, 500, "text/plain", "Erro: " + e);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    // ---------- identity server ----------

    static void identity(HttpExchange ex, String method, String op, String body) throws Exception {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery()), f = form(body);
        if (op.equals("connect/authorize") && method.equals("GET")) {
            // Checks only redirect_uri and response_type, where an OpenID Connect server also
            // rejects an unknown client_id or a redirect URI not registered for that client.
            if (q.get("redirect_uri") == null || !String.valueOf(q.get("response_type")).contains("code")) {
                send(ex, 400, "text/html", html("Erro", "<p>Pedido de autorização inválido.</p>"));
            } else {
                loginForm(ex, q, null);
            }
        } else if (op.equals("connect/authorize") && method.equals("POST")) {
            String user = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
            JSONObject u = user(user);
            if (user.isEmpty() || password.isEmpty()) loginForm(ex, f, "Informe usuário e senha.");
            else if (u == null || !u.getString("senha").equals(password)) loginForm(ex, f, "Usuário ou senha inválidos.");
            else {
                Code c = new Code();
                c.user = user; c.redirectUri = f.get("redirect_uri"); c.expires = now() + 300;
                String code = hex(16);
                codes.put(code, c);
                // Always answers in the URL fragment with both code and id_token, whatever
                // response_type asked for. An OpenID Connect server returns a plain code flow's
                // code in the query string unless another response mode is asked for.
                String location = c.redirectUri + "#code=" + code + "&id_token=" + jwt(user, hex(8))
                        + "&scope=" + enc(f.getOrDefault("scope", "")) + "&state=" + enc(f.getOrDefault("state", ""));
                ex.getResponseHeaders().add("Location", location);
                send(ex, 302, "text/plain", "");
            }
        } else if (op.equals("connect/token") && method.equals("POST")) {
            if (!client(f)) { send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}"); return; }
            String user = null, refresh = null;
            if ("authorization_code".equals(f.get("grant_type"))) {
                Code c = codes.get(f.getOrDefault("code", ""));
                if (c != null && !c.used && c.expires > now() && c.redirectUri.equals(f.get("redirect_uri"))) {
                    c.used = true;
                    user = c.user;
                    refresh = hex(32);
                    Grant g = new Grant();
                    g.user = user;
                    grants.put(refresh, g);
                }
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                Grant g = grants.get(f.getOrDefault("refresh_token", ""));
                if (g != null && !g.revoked) { user = g.user; refresh = f.get("refresh_token"); }
            }
            if (user == null) { send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}"); return; }
            String jti = hex(8);
            accessGrants.put(jti, grants.get(refresh));
            // The response carries no id_token, where an OpenID Connect token endpoint returns one
            // for a code granted with the openid scope.
            JSONObject r = new JSONObject().put("access_token", jwt(user, jti)).put("refresh_token", refresh)
                    .put("token_type", "Bearer").put("expires_in", tokenLifetime);
            send(ex, 200, "application/json", r.toString());
        } else if (op.equals("connect/revocation") && method.equals("POST")) {
            if (!client(f)) { send(ex, 400, "application/json", "{\"error\":\"invalid_client\"}"); return; }
            Grant g = grants.get(f.getOrDefault("token", ""));
            if (g == null) g = accessGrants.get(jti(f.getOrDefault("token", "")));
            if (g != null) g.revoked = true;
            send(ex, 200, "text/plain", "");
        } else {
            send(ex, 404, "text/plain", "Não encontrado");
        }
    }

    static void loginForm(HttpExchange ex, Map<String, String> p, String message) throws IOException {
        StringBuilder hidden = new StringBuilder();
        for (String k : new String[]{"client_id", "redirect_uri", "response_type", "scope", "state", "nonce"}) {
            hidden.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"")
                  .append(p.getOrDefault(k, "").replace("\"", "&quot;")).append("\">");
        }
        send(ex, 200, "text/html", html("Login", (message == null ? "" : "<p class=\"erro\">" + message + "</p>")
                + "<form method=\"post\" action=\"" + ID + "connect/authorize\">" + hidden
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Entrar</button></form>"));
    }

    /**
     * Reads the client credentials only from the form body, where an OAuth server must also accept
     * them by HTTP Basic authentication.
     */
    static boolean client(Map<String, String> f) {
        return BuildConfig.CLIENT_ID.equals(f.get("client_id")) && BuildConfig.CLIENT_SECRET.equals(f.get("client_secret"));
    }

    // ---------- portal API ----------

    static void api(HttpExchange ex, String method, String op, String body) throws Exception {
        String user = bearer(ex);
        if (user == null) { send(ex, 401, "application/json", "{\"error\":\"unauthorized\"}"); return; }
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        List<Device> mine = devices.computeIfAbsent(user, k -> new ArrayList<>());
        JSONObject out = new JSONObject();
        synchronized (mine) {
            switch (op) {
                case "Easy2GoShellMenu":
                    JSONObject u = user(user);
                    JSONObject menu = new JSONObject(Files.readString(data.resolve("menu.json")));
                    send(ex, 200, "application/json", menu.put("usuario", u.getString("nome")).put("empresa", u.getString("empresa")).toString());
                    return;
                case "Easy2GoPushNotification/Registrar":
                    if (mine.stream().noneMatch(d -> d.token.equals(in.optString("Token")))) mine.add(new Device(in.getString("Token")));
                    break;
                case "Easy2GoPushNotification/Atualizar":
                    Device d = mine.stream().filter(x -> x.md5.equals(in.optString("OldTokenMd5"))).findFirst().orElse(null);
                    if (d == null) { send(ex, 404, "application/json", "{\"error\":\"token anterior não encontrado\"}"); return; }
                    mine.set(mine.indexOf(d), new Device(in.getString("NewToken")));
                    break;
                case "Easy2GoPushNotification/Desregistrar":
                    out.put("removido", mine.removeIf(x -> x.token.equals(in.optString("Token"))));
                    break;
                case "Easy2GoPushNotification/GetBadge":
                    out.put("badge", badges.getOrDefault(user, 0));
                    break;
                case "Easy2GoPushNotification/Testar":
                    int badge = badges.merge(user, 1, Integer::sum);
                    Map<String, String> msg = new LinkedHashMap<>();
                    msg.put("channelId", "easy2go_default");
                    msg.put("title", "Notificação de teste");
                    msg.put("body", "Teste de notificação do portal para " + user(user).getString("nome") + ".");
                    msg.put("url", "https://portal.example" + MVC + "Chamados?inapp=true");
                    msg.put("badge", String.valueOf(badge));
                    int sent = 0;
                    for (Device x : mine) sent += Push.send(x.token, msg) ? 1 : 0;
                    out.put("enviadas", sent);
                    break;
                default:
                    send(ex, 404, "application/json", "{\"error\":\"não encontrado\"}");
                    return;
            }
        }
        send(ex, 200, "application/json", out.toString());
    }

    /** The registered device tokens of a user. */
    public static List<String> devicesOf(String user) {
        List<String> r = new ArrayList<>();
        for (Device d : devices.getOrDefault(user, new ArrayList<>())) r.add(d.token);
        return r;
    }

    public static boolean revoked(String refreshToken) {
        Grant g = grants.get(refreshToken);
        return g != null && g.revoked;
    }

    // ---------- portal pages ----------

    static void page(HttpExchange ex, String path) throws Exception {
        if (path.startsWith("Content/")) { // images are public, as the app fetches them without a token
            send(ex, 200, "image/png", Files.readAllBytes(Paths.get(System.getProperty("portal.assets", "src/main/assets"), "ic_prosoft-web.png")));
            return;
        }
        String user = bearer(ex);
        if (user == null) { send(ex, 401, "text/html", html("Não autorizado", "<p>Acesso não autorizado.</p>")); return; }
        if (path.matches("(?i)download(all)?(/.*)?")) { download(ex, path); return; }
        String title = path.equals("MeuPainel") ? "Meu Painel" : label(new JSONObject(Files.readString(data.resolve("menu.json"))).getJSONArray("menuitens"), "/Portal/" + path);
        if (title == null) { send(ex, 404, "text/html", html("Não encontrado", "<p>Página não encontrada.</p>")); return; }
        send(ex, 200, "text/html", html(title, "<p>Olá, " + user(user).getString("nome") + ".</p>"
                + "<a href=\"inapp://href=/Portal/Chamados?inapp=true\">Chamados</a> "
                + "<a href=\"inapp://href=/Portal/download/relatorio-obras.txt\">Relatório</a> "
                + "<a href=\"inapp://logoff\">Sair</a>"));
    }

    static void download(HttpExchange ex, String path) throws IOException {
        String name = path.contains("/") ? URLDecoder.decode(path.substring(path.indexOf('/') + 1), "UTF-8")
                : form(ex.getRequestURI().getRawQuery()).getOrDefault("arquivo", "");
        Path file = data.resolve("files").resolve(name).normalize();
        if (name.isEmpty() || !file.startsWith(data.resolve("files")) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "Arquivo não encontrado");
            return;
        }
        ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + name + "\"");
        send(ex, 200, "text/plain", Files.readAllBytes(file));
    }

    static String label(JSONArray items, String path) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it.optString("url").replace("http://localhost", "").split("\\?")[0].equals(path)) return it.optString("item");
            JSONArray sub = it.optJSONArray("subitens");
            String s = sub == null ? null : label(sub, path);
            if (s != null) return s;
        }
        return null;
    }

    // ---------- tokens ----------

    static String jwt(String user, String jti) throws Exception {
        long iat = now();
        String h = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        // The payload holds only sub, jti, iat and exp, where an OpenID Connect ID token must also
        // carry iss and aud, and nonce when the request sent one.
        String p = b64(new JSONObject().put("sub", user).put("jti", jti).put("iat", iat).put("exp", iat + tokenLifetime)
                .toString().getBytes(StandardCharsets.UTF_8));
        return h + "." + p + "." + b64(hmac(h + "." + p));
    }

    /** The user of a valid, unexpired, unrevoked bearer access token, else null. */
    static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        if (a == null || !a.startsWith("Bearer ")) return null;
        try {
            String[] parts = a.substring(7).split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]), hmac(parts[0] + "." + parts[1]))) return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            Grant g = accessGrants.get(claims.getString("jti"));
            return g != null && !g.revoked && claims.getLong("exp") > now() ? claims.getString("sub") : null;
        } catch (Exception e) {
            return null;
        }
    }

    static String jti(String token) {
        try {
            return new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8)).getString("jti");
        } catch (Exception e) {
            return "";
        }
    }

    static byte[] hmac(String s) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(s.getBytes(StandardCharsets.UTF_8));
    }

    // ---------- helpers ----------

    static JSONObject user(String name) throws Exception {
        JSONArray users = new JSONArray(Files.readString(data.resolve("users.json")));
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("usuario").equals(name)) return users.getJSONObject(i);
        }
        return null;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    static String b64(byte[] b) { return Base64.getUrlEncoder().withoutPadding().encodeToString(b); }
    static long now() { return System.currentTimeMillis() / 1000; }
    static String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }
}
