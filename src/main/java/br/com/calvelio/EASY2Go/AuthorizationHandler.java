/*
 * Keeps the OAuth refresh and access tokens in one shared instance. Each token is cached in a
 * field and persisted under the key token in its own private SharedPreferences file. An
 * authorization code is exchanged once for both tokens. After that, getAccessToken with a listener
 * returns the stored access token while it is a non-expired JWT; otherwise it asks the token
 * endpoint for a new one using the refresh token. Results arrive through IAccessTokenListener,
 * either synchronously or from the HTTP callback, and cleanAuthorization drops both caches and
 * files, which makes isLogged false.
 */
package br.com.calvelio.EASY2Go;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.auth0.android.jwt.JWT;

import org.json.JSONObject;

import providers.HttpCallback;
import providers.HttpRequestAccessToken;
import providers.HttpRequestRefreshToken;

public class AuthorizationHandler {
    /**
     * Receives the outcome of a token request. onSuccess carries the access token that was just
     * stored or confirmed.
     */
    public interface IAccessTokenListener {
        void onSuccess(String accessToken);
        void onError(Exception e);
    }

    private static final String TAG = "AuthorizationHandler";

    private final String LOGINFILE = "refreshtoken";
    private final String ACCESSFILE = "accesstoken";

    /**
     * In-memory caches of the stored tokens. Null means not yet read, so a token absent on disk is
     * looked up again on every call.
     */
    private String refreshToken;
    private String accessToken;

    private static final AuthorizationHandler instance = new AuthorizationHandler();

    private AuthorizationHandler() {}

    /**
     * Logged in means a non-empty refresh token exists; the access token is not checked.
     */
    public boolean isLogged(Context context) {
        String token = getRefreshToken(context);
        boolean logged = token != null && !token.isEmpty();
        return logged;
    }

    public String getRefreshToken(Context context) {
        if (this.refreshToken == null) {
            refreshToken = read(context, LOGINFILE);

        }
        return refreshToken;
    }

    /**
     * The fields are nulled before the files are cleared. If clearing throws, the error is only
     * logged and the next read may return the tokens still on disk.
     */
    public void cleanAuthorization(Context context) {
        this.refreshToken = null;
        this.accessToken = null;
        try { 
            context.getSharedPreferences(LOGINFILE, Context.MODE_PRIVATE).edit().clear().commit();
            context.getSharedPreferences(ACCESSFILE, Context.MODE_PRIVATE).edit().clear().commit();
        } catch (Exception e) {
            Log.e(TAG, "Erro ao limpar tokens", e);
        }
    }

    public void exchangeRefreshTokenFromCode(final Context context, String code, final AuthorizationHandler.IAccessTokenListener callBack){
        try {
            // Takes the value after the first '=' in the part between '#' and the next '&'; for
            // x#code=abc&state=1 this yields abc. Input without these separators, or a null code,
            // throws and is reported through onError by the outer catch.
            String code_grant = code.split("#")[1].split("&")[0].split("=")[1];
            new HttpRequestAccessToken().getRequest("connect/token", "authorization_code", code_grant, new HttpCallback<String>() {
                @Override
                public void onSuccess(String body){
                    try {
                        JSONObject object = new JSONObject(body);
                        // optString yields "" for a missing key; as in the refresh path, a missing
                        // token is an error and nothing is stored.
                        String refresh = object.optString("refresh_token");
                        String at = object.optString("access_token");
                        if (at.isEmpty() || refresh.isEmpty()) {
                            callBack.onError(new IllegalStateException("Token inválido"));
                            return;
                        }
                        // Both tokens are saved before onSuccess, so callers can read them with
                        // getAccessToken(Context) right away.
                        setRefreshToken(context, refresh);
                        setAccessToken(context, at);
                        callBack.onSuccess(at);
                    } catch (Exception e){
                        callBack.onError(e);
                    }
                }
                @Override
                public void onError(Exception e){
                    callBack.onError(e);
                }
            });
        } catch (Exception e){
            callBack.onError(e);
        }
    }

