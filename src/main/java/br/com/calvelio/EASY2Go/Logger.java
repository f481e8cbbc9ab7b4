package br.com.calvelio.EASY2Go;

import android.util.Log;

/**
 * Utilitário para logging: erros são sempre emitidos, os demais logs só em modo debug
 */
public class Logger {
    /**
     * Compile-time flag. With DEBUG false, every debug-only branch below is skipped and only e()
     * produces output.
     */
    private static final boolean DEBUG_ENABLED = BuildConfig.DEBUG;
    
    /**
     * Discards its input in every build.
     */
    public static void d(String tag, String message) {}
    
    public static void e(String tag, String message) {
        // Calls with a null tag or message are dropped silently.
        if (tag != null && message != null) {
            Log.e(tag, message);
        }
    }
    
    /**
     * Only the throwable's message is logged, never its stack trace. A null throwable prints
     * "null", and a throwable with no message prints "unknown error".
     */
    public static void e(String tag, String message, Throwable throwable) {
        if (tag != null && message != null) {
            final String errorMessage = throwable != null ? throwable.getMessage() : "null";
            Log.e(tag, message + ": " + (errorMessage != null ? errorMessage : "unknown error"));
        }
    }
    
    public static void w(String tag, String message) {
        if (DEBUG_ENABLED) {
            Log.w(tag, message);
        }
    }
    
    public static void i(String tag, String message) {
        if (DEBUG_ENABLED) {
            Log.i(tag, message);
        }
    }
    
    /**
     * Log para eventos de segurança (emitido apenas em modo debug)
     */
    public static void security(String tag, String message) {
        if (tag != null && message != null) {
            String securityMessage = "[SECURITY] " + message;
            if (DEBUG_ENABLED) {
                Log.w(tag, securityMessage);
            }
        }
    }
    
    /**
     * Log para eventos de autenticação (emitido apenas em modo debug)
     */
    public static void auth(String tag, String message) {
        if (tag != null && message != null) {
            String authMessage = "[AUTH] " + message;
            if (DEBUG_ENABLED) {
                Log.i(tag, authMessage);
            }
        }
    }
    
    /**
     * Log para eventos de retry (emitido apenas em modo debug)
     */
    public static void retry(String tag, String message) {
        if (tag != null && message != null) {
            String retryMessage = "[RETRY] " + message;
            if (DEBUG_ENABLED) {
                Log.i(tag, retryMessage);
            }
        }
    }
    
    /**
     * Log para eventos de performance (emitido apenas em modo debug)
     */
    public static void performance(String tag, String message) {
        if (DEBUG_ENABLED) {
            Log.i(tag, "[PERF] " + message);
        }
    }
    
    /**
     * Log para eventos de rede (emitido apenas em modo debug)
     */
    public static void network(String tag, String message) {
        if (tag != null && message != null) {
            String networkMessage = "[NETWORK] " + message;
            if (DEBUG_ENABLED) {
                Log.d(tag, networkMessage);
            }
        }
    }
}
