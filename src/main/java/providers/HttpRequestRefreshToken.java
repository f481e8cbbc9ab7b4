/*
 * Exchanges a refresh token for new tokens by POSTing a form to the identity server, and hands the
 * raw body to a callback on the main thread. getRequest rejects a null callback, then submits the
 * work to a static cached thread pool, so concurrent calls run in parallel.
 * performRequestWithRetry validates the arguments and calls performRequest up to three times
 * within a 30-second budget. It retries only errors that isRetryableError judges transient, with a
 * growing pause between attempts. performRequest sends the form and reads a bounded body from
 * either the success or the error stream, turning non-2xx replies and empty bodies into
 * IOExceptions.
 */
package providers;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.calvelio.EASY2Go.AuthorizationHandler;
import br.com.calvelio.EASY2Go.Parameters;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpRequestRefreshToken {
    private static final String TAG = "HttpRequestRefreshToken";
    private static final String REQUEST_METHOD = "POST";
    private static final int MAX_RETRIES = 3;
    /**
     * Total budget across all attempts, checked at the start of each attempt and before each
     * pause.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000; // 30 seconds total timeout
    
    /**
     * Applied as is; unlike the other request classes, this one does not consult the Parameters
     * timeout.
     */
    private static final int MAX_CONNECT_TIMEOUT = 30000;
    private static final int MAX_READ_TIMEOUT = 30000;
    private static final int MAX_REQUEST_SIZE = 4096; // 4KB máximo para parâmetros

    /**
     * Creates threads as needed, so several refreshes can run at once; idle threads are reclaimed.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read once at class initialization; performRequest checks it for null or blank on every
     * attempt.
     */
    private static final String END_POINT = Parameters.getInstance().getIdentityServerEndpoint();

    public void getRequest(final String api, final String requestType, final String input, final HttpCallback<String> callback) {
        // Without a callback nothing is queued, and the call only logs.
        if (callback == null) {
            Log.e(TAG, "Callback cannot be null");
            return;
        }
        
        Log.d(TAG, "Starting request for API: " + api);
        
        executor.execute(() -> {
            // Timing starts when the task runs, not when it was queued, so time spent waiting in
            // the pool is excluded.
            long startTime = System.currentTimeMillis();
            try {
                String response = performRequestWithRetry(api, requestType, input);
                
                long duration = System.currentTimeMillis() - startTime;
                Log.d(TAG, "Request successful for API: " + api + " in " + duration + "ms");
                
                if (mainHandler != null) {
                    // Both callbacks run on the main looper. Any exception they throw is caught
                    // and logged, so it does not escape into the main thread's message loop.
                    mainHandler.post(() -> {
                        try {
                            callback.onSuccess(response);
                        } catch (Exception e) {
                            Log.e(TAG, "Error in success callback: " + e.getMessage());
                        }
                    });
                }
                
            } catch (Exception e) {
                long duration = System.currentTimeMillis() - startTime;
                Log.e(TAG, "Request failed for API: " + api + " after " + duration + "ms, Error: " + e.getMessage(), e);
                
                if (mainHandler != null) {
                    mainHandler.post(() -> {
                        try {
                            // Receives the exception as performRequestWithRetry threw it. That is
                            // an IOException, or an IllegalArgumentException when api, requestType
                            // or input is null.
                            callback.onError(e);
                        } catch (Exception callbackException) {
                            Log.e(TAG, "Error in error callback: " + callbackException.getMessage());
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Returns the first successful body, or throws an IOException that carries the last failure as
     * its cause.
     */
    private String performRequestWithRetry(String api, String requestType, String input) throws IOException {
        long startTime = System.currentTimeMillis();
        
        // Thrown before the loop and not wrapped, so it reaches getRequest as an
        // IllegalArgumentException. A blank input passes this check and fails later in
        // sanitizeRefreshToken.
        if (api == null || requestType == null || input == null) {
            throw new IllegalArgumentException("API, requestType, and refreshToken cannot be null");
        }
        
        // Capped at 3 even if MAX_RETRIES is raised.
        int maxRetries = Math.min(MAX_RETRIES, 3);
        IOException lastException = null;
        
        for (int attempt = 0; attempt < maxRetries; attempt++) {
            // Check total timeout
            if (System.currentTimeMillis() - startTime > REQUEST_TIMEOUT_MS) {
                // Prevents a further attempt once more than 30000 ms have passed since this method
                // started.
                throw new IOException("Request timeout after " + REQUEST_TIMEOUT_MS + "ms");
            }
            
            Log.d(TAG, "Attempt " + (attempt + 1) + "/" + maxRetries + " for API: " + api);
            
            try {
                return performRequest(api, requestType, input);
            } catch (IOException e) {
                // Kept so the final exception can carry the last cause.
                lastException = e;
                
                // Stop on the last attempt, on non-retryable errors or when the timeout is near
                if (attempt == maxRetries - 1 || !isRetryableError(e)
                        || System.currentTimeMillis() - startTime >= REQUEST_TIMEOUT_MS - 5000) {
                    Log.e(TAG, "Non-retryable error or max retries/timeout reached: " + e.getMessage());
                    // For example, a retryable error at 26000 ms elapsed stops here, because 26000
                    // >= 25000 leaves less than five seconds.
                    break;
                }
                
                Log.w(TAG, "Retryable error on attempt " + (attempt + 1) + ", retrying in " + 
                          Math.min((attempt + 1) * 1000, 3000) + "ms: " + e.getMessage());
                
                try {
                    // Pauses 1000 ms after the first failure and 2000 ms after the second. The
                    // 3000 cap is not reached with three attempts, because the last attempt breaks
                    // before sleeping.
                    Thread.sleep(Math.min((attempt + 1) * 1000, 3000));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag and ends the retries with an IOException that
                    // has the interrupt as its cause.
                    throw new IOException("Request interrupted", ie);
                }
            } catch (Exception e) {
                // Don't retry non-IO exceptions
                Log.e(TAG, "Non-IO exception, not retrying: " + e.getMessage());
                // Reached for runtime errors from performRequest, such as the
                // IllegalArgumentException for a blank refresh token; these are wrapped and never
                // retried.
                throw new IOException("Non-retryable error: " + e.getMessage(), e);
            }
        }
        
        // Reached only through a break: on the last attempt, a non-retryable error, or a nearly
        // spent budget.
        throw new IOException("Request failed after " + maxRetries + " attempts: " + 
                             (lastException != null ? lastException.getMessage() : "Unknown error"), lastException);
    }
    
    /**
     * Returns true for timeouts, refused connections and early end of stream, matched by type or
     * by case-sensitive phrases in the message. "Connection reset by peer" matches and "HTTP 401:
     * invalid_grant" does not. An HTTP error whose body contains "timeout" does match, because
     * performRequest puts the body into the message.
     */
    private boolean isRetryableError(Exception e) {
        if (e == null) return false;
        
        String message = e.getMessage();
        
        // Retry on transient network errors
        if (e instanceof SocketTimeoutException ||
            e instanceof ConnectException ||
            e instanceof EOFException ||
            (message != null && (message.contains("unexpected end of stream") ||
                               message.contains("Connection reset") ||
                               message.contains("timeout") ||
                               message.contains("Connection refused")))) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Performs one attempt: validates the endpoint, builds the URL and form, sends them, reads
     * within the limits below, and returns the trimmed body.
     */
    private String performRequest(String api, String requestType, String input) throws IOException {
        // Validate END_POINT configuration
        if (END_POINT == null || END_POINT.trim().isEmpty()) {
            throw new IOException("Identity server endpoint is not configured");
        }
        
        // Construir URL segura
        String urlString = END_POINT + sanitizeApiPath(api);
        Log.d(TAG, "Making request to: " + urlString);
        
        // Preparar parâmetros com validação
        String clientId = AuthorizationHandler.getInstance().getClientId();
        Charset charset = StandardCharsets.UTF_8;
        String clientSecret = AuthorizationHandler.getInstance().getClientSecret();
        
        // refresh_token is sent trimmed, and an unrecognized grant type is sent as an empty value.
        String params = "client_id=" + URLEncoder.encode(clientId, charset.toString())
                + "&grant_type=" + URLEncoder.encode(sanitizeGrantType(requestType), charset.toString())
                + "&redirect_uri=" + URLEncoder.encode(AuthorizationHandler.getInstance().getRedirectUri(), charset.toString())
                + "&refresh_token=" + URLEncoder.encode(sanitizeRefreshToken(input), charset.toString())
                + "&client_secret=" + URLEncoder.encode(clientSecret, charset.toString());
        
        // Converter parâmetros para bytes
        byte[] postData = params.getBytes(charset);
        HttpURLConnection connection;
        
        URL url = new URL(urlString);
        connection = (HttpURLConnection) url.openConnection();
        
        try {
            connection.setRequestMethod(REQUEST_METHOD);
            connection.setReadTimeout(MAX_READ_TIMEOUT);
            connection.setConnectTimeout(MAX_CONNECT_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            // Redirects are followed here, unlike in the access token request.
            connection.setInstanceFollowRedirects(true);
            connection.setUseCaches(false);
            
            // Add headers
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "EASY2Go-Android/1.1.4");
            connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
            connection.setRequestProperty("Connection", "Keep-Alive");
            
            // Send data
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                // The body must be fully written before getResponseCode reads the reply.
                wr.write(postData);
                wr.flush();
            }
            
            // Check response
            int responseCode;
            try {
                // Wrapping turns a SocketTimeoutException or ConnectException into a plain
                // IOException, so isRetryableError then judges it only by the copied message text.
                responseCode = connection.getResponseCode();
                Log.d(TAG, "Response code: " + responseCode);
            } catch (IOException e) {
                Log.e(TAG, "Failed to get response code: " + e.getMessage());
                throw new IOException("Connection failed: " + e.getMessage(), e);
            }
            
            String responseBody;
            
            // Read response with error handling
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    (responseCode >= 200 && responseCode < 300) ? 
                        connection.getInputStream() : connection.getErrorStream() != null ? connection.getErrorStream() : new ByteArrayInputStream(new byte[0]), 
                    StandardCharsets.UTF_8))) {
                
                StringBuilder response = new StringBuilder();
                String line;
                // Counts chars without line breaks.
                final int MAX_RESPONSE_SIZE = 4096; // characters read before stopping
                int totalLength = 0;
                long readStartTime = System.currentTimeMillis();
                // Wall-clock limit over the loop, tested between lines; a single readLine is still
                // bounded only by the 30000 ms read timeout.
                final long READ_TIMEOUT_MS = 10000; // 10 seconds max for reading
                int lineCount = 0;
                final int MAX_LINES = 1000;
                
                // The limits are tested only between lines, so the body can exceed 4096 chars by
                // part of one line; a single 5000-char line is kept whole.
                while ((line = reader.readLine()) != null && 
                       lineCount < MAX_LINES &&
                       totalLength < MAX_RESPONSE_SIZE &&
                       System.currentTimeMillis() - readStartTime < READ_TIMEOUT_MS) {
                    // A newline is appended after each line, so multi-line bodies keep their
                    // breaks; trim later removes the final one.
                    response.append(line).append("\n");
                    lineCount++;
                    totalLength += line.length();
                }
                
                responseBody = response.toString().trim();
                Log.d(TAG, "Response body length: " + responseBody.length() + ", lines: " + lineCount);
                
                // The error body is read first so it can go into the exception message.
                if (responseCode < 200 || responseCode >= 300) {
                    Log.e(TAG, "HTTP error " + responseCode + ": " + responseBody);
                    throw new IOException("HTTP " + responseCode + ": " + responseBody);
                }
                
                // A 2xx reply containing only whitespace counts as a failure.
                if (responseBody.isEmpty()) {
                    throw new IOException("Empty response from server");
                }
                
            } catch (IOException e) {
                Log.e(TAG, "Failed to read response: " + e.getMessage());
                // Also rethrows the HTTP and empty-body exceptions raised inside this try, so
                // those are logged twice.
                throw e;
            }
            
            return responseBody;
            
        } finally {
            // Always disconnect to free resources
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    Log.d(TAG, "Error closing connection: " + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Filters the same way as the access token request: only letters, digits, '/', '_' and '-'
     * survive, the listed words are removed case-insensitively, and the result is capped at 100
     * chars.
     */
    private String sanitizeApiPath(String api) {
        if (api == null || api.trim().isEmpty()) {
            return "";
        }
        // Remove caracteres perigosos
        String sanitized = api.replaceAll("[^a-zA-Z0-9/_-]", "");
        sanitized = sanitized.replaceAll("(?i)(union|select|insert|update|delete|drop|exec|script)", "");
        return sanitized.length() > 100 ? sanitized.substring(0, 100) : sanitized;
    }
    
    /**
     * Requires an exact, case-sensitive match after trimming; anything else becomes "".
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
     * Unlike the authorization code, the token is trimmed and a blank value is rejected.
     * performRequestWithRetry turns the IllegalArgumentException into an IOException that is not
     * retried.
     */
    private String sanitizeRefreshToken(String refreshToken) {
        if (refreshToken == null || refreshToken.trim().isEmpty()) {
            throw new IllegalArgumentException("Refresh token cannot be null or empty");
        }
        return refreshToken.trim();
    }
}
