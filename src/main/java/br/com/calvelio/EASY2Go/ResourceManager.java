/*
 * Holds process-wide lists of ProgressDialogs, Handlers and WebViews that callers register, so
 * they can be released together. Registering adds a non-null object once, unregistering drops one,
 * and each cleanup method dismisses, cancels or destroys every entry before emptying its list.
 * Only getInstance is synchronized; the lists are plain ArrayLists. Calls belong on the UI thread,
 * because dialog dismissal and WebView destruction are UI operations.
 */
package br.com.calvelio.EASY2Go;

import android.app.ProgressDialog;
import android.os.Handler;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Gerenciador centralizado de recursos
 */
public class ResourceManager {
    private static final String TAG = "ResourceManager";
    
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ResourceManager instance;
    private List<ProgressDialog> progressDialogs = new ArrayList<>();
    private List<Handler> handlers = new ArrayList<>();
    private List<WebView> webViews = new ArrayList<>();
    
    private ResourceManager() {
        // Construtor privado para singleton
    }
    
    public static synchronized ResourceManager getInstance() {
        if (instance == null) {
            instance = new ResourceManager();
        }
        return instance;
    }
    
    /**
     * Registra um ProgressDialog para controle
     */
    public void registerProgressDialog(ProgressDialog dialog) {
        // contains compares with equals, which for these classes means the same object, so
        // registering twice keeps one entry.
        if (dialog != null && !progressDialogs.contains(dialog)) {
            progressDialogs.add(dialog);
        }
    }
    
    /**
     * Registra um Handler para controle
     */
    public void registerHandler(Handler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }
    
    /**
     * Registra uma WebView para controle
     */
    public void registerWebView(WebView webView) {
        if (webView != null && !webViews.contains(webView)) {
            webViews.add(webView);
        }
    }
    
    /**
     * Limpa todos os ProgressDialogs registrados
     */
    public void cleanupProgressDialogs() {
        // A failure on one dialog is logged and the loop moves on, and the list is cleared
        // afterwards in every case.
        Iterator<ProgressDialog> iterator = progressDialogs.iterator();
        while (iterator.hasNext()) {
            ProgressDialog dialog = iterator.next();
            if (dialog != null) {
                try {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "Erro ao limpar ProgressDialog", e);
                }
            }
        }
        progressDialogs.clear();
    }
    
    /**
     * Limpa todos os Handlers registrados
     */
    public void cleanupHandlers() {
        for (Handler handler : handlers) {
            if (handler != null) {
                try {
                    // A null token removes every pending callback and message posted to this
                    // Handler.
                    handler.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                    Logger.e(TAG, "Erro ao limpar Handler", e);
                }
            }
        }
        handlers.clear();
    }
    
    /**
     * Limpa todas as WebViews registradas
     */
    public void cleanupWebViews() {
        for (WebView webView : webViews) {
            if (webView != null) {
                try {
                    // A destroyed WebView cannot be used again, so callers must not keep using one
                    // after cleanup.
                    webView.destroy();
                } catch (Exception e) {
                    Logger.e(TAG, "Erro ao limpar WebView", e);
                }
            }
        }
        webViews.clear();
    }
    
    /**
     * Limpa todos os recursos
     */
    public void cleanupAll() {
        // Runs dialogs, then handlers, then WebViews, and each list ends up empty.
        cleanupProgressDialogs();
        cleanupHandlers();
        cleanupWebViews();
    }
    
    /**
     * Remove um ProgressDialog específico
     */
    public void unregisterProgressDialog(ProgressDialog dialog) {
        // Removing a null or never-registered object leaves the list unchanged.
        progressDialogs.remove(dialog);
    }
    
    /**
     * Remove um Handler específico
     */
    public void unregisterHandler(Handler handler) {
        handlers.remove(handler);
    }
    
    /**
     * Remove uma WebView específica
     */
    public void unregisterWebView(WebView webView) {
        webViews.remove(webView);
    }
}
