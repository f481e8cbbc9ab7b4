/*
 * Revokes a token by sending a form-encoded POST to the identity server endpoint plus a filtered
 * path, and reports the outcome through a callback. getRequest queues the work on a shared
 * background thread. performRequest builds the body from the client credentials held by
 * AuthorizationHandler, the token and a whitelisted hint. It then caps the body size and the
 * timeouts, and reads a bounded response. Failures reach the caller only as wrapped exceptions
 * passed to onError, never as thrown exceptions.
 */
package providers;

import br.com.calvelio.EASY2Go.AuthorizationHandler;
import br.com.calvelio.EASY2Go.Parameters;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequestRevokeToken {

    private static final String END_POINT = Parameters.getInstance().getIdentityServerEndpoint();
    /**
     * One worker thread shared by every instance, so revocations run one at a time in submission
     * order, and callbacks run on that thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    
    // Security constants
    private static final int MAX_RETRIES = 1;
    private static final int RETRY_DELAY_MS = 1000;
    private static final int MAX_REQUEST_SIZE = 4096;
    private static final int MAX_READ_TIMEOUT = 15000; // 15 seconds
    private static final int MAX_CONNECT_TIMEOUT = 10000; // 10 seconds
    private static final String REQUEST_METHOD = "POST"; // Fixed method

    /**
     * Returns at once. If onSuccess itself throws, the catch blocks below pass that exception to
     * onError as well.
     */
    public void getRequest(String apiPath, String tokenTypeHint, String token, HttpCallback<String> callback) {
        executor.execute(() -> {
            try {
                String result = performRequest(apiPath, tokenTypeHint, token);
                callback.onSuccess(result);
            } catch (SocketTimeoutException e) {
                callback.onError(new IOException("Timeout após " + MAX_RETRIES + " tentativas", e));
            } catch (IOException e) {
                callback.onError(new IOException("Falha de rede após " + MAX_RETRIES + " tentativas: " + e.getMessage(), e));
            } catch (SecurityException e) {
                callback.onError(new SecurityException("Acesso negado ao endpoint: " + e.getMessage(), e));
            } catch (Exception e) {
                callback.onError(new RuntimeException("Erro inesperado na revogação: " + e.getClass().getSimpleName(), e));
            }
        });
    }

    private String performRequest(String apiPath, String tokenTypeHint, String token) throws IOException {
        // END_POINT is read once when the class loads. A null or blank path leaves the request URL
        // as the bare endpoint.
        String requestUrl = END_POINT + sanitizeApiPath(apiPath);
        HttpURLConnection connection = null;
        
        try {
            // The client id and secret are fetched on each call, and every value is URL-encoded as
            // UTF-8. An unrecognised hint is sent as an empty token_type_hint value.
            String urlParameters = "client_id=" + URLEncoder.encode(AuthorizationHandler.getInstance().getClientId(), StandardCharsets.UTF_8.toString()) +
                    "&client_secret=" + URLEncoder.encode(AuthorizationHandler.getInstance().getClientSecret(), StandardCharsets.UTF_8.toString()) +
                    "&token=" + URLEncoder.encode(sanitizeToken(token), StandardCharsets.UTF_8.toString()) +
                    "&token_type_hint=" + URLEncoder.encode(sanitizeTokenTypeHint(tokenTypeHint), StandardCharsets.UTF_8.toString());

            byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
            
            // The limit applies to the encoded body in bytes and is checked before any connection
            // is opened, so an oversized request sends nothing.
            if (postData.length > MAX_REQUEST_SIZE) {
                throw new IOException("Request size exceeds limit: " + postData.length + " > " + MAX_REQUEST_SIZE);
            }

            URL url = new URL(requestUrl);
            connection = (HttpURLConnection) url.openConnection();
            
            connection.setRequestMethod(REQUEST_METHOD); // Always POST
            // The configured timeout is capped separately for each phase: a setting of 20000 gives
            // a read timeout of 15000 and a connect timeout of 10000.
            connection.setReadTimeout(Math.min(Parameters.getInstance().getTimeout(), MAX_READ_TIMEOUT));
            connection.setConnectTimeout(Math.min(Parameters.getInstance().getTimeout(), MAX_CONNECT_TIMEOUT));
            connection.setDoOutput(true);
            // Redirects are not followed, so a 3xx reply falls to the non-2xx branch and becomes
            // an IOException.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("charset", "utf-8");
            connection.setRequestProperty("Content-Length", Integer.toString(postData.length));
            connection.setRequestProperty("Connection", "close");
            connection.setUseCaches(false);

            try (DataOutputStream stream = new DataOutputStream(connection.getOutputStream())) {
                stream.write(postData);
                stream.flush();
            }

            int responseCode = connection.getResponseCode();
            
            if (responseCode >= 200 && responseCode < 300) {
                // The response is limited to 4096 * 256 = 1,048,576 characters.
                return readResponse(connection, MAX_REQUEST_SIZE * 256);
            } else {
                throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
            }

        } finally {
            // Runs on both success and failure paths, so the connection is released even when the
            // request throws.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String readResponse(HttpURLConnection connection, int maxResponseSize) throws IOException {
        // No charset is given, so the response is decoded with the platform default.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            StringBuilder response = new StringBuilder();
            String line;
            int totalChars = 0;
            
            // readLine strips line terminators, so they are neither counted nor kept, and a
            // multi-line body comes back joined into one line.
            while ((line = reader.readLine()) != null) {
                totalChars += line.length();
                if (totalChars > maxResponseSize) {
                    throw new IOException("Response size exceeds limit");
                }
                response.append(line);
            }
            
            return response.toString();
        }
    }

    private String sanitizeApiPath(String apiPath) {
        if (apiPath == null || apiPath.trim().isEmpty()) {
            return "";
        }
        
        // Keeps only letters, digits, slash, underscore and hyphen, then removes the listed words
        // anywhere, ignoring case: "/v1/updates" becomes "/v1/s". The result is cut to 100
        // characters.
        String sanitized = apiPath.replaceAll("[^a-zA-Z0-9/_-]", "")
                                  .replaceAll("(?i)(union|select|insert|update|delete|drop|exec|script)", "");
        
        if (sanitized.length() > 100) {
            sanitized = sanitized.substring(0, 100);
        }
        
        return sanitized;
    }

    private String sanitizeToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            return "";
        }
        
        // The token is sent whole (URL-encoded in the form body): dropping its characters or
        // cutting it would send a token the server does not know.
        return token;
    }

    private String sanitizeTokenTypeHint(String tokenTypeHint) {
        if (tokenTypeHint == null || tokenTypeHint.trim().isEmpty()) {
            return "";
        }
        
        // Whitelist allowed token type hints
        String[] allowedHints = {"access_token", "refresh_token"};
        for (String allowed : allowedHints) {
            // The hint is trimmed but compared case-sensitively: " refresh_token " matches, while
            // "Access_Token" yields an empty string.
            if (allowed.equals(tokenTypeHint.trim())) {
                return allowed;
            }
        }
        
        return ""; // Return empty if not in whitelist
    }
}
