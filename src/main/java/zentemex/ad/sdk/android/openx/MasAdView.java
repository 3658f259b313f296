/*
 * Shows a banner ad in an embedded WebView and connects it to the host app. start() builds a query
 * from the app and device state, loads the ad page and sets a five-second check, and retryOrFail()
 * reloads up to twice before it reports failure. JavaScript in the page calls back through
 * AndroidBridge to report results, open clicked links and run MRAID-style commands, and each
 * command is posted to the UI thread through the shared handler. MasAdExternalStorage copies a
 * fixed set of ad cookies between the WebView CookieManager and a KSL-encoded file on external
 * storage, so their values and expiry dates persist outside the WebView. The lifecycle methods and
 * window callbacks pause and resume the page's refresh by calling its JavaScript functions.
 */
package zentemex.ad.sdk.android.openx;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zentemex.jp.KSL;
import com.zentemex.jp.KSLException;
import com.zentemex.jp.KSLOutputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import jp.appgear.zentemex.AppgearIDSync;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad banner view that loads and displays ads in a WebView.
 */
public class MasAdView extends FrameLayout {
    /**
     * Value of adStatus once the page has reported a shown ad; the five-second check and
     * retryOrFail() treat any other value as not shown.
     */
    private static final int SHOW = 1;

    /**
     * Sent as sdk_ver in every ad request built by buildRequestQuery().
     */
    private static final String ADVIEW_VERSION = "2.0.7";
    /**
     * Sent as the "e" request parameter, and only while the external storage exists and has no KSL
     * error.
     */
    private static final String KSL_STRING = "1";

    /**
     * Ad unit id sent as "auid"; buildRequestQuery() returns null and no ad is loaded while it is
     * null or empty.
     */
    private String sid;

    /**
     * Called back on the UI thread from bridge methods through handler, and directly from
     * lifecycle callbacks; every use checks it for null.
     */
    MasAdListener listener;
    /**
     * Set by stop() and cleared by start() and initViews(); while set, onLoadResource cancels
     * every resource the page tries to load.
     */
    boolean stopped;
    /**
     * True only after the page has called adFirstResult(); the lifecycle methods send JavaScript
     * to the page only while it is true, and start() uses it to choose between resuming the page
     * and a full reload.
     */
    boolean adReady;
    Context context;

    /**
     * Static, so every MasAdView shares the storage object made by the most recent initViews(); it
     * is null when WRITE_EXTERNAL_STORAGE is denied, and every use checks for that.
     */
    protected static MasAdExternalStorage externalStorage;

    /**
     * Static permission flags, overwritten by each initViews(); loadAd() needs the first two,
     * isCarrier() reads the phone-state flag and initViews() reads the storage flag.
     */
    private static boolean hasInternetPermission;
    private static boolean hasNetworkStatePermission;
    private static boolean hasPhoneStatePermission;
    private static boolean hasStoragePermission;

    /**
     * Created on the thread that builds the view, normally the main thread, so posting to it moves
     * bridge and timer work onto the UI thread.
     */
    Handler handler = new Handler();
    WebView webView;
    /**
     * One-shot five-second check started by loadAd(); it is cancelled by adFirstResult(), stop()
     * and the final retry so a late check cannot start another retry.
     */
    Timer timer = null;
    /**
     * Set to SHOW by the bridge and reset to 0 by start(), page errors and a lost network; the
     * five-second check retries whenever it is not SHOW.
     */
    int adStatus;
    /**
     * Counts reloads since start(); retryOrFail() reloads while it is below 2 and reports failure
     * once it reaches 2.
     */
    private int retryCount;

    /**
     * Set by an "expand" command without a url so the next resize reports the 'expanded' state
     * instead of 'resized'; the resize task clears it.
     */
    boolean expanding = false;

    /**
     * Set when an internal browser activity opens; the next VISIBLE window change reports
     * onInternalBrowserClose() and clears it.
     */
    boolean internalBrowserOpened = false;
    /**
     * Set when the video activity starts; the next VISIBLE window change reports
     * onVideoPlayerEnd() and clears it.
     */
    private boolean videoPlaying = false;

    /**
     * Parameters of the MRAID command being handled, replaced on every processMadMraidCommand()
     * call and read later by the posted command tasks.
     */
    HashMap<String, String> params;

    /**
     * Base for every ad request, with the query from buildRequestQuery() appended after "?", and
     * also the URL whose cookies are saved and restored.
     */
    private final static String AD_URL = "https://adc.medibaad.com/sadr/1.0/";

    /**
     * Kept so isCarrier() and dspUidSync() can send the WebView's user agent string.
     */
    private WebSettings webSettings;

