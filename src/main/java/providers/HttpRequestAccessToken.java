/*
 * Posts a form-encoded OAuth2 token request to the identity server and returns the raw response
 * body as a string. getRequest runs performRequest on a static single-thread executor and retries
 * timeouts and other IOExceptions up to MAX_RETRIES times. It calls the callback directly on that
 * worker thread, not on the main thread. performRequest builds the form from the client settings
 * held by AuthorizationHandler plus the caller's grant type and code, checks its size, then sends
 * it and reads the reply. The sanitize helpers filter the path and grant type and cap the code's
 * length before they go into the URL and body.
 */
package providers;

import br.com.calvelio.EASY2Go.AuthorizationHandler;
import br.com.calvelio.EASY2Go.NetworkConfig;
import br.com.calvelio.EASY2Go.Parameters;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequestAccessToken {
    private static final String REQUEST_METHOD = "POST";
    private static final int MAX_RETRIES = 3;
    
    private static final int MAX_CONNECT_TIMEOUT = 30000;
    private static final int MAX_READ_TIMEOUT = 30000;
    /**
     * Limit in bytes on the encoded form body, checked before any connection is opened.
     */
    private static final int MAX_REQUEST_SIZE = 4096; // 4KB máximo para parâmetros

    /**
     * Shared by all instances, so requests run one after another on a single thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Read once when the class is initialized; later endpoint changes in Parameters are not seen
     * here.
     */
    private static final String END_POINT = Parameters.getInstance().getIdentityServerEndpoint();

    /**
     * api is appended to the endpoint path, requestType becomes grant_type, and input is sent as
     * the authorization code.
     */
    public void getRequest(final String api, final String requestType, final String input, final HttpCallback<String> callback) {
        executor.execute(() -> {
            int attempt = 0;
            while (attempt < MAX_RETRIES) {
                try {
                    String response = performRequest(api, requestType, input);
                    // Runs on the executor thread, so callers that update UI must switch threads
                    // themselves.
                    callback.onSuccess(response);
                    return;
                    
                } catch (SocketTimeoutException e) {
                    // Uses the same count as the IOException branch: with MAX_RETRIES 3, the third
                    // failure reports the error.
                    attempt++;
                    if (attempt >= MAX_RETRIES) {
                        callback.onError(new IOException("Timeout após " + MAX_RETRIES + " tentativas", e));
                        return;
                    }
                    try {
                        // The delay index is 0 before the second attempt and 1 before the third.
                        Thread.sleep(NetworkConfig.getRetryDelay(attempt - 1));
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        callback.onError(new RuntimeException("Thread interrompida durante retry", ie));
                        return;
                    }
                } catch (IOException e) {
                    // Catches non-2xx replies, the request size check and network errors alike, so
                    // each of these is tried up to three times.
                    attempt++;
                    if (attempt >= MAX_RETRIES) {
                        callback.onError(new IOException("Falha de rede após " + MAX_RETRIES + " tentativas: " + e.getMessage(), e));
                        return;
                    }
                    try {
                        Thread.sleep(NetworkConfig.getRetryDelay(attempt - 1));
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        callback.onError(new RuntimeException("Thread interrompida durante retry", ie));
                        return;
                    }
                } catch (SecurityException e) {
                    // Reported at once without a retry.
                    callback.onError(new SecurityException("Acesso negado ao endpoint: " + e.getMessage(), e));
                    return;
                } catch (Exception e) {
                    // Catch-all para outros erros inesperados
                    callback.onError(new RuntimeException("Erro inesperado na requisição: " + e.getClass().getSimpleName(), e));
                    return;
                }
            }
        });
    }
    
    /**
     * Builds the URL and form, opens one connection, writes the body, and returns the reply's
     * lines joined without line breaks.
     */
    private String performRequest(String api, String requestType, String input) throws IOException {
        // Construir URL segura
        String urlString = END_POINT + sanitizeApiPath(api);
        
        // Preparar parâmetros com validação
        String clientId = AuthorizationHandler.getInstance().getClientId();
        Charset charset = StandardCharsets.UTF_8;
        // Each value is URL-encoded as UTF-8. An unrecognized grant type is sent as an empty value
        // rather than rejected.
        String params = "client_id=" + URLEncoder.encode(clientId, charset.toString())
                + "&grant_type=" + URLEncoder.encode(sanitizeGrantType(requestType), charset.toString())
                + "&redirect_uri=" + URLEncoder.encode(AuthorizationHandler.getInstance().getRedirectUri(), charset.toString())
                + "&code=" + URLEncoder.encode(sanitizeCode(input), charset.toString())
                + "&client_secret=" + URLEncoder.encode(AuthorizationHandler.getInstance().getClientSecret(), charset.toString());
        
        // Converter parâmetros para bytes com validação de tamanho
        byte[] postData = params.getBytes(charset);
        // Counts bytes after encoding, so every character escaped as %XX takes three bytes.
        if (postData.length > MAX_REQUEST_SIZE) {
            throw new IOException("Tamanho da requisição excede o limite: " + postData.length + " > " + MAX_REQUEST_SIZE);
        }
        
        // Configurar conexão
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(REQUEST_METHOD);
            // Uses the configured timeout capped at 30000 ms; for example, 45000 becomes 30000.
            connection.setReadTimeout(Math.min(Parameters.getInstance().getTimeout(), MAX_READ_TIMEOUT));
            connection.setConnectTimeout(Math.min(Parameters.getInstance().getTimeout(), MAX_CONNECT_TIMEOUT));
            connection.setDoOutput(true);
            // A 3xx reply is not followed, so it fails the 2xx check below.
            connection.setInstanceFollowRedirects(false);
            
            // Adicionar headers
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            // Matches the exact byte count written below.
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setRequestProperty("Connection", "close");
            connection.setUseCaches(false);
            
            // Enviar dados
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                // The body must be fully written and the stream closed before getResponseCode
                // reads the reply.
                wr.write(postData);
                wr.flush();
            }
            
            // Verificar resposta
            int responseCode = connection.getResponseCode();
            // Every non-2xx code, including 401, leaves as an IOException and is retried by
            // getRequest.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
            }
            
            // Ler resposta com limite de tamanho
            StringBuilder response = new StringBuilder();
            // 1048576 chars, counted over the joined lines without line breaks.
            final int MAX_RESPONSE_SIZE = 1024 * 1024; // 1MB máximo
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Checked before each append, so the body may reach the limit exactly but
                    // never exceed it.
                    if (response.length() + line.length() > MAX_RESPONSE_SIZE) {
                        throw new IOException("Response size exceeds limit");
                    }
                    response.append(line);
                }
            }
            
            return response.toString();
        } finally {
            connection.disconnect();
        }
    }
    
    /**
     * Keeps only letters, digits, '/', '_' and '-', removes the listed words case-insensitively,
     * then caps the result at 100 chars. For example, "v1.0/token" becomes "v10/token" and
     * "/Select/x" becomes "//x". Null or blank gives "", so the bare endpoint is used.
     */
    private String sanitizeApiPath(String api) {
        if (api == null || api.trim().isEmpty()) {
            return "";
        }
        // Remove caracteres perigosos e SQL injection patterns
        String sanitized = api.replaceAll("[^a-zA-Z0-9/_-]", "");
        // Runs after the character filter, so removing a word joins its neighbours; for example,
        // "a/dropb" becomes "a/b".
        sanitized = sanitized.replaceAll("(?i)(union|select|insert|update|delete|drop|exec|script)", "");
        // Limitar tamanho
        return sanitized.length() > 100 ? sanitized.substring(0, 100) : sanitized;
    }
    
    /**
     * Returns one of the three listed values when the trimmed input matches it exactly, case
     * included, and "" otherwise. For example, " refresh_token " gives "refresh_token" and
     * "Refresh_Token" gives "".
     */
    private String sanitizeGrantType(String requestType) {
        if (requestType == null || requestType.trim().isEmpty()) {
            return "";
        }
        // Aceitar apenas tipos válidos OAuth2
        String[] validTypes = {"authorization_code", "refresh_token", "client_credentials"};
        for (String validType : validTypes) {
            if (validType.equals(requestType.trim())) {
                return validType;
            }
        }
        return "";
    }
    
    /**
     * Keeps the code as it is (it is URL-encoded in the form body) and caps it at 500 chars. Null
     * or blank input yields "".
     */
    private String sanitizeCode(String code) {
        if (code == null || code.trim().isEmpty()) {
            return "";
        }
        // O código vai inalterado: remover caracteres ou palavras dele faria a troca falhar
        // Limitar tamanho
        return code.length() > 500 ? code.substring(0, 500) : code;
    }
}
