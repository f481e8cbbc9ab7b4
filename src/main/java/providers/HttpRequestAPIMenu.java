/*
 * Fetches the shell menu as JSON from the portal API with a bearer token, off the main thread.
 * getRequest queues work on one static single-thread executor, so calls from all instances run one
 * at a time, and a retry's sleep delays any calls queued behind it. The worker calls
 * performRequest, parses the body into a JSONObject, and posts either the result or a wrapped
 * exception to the main looper through the shared Handler, so callbacks run on the UI thread.
 * Timeouts and other IOExceptions are retried up to MAX_RETRIES times. Authorization, parsing and
 * other failures end the call at once.
 */
package providers;

import android.os.Handler;
import android.os.Looper;

import br.com.calvelio.EASY2Go.NetworkConfig;
import br.com.calvelio.EASY2Go.Parameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestAPIMenu {
    private static final String REQUEST_METHOD = "GET";
    private static final int MAX_RETRIES = 3;
    /**
     * Upper bound in milliseconds on the configured timeout; performRequest uses the smaller of
     * the two values.
     */
    private static final int MAX_CONNECT_TIMEOUT = 30000;
    private static final int MAX_READ_TIMEOUT = 30000;
    /**
     * Counted in chars of the joined lines, not in bytes: 524288 chars.
     */
    private static final int MAX_RESPONSE_SIZE = 512 * 1024; // 512KB
    
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns immediately. On each attempt the task either posts one callback and returns, or, in
     * the two retry branches, sleeps and loops.
     */
    public void getRequest(String accessToken, final HttpCallback<JSONObject> callback) {
        executor.execute(() -> {
            int attempt = 0;
            while (attempt < MAX_RETRIES) {
                try {
                    String responseString = performRequest(accessToken);
                    
                    // Parse JSON na thread de background
                    JSONObject result = new JSONObject(responseString);
                    
                    // Posted rather than called directly so the callback runs on the main thread;
                    // the JSONObject is built on the worker first.
                    mainHandler.post(() -> callback.onSuccess(result));
                    return;
                    
                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException has to be caught before its superclass IOException.
                    // With MAX_RETRIES 3, the first and second failures sleep and loop, and the
                    // third failure posts the error.
                    attempt++;
                    if (attempt >= MAX_RETRIES) {
                        mainHandler.post(() -> callback.onError(
                            new IOException("Timeout após " + MAX_RETRIES + " tentativas", e)));
                        return;
                    }
                    try {
                        // The delay index is 0 before the second attempt and 1 before the third;
                        // NetworkConfig supplies the length.
                        Thread.sleep(NetworkConfig.getRetryDelay(attempt - 1));
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag that the sleep's exception cleared, then
                        // gives up without further attempts.
                        Thread.currentThread().interrupt();
                        mainHandler.post(() -> callback.onError(
                            new RuntimeException("Thread interrompida durante retry", ie)));
                        return;
                    }
                } catch (IOException e) {
                    // Covers non-2xx codes other than 401/403, oversized bodies and connection
                    // failures from performRequest; all of these are retried.
                    attempt++;
                    if (attempt >= MAX_RETRIES) {
                        mainHandler.post(() -> callback.onError(
                            new IOException("Falha de rede após " + MAX_RETRIES + " tentativas: " + e.getMessage(), e)));
                        return;
                    }
                    try {
                        Thread.sleep(NetworkConfig.getRetryDelay(attempt - 1));
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        mainHandler.post(() -> callback.onError(
                            new RuntimeException("Thread interrompida durante retry", ie)));
                        return;
                    }
                } catch (SecurityException e) {
                    // A 401 or 403 arrives here as a SecurityException. That is a
                    // RuntimeException, so the IOException branches do not catch it, and it is not
                    // retried.
                    mainHandler.post(() -> callback.onError(
                        new SecurityException("Erro de autenticação/autorização: " + e.getMessage(), e)));
                    return;
                } catch (JSONException e) {
                    // A 2xx body that is not a JSON object fails here without a retry.
                    mainHandler.post(() -> callback.onError(
                        new RuntimeException("Erro de parsing JSON: " + e.getMessage(), e)));
                    return;
                } catch (Exception e) {
                    // Catch-all para outros erros inesperados
                    mainHandler.post(() -> callback.onError(
                        new RuntimeException("Erro inesperado: " + e.getClass().getSimpleName(), e)));
                    return;
                }
            }
        });
    }

    /**
     * Makes one GET and returns the body as a string with line breaks removed. It throws
     * SecurityException for 401/403, and IOException for other non-2xx codes, oversized bodies and
     * network errors.
     */
    private String performRequest(String accessToken) throws IOException {
        // Construir URL
        String baseUrl = Parameters.getInstance().getPortalApiEndpoint() + "Easy2GoShellMenu";
        // The path is appended directly to the configured endpoint with no separator added; the
        // encoded query value stays "true".
        String urlString = baseUrl + "?inAndroid=" + 
            URLEncoder.encode("true", StandardCharsets.UTF_8.toString());
        
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        try {
            connection.setRequestMethod(REQUEST_METHOD);
            // A configured timeout of 60000 gives 30000, and 10000 stays 10000; for
            // HttpURLConnection a value of 0 means no timeout.
            connection.setReadTimeout(Math.min(Parameters.getInstance().getTimeout(), MAX_READ_TIMEOUT));
            connection.setConnectTimeout(Math.min(Parameters.getInstance().getTimeout(), MAX_CONNECT_TIMEOUT));
            
            // Configurações de segurança e performance
            connection.setRequestProperty("Authorization", "Bearer " + sanitizeAccessToken(accessToken));
            // Asks the server to close the socket after this reply, so each attempt opens a fresh
            // connection.
            connection.setRequestProperty("Connection", "close");
            connection.setUseCaches(false);
            
            // Verificar código de resposta
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                String responseMessage = connection.getResponseMessage();
                String errorMessage = "Código: " + responseCode + ", Mensagem: " + 
                    (responseMessage != null ? responseMessage : "Desconhecida");
                if (responseCode == 401) {
                    throw new SecurityException("Token de acesso inválido ou expirado: " + errorMessage);
                } else if (responseCode == 403) {
                    throw new SecurityException("Acesso negado ao menu: " + errorMessage);
                } else if (responseCode >= 500) {
                    throw new IOException("Erro interno do servidor: " + errorMessage);
                } else {
                    throw new IOException("Erro HTTP: " + errorMessage);
                }
            }
            
            // Ler resposta com limite de tamanho
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked before appending: a body totalling 524288 chars passes, and one more
                    // char throws. Line breaks are dropped, and JSON tolerates that between
                    // tokens.
                    if (response.length() + line.length() > MAX_RESPONSE_SIZE) {
                        throw new IOException("Response size exceeds limit");
                    }
                    response.append(line);
                }
                return response.toString();
            }
        } finally {
            // Runs on success and on every throw, after the reader has been closed.
            connection.disconnect();
        }
    }
    
    /**
     * A null or blank token yields an empty string, which sends "Bearer " with nothing after it.
     * Otherwise the token is kept as it is, and cut to 2000 chars.
     */
    private String sanitizeAccessToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return "";
        }
        // O token vai inalterado: remover caracteres ou palavras dele faria o servidor recusá-lo
        // Limitar tamanho
        return token.length() > 2000 ? token.substring(0, 2000) : token;
    }
}
