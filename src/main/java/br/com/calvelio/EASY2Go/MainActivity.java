package br.com.calvelio.EASY2Go;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import providers.HttpCallback;
import providers.HttpRequestAPIMenu;
import providers.HttpRequestRevokeToken;

/**
 * Activity principal do aplicativo EASY2Go
 * Gerencia WebView, autenticação, menu lateral, downloads e notificações push
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    
    // Constantes
    private static final int FILECHOOSER_RESULTCODE = 42;
    private static final String TAG = "MainActivity";
    
    // Componentes de UI
    private WebView webView;
    private NavigationView navigationView;
    private ActionBarDrawerToggle toggle;
    private ProgressDialog progressDialog;
    
    // Estado da aplicação
    private Map<String, String> headers = null;
    private long lastBadgeRefreshTime = 0L;
    private String principalUrl = Parameters.getInstance().getPortalMvcEndpoint() + "MeuPainel?inapp=true";
    private JSONObject respMenu = null;
    
    // Recursos de arquivo
    private File file;
    private Uri mCapturedImageURI;
    private ValueCallback<Uri[]> mUploadMessage;
    
    // Serviço de logout
    private Intent logoutService = null;
    private BroadcastReceiver onDownloadCompletedReceiver;
    
    /**
     * Atualiza o token JavaScript a cada 60 segundos
     */
    final Handler updateJavascriptAccessTokenHandler = new Handler();
    Runnable updateJavascriptAccessTokenRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (webView != null) {
                    InjectJavascriptAccessToken(webView, webView.getUrl());
                }
            } catch (Exception e) {
                Logger.e(TAG, "Erro ao injetar token de acesso JavaScript", e);
            } finally {
                updateJavascriptAccessTokenHandler.postDelayed(this, 60000);
            }
        }
    };

    /**
     * Carrega a URL principal com o token de autorização
     */
    private void loadPrincipalUrl(String authToken) {
        loadUrlWithToken(principalUrl, authToken);
    }

    /**
     * URL da notificação que abriu o app, se houver; senão a URL principal
     */
    private String notificationOrPrincipalUrl(Intent intent) {
        String notificationUrl = intent.getStringExtra(getString(R.string.notification_data_url));
        return notificationUrl != null ? notificationUrl : principalUrl;
    }

    /**
     * Carrega a URL fornecida com o token de autorização
     */
    private void loadUrlWithToken(String url, String authToken) {
        if (authToken != null) {
            headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + authToken);
            setWebView(url);
        }
    }

    /**
     * Carrega página de erro genérica
     */
    private void loadErrorPage() {
        runOnUiThread(() -> {
            if (webView != null) {
                webView.loadUrl("file:///android_asset/genericerror.html");
            }
            setDrawerState(false);
        });
    }

    /**
     * Carrega página de login
     */
    private void loadLoginUrl() {
        runOnUiThread(() -> {
            setWebView(getLoginUrl());
            setDrawerState(false);
        });
    }

    /**
     * Corrige URLs localhost para funcionar no emulador Android
     */
    private String fixLocalhostUrl(String url) {
        String localhostPrefix = "http://localhost:";
        String emulatorAddress = "http://10.0.2.2:"; // Endereço especial do emulador
        return url.startsWith(localhostPrefix) ? url.replaceAll(localhostPrefix, emulatorAddress) : url;
    }

    /**
     * Indica se a origem pertence aos endereços do próprio aplicativo
     */
    private boolean isAppOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri o = Uri.parse(origin);
        return sameOrigin(o, Parameters.getInstance().getRedirect_to())
            || sameOrigin(o, Parameters.getInstance().getPortalMvcEndpoint());
    }

    private boolean sameOrigin(Uri origin, String base) {
        if (base == null || base.isEmpty()) {
            return false;
        }
        for (String candidate : new String[]{base, fixLocalhostUrl(base)}) {
            Uri b = Uri.parse(candidate);
            if (b.getScheme() != null && b.getHost() != null
                    && b.getScheme().equalsIgnoreCase(String.valueOf(origin.getScheme()))
                    && b.getHost().equalsIgnoreCase(String.valueOf(origin.getHost()))
                    && b.getPort() == origin.getPort()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Constrói a URL de login OAuth2
     */
    private String getLoginUrl() {
        return Parameters.getInstance().getIdentityServerEndpoint() +
            "connect/authorize?" +
            "client_id=Easy2Go" +
            "&scope=openid+api+easy2go+offline_access" +
            "&response_type=code+id_token" +
            "&redirect_uri=" + AuthorizationHandler.getInstance().getRedirectUri() +
            "&state=" + UUID.randomUUID() +
            "&nonce=" + UUID.randomUUID();
    }

    /**
     * Chamado quando a activity recebe um novo Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        final String url = notificationOrPrincipalUrl(intent);

        // Verifica conexão antes de processar novo token
        if (isOnline(true) && AuthorizationHandler.getInstance().isLogged(getApplicationContext())) {
            AuthorizationHandler.getInstance().getAccessToken(getApplicationContext(), new AuthorizationHandler.IAccessTokenListener() {
                @Override
                public void onSuccess(String token) {
                    loadUrlWithToken(url, token);
                }

                @Override
                public void onError(Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Inicialização da Activity
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Configurar broadcast receiver para downloads
        initializeApp();
        
        // Configurar interface do usuário
        setupUI();
        
        // Configurar processo de atualização de token JavaScript
        startTokenUpdateHandler();
        
        // Verificar autenticação e carregar usuário
        if (!isOnline(false)) {
            loadLoginUrl();
        } else {
            handleUserAuthentication();
        }
    }
    
    /**
     * Inicializar configuração e receivers
     */
    private void initializeApp() {
        // Criar handler para eventos de download
        onDownloadCompletedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UploadDownloadHelper.downloadCompleted(context, intent);
            }
        };

        // Registrar receiver compatível com Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onDownloadCompletedReceiver, 
                           new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), 
                           Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onDownloadCompletedReceiver, 
                           new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        
        // Ativar debugging do WebView em builds de desenvolvimento
        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        
        // Criar canal de notificações para Android 8.0+
        createNotificationChannel();
        
        // Iniciar serviço de logout
        logoutService = new Intent(getBaseContext(), OnDestroyLogoutService.class);
        getBaseContext().startService(logoutService);
    }
    
    /**
     * Configurar elementos da interface do usuário
     */
    private void setupUI() {
        // Carregar layout
        setContentView(R.layout.activity_main);

        // Configurar Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Configurar Drawer/Menu lateral
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        setDrawerState(false); // Inicialmente desabilitado até login
        
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Configurar progress dialog
        progressDialog = ProgressDialog.show(this, null, null);
        Objects.requireNonNull(progressDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FFFFFF")));
        progressDialog.setContentView(R.layout.loader);
        
        // Registrar progress dialog no ResourceManager
        ResourceManager.getInstance().registerProgressDialog(progressDialog);
    }
    
    /**
     * Iniciar handler para atualização periódica do token JavaScript
     */
    private void startTokenUpdateHandler() {
        // Registrar handler no ResourceManager
        ResourceManager.getInstance().registerHandler(updateJavascriptAccessTokenHandler);
        // Iniciar a atualização periódica
        updateJavascriptAccessTokenHandler.post(updateJavascriptAccessTokenRunnable);
    }
    
    /**
     * Verificar autenticação do usuário e carregar dados
     */
    private void handleUserAuthentication() {
        if (!AuthorizationHandler.getInstance().isLogged(getApplicationContext())) {
            loadLoginUrl();
        } else {
            loadUserSession();
        }
    }
    
    /**
     * Carregar sessão do usuário autenticado
     */
    private void loadUserSession() {
        // Obter token de acesso
        AuthorizationHandler.getInstance().getAccessToken(getApplicationContext(), new AuthorizationHandler.IAccessTokenListener() {
            @Override
            public void onSuccess(String token) {
                loadMenuAndInitializeApp(token);
                clearWebViewCookies();
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
                logoff();
            }
        });
    }
    
    /**
     * Carregar menu e inicializar componentes da aplicação
     */
    private void loadMenuAndInitializeApp(String authToken) {
        new HttpRequestAPIMenu().getRequest(authToken, new HttpCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject resp) {
                runOnUiThread(() -> {
                    // Armazenar resposta e processar
                    respMenu = resp;
                    PushNotificationManager.sendTokenToServer(getApplicationContext());
                    
                    try {
                        MontarSideBarMenu(respMenu);
                        loadUrlWithToken(notificationOrPrincipalUrl(getIntent()), authToken);
                    } catch (Exception e) {
                        Logger.e(TAG, "Erro ao montar menu lateral", e);
                        loadErrorPage();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(() -> {
                    AuthorizationHandler.getInstance().cleanAuthorization(getApplicationContext());
                    loadLoginUrl();
                });
            }
        });
    }
    
    /**
     * Limpar cookies do WebView
     */
    private void clearWebViewCookies() {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }
    
    /**
     * Criar canal de notificações (necessário no Android 8.0+)
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.notification_default_channel_id);
            String channelName = getString(R.string.notification_default_channel_name);
            String channelDescription = getString(R.string.notification_default_channel_description);
            
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channelDescription);
            
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(onDownloadCompletedReceiver);
        
        // Limpar todos os recursos
        ResourceManager.getInstance().cleanupAll();
        
        // Nulificar referências para ajudar o GC
        progressDialog = null;
        webView = null;
    }

    /**
     * Configura o WebView com a URL fornecida e seus handlers
     * @param url URL a ser carregada
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    public void setWebView(String url) {
        // Validar URL
        if (url == null || url.isEmpty()) {
            Logger.w(TAG, "URL nula ou vazia fornecida para setWebView");
            return;
        }
        // Verificar conexão com a internet
        if (!isOnline(true)) {
            return;
        }

        webView = findViewById(R.id.webview);
        ResourceManager.getInstance().registerWebView(webView); // Registra para liberação de recursos

        // Configurar opções básicas do WebView
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setDomStorageEnabled(true); // Local Storage

        // Configurar listener para downloads
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                UploadDownloadHelper.downloadFile(MainActivity.this, url, userAgent);
            }
        });

        // Configurar cliente WebView para tratar eventos de carregamento e erro
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                int statusCode = errorResponse.getStatusCode();
                String failedUrl = request.getUrl().toString();

                // Tratar erro de autenticação não autorizado
                if (statusCode == 401) {
                    loadErrorPage();
                    logoff();
                    setDrawerState(false);
                } 
                // Usuário não autenticado
                else if (!AuthorizationHandler.getInstance().isLogged(getApplicationContext())) {
                    // Página de erro personalizada para usuários não autenticados
                    String loginUrl = getLoginUrl();
                    String errorPageHtml = "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "    <meta charset=\"UTF-8\">\n" +
                    "    <title>Error page</title>\n" +
                    "</head>\n" +
                    "<body style=\"background: #fff;\">\n" +
                    "    <img src=\"ic_prosoft-web.png\" style=\"display: block; margin: 0 auto; width: 70%; margin-top: 35%;\">\n" +
                    "    <h3 style=\"width: 100%; text-align: center; margin-top: 5%;\">Ocorreu um erro inesperado.<br/>Por favor tente novamente mais tarde.</h3>\n" +
                    "    <button onclick=\"javascript:location.href='" + loginUrl + "'\" style=\"text-decoration: none; margin: 5% 30%; width: 40%; height: 38px; font-weight: bold; color: #fff; background: #1ab394; border: 1px solid #1ab394; border-radius: 3px; text-align: center;\">IR PARA LOGIN</button>\n" +
                    "</body>\n" +
                    "</html>";
                    // O conteúdo é HTML, não uma URL
                    webView.loadDataWithBaseURL("file:///android_asset/", errorPageHtml, "text/html", "UTF-8", null);
                } 
                else {
                    onReceivedError(view, statusCode, errorResponse.getReasonPhrase(), failedUrl);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Fechar diálogo de progresso
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // Injetar token de acesso
                InjectJavascriptAccessToken(view, url);
                InjectDatePickerFixJavaScript(view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Exibir diálogo de progresso
                if (progressDialog != null && !progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                final String url = request.getUrl().toString();

                // Verificar se é um download
                if (request.getMethod().equals("GET") && 
                    (url.toLowerCase().contains("/download/") || 
                     url.toLowerCase().contains("/downloadall/") || 
                     url.toLowerCase().contains("/download?"))) {
                    // Tratar downloads de arquivos
                    final String userAgent = request.getRequestHeaders().get("User-Agent");

                    // Executar na UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            UploadDownloadHelper.downloadFile(MainActivity.this, url, userAgent);
                        }
                    });
                } 
                // URLs blob também são interceptadas
                else if (url.toLowerCase().startsWith("blob:")) {
                    // Mesma resposta fictícia dos downloads
                } 
                else {
                    // Permitir outras requisições normalmente
                    return super.shouldInterceptRequest(view, request);
                }

                // Resposta fictícia para requisições blob ou downloads
                Map<String, String> corsHeaders = new HashMap<>();
                corsHeaders.put("Access-Control-Allow-Origin", "*");
                ByteArrayInputStream emptyStream = new ByteArrayInputStream("intercepted".getBytes());
                return new WebResourceResponse("text/css", "UTF-8", 200, "OK", corsHeaders, emptyStream);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Corrigir URLs localhost para emulador
                String fixedUrl = fixLocalhostUrl(url);
                if (!url.equals(fixedUrl)) {
                    webView.loadUrl(fixedUrl);
                    return true;
                }
                
                // Tratar protocolo offline - retorno da autenticação com o código
                if (url.startsWith("offline://")) {
                    exchangeRefreshTokenFromCodeThenRedirectToMainPage(url);
                    return true;
                }
                
                // Tratar protocolo inapp para navegação interna
                else if (url.contains("inapp://")) {
                    redirectInappProtocol(view, url);
                    return true;
                }

                // Permitir que o WebView navegue normalmente
                return false;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            }
        });

        // Configurar cliente Chrome para tratar permissões e upload de arquivos
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Conceder permissões solicitadas (ex: microfone, câmera) apenas às páginas do aplicativo
                Uri origin = request.getOrigin();
                if (origin != null && isAppOrigin(origin.toString())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Conceder permissão de geolocalização apenas às páginas do aplicativo
                callback.invoke(origin, isAppOrigin(origin), false);
            }

            // Handler para upload de arquivos
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
                mUploadMessage = uploadMsg;
                try {
                    UploadDownloadHelper.requestStoragePermissionIfNotProvided(MainActivity.this);

                    // Criar arquivo temporário para captura via câmera
                    file = new File(Environment.getExternalStorageDirectory().getPath(), 
                                  System.currentTimeMillis() + "photo.jpg");
                    mCapturedImageURI = FileProvider.getUriForFile(MainActivity.this, 
                                                                 "br.com.calvelio.EASY2Go", 
                                                                 file);

                    // Intent para captura de câmera
                    Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    captureIntent.putExtra("return-data", true);

                    // Intent para seleção de arquivo
                    Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    contentSelectionIntent.setType("*/*");

                    // Combinar intents
                    Intent chooserIntent = Intent.createChooser(contentSelectionIntent, "File Chooser");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

                    startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);
                } catch (Exception e) {
                    Toast.makeText(getBaseContext(), "Exception:" + e, Toast.LENGTH_LONG).show();
                    // Responder à página, senão seus campos de arquivo param de funcionar
                    mUploadMessage.onReceiveValue(null);
                    mUploadMessage = null;
                }
                return true;
            }
        });

        // Carregar a URL no WebView
        if (!url.equals("")) {
            if (headers != null && !headers.isEmpty()) {
                webView.loadUrl(url, headers);
            } else {
                webView.loadUrl(url);
            }
        }
    }
    
    /**
     * Ajusta os date pickers Kendo: torna o campo somente leitura e
     * abre/fecha o calendário Kendo ao clicar no campo ou no botão
     */
    private void InjectDatePickerFixJavaScript(WebView view) {
        // Injeção de JavaScript aplicada quando um input com atributo
        // kendo-date-picker recebe foco
        String jsCode = "javascript:$(document).ready(function () {$(document).on('focus', 'input[kendo-date-picker]', function(event) {   var element = event.target;   id = element.id;   if (id && !element.hasAttribute('readonly')) {      id = id.replace(/\\s/g, '\\\\ ');      console.log('enableAutoToggle for Android: ' + id);      enableAutoToggle(id);   }});function enableAutoToggle(datePickerId) {   var datePicker = $('#' + datePickerId);   var datePickerView = $('#' + datePickerId + '_dateview');   var datePickerButton = datePicker.next('.k-select');   var datePickerData = datePicker.data('kendoDatePicker');   datePicker.attr('readonly', true);   datePicker.on('click', toggle);   datePickerButton.on('click', toggle);   function toggle () {      if (datePickerView.css('display') == 'none') {         datePickerData.open();      } else {         datePickerData.close();      }   }}});";

        view.loadUrl(jsCode);
    }

    /**
     * Injeta o token de acesso no JavaScript da página para autenticação
     */
    private void InjectJavascriptAccessToken(final WebView view, final String url) {
        // Validar URL
        if (url == null) {
            return;
        }
        
        // Não injetar token em URLs offline
        if (url.contains("offline://")) {
            return;
        }
        
        // Verificar se o usuário está logado
        if (!AuthorizationHandler.getInstance().isLogged(getApplicationContext())) {
            return;
        }
        
        // Verificar se a URL deve receber o token: só páginas da origem do próprio aplicativo
        if (isAppOrigin(url)) {
            // Extrair o host da URL para restringir a mensagem à origem específica
            final Pattern pattern = Pattern.compile("https?://[^/]+");
            final Matcher matcher = pattern.matcher(url);
            
            if (matcher.find()) {
                final String host = matcher.group(0);
                
                // Obter o token de acesso de forma assíncrona
                AuthorizationHandler.getInstance().getAccessToken(getApplicationContext(), new AuthorizationHandler.IAccessTokenListener() {
                    @Override
                    public void onSuccess(String token) {
                        // Construir mensagem JavaScript para enviar o token
                        String mensagemJavascript = 
                            "javascript:parent.postMessage({" +
                                "key:\"app_token_injection\"," +
                                "token:\"" + token + "\"" +
                            "},\"" + host + "\")";
                        
                        // Injetar a mensagem no contexto JavaScript da página
                        view.loadUrl(mensagemJavascript);
                    }

                    @Override
                    public void onError(Exception e) {
                        if (e != null) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Troca código por token de atualização e redireciona para página principal
     * @param url URL com o código offline retornado após autenticação
     */
    private void exchangeRefreshTokenFromCodeThenRedirectToMainPage(final String url) {
        // Trocar o código offline por um token de atualização
        AuthorizationHandler.getInstance().exchangeRefreshTokenFromCode(
            getApplicationContext(), 
            url, 
            new AuthorizationHandler.IAccessTokenListener() {
                @Override
                public void onSuccess(String token) {
                    // Atualizar o serviço de logout com novo refresh token
                    updateLogoutService();
                    
                    // Carregar menu e inicializar aplicativo
                    loadMenuAfterLogin(token);
                    
                    // Limpar cookies do WebView
                    clearWebViewCookies();
                }

                @Override
                public void onError(Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    
                    // Exibir página de erro
                    loadErrorPage();
                }
            }
        );
    }

    /**
     * Atualiza o serviço de logout com o refresh token atual
     */
    private void updateLogoutService() {
        logoutService.putExtra("REFRESHTOKEN", 
            AuthorizationHandler.getInstance().getRefreshToken(getApplicationContext()));
        getBaseContext().startService(logoutService);
    }

    /**
     * Carrega o menu e inicializa a app após autenticação bem-sucedida
     * @param token Token de acesso para autenticar requisições à API
     */
    private void loadMenuAfterLogin(final String token) {
        // Requisição para obter menu da API
        new HttpRequestAPIMenu().getRequest(token, 
            new HttpCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject resp) {
                    runOnUiThread(() -> {
                        try {
                            // Armazenar resposta e configurar notificações
                            respMenu = resp;
                            PushNotificationManager.sendTokenToServer(getApplicationContext());
                            
                            // Montar menu lateral
                            MontarSideBarMenu(respMenu);
                            
                            // Carregar página principal
                            loadPrincipalUrl(token);
                        } 
                        catch (JSONException e) {
                            e.printStackTrace();
                            loadErrorPage();
                        }
                    });
                }

                @Override
                public void onError(Exception ex) {
                    runOnUiThread(() -> {
                        ex.printStackTrace();
                        loadErrorPage();
                    });
                }
            }
        );
    }

    /**
     * Processa URLs com protocolo inapp:// para navegação interna na aplicação
     * @param view WebView
     * @param url URL inapp para processar
     */
    private void redirectInappProtocol(final WebView view, final String url) {
        // Caso especial para logout
        if (url.contains("logoff")) {
            setDrawerState(false);
            logoff();
            return;
        }

        // Extrair URL de destino - formato inapp://href=/controller/action
        String inAppUrlPattern = "href=";
        String extractedUrl = url.split(inAppUrlPattern)[1];
        String decodedUrl = URLDecoder.decode(extractedUrl);

        // URL base + caminho da API
        String newUrl = Parameters.getInstance().getRedirect_to() + "/" + decodedUrl;
        
        // Adicionar parâmetro de in-app quando necessário
        if (newUrl.toLowerCase().contains("inapp")) {
            newUrl = newUrl + "&inAndroid=true";
        }
        
        // Limpar protocolos existentes e duplicações de barra
        String protocol = "";
        if (newUrl.contains("http://")) {
            newUrl = newUrl.replaceAll("http://", "");
            protocol = "http://";
        } else if (newUrl.contains("https://")) {
            newUrl = newUrl.replaceAll("https://", "");
            protocol = "https://";
        }
        
        // Reconstruir URL garantindo formato correto
        newUrl = protocol + newUrl.replaceAll("//", "/");

        // Navegar mantendo ou trocando autenticação conforme necessário
        if (!AuthorizationHandler.getInstance().isLogged(getApplicationContext())) {
            view.loadUrl(newUrl);
        } else {
            // Obter token e navegar com autenticação
            final String finalNewUrl = newUrl;
            AuthorizationHandler.getInstance().getAccessToken(getApplicationContext(), new AuthorizationHandler.IAccessTokenListener() {
                @Override
                public void onSuccess(String token) {
                    // Configurar headers com token de autenticação
                    Map<String, String> authHeaders = new HashMap<>();
                    authHeaders.put("Authorization", "Bearer " + token);
                    
                    // Navegar com token de autenticação
                    webView.loadUrl(finalNewUrl, authHeaders);
                }

                @Override
                public void onError(Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    loadErrorPage();
                }
            });
        }
    }

    /**
     * Tratamento do botão voltar
     * Apenas fecha o drawer se estiver aberto
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Tratamento de cliques nos itens do menu lateral (drawer)
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Monta o menu lateral de navegação com base no JSON de resposta do servidor
     * @param jsonpost JSONObject contendo os dados do menu
     */
    private void MontarSideBarMenu(JSONObject jsonpost) throws JSONException {
        // Habilitar o menu deslizante
        setDrawerState(true);

        // Configurar cores conforme o JSON
        String colorString = jsonpost.getString("cor");
        int color = Color.parseColor(colorString);
        navigationView.setBackgroundColor(color);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(color);
        getWindow().setStatusBarColor(color);

        // Obter array de itens do menu
        JSONArray menuItens = jsonpost.getJSONArray("menuitens");
        if (menuItens == null) {
            Log.e(TAG, "MenuItens é nulo");
            return;
        }
        
        // Configurar estado inicial
        List<CellItem> menuArray = new ArrayList<>();
        int id = 0;
        
        // Configurar cabeçalho do menu lateral
        Menu menu = navigationView.getMenu();
        
        // Montar URL principal
        principalUrl = Parameters.getInstance().getRedirect_to() + 
                             jsonpost.getString("principalUrl").replace("http://localhost", "");
        
        // Obter informações da empresa e usuário
        String empresa = jsonpost.getString("empresa");
        String usuario = jsonpost.getString("usuario");
        String logourl = Parameters.getInstance().getRedirect_to() + 
                        jsonpost.getString("logo").replace("http://localhost", "");

        // Atualizar view do cabeçalho
        View navHeader = navigationView.getHeaderView(0);
        navHeader.setVisibility(View.VISIBLE);
        
        TextView userlabel = navHeader.findViewById(R.id.userlabel);
        TextView companyname = navHeader.findViewById(R.id.companyname);
        ImageView logoimg = navHeader.findViewById(R.id.logoimg);
        Button logoutbutton = navHeader.findViewById(R.id.logoutbutton);
        
        logoutbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                setDrawerState(false);
                logoff();
            }
        });

        Button pushNotificationTestButton = findViewById(R.id.pushButton);
        pushNotificationTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    PushNotificationManager.testNotification(getApplicationContext());
                } catch (Exception e) {
                    Logger.e(TAG, "Erro na notificação de teste", e);
                }
            }
        });
        userlabel.setText(usuario);
        companyname.setText(empresa);
        
        try {
            // Carregar logo da empresa
            URL url = new URL(logourl);
            LoadImageBackground bgimage = new LoadImageBackground(logoimg);
            bgimage.execute(url);
        } catch (MalformedURLException e) {
            Logger.e(TAG, "URL do logo malformada", e);
        }
        
        // Limpar menu existente
        menu.clear();

        // Processar itens do menu (Top menu)
        for (int i = 0; i < menuItens.length(); i++) {
            JSONObject jsonMenuItem = menuItens.getJSONObject(i);
            
            // Criar item de menu
            CellItem topItem = new CellItem(
                jsonMenuItem.getString("url"), 
                jsonMenuItem.getString("item"), 
                true, 
                "" + i, 
                i, 
                new ArrayList<>()
            );
            menuArray.add(topItem);
            
            // Adicionar ao menu nativo
            MenuItem top = menu.add(0, id, 0, jsonMenuItem.getString("item"));
            id++;
            
            // Configurar listener de clique
            top.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // CellItem deste item de topo (os ids do menu incluem os submenus)
                    CellItem cellItem = topItem;
                    
                    // Expandir/colapsar submenus
                    List<CellItem> sublist = cellItem.submenuList;
                    if (sublist.size() > 0) {
                        for (int j = 0; j < sublist.size(); j++) {
                            CellItem submenu = sublist.get(j);
                            if (cellItem.isOpened()) {
                                menu.findItem(submenu.id).setVisible(false);
                            } else {
                                menu.findItem(submenu.id).setVisible(true);
                            }
                        }
                    } else {
                        openMenuItemUrl(cellItem.url);
                    }
                    
                    // Alternar estado de expansão
                    cellItem.openflag = !cellItem.openflag;
                    return true;
                }
            });

            // Processar submenus de nível 1
            JSONArray submenuItens = jsonMenuItem.getJSONArray("subitens");
            if (submenuItens != null && submenuItens.length() > 0) {
                for (int j = 0; j < submenuItens.length(); j++) {
                    // Criar item de submenu
                    JSONObject jsonSubMenuItem = submenuItens.getJSONObject(j);
                    CellItem subItem = new CellItem(jsonSubMenuItem.getString("url"), jsonSubMenuItem.getString("item"), true, i + "-" + j, id, new ArrayList<>());
                    menuArray.get(i).submenuList.add(subItem);
                    
                    MenuItem l1 = menu.add(0, id, 0, "     " + jsonSubMenuItem.getString("item"));
                    id++;
                    
                    // Listener para submenu
                    l1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            openMenuItemUrl(subItem.url);
                            return true;
                        }
                    });

                    // Processar submenus de nível 2
                    JSONArray childmenuItens = jsonSubMenuItem.getJSONArray("subitens");
                    if (childmenuItens != null && childmenuItens.length() > 0) {
                        for (int k = 0; k < childmenuItens.length(); k++) {
                            JSONObject childmenu = childmenuItens.getJSONObject(k);
                            String childUrl = childmenu.getString("url");
                            menuArray.get(i).submenuList.add(new CellItem(childUrl, childmenu.getString("item"), true, i + "-" + j + "-" + k, id, new ArrayList<>()));
                            MenuItem l2 = menu.add(0, id, 0, "          " + childmenu.getString("item"));
                            id++;
                            
                            // Listener para submenu nível 2
                            l2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    openMenuItemUrl(childUrl);
                                    return true;
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Abre a URL de um item do menu com um token novo e fecha o menu
     */
    private void openMenuItemUrl(final String itemUrl) {
        AuthorizationHandler.getInstance().getAccessToken(getApplicationContext(), new AuthorizationHandler.IAccessTokenListener() {
            @Override
            public void onSuccess(String token) {
                // Montar cabeçalhos para autenticação
                headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);

                // Navegar para a URL do item
                DrawerLayout drawer = findViewById(R.id.drawer_layout);

                String url = Parameters.getInstance().getRedirect_to() + itemUrl.replace("http://localhost", "");
                if (isOnline(true)) {
                    webView.loadUrl(url, headers);
                }

                // Fechar menu após seleção
                drawer.closeDrawer(GravityCompat.START);
            }

            @Override
            public void onError(Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Efetua logout do usuário
     * Revoga tokens do servidor e limpa dados de autenticação local
     */
    public void logoff() {
        // Primeiro remover o token das notificações push
        PushNotificationManager.revokeTokenFromServer(this, new PushNotificationManager.ITokenRevokeListener() {
            @Override
            public void onSuccess() {
                // Depois revogar os tokens de autenticação
                revokeAuthTokens();
            }

            @Override
            public void onError(Exception e) {
                // Mesmo se houver erro no token push, limpar dados e voltar ao login
                cleanupAndRedirectToLogin("Falha no logout");
            }
        });
    }

    /**
     * Revoga tokens de autenticação no servidor
     */
    private void revokeAuthTokens() {
        new HttpRequestRevokeToken().getRequest("connect/revocation", "refresh_token", 
                                             AuthorizationHandler.getInstance().getRefreshToken(getApplicationContext()), 
                                             new HttpCallback<String>() {
            @Override
            public void onSuccess(String response) {
                cleanupAndRedirectToLogin(null);
            }

            @Override
            public void onError(Exception e) {
                cleanupAndRedirectToLogin("Falha ao revogar token");
            }
        });
    }

    /**
     * Limpa dados de autenticação locais e redireciona para página de login
     * @param errorMessage Mensagem de erro opcional para exibir
     */
    private void cleanupAndRedirectToLogin(String errorMessage) {
        runOnUiThread(() -> {
            // Limpar dados de autenticação
            AuthorizationHandler.getInstance().cleanAuthorization(getApplicationContext());
            
            // Exibir página de login
            loadLoginUrl();
            
            // Mostrar mensagem de erro se houver
            if (errorMessage != null) {
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Verifica se o dispositivo tem acesso à internet
     * @param pop Se true, mostra um alerta para o usuário quando não há conexão
     * @return true se conectado, false se não conectado
     */
    public boolean isOnline(boolean pop) {
        // Checar conexão à internet usando ConnectivityManager
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        
        // Se estiver conectado, retorna true
        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
            return true;
        }
        // Se não estiver conectado e pop for true, mostra alerta
        if (pop) {
            // Fecha o progressDialog se estiver aberto
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            // Cria e exibe um dialog informando a falta de conexão
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("Sem conexão à internet");
            alertDialog.setMessage("Verifique se o dispositivo está conectado à internet.");
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
        return false;
    }

    /**
     * Configura o estado do drawer (menu lateral)
     * @param enabled true para permitir acesso ao drawer, false para bloquear
     */
    public void setDrawerState(boolean enabled) {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        
        if (enabled) {
            // Habilitar o drawer
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            toggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
            toggle.setDrawerIndicatorEnabled(true);
            toggle.syncState();
        } else {
            // Desabilitar o drawer
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            toggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
            toggle.setDrawerIndicatorEnabled(false);
            toggle.syncState();
        }
    }

    /**
     * Processa resultado da seleção de arquivos e da câmera
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Processar apenas resultados do seletor de arquivos
        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (null == mUploadMessage)
                return;
            Uri result = null;
            try {
                // Resultado bem-sucedido
                if (resultCode == RESULT_OK) {
                    // Se não há intent, usar o URI da câmera
                    result = intent == null ? mCapturedImageURI : intent.getData();
                }
            } catch (Exception ex) {
                // Fallback para NullPointerException e outros erros
                Toast.makeText(getApplicationContext(), "activity :" + ex, Toast.LENGTH_LONG).show();
            }
            // Enviar arquivo ou lista de arquivos
            if (result != null) {
                Uri[] resultsArray = new Uri[1];
                resultsArray[0] = result;
                mUploadMessage.onReceiveValue(resultsArray);
            } else if (file != null && file.length() != 0){
                // Usar o arquivo da câmera se disponível
                Uri[] results = new Uri[1];
                results[0] = mCapturedImageURI;
                mUploadMessage.onReceiveValue(results);
            } else {
                // Sem arquivo selecionado
                mUploadMessage.onReceiveValue(null);
            }
            mUploadMessage = null;
        }
    }

    /**
     * Classe utilitária para carregar imagens de fundo de URLs
     */
    public static class LoadImageBackground extends AsyncTask<URL, Void, Bitmap> {
        ImageView imageView;

        public LoadImageBackground(ImageView image) {
            super();
            imageView = image;
        }

        @Override
        public Bitmap doInBackground(URL... params) {
            Bitmap bmp = null;
            URL url = params[0];
            try {
                // Converte o InputStream retornado por url.openConnection() em um Bitmap usando BitmapFactory.decodeStream 
                try (InputStream in = url.openConnection().getInputStream()) {
                    bmp = BitmapFactory.decodeStream(in);
                }
            }
            catch (IOException e) {
                Logger.e(TAG, "Erro ao carregar imagem de fundo", e);
            }
            catch (Exception e){
                Logger.e(TAG, "Erro inesperado ao carregar imagem", e);
            }
            return bmp;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