    /**
     * Resolves a usable access token. It fails without a refresh token and refreshes when the
     * stored access token is missing, expired or cannot be parsed as a JWT. Otherwise it returns
     * the stored token synchronously.
     */
    public void getAccessToken(final Context context, final AuthorizationHandler.IAccessTokenListener callBack) {
        try {
            String refreshToken = getRefreshToken(context);
            if (refreshToken == null || refreshToken.isEmpty()) {
                callBack.onError(new IllegalStateException("Usuário não autenticado"));
                return;
            }
            String accessToken = getAccessToken(context);
            if (accessToken == null || accessToken.isEmpty()) {
                refreshAccessToken(context, callBack);
                return;
            }
            try {
                JWT token = new JWT(accessToken);
                // isExpired(0) allows no clock leeway, so a token is refreshed as soon as its exp
                // time has passed.
                if (token.isExpired(0)) {
                    refreshAccessToken(context, callBack);
                } else {
                    callBack.onSuccess(accessToken);
                }
            } catch (Exception e) {
                refreshAccessToken(context, callBack);
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro em getAccessToken", e);
            callBack.onError(e);
        }
    }

    private void refreshAccessToken(final Context context, final AuthorizationHandler.IAccessTokenListener callBack) {
        String refreshToken = getRefreshToken(context);
        
        // Validação do refresh token
        if (refreshToken == null || refreshToken.isEmpty()) {
            callBack.onError(new IllegalStateException("Refresh token não disponível"));
            return;
        }

        new HttpRequestRefreshToken().getRequest("connect/token", "refresh_token", refreshToken, new HttpCallback<String>() {
            @Override
            public void onSuccess(String body) {
                try {
                    JSONObject obj = new JSONObject(body);
                    final String at = obj.optString("access_token");
                    final String rt = obj.optString("refresh_token");
                    
                    // Validação dos tokens recebidos
                    if (at == null || at.isEmpty()) {
                        callBack.onError(new IllegalStateException("Token inválido"));
                        return;
                    }
                    
                    setAccessToken(context, at);
                    // A response without a new refresh token keeps the old one, so later refreshes
                    // still use it.
                    if (rt != null && !rt.isEmpty()) {
                        setRefreshToken(context, rt);
                    }
                    
                    callBack.onSuccess(at);
                } catch (Exception e) {
                    Log.e(TAG, "Erro ao processar resposta de refresh", e);
                    callBack.onError(e);
                }
            }
            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Erro na requisição de refresh token", e);
                callBack.onError(e);
            }
        });
    }

    /**
     * Returns the cached or stored token without checking its expiry; the listener overload gives
     * a validated token.
     */
    public String getAccessToken(Context context) {
        if (this.accessToken == null) {
            this.accessToken = read(context, ACCESSFILE);

        }
        return accessToken;
    }

    public void setRefreshToken(Context context, String token) {
        this.refreshToken = token;
        save(context, this.LOGINFILE, token);
    }

    public void setAccessToken(Context context, String token) {
        this.accessToken = token;
        save(context, this.ACCESSFILE, token);
    }

    /**
     * Returns null when the file holds no token or the read fails.
     */
    private String read(Context context, String file) {
        String s = null;
        try {
            SharedPreferences shared = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            s = shared.getString("token", null);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao ler token de " + file, e);
            s = null;
        }
        return s;
    }

    /**
     * commit writes synchronously. Failures are ignored, which leaves only the in-memory value set
     * by the caller.
     */
    private void save(Context context, String file, String token) {
        try {
            SharedPreferences shared = context.getSharedPreferences(file, Context.MODE_PRIVATE);
            shared.edit().putString("token", token).commit();
        } catch (Exception e) { }
    }

    /**
     * The single instance is created when the class loads, so every caller shares the same token
     * caches.
     */
    public static AuthorizationHandler getInstance() {
        return instance;
    }

    // ====== Configurações centralizadas de OAuth ======
    public String getClientId() { return BuildConfig.CLIENT_ID; }
    public String getClientSecret() { return BuildConfig.CLIENT_SECRET; }
    public String getRedirectUri() { return BuildConfig.REDIRECT_URI; }
}