    /**
     * Each constructor stores the context before initViews(), which needs it for permission checks
     * and for creating the WebView.
     */
    public MasAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public MasAdView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MasAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initViews();
    }

    /**
     * Resets the retry state, rebuilds the WebView if destroy() cleared it, and restores the saved
     * cookies before any request so the ad server receives them. An ad page that is already loaded
     * is resumed through its startRequest() function; otherwise a full load with a new five-second
     * check begins.
     */
    public void start() {
        stopped = false;
        retryCount = 0;
        adStatus = 0;
        if( webView == null ) {
            this.initViews();
        }
        if (externalStorage != null && externalStorage.isExists()) {
            String sdCookie = externalStorage.readSDcard();
            externalStorage.setCookie(AD_URL, sdCookie);
        }
        if (webView != null && adReady) {
            webView.loadUrl("javascript:startRequest()");
        } else {
            loadAd();
        }
        CookieSyncManager.getInstance().startSync();
    }

    /**
     * Cancels the pending check first so it cannot call retryOrFail() and reload after the view
     * has stopped; the page refresh is stopped only if the page has loaded.
     */
    public void stop() {
        stopped = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (webView != null && adReady) {
            // stop refresh base
            webView.loadUrl("javascript:stopRequest()");
            // stop any pending ad requests
            webView.stopLoading();
        }
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Stops cookie sync and the page, then releases the WebView; afterwards webView is null,
     * lifecycle callbacks skip JavaScript, and start() builds a new WebView.
     */
    public void destroy() {
        CookieSyncManager.getInstance().stopSync();
        if (webView != null && adReady) {
            webView.loadUrl("javascript:stopRequest()");
            webView.stopLoading();
        }
        adReady = false;
        webView.destroy();
        webView = null;
    }

    public void setAdListener(MasAdListener listener) {
        this.listener = listener;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return this.sid;
    }

    /**
     * Sets up a transparent full-width container holding a WebView 50 dp tall; at density 3.0 that
     * is 150 pixels. It refreshes the static permission flags and the shared storage object, and
     * enables cookies in the process-wide CookieManager.
     */
    private void initViews() {
        setBackgroundColor(Color.TRANSPARENT);
        stopped = false;
        adReady = false;

        // 権限の取得
        hasInternetPermission = (context.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_DENIED);
        // A permission counts as held whenever the check does not return PERMISSION_DENIED.
        hasNetworkStatePermission = (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_DENIED);
        hasPhoneStatePermission = (context.checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_DENIED);
        hasStoragePermission = (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_DENIED);

        // デバイスごとの初期化処理
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        // サイズの異なる端末に対応
        webView = new WebView(context);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics())));
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setVisibility(View.VISIBLE);
        // Clears the WebView cache, including disk files, so every view starts without cached ad
        // content.
        webView.clearCache(true);
        webSettings = webView.getSettings();

        addView(webView);

        // The cookie file lives on external storage, so without the write permission no storage
        // object exists and cookies are neither saved nor restored.
        if (hasStoragePermission) {
            externalStorage = new MasAdExternalStorage();
        } else {
            Log.i("MasAdView", "WRITE_EXTERNAL_STORAGE Permission missing in manifest");
            externalStorage = null;
        }

        // CookieSyncManager must exist before start(), stop() and the storage code call
        // getInstance() on it.
        CookieSyncManager.createInstance(context);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().removeExpiredCookie();
    }

    /**
     * Returns without loading, and without a check timer, when the Internet or network-state
     * permission is missing. When there is no connection, isNetworkAvailable() calls retryOrFail()
     * itself, so the retry cycle goes on without a timer.
     */
    private void loadAd() {
            if (hasInternetPermission == false) {
                Log.w("MasAdView", "INTERNET Permission missing in manifest");
                return;
            }

            if (hasNetworkStatePermission == false) {
                Log.w("MasAdView", "ACCESS_NETWORK_STATE Permission missing in manifest");
                return;
            }

            if (!isNetworkAvailable()) {
                Log.w("MasAdView", "Need network connect");
                return;
            }
            if( webView != null ) {
                // JavaScript and the bridge named "medibaappsdk" must be in place before loadUrl,
                // because the ad page calls the bridge while it loads.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new ZentemexWebViewClient());
                webView.setWebChromeClient(new ZentemexWebChromeClient());
                webView.addJavascriptInterface(new AndroidBridge(), "medibaappsdk");

                // A null result, caused by a missing sid or a failed package lookup, logs a
                // warning and neither loads a page nor starts the timer.
                String requestUrl = buildRequestQuery(this.context);
                if (requestUrl != null) {
                    webView.loadUrl(AD_URL+"?"+requestUrl);
                    if( timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    // Any earlier check is cancelled first, so only one check is pending; if the
                    // page has not called adFirstResult() within 5000 ms, the check runs
                    // retryOrFail() on the UI thread.
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("MasAdView", "adCheckTask");
                                    if (adStatus != SHOW) {
                                        Log.i("MasAdView", "adStatus!=1");
                                        retryOrFail();
                                    }
                                }
                            });
                        }
                    }, 5000);
                } else {
                    Log.w("MasAdView", "Invalid Parameter!");
                }
            }
    }

    /**
     * Methods the ad page's JavaScript calls through the "medibaappsdk" object. The WebView runs
     * them off the UI thread, so view changes and listener calls are posted to handler.
     */
    class AndroidBridge {
        @JavascriptInterface
        public void adFirstResult() {
            adStatus = SHOW;
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        show();
                        listener.onReceiveAd();
                    }
                });
            }
            if (externalStorage != null) {
                String cookie = externalStorage.getCookie(AD_URL);
                externalStorage.writeSDcard(cookie);
            }
            adReady = true;
            if (timer !=null) {
                timer.cancel();
                timer = null;
            }
            CookieSyncManager.getInstance().sync();
        }

        @JavascriptInterface
        public void adRefreshResult(int adRefreshStatus) {
            if (adRefreshStatus == SHOW) {
                adStatus = SHOW;
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onReceiveRefreshedAd();
                        }
                    });
                }
                if (externalStorage != null) {
                    String cookie = externalStorage.getCookie(AD_URL);
                    externalStorage.writeSDcard(cookie);
                }
            } else {
                if (listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailedToReceiveRefreshedAd();
                        }
                    });
                }
            }
        }

        @JavascriptInterface
        public void adClicked(final int definedBrowser, final String urlQuery) throws UnsupportedEncodingException {
            final String url = URLDecoder.decode(urlQuery, "utf-8");
            if (URLUtil.isValidUrl(url)) {
                if (definedBrowser == 1) {
                    Intent intent = new Intent(context,	MasAdClickWebview.class);
                    intent.putExtra("url", url);
                    if (listener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onInternalBrowserOpen();
                            }
                        });
                    }
                    // Set before the activity starts, so that the VISIBLE window change after the
                    // user returns reports the browser close.
                    internalBrowserOpened = true;
                    context.startActivity(intent);
                } else if (definedBrowser == 2) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } else {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            } else {
                Log.w("MasAdView", "Invalid url-pattern!");
            }
        }

        @JavascriptInterface
        public String getAdViewScale() {
            String result = "";
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            float density = context.getResources().getDisplayMetrics().density;
            int orientation = context.getResources().getConfiguration().orientation;
            String scaleWidth = String.valueOf((screenWidth/density/320.0f));
            String scaleHeight = String.valueOf((screenHeight/density/320.0f));
            result = orientation+","+scaleWidth+","+scaleHeight;
            return result;
        }

        @JavascriptInterface
        public void processMadMraidCommand(String viewUrl) {
            viewUrl = viewUrl.substring(8);

            String cmdName;
            if (viewUrl.indexOf("?") >= 0) {
                cmdName = viewUrl.substring(0, viewUrl.indexOf("?"));
                // "?" より後ろがパラメータ
                String query = viewUrl.substring( cmdName.length()+1 );
                String paramSet[];
                HashMap<String, String> localParams = new HashMap<String, String>();
                paramSet = query.split("&");
                for (int i = 0; i < paramSet.length; i++) {
                    String nameAndValues[] = paramSet[i].split("=");
                    localParams.put(nameAndValues[0], nameAndValues.length > 1 ? nameAndValues[1] : "");
                }
                MasAdView.this.params = localParams;
            }
            else {
                cmdName = viewUrl;
                params = new HashMap<String, String>();
            }

            if (cmdName.equals("mraidenabled")) {
                Log.i("MasAdView", "Processing enable Command...");
            } else if (cmdName.equals("ready")) {
                Log.i("MasAdView", "Processing mraidready Command...");
                processReadyCommand();
            } else if (cmdName.equals("service")) {
                Log.i("MasAdView", "Processing Service Command...");
            } else if (cmdName.equals("show")) {
                Log.i("MasAdView", "Processing Show Command...");
                processShowCommand();
            } else if (cmdName.equals("hide")) {
                Log.i("MasAdView", "Processing Hide Command...");
                processHideCommand();
            } else if (cmdName.equals("close")) {
                Log.i("MasAdView", "Processing Close Command...");
                processCloseCommand();
            } else if (cmdName.equals("expand")) {
                // An expand with a url opens that page in the internal browser; without one, the
                // banner is resized in place and the resize task reports the 'expanded' state.
                if (params.containsKey("url")) {
                    processExpandCommand();
                } else {
                    expanding = true;
                    processResizeCommand();
                }
            } else if (cmdName.equals("resize")) {
                processResizeCommand();
            } else if (cmdName.equals("calendar")) {
                Log.i("MasAdView", "Processing Calendar Command...");
                Log.i("MasAdView", "zentemex Android SDK not support saveEvent...");
            } else if (cmdName.equals("open")) {
                Log.i("MasAdView", "Processing Open Command...");
                processMadOpenCommand();
            } else if (cmdName.equals("playVideo")) {
                processPlayVideoCommand();
            } else if (cmdName.equals("request")) {
                Log.i("MasAdView", "Processing Request Command...");
            } else if (cmdName.equals("storePicture")) {
                Log.i("MasAdView", "Processing Picture Command...");
                // The download and the file write both run on the bridge thread; only the result
                // dialog is posted to the UI thread. A failed download gives a null bitmap, which
                // saveBitmap() reports as failure.
                String url = params.get("url");
                Bitmap bmp = downloadBitmap(url);
                final String message;
                if( saveBitmap( bmp ) == true ) {
                    message = "画像を保存しました";
                } else {
                    message = "画像の保存に失敗しました";
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder.setTitle("");
                        alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton("OK", null);
                        alertDialogBuilder.create();
                        alertDialogBuilder.show();
                    }
                });
            }

            // 戻り値の有無に関わらず毎回処理完了を通知する
            final String javascriptFormat = "javascript:mraidview.nativeCallComplete();";
            // Posted after any command task queued above, so the page's nativeCallComplete() runs
            // after that task on the UI thread, whatever the command was.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(javascriptFormat);
                }
            });
        }

        @JavascriptInterface
        public void dspUidSync(String appId, String dspUid, String publishUrl,
        String registUrl) {
            JSONObject json;
            String sspUid;
            String optOut;

            if(externalStorage!=null){
                json = externalStorage.getCookieJson(AD_URL);

                if(json!=null){
                    sspUid = json.optString("MNS_u");
                    optOut = externalStorage.separateValue(json.optString("MNS_o"))[0];

                    if(appId!=null && appId.length()>0 &&
                            sspUid!=null && sspUid.length()>0 &&
                            optOut!=null && optOut.equals("on")==false){

                        sspUid = externalStorage.separateValue(sspUid)[0];
                        String userAgent = webSettings.getUserAgentString();
                        AppgearIDSync.Parameters appgearIDSyncParam =
                                new AppgearIDSync.Parameters(context, appId, userAgent);
                        appgearIDSyncParam.setPublishUrl(publishUrl);
                        appgearIDSyncParam.setRegistUrl(registUrl);
                        appgearIDSyncParam.setDspUid(dspUid);
                        appgearIDSyncParam.setSspUid(sspUid);
                        AppgearIDSync appgearIDSync = new AppgearIDSync(appgearIDSyncParam);
                        appgearIDSync.syncDspUid();
                    }
                }
            }
        }
    }

    /**
     * Keeps the ad page from navigating away and turns load errors and 404 pages into retries.
     */
    class ZentemexWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (externalStorage != null) {
                if (externalStorage.isExists()) {
                    final String cookie = externalStorage.readSDcard();
                    externalStorage.setCookie(url, cookie);
                }
            }
            /*プライバシーポリシーの場合のみ内部ブラウザ*/
            if (url.equals("http://medibaad.com/sp/privacy/index.html")) {
                Intent intent = new Intent(context,	MasAdClickWebview.class);
                intent.putExtra("url", url);
                if (listener != null) {
                    // This callback runs on the UI thread, so the listener is called directly
                    // rather than through handler.
                    listener.onInternalBrowserOpen();
                }
                internalBrowserOpened = true;
                context.startActivity(intent);
            } else {
                try {
                    view.stopLoading();
                } catch (Exception e) {
                    Log.d("MasAdView", "WebViewClient:stopLoading failed.");
                }
            }

            return true;

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            if(stopped) {
                view.stopLoading();
                return;
            }
            if(!isNetworkAvailable()) {
                return;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A page whose title contains "404" counts as a failed load: the banner is hidden and
            // retryOrFail() runs. Other titles, including null, leave the state unchanged.
            String title = view.getTitle();
            int e404 = -1;
            if(title!=null) {
                e404 = title.indexOf("404");
            }

            if(e404!=-1) {
                adStatus = 0;
                if (getVisibility()!=GONE) {
                    setVisibility(GONE);
                }
                retryOrFail();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            adStatus = 0;
            if (getVisibility()!=GONE){
                setVisibility(GONE);
            }
            retryOrFail();
        }
    }

    class ZentemexWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            result.confirm();
            return true;
        }
    }

    public boolean isKddi() {
        return isCarrier("KDDI");
    }

    public boolean isSoftbank() {
        return isCarrier("SoftBank");
    }

    public boolean isDocomo() {
        return isCarrier("NTT DOCOMO");
    }

    /**
     * With the phone-state permission, the result is true only when the SIM operator name equals
     * carrierName exactly. Without it, a blocking HTTP GET is sent to a path chosen by
     * carrierName, and the result is true only when the body is exactly "OK". A status of 400 or
     * above, or any connection error, is logged and gives false. An unknown name leaves the path
     * empty.
     */
    private boolean isCarrier(String carrierName) {
        String apiPath = "";
        if( carrierName.equals("KDDI") ) {
            apiPath = "/iskd/1.0/";
        } else if( carrierName.equals("SoftBank") ) {
            apiPath = "/issb/1.0/";
        } else if( carrierName.equals("NTT DOCOMO") ) {
            apiPath = "/isnd/1.0/";
        }

        if (hasPhoneStatePermission) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm.getSimOperatorName().equals(carrierName)) {
                return true;
            }
        } else {
            final Uri.Builder carrierUri = new Uri.Builder();
            carrierUri.scheme("http");
            carrierUri.encodedAuthority("adc.medibaad.com");
            carrierUri.path(apiPath);
            final Uri request = carrierUri.build();
            final HttpGet httpGet = new HttpGet(request.toString());

            final DefaultHttpClient httpClient = new DefaultHttpClient();
            // The request carries the WebView's user agent, so the server sees the same client
            // string as the ad page.
            httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, this.webSettings.getUserAgentString());
            String response = null;
            try {
                ResponseHandler<String> responseHandler = new ResponseHandler<String>() {
                    @Override
                    public String handleResponse(HttpResponse httpResponse)
                            throws ClientProtocolException, IOException {
                        if (httpResponse.getStatusLine().getStatusCode() < 400) {
                            return EntityUtils.toString(httpResponse.getEntity(), HTTP.UTF_8);
                        } else {
                            throw new RuntimeException("NetworkConnection Error Occured.");
                        }
                    }
                };
                response = httpClient.execute(httpGet, responseHandler);
            } catch (Exception e) {
                Log.i("MasAdView", "Carrier decision, failed with a connection error.");
            } finally {
                // The connection manager is shut down in every case, because each call creates its
                // own client.
                httpClient.getConnectionManager().shutdown();
            }
            if ("OK".equals(response)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every pair is written with a leading "&", so the result starts with "&" and the final URL
     * reads AD_URL?&auid=... Null or empty values are left out; for example, sid "abc" gives
     * "&auid=abc&sdk_type=1&sdk_ver=2.0.7&..." followed by the app name and version. Returns null
     * when the sid is missing or any exception occurs.
     */
    private String buildRequestQuery(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            String applicationName = packageManager.getApplicationLabel(
                    context.getApplicationInfo()).toString();
            String versionName = packageInfo.versionName;

            boolean checkWifi = false;
            boolean checkMobile = false;
            String networkType = null;
            final ConnectivityManager conMan = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the network-state permission both flags stay false and network_type is left
            // out. Each lookup has its own try block, so a device lacking one network type still
            // reports the other.
            if (hasNetworkStatePermission) {
                try {
                    checkWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                            .isConnectedOrConnecting();
                } catch (Exception e) {
                    Log.w("MasAdView", "no supported device.isWifi");
                }
                try {
                    checkMobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                            .isConnectedOrConnecting();
                } catch (Exception e) {
                    Log.w("MasAdView", "no supported device.isMobile");
                }
            }
            // Mobile comes first, so a device connected to both mobile data and Wi-Fi reports
            // "carrier".
            if ( checkMobile ) {
                networkType = "carrier";
            } else if (checkWifi) {
                networkType = "wifi";
            }

            String auid = null;
            String pgid = null;
            String sdkType = "1";
            String sdkVersion = ADVIEW_VERSION;
            String format = "html";
            String isFirst = "true";
            String sourceAdnw = null;

            auid = this.getSid();
            if (auid == null || auid.length() == 0) {
                Log.e("MasAdView", "SID not defined");
                return null;
            }

            StringBuilder sb = new StringBuilder();
            appendParam(sb, "auid",            auid);
            appendParam(sb, "pgid",            pgid);
            appendParam(sb, "sdk_type",        sdkType);
            appendParam(sb, "sdk_ver",         sdkVersion);
            appendParam(sb, "app_name",        applicationName);
            appendParam(sb, "app_ver",         versionName);
            appendParam(sb, "publisher_tag",   null);
            appendParam(sb, "format",          format);
            appendParam(sb, "is_first",        isFirst);
            appendParam(sb, "source_adnw",     sourceAdnw);
            appendParam(sb, "network_type",    networkType);
            /***** KSL暗号化ライブラリ使用用のバージョン *****/
            if (externalStorage != null	&& externalStorage.hasKSLException() == false) {
                appendParam(sb, "e",           KSL_STRING);
            }
            /***** KSL暗号化ライブラリ使用用のバージョン *****/
            return sb.toString();
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Skips null and empty values and URL-encodes the value as UTF-8. The name is appended as
     * given, so it must already be query-safe.
     */
    private static void appendParam(StringBuilder request, String name, String value) {
        if (value != null && value.length() > 0) {
            try {
                request.append("&").append(name).append("=").append(URLEncoder.encode(value, "utf-8"));
            } catch (Exception e) {
                Log.e("MasAdView", "exception caught in MasAdView extend_request_param." + e.getMessage());
            }
        }
    }

    /**
     * Losing window focus pauses the ad page's refresh and regaining it restarts the refresh
     * interval, but only after the first ad has loaded.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        if (hasWindowFocus) {
            if (webView != null && adReady) {
                webView.loadUrl("javascript:startRequestInterval()");
            }
        } else {
            if (webView != null && adReady) {
                webView.loadUrl("javascript:stopRequest()");
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            if (webView != null && adReady) {
                webView.loadUrl("javascript:startRequestInterval()");
            }
            if (internalBrowserOpened) {
                if (listener != null) {
                    listener.onInternalBrowserClose();
                }
                internalBrowserOpened = false;
            }
            if (videoPlaying) {
                if (listener != null) {
                    listener.onVideoPlayerEnd();
                }
                videoPlaying = false;
            }
        } else if (visibility == View.INVISIBLE || visibility == View.GONE) {
            if (webView != null && adReady) {
                webView.loadUrl("javascript:stopRequest()");
            }
        }
    }

    /* package */void show() {
        if (getVisibility()!=VISIBLE){
            setVisibility(VISIBLE);
        }
    }

    /**
     * Called by the five-second check, page errors and a lost network. With retryCount at 0 or 1
     * it counts up and reloads unless an ad is already showing, so a failing ad gets three
     * attempts before onFailedToReceiveAd(). Once the count reaches 2 it cancels the timer, stops
     * a loaded page's refresh and reports failure on every later call.
     */
    void retryOrFail() {
        if (webView != null) {
            webView.stopLoading();
            if (adReady) {
                if (this.retryCount >= 2) {
                    webView.loadUrl("javascript:stopRequest()");
                }
            }
        }
        if (this.retryCount >= 2) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (listener != null) {
                listener.onFailedToReceiveAd();
            }
        } else {
            this.retryCount++;
            if (adStatus != SHOW) {
                loadAd();
            }
        }
    }

    /* package */boolean isNetworkAvailable() {
        // Besides returning the state, this shows the banner when connected; when offline it
        // resets adStatus and calls retryOrFail(). Through loadAd() this repeats until the retry
        // count reaches 2 and failure is reported.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if( info != null && info.isConnected() ) {
            show();
            return true;
        } else {
            adStatus = 0;
            retryOrFail();
            return false;
        }
    }

    /**
     * Reads params only when the posted task runs; the url is decoded and opened through
     * ACTION_VIEW, and decoding or launch errors are only logged.
     */
    private void processMadOpenCommand() {
        Runnable openTask = new Runnable() {
            @Override
            public void run() {
                final String url = params.get("url");
                try {
                    Uri uri = Uri.parse(URLDecoder.decode(url, "utf-8"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch(UnsupportedEncodingException e) {
                    Log.i("MasAdView", "UnsupportedEncodingException:processMadOpenCommand");
                } catch(Exception e) {
                    Log.i("MasAdView", "UnExpectedException:processMadOpenCommand");
                }
            }
        };
        handler.post(openTask);
    }

    /**
     * Decodes the url parameter and starts MasVideoView with it under "movieUrl". videoPlaying is
     * set so that the later VISIBLE window change reports the end of playback. The method always
     * returns true, even when the launch fails and is only logged.
     */
    private Boolean processPlayVideoCommand() {
        Log.i("MasAdView", "Processing PlayVideo Command...");
        try {
            final String url = URLDecoder.decode(params.get("url"), "utf-8");
            Intent intent = new Intent(context, MasVideoView.class);
            intent.putExtra("movieUrl", url);
            if (listener != null) {
                listener.onVideoPlayerStart();
            }
            videoPlaying = true;
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("Error", "processPlayVideoCommand:"+e.toString());
        }
        return true;
    }

    /**
     * Only the "h" parameter is used. It is scaled by the screen's short side divided by 320; for
     * example, with a 1080x1920 screen and h=250, rate is 3.375 and the height becomes 843 pixels.
     * A missing h gives height 0, and a value that is not a number makes Float.valueOf throw
     * inside the posted task. After resizing, the task reports the new state and stops the page's
     * refresh.
     */
    private Boolean processResizeCommand() {
        Log.i("MasAdView", "Processing Resize Command...");
        Runnable resizeTask = new Runnable() {
            public void run() {
                float height = 0f;
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = entry.getKey();
                    if ("w".equals(key)) {
                        // not use
                    } else if ("h".equals(key)) {
                        height = Float.valueOf(params.get(key));
                    }
                }
                Resources resources = context.getResources();
                int screenWidth = resources.getDisplayMetrics().widthPixels;
                int screenHeight = resources.getDisplayMetrics().heightPixels;
                int screenSize = screenWidth > screenHeight ? screenHeight : screenWidth;
                float rate = screenSize/320.0f;
                int panelHeight = (int)(rate*height);
                webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, panelHeight));

                if(expanding) {
                    webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'expanded' } )");
                    expanding = false;
                } else {
                    webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'resized' } )");
                }
                webView.loadUrl("javascript:stopRequest()");
            }
        };
        handler.post(resizeTask);
        return true;
    }

    /**
     * Answers the page's ready command by firing its ready event on the UI thread.
     */
    private void processReadyCommand() {
        Runnable readyTask = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:mraidview.fireReadyEvent()");
            }
        };
        handler.post(readyTask);
    }

    /**
     * Marks the internal browser as open before the activity starts, and reports the 'expanded'
     * state to the page. A decode error leaves the state unchanged.
     */
    private void processExpandCommand() {
        Runnable expandTask = new Runnable() {
            @Override
            public void run() {
                Log.i("MasAdView", "Processing Expand Command...");
                try {
                    final String url = URLDecoder.decode(params.get("url"), "utf-8");
                    Intent intent = new Intent(context,	MasAdClickWebview.class);
                    intent.putExtra("url", url);
                    if (listener != null) {
                        listener.onInternalBrowserOpen();
                    }
                    internalBrowserOpened = true;
                    webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'expanded' } )");
                    context.startActivity(intent);
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        };
        handler.post(expandTask);
    }

    /**
     * Reports the 'default' state, shows the view and calls start(), which resets the retry count
     * and resumes or reloads the ad.
     */
    private void processShowCommand() {
        Runnable showTask = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'default' } )");
                show();
                start();
            }
        };
        handler.post(showTask);
    }

    /**
     * Reports the 'hidden' state, hides the view and calls stop(), which cancels the pending check
     * and the page refresh.
     */
    private void processHideCommand() {
        Runnable hideTask = new Runnable() {
            @Override
            public void run() {
                webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'hidden' } )");
                if (getVisibility()!=GONE){
                    setVisibility(GONE);
                }
                stop();
            }
        };
        handler.post(hideTask);
    }

    /**
     * Sets the height back to 50 units scaled by the short side divided by 320, not by display
     * density. For example, with a 1080x1920 screen, 3.375 x 50 = 168.75 gives 168 pixels, while
     * initViews() gives 150 pixels for 50 dp at density 3.0. The task then reports 'default' and
     * restarts requests.
     */
    private void processCloseCommand() {
        Runnable closeTask = new Runnable() {
            @Override
            public void run() {
                // 画面の短辺に合わせて高さを元に戻す
                Resources resources = context.getResources();
                int screenWidth = resources.getDisplayMetrics().widthPixels;
                int screenHeight = resources.getDisplayMetrics().heightPixels;
                int screenSize = screenWidth > screenHeight ? screenHeight : screenWidth;
                float rate = screenSize/320.0f;
                int panelHeight = (int)(rate*50.0f);
                webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, panelHeight));
                webView.loadUrl("javascript:mraidview.fireChangeEvent( { state: 'default' } )");
                webView.loadUrl("javascript:startRequest()");
            }
        };
        handler.post(closeTask);
    }

    /**
     * Decodes the URL, downloads it on the calling thread and decodes the bytes as a bitmap.
     * Returns null on an IOException, and when BitmapFactory cannot decode the data.
     */
    private static Bitmap downloadBitmap(String internetURL){
        try {
            URL url = new URL(URLDecoder.decode(internetURL, "utf-8"));
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();

            InputStream inputStream = httpURLConnection.getInputStream();

            Bitmap returnedBitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            httpURLConnection.disconnect();

            return returnedBitmap;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG to the root of external storage, named from the
     * current time as yyyyMMdd_HHmmss.jpg, then registers the file path in MediaStore so the
     * gallery lists it. Returns false for a null bitmap or when any step throws.
     */
    private boolean saveBitmap( final Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        boolean result = true;
        FileOutputStream fos = null;
        try {
            final File externalStorageDir = Environment.getExternalStorageDirectory();

            final Date date = new Date();
            final SimpleDateFormat outputFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
            // 画像ファイルの設定
            final File imgFile = new File(externalStorageDir, outputFormat.format(date) + ".jpg");
            // ファイル書き込み
            fos = new FileOutputStream(imgFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
            fos.close();
            ContentResolver cr = context.getContentResolver();
            // 画像ファイルとして設定
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // 設定したContentResolverを使って、インサート
            values.put( "_data", imgFile.getAbsolutePath());
            values.put( MediaStore.Images.Media.TITLE , imgFile.getName());
            values.put( MediaStore.Images.Media.DISPLAY_NAME, imgFile.getName());
            cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI , values);
        } catch(Exception e) {
            Log.e("Error", "saveBitmap:" + e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Keeps the ad cookies in a file on external storage. Reads and writes are guarded by a lock
     * file, and the data is kept only in KSL-encoded form: the plain file is deleted after every
     * access. kslError records the last failure; while it is set, writes are skipped and the "e"
     * request flag is left out.
     */
    public class MasAdExternalStorage {
        private String dataFile = "";
        private String lockFile = "";
        /**
         * The cookie names that are kept, each mapped to its lifetime in days when a new expiry is
         * made. 0 means no expires date, so the cookie lasts only for the session; for example,
         * mns_at gets an expiry 30 days from now.
         */
        private final Map<String, Integer> cookieDefaults = new HashMap<String, Integer>() {{
                put("MNS_u", 0);
                put("MNS_o", 0);
                put("kl_segs", 1);
                put("mns_at", 30);
                put("mns_at_q", 2);
                put("mns_at_o", 30);
                put("fq", 0);
        }};
        private boolean kslError = false;

        private MasAdExternalStorage() {
            // Both paths are built under a shared directory in external storage, so the same files
            // are read and written by every instance.
            this.dataFile = Environment.getExternalStorageDirectory().getPath() + "/com.zentemex.directory/zentemex.txt";
            this.lockFile = Environment.getExternalStorageDirectory().getPath() + "/com.zentemex.directory/lock.tmp";
        }

        /***** KSL暗号化ライブラリ使用用のバージョン *****/
        public boolean hasKSLException() {
            return kslError;
        }
        /***** KSL暗号化ライブラリ使用用のバージョン *****/

        public String readSDcard() {
            String result = "{}";
            /***** KSL暗号化ライブラリ使用用のバージョン *****/
            String fileString = "{}";
            boolean lockFlag = false;
            int limitCount = 5;
            File lockFileF = new File(lockFile);
            try {
                // createNewFile acts as the lock. The post-decrement check gives up after seven
                // attempts with six 100 ms sleeps in between. A lock file older than ten minutes
                // (600000 ms) is treated as left behind and deleted, so a later attempt can take
                // it.
                do {
                    lockFlag = lockFileF.createNewFile();
                    if (lockFlag == true) {
                        break;
                    } else {
                        if (limitCount-- < 0) {
                            break;
                        }
                        if (lockFileF.lastModified() < Calendar.getInstance().getTime().getTime() - 10*60*1000) {
                            lockFileF.delete();
                        }
                        Thread.sleep(100);
                    }
                } while(true);
                if (lockFlag == true) {
                    kslError = false;
                    fileString = decode();
                    if (fileString.length() > 0) {
                        result = fileString;
                    }
                } else {
                    kslError = true;
                    result = "{}";
                }
            } catch(KSLException e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "readSDcard:KSLException " + e.getMessage());
                if (e.getErrorCode() == 5) {
                    delete(encodeFileName(dataFile));
                }
                result = "{}";
            } catch(UnsatisfiedLinkError e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "readSDcard:KSLException " + e.getMessage());
                result = "{}";
            } catch(ExceptionInInitializerError e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "readSDcard:KSLException " + e.getMessage());
                result = "{}";
            } catch(Exception e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "readSDcard:UnexpectedException " + e.getClass() + ":" + e.getMessage());
                result = "{}";
            } finally {
                // Only the holder of the lock deletes it, and it also deletes the plain data file,
                // so after each access only the encoded copy stays on disk.
                if (lockFlag) {
                    lockFileF.delete();
                    delete(dataFile);
                }
            }
            /***** KSL暗号化ライブラリ使用用のバージョン *****/
            return result;
        }

        /**
         * Skips null data and does nothing while kslError is set, so one failure blocks writes
         * until a later readSDcard() succeeds. It takes the same lock as readSDcard(), writes the
         * plain JSON, encodes it into the .ksf file, and the finally block removes the plain file
         * and the lock. If the lock can't be taken, nothing is written and kslError stays
         * unchanged.
         */
        public void writeSDcard(final String dataString) {
            if (dataString == null) {
                return;
            }
            if (kslError) {
                return;
            }
            File dataFileF = new File(dataFile);
            File parentDir = dataFileF.getParentFile();
            // Creates only the last directory level, since external storage itself already exists.
            parentDir.mkdir();
            /***** KSL暗号化ライブラリ使用用のバージョン *****/
            boolean lockFlag = false;
            int limitCount = 5;
            File lockFileF = new File(lockFile);
            try {
                do {
                    lockFlag = lockFileF.createNewFile();
                    if (lockFlag == true) {
                        break;
                    } else {
                        if (limitCount-- < 0) {
                            break;
                        }
                        if (lockFileF.lastModified() < Calendar.getInstance().getTime().getTime() - 10*60*1000) {
                            lockFileF.delete();
                        }
                        Thread.sleep(100);
                    }
                }while(true);
                if (lockFlag == true) {
                    FileOutputStream fileOutputStream = new FileOutputStream(dataFileF, false);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
                    PrintWriter writer = new PrintWriter(outputStreamWriter);
                    writer.write(dataString);
                    writer.close();
                    outputStreamWriter.close();
                    fileOutputStream.close();
                    // encode() must run after the writer is closed, because it reads the plain
                    // file from disk; a false result is ignored here.
                    encode();
                } else {
                    return;
                }
            } catch(FileNotFoundException e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "writeSDcard:FileNotFoundException");
                return;
            } catch(UnsupportedEncodingException e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "writeSDcard:UnsupportedEncodingException");
                return;
            } catch(IOException e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "writeSDcard:IOException");
                return;
            } catch(KSLException e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "writeSDcard:KSLException " + e.getMessage());
            } catch(UnsatisfiedLinkError e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "writeSDcard:KSLException " + e.getMessage());
                return;
            } catch(ExceptionInInitializerError e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "writeSDcard:KSLException " + e.getMessage());
                return;
            } catch(Exception e) {
                kslError = true;
                Log.i("MasAdExternalStorage", "writeSDcard:UnexpectedException " + e.getClass() + ":" + e.getMessage());
                return;
            } finally {
                if (lockFlag) {
                    lockFileF.delete();
                    delete(dataFile);
                }
            }
        }

        /***** KSL暗号化ライブラリ使用用のバージョン *****/
        public String decode() {
            String enFileName = encodeFileName(dataFile);
            if (!isEncodedFile(enFileName)) {
                return null;
            }
            InputStream inStream = ksl().openFileReadOnly(enFileName);
            return isToStr(inStream);
        }

        /**
         * Reads with the platform default charset and joins the lines without their line breaks.
         * That keeps JSON intact but would merge multi-line text. The stream is always closed, and
         * a read error returns what was read so far.
         */
        public String isToStr(InputStream is) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            } catch (IOException e) {
                Log.i("MasAdExternalStorage", "isToStr:IOException");
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.i("MasAdExternalStorage", "isToStr:IOException");
                }
            }
            return sb.toString();
        }

        /**
         * Copies the plain data file into the .ksf file in 1024-byte chunks through a KSL output
         * stream. Returns false when the plain file is missing or a copy step fails.
         */
        public boolean encode() {
            String ofileName = encodeFileName(dataFile);
            FileInputStream inFile = null;
            try {
                inFile = new FileInputStream(dataFile);
            } catch(FileNotFoundException e) {
                Log.i("MasAdExternalStorage", "encode:FileNotFoundException");
                return false;
            }
            KSLOutputStream outStream = ksl().openFile(ofileName, 4, 0);
            try {
                int i = 0;
                byte[] buf = new byte[1024];
                while((i = inFile.read(buf)) > 0) {
                    outStream.write(buf, 0, i);
                }
                outStream.close();
                inFile.close();
            } catch (IOException e) {
                Log.i("MasAdExternalStorage", "encode:IOException");
                try {
                    inFile.close();
                    outStream.close();
                } catch (IOException closeError) {
                    Log.i("MasAdExternalStorage", "encode:IOException");
                }
                return false;
            }
            return true;
        }

        /**
         * A missing file counts as deleted and returns true; otherwise the result is that of
         * File.delete().
         */
        public boolean delete(String targetFile) {
            File file = new File(targetFile);
            if (file.exists()) {
                return file.delete();
            }
            return true;
        }

        /**
         * Checks for the encoded file, not the plain one, because the plain file is deleted after
         * every access.
         */
        public boolean isExists() {
            final File file = new File(encodeFileName(dataFile));
            return file.exists();
        }

        public KSL ksl() {
            return KSL.get(context);
        }

        public String encodeFileName(String fileName) {
            return fileName + ".ksf";
        }

        public boolean isEncodedFile(String file) {
            return file.endsWith(".ksf");
        }
        /***** KSL暗号化ライブラリ使用用のバージョン *****/

        public String[] separateValue(String cookie) {
            return separateValue(cookie, cookie);
        }

        public String[] separateValue(String cookie, String value) {
            String[] values = new String[2];
            if (cookie.contains("<,>")) {
                values = cookie.split("<,>", 2);
            } else {
                values[0] = value;
                values[1] = "";
            }
            return values;
        }

        /**
         * Merges the WebView cookies for adUrl with the saved file. For each kept name, the saved
         * value wins when one exists, and getValExp replaces it with the browser value and a new
         * expiry when its saved expiry has passed. The result is JSON such as
         * {"fq":"v<,>expires"}, or null when the WebView has no cookies or none of the kept names.
         */
        public String getCookie(String adUrl) {
            String cookie = CookieManager.getInstance().getCookie(adUrl);
            Map<String, String> returnCookies = new HashMap<String, String>();
            if (cookie != null) {
                try {
                    String sdCookie;
                    if (isExists()) {
                        sdCookie = readSDcard();
                    } else {
                        sdCookie = "{}";
                    }
                    JSONObject sdCookies = new JSONObject(sdCookie);
                    for (String cookieLine : cookie.split(";", -1)) {
                        // Splits at the first "=", so values that contain "=" stay whole.
                        String cookieLineSet[] = cookieLine.trim().split("=", 2);
                        if (cookieDefaults.containsKey(cookieLineSet[0])) {
                            String cookieValue;
                            if (!sdCookies.isNull(cookieLineSet[0])) {
                                cookieValue = sdCookies.getString(cookieLineSet[0]);
                            } else {
                                cookieValue = cookieLineSet[1];
                            }
                            // cookieLineSet[1] holds the browser's current value and is used when
                            // the saved expiry has passed, missing or unparseable.
                            String[] valueAndExpires = getValExp(cookieValue, cookieLineSet[1], cookieDefaults.get(cookieLineSet[0]));
                            returnCookies.put(cookieLineSet[0], valueAndExpires[0]+"<,>"+valueAndExpires[1]);
                        }
                    }
                } catch (JSONException e) {
                    Log.i("MasAdExternalStorage", "getCookie:JSONException");
                }
            }
            if (returnCookies.isEmpty()) {
                return null;
            }
            return new JSONObject(returnCookies).toString();
        }

        /**
         * Returns null both when no cookies are found and when the merged string fails to parse as
         * JSON.
         */
        public JSONObject getCookieJson(String adUrl) {
            String cookie = this.getCookie(adUrl);
            JSONObject cookieJson = null;
            try {
                cookieJson = cookie == null ? null : new JSONObject(cookie);
            } catch (JSONException e) {
                Log.i("MasAdExternalStorage", "getCookieJson:parseException");
            }
            return cookieJson;
        }

        /**
         * Takes the JSON made by getCookie() and sets each kept cookie on adUrl, with an expires
         * attribute only when an expiry string is present. It always adds isApp=on. The domain is
         * fixed unless adUrl contains a certain host. Bad JSON sets no cookies, but a sync still
         * runs.
         */
        public void setCookie(String adUrl, String cookies) {
            final CookieManager cookieManager = CookieManager.getInstance();
            String domain = ".medibaad.com";
            if (adUrl.contains("beta.api.ad.zentemex.jp")) {
                domain = "beta.api.ad.zentemex.jp";
            }
            try {
                JSONObject sdCookies = new JSONObject(cookies);
                for (Map.Entry<String, Integer> set:cookieDefaults.entrySet()) {
                    if (!sdCookies.isNull(set.getKey())) {
                        String[] valueAndExpires = separateValue(sdCookies.getString(set.getKey()));
                        cookieManager.setCookie(adUrl, set.getKey()+"="+valueAndExpires[0]+"; domain="+domain+"; path=/;"+(valueAndExpires[1].length() > 0 ? "expires="+valueAndExpires[1]+";" : ""));
                    }
                }
                cookieManager.setCookie(adUrl, "isApp=on; domain="+domain+"; path=/;");
            } catch (JSONException e) {
                Log.i("MasAdExternalStorage", "setCookie:JSONException");
            }
            CookieSyncManager.getInstance().sync();
        }

        /**
         * Keeps the stored value and its expiry while that expiry is still in the future.
         * Otherwise the value becomes nowValue and a new expiry is made from the name's lifetime
         * in days, or an empty string for a lifetime of 0. The date uses the GMT cookie format
         * with English day and month names.
         */
        public String[] getValExp(String cookieValue, String nowValue, int expire) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            String values[] = separateValue(cookieValue, nowValue);
            if (isExpired(values[1])) {
                values[0] = nowValue;
                Date date = getExpiresDate(expire);
                values[1] = (date != null ? sdf.format(date) : "");
            }
            return values;
        }

        /**
         * Returns null for 0, meaning no expiry; otherwise returns the current time moved forward
         * by expire calendar days.
         */
        public Date getExpiresDate(Integer expire){
            if (expire == 0) {
                return null;
            }
            Calendar now = Calendar.getInstance();
            now.add(Calendar.DATE, expire);
            return now.getTime();
        }

        /**
         * A null, empty or unparseable expiry, or one at or before the current time, counts as
         * expired. Only a parsed date in the future returns false.
         */
        public boolean isExpired(String expires) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            if (expires == null || expires.length() <= 0) {
                return true;
            }
            try {
                Date expire = sdf.parse(expires);
                if (expire.getTime() > new Date().getTime()) {
                    return false;
                }
            } catch (ParseException e) {
                Log.i("MasAdExternalStorage", "isExpired:ParseException");
            }
            return true;
        }
    }
}
