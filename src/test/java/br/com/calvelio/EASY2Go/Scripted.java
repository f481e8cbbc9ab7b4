/*
 * Serves one path of the portal's HttpServer from a script of status and body pairs while
 * recording each request's method, headers and body. The server is the one Portal.start leaves in
 * the system property stubs.portal; close removes the path's context again.
 */
package br.com.calvelio.EASY2Go;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import stubs.Portal;

/** A path of the stand-in portal answered from a script, recording each request as received. */
class Scripted implements AutoCloseable {
    final String path;
    final List<Object[]> answers = new ArrayList<>();
    /**
     * Filled by the server's handler and read by the test, hence lists that allow this without
     * locking.
     */
    final List<String> bodies = new CopyOnWriteArrayList<>(), methods = new CopyOnWriteArrayList<>();
    final List<Headers> headers = new CopyOnWriteArrayList<>();

    /** Answers status and body to every request, or in turn when more pairs are given. */
    Scripted(String path, Object... statusAndBody) throws Exception {
        Portal.start();
        this.path = path;
        for (int i = 0; i < statusAndBody.length; i += 2) answers.add(new Object[]{statusAndBody[i], statusAndBody[i + 1]});
        server().createContext(path, ex -> {
            methods.add(ex.getRequestMethod());
            headers.add(ex.getRequestHeaders());
            bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The nth request takes pair n−1, capped at the last pair: with two pairs, requests 1,
            // 2 and 3 get pairs 0, 1 and 1.
            Object[] a = answers.get(Math.min(bodies.size(), answers.size()) - 1);
            byte[] b = ((String) a[1]).getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpExchange that the response has no body.
            ex.sendResponseHeaders((Integer) a[0], b.length == 0 ? -1 : b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
        });
    }

    static HttpServer server() { return (HttpServer) System.getProperties().get("stubs.portal"); }

    String header(int request, String name) { return headers.get(request).getFirst(name); }

    @Override public void close() { server().removeContext(path); }
}
