/*
 * Registers, updates and revokes this device's Firebase messaging token on the portal API, and
 * also fetches the app icon badge count and triggers a test push. Each public entry point first
 * asks AuthorizationHandler for a bearer access token. It then hands off to a private *Authorized
 * method that builds a Volley JSON request with an Authorization header and a custom retry policy,
 * and queues it on one shared queue. Shared state lives in the "notification" SharedPreferences
 * group. There the MD5 of the last token the server accepted decides whether a send registers,
 * updates or does nothing, and revocation empties it. Revocation reports back through
 * ITokenRevokeListener, while the other calls only log failures.
 */
package br.com.calvelio.EASY2Go;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationManager {
    private static final String PREFERENCES_GROUP = "notification" ;
    /**
     * Key holding the MD5 hex of the last token the server accepted. An empty value, which is also
     * the default when the key is absent, means no token is registered.
     */
    private static final String PREF_LAST_TOKEN_MD5 = "lastTokenMd5" ;
    private static final String TAG = "PushNotificationManager" ;
    /**
     * Created lazily by getRequestQueue and then reused by every request in this class.
     */
    private static RequestQueue requestQueue;
    
    // Interface para callback de revogação de token
    public interface ITokenRevokeListener {
        /**
         * Called when the server confirms the revocation, and also when no access token could be
         * obtained.
         */
        void onSuccess();
        /**
         * Receives the Firebase task exception, the Volley error, or a JSON or other exception
         * raised while building the request.
         */
        void onError(Exception e);
    }

    /**
     * Fetches the current Firebase token asynchronously and passes it to the three-argument
     * overload. Every path ends in a listener call, so the listener must not be null.
     */
    public static void revokeTokenFromServer(Activity activity, ITokenRevokeListener listener) {
    	FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult();
                    Logger.d(TAG, "Token Firebase obtido para revogação");
                    revokeTokenFromServer(activity, token, listener);
                } else {
                    Logger.e(TAG, "Erro ao obter token Firebase", task.getException());
                    listener.onError(task.getException());
                }
            }
        });
    }

    /**
     * Revokes the given token. The request is only sent after an access token is obtained; without
     * one, the listener is told success and nothing is sent.
     */
    public static void revokeTokenFromServer(final Context context, final String token, ITokenRevokeListener listener) {
    	AuthorizationHandler.getInstance().getAccessToken(
                context,
                new AuthorizationHandler.IAccessTokenListener() {
                    public void onSuccess(String accessToken) {
                        revokeTokenFromServerAuthorized(accessToken, token, context, listener);
                    }
    
                    @Override
                    public void onError(Exception exception) {
                        if (exception != null) {
                            exception.printStackTrace();
                        }
                        // Em caso de erro de autorização, apenas continua sem bloquear
                        listener.onSuccess();
                    }
                }
        );
    }

    /**
     * On an HTTP success the stored MD5 is emptied, so the next sendTokenToServer takes the
     * register path, and the badge is zeroed. Any failure, whether in building, sending or
     * handling the response, reaches the listener once through onError.
     */
    private static void revokeTokenFromServerAuthorized(String accessToken, final String token, final Context context, final ITokenRevokeListener listener)  {
        try {
            JSONObject jsonBody = new JSONObject();
            String url = Parameters.getInstance().getPortalApiEndpoint() + "Easy2GoPushNotification/Desregistrar";

            // On a fresh object, accumulate simply puts the value, giving the body {"Token":
            // token}.
            jsonBody.accumulate("Token", token);

            RequestQueue requestQueue = getRequestQueue(context);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Remove o token do SharedPreferences
                                SharedPreferences sharedPreferences =
                                    context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE);
                                // Storing an empty string instead of removing the key gives the
                                // same result for later getString calls with an empty default.
                                // apply writes asynchronously.
                                sharedPreferences.edit()
                                    .putString(PREF_LAST_TOKEN_MD5, "")
                                    .apply();

                                // Limpa o badge do ícone
                                ShortcutBadger.applyCount(context, 0);

                                Logger.i(TAG, "Token Firebase revogado com sucesso");
                                listener.onSuccess();
                            } catch (Exception e) {
                                Logger.e(TAG, "Erro ao processar resposta de revogação", e);
                                listener.onError(e);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.e(TAG, "Erro na requisição de revogação de token");
                            listener.onError(error);
                        }
                    }
            )
            {
                @Override
                public Map<String, String> getHeaders() {
                    // Volley calls this when sending, so the request carries only the
                    // Authorization header from setAuthorization.
                    return setAuthorization(accessToken);
                }
            };	

            	setTimeout(jsonRequest);

            // add returns at once, and the response or error listener runs later, on the main
            // thread with a queue from Volley.newRequestQueue.
            requestQueue.add(jsonRequest);
        } catch (JSONException e) {
            Logger.e(TAG, "Erro ao criar JSON para revogação de token", e);
            listener.onError(e);
        } catch (Exception e) {
            Logger.e(TAG, "Erro inesperado na revogação de token", e);
            listener.onError(e);
        }
    }

    /**
     * Fire-and-forget: a failure to get the Firebase token is only logged, and the caller gets no
     * result.
     */
    public static void sendTokenToServer(final Context context){
    	FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (task.isSuccessful()) {
                    String token = task.getResult();
					sendTokenToServer(context, token);
                } else {
                    Logger.e(TAG, "Erro ao obter token Firebase", task.getException());
                }
            }
        });
    }

    /**
     * Access token failures and JSON errors are only printed, so the caller cannot tell whether
     * the token reached the server.
     */
    public static void sendTokenToServer(final Context context, final String token) {
    	AuthorizationHandler.getInstance().getAccessToken(
                context,
                new AuthorizationHandler.IAccessTokenListener() {
                    public void onSuccess(String accessToken) {
                    	try {
							sendTokenToServerAuthorized(accessToken, context, token);
						} catch (JSONException e) {
							e.printStackTrace();
						}
                    }
    
                    @Override
                    public void onError(Exception exception) {
                        if (exception != null) {
                            exception.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Chooses the endpoint by comparing MD5s. If nothing is stored it posts {"Token"} to
     * Registrar. If the stored MD5 differs, it posts the old MD5 and the new token to Atualizar,
     * since the raw old token is never kept. If they match, it sends nothing.
     */
    private static void sendTokenToServerAuthorized(String accessToken, final Context context, final String token) throws JSONException {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_GROUP, Context.MODE_PRIVATE);

        final String lastTokenMd5 = sharedPreferences.getString(PREF_LAST_TOKEN_MD5, "");
        // If md5 returns an empty string and nothing is stored yet, both values are empty and no
        // request is made.
        final String tokenMd5 = StringHelper.md5(token);

        String url ;
        JSONObject jsonBody = new JSONObject();

        if(!tokenMd5.equals(lastTokenMd5)) {
            if (lastTokenMd5.equals("")) {
                url = Parameters.getInstance().getPortalApiEndpoint() + "Easy2GoPushNotification/Registrar";
                jsonBody.accumulate("Token", token);
            } else {
                url = Parameters.getInstance().getPortalApiEndpoint() + "Easy2GoPushNotification/Atualizar";
                jsonBody.accumulate("OldTokenMd5", lastTokenMd5);
                jsonBody.accumulate("NewToken", token);
            }

            RequestQueue requestQueue = getRequestQueue(context);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The MD5 is saved only after a success, so a failed send leaves the
                            // old value and the next call retries the same path.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(PREF_LAST_TOKEN_MD5, tokenMd5);
                            editor.apply();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        	error.printStackTrace();
                        }
                    }
            )
            {
				@Override
				public Map<String, String> getHeaders() {
					return setAuthorization(accessToken);
				}
            };

            	setTimeout(jsonRequest);

            requestQueue.add(jsonRequest);
        }
    }

    /**
     * Updates the launcher badge from the server's count, once an access token is obtained;
     * authorization failures are only printed.
     */
    public static void refreshBadge(final Context context) {
    	AuthorizationHandler.getInstance().getAccessToken(
                context,
                new AuthorizationHandler.IAccessTokenListener() {
                    public void onSuccess(String accessToken) {
                    	refreshBadgeAuthorized(accessToken, context);
                    }

                    @Override
                    public void onError(Exception exception) {
                        if (exception != null) {
                            exception.printStackTrace();
                        }
                    }
                }
        );
    }

    private static void refreshBadgeAuthorized(String accessToken, final Context context) {
        String url = Parameters.getInstance().getPortalApiEndpoint() + "Easy2GoPushNotification/GetBadge";

        RequestQueue requestQueue = getRequestQueue(context);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    	// Stays 0 when "badge" is missing or not an int, so a malformed response
                    	// clears the badge.
                    	int badge = 0 ;
                    	try {
                            badge = response.getInt("badge");
                    	} catch (JSONException jsone) {
                            jsone.printStackTrace();
                    	}

                    	// For example, a response of {"badge": 3} shows 3 on the icon, and 0
                    	// clears it.
                    	ShortcutBadger.applyCount(context, badge);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
						error.printStackTrace();

                    	// On any network or HTTP error the badge is removed rather than left
                    	// showing an old count.
                    	ShortcutBadger.removeCount(context);
                    }
                }
        )
        {
			@Override
			public Map<String, String> getHeaders() {
				return setAuthorization(accessToken);
			}
        };

        	setTimeout(jsonRequest);

        requestQueue.add(jsonRequest);
    }

    public static void testNotification(final Context context) {
    	AuthorizationHandler.getInstance().getAccessToken(
                context,
                new AuthorizationHandler.IAccessTokenListener() {
                    public void onSuccess(String accessToken) {
                    	testNotificationAuthorized(accessToken, context);
                    }

                    @Override
                    public void onError(Exception exception) {
                        if (exception != null) {
                            exception.printStackTrace();
                        }
                    }
                }
        );
    }

    /**
     * Posts the fixed value "TESTE" instead of the device token. The response body is ignored and
     * errors are only printed.
     */
    private static void testNotificationAuthorized(String accessToken, final Context context) {
        JSONObject jsonBody = new JSONObject();
        String url = Parameters.getInstance().getPortalApiEndpoint() + "Easy2GoPushNotification/Testar";

        try {
            jsonBody.accumulate("Token", "TESTE");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestQueue requestQueue = getRequestQueue(context);
        JsonObjectRequest jsonRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsonBody,
                new Response.Listener<JSONObject>() {
                    // Nothing to do on success; the test only needs the server to act.
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                }
        )
        {
			@Override
			public Map<String, String> getHeaders() {
				return setAuthorization(accessToken);
			}
			 
        };

        	setTimeout(jsonRequest);

        requestQueue.add(jsonRequest);
    }

    /**
     * Uma única fila para todas as chamadas: cada fila nova inicia suas próprias threads, que
     * nunca seriam paradas.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    private static Map<String, String> setAuthorization(String accessToken) {
        // A new map on each call; for example, accessToken "abc" gives the header "Authorization:
        // Bearer abc".
        Map<String, String> header = new HashMap<String, String> ();
        header.put("Authorization", "Bearer " + accessToken);
        return header;
    }

    private static void setTimeout(JsonObjectRequest jsonRequest){
        // Volley reads the first argument as the initial timeout in milliseconds. The retry count
        // and backoff multiplier are Volley's defaults, so each retry waits longer by that
        // multiplier.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(Parameters.getInstance().getTimeout(), DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }
}
