package zentemex.ad.sdk.android.openx;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MasAdViewTest {
    /**
     * Loaded ad urls are checked against this prefix, and test cookies are set on it for the view
     * to back up.
     */
    static final String AD_URL = "https://adc.medibaad.com/sadr/1.0/";

    Activity activity;
    MasAdView view;
    /**
     * One recorder serves every startAd call in a test, so callbacks from a replaced view land in
     * the same list.
     */
    final Recorder listener = new Recorder();

    @Before
    public void setUp() {
        // READ_PHONE_STATE is left out here; the carrier test grants and denies it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE, WRITE_EXTERNAL_STORAGE);
        // setup() takes the activity through create, start and resume, so the view is added to a
        // resumed activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Some tests, such as the internal browser test, never build a view, so this field can
        // still be null here.
        if (view != null) {
            view.stop(); // cancels the 5 s ad check
        }
    }

    /** The host's steps: create, setSid, setAdListener, add, start. */
    void startAd(String sid) {
        view = new MasAdView(activity);
        view.setSid(sid);
        view.setAdListener(listener);
        activity.setContentView(view);
        view.start();
    }

    String lastUrl() {
        // This is null until the view has loaded anything, which the no-sid and no-permission
        // checks rely on.
        return shadowOf(view.webView).getLastLoadedUrl();
    }

    MasAdView.AndroidBridge bridge() {
        // This is the object the view registered on its WebView under this name; calling it
        // directly plays the ad page's JavaScript.
        return (MasAdView.AndroidBridge) shadowOf(view.webView).getJavascriptInterface("medibaappsdk");
    }

    @Test
    public void loadsAndShowsBannerAd() throws Exception {
        startAd("sid123");
        String url = lastUrl();
        // The query starts right after the endpoint, so each parameter below is matched with a
        // leading ampersand, and a parameter placed first after the question mark would not match.
        assertTrue(url, url.startsWith(AD_URL + "?"));
        for (String p : new String[] {"auid=sid123", "sdk_type=1", "sdk_ver=2.0.7", "app_name=", "format=html",
                "is_first=true", "network_type=", "e=1"}) {
            assertTrue(p + " in " + url, url.contains("&" + p));
        }
        String[] names = {"MNS_u", "MNS_o", "kl_segs", "mns_at", "mns_at_q", "mns_at_o", "fq"};
        for (String name : names) {
            // The cookies are set after the request but before adFirstResult, so they are already
            // in CookieManager when the first result backs them up.
            CookieManager.getInstance().setCookie(AD_URL, name + "=v_" + name);
        }
        // The view is hidden first, so the VISIBLE check below shows that adFirstResult made it
        // visible.
        view.setVisibility(View.GONE);

        bridge().adFirstResult();
        // This runs whatever the bridge call queued on the main looper before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(List.of("onReceiveAd"), listener.calls);
        // The backup is a JSON object keyed by cookie name; each value is the cookie value, then
        // the separator <,>, then a stamp that the cookie backup test shows is an expiry.
        JSONObject backup = new JSONObject(MasAdView.externalStorage.readSDcard());
        for (String name : names) {
            assertTrue(name, backup.getString(name).startsWith("v_" + name + "<,>"));
        }
    }

    @Test
    public void loadsNothingWithoutSidOrInternetPermission() {
        // With a null sid nothing is loaded, so lastUrl stays null.
        startAd(null);
        assertNull(lastUrl());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(INTERNET);
        // The second view is built after INTERNET is denied, and it loads nothing even though it
        // has a sid.
        startAd("sid123");
        assertNull(lastUrl());
    }

    @Test
    public void failedAdIsRequestedAgainTwiceThenFails() {
        startAd("sid123");
        // The test calls this client's callbacks itself, as the WebView would.
        WebViewClient client = shadowOf(view.webView).getWebViewClient();
        // Three failures come in a row: each of the first two makes the view request the ad again,
        // and the third gives onFailedToReceiveAd and hides the view. Loading another url first
        // lets lastUrl show whether the failure led to a fresh ad request.
        for (int i = 0; i < 3; i++) {
            view.webView.loadUrl("http://example.com/404"); // under Robolectric, also the page's title
            if (i == 1) {
                // The second failure arrives as a finished page rather than an error, and with the
                // 404 page loaded it is still retried.
                client.onPageFinished(view.webView, AD_URL);
            } else {
                client.onReceivedError(view.webView, -2, "error", AD_URL);
            }
            // Trace: at i = 0 and i = 1, lastUrl is a fresh ad url and there is no callback; at i
            // = 2, the 404 url stays and onFailedToReceiveAd is recorded.
            assertEquals(i < 2, lastUrl().startsWith(AD_URL));
            assertEquals(i < 2 ? List.of() : List.of("onFailedToReceiveAd"), listener.calls);
        }
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void refreshResultsReachListener() throws Exception {
        startAd("sid123");
        // Only MNS_u is set before the results, so its backed-up value is uid1 followed by the
        // separator and an empty stamp: uid1<,>.
        CookieManager.getInstance().setCookie(AD_URL, "MNS_u=uid1");
        // A result of 1 reports a refreshed ad and 0 a failed refresh, and the listener gets them
        // in this order.
        bridge().adRefreshResult(1);
        bridge().adRefreshResult(0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("onReceiveRefreshedAd", "onFailedToReceiveRefreshedAd"), listener.calls);
        assertEquals("uid1<,>", new JSONObject(MasAdView.externalStorage.readSDcard()).getString("MNS_u"));
    }

    @Test
    public void pausesResumesAndReportsReturnFromBrowserAndVideo() throws Exception {
        startAd("sid123");
        bridge().adFirstResult();
        view.stop();
        assertEquals("javascript:stopRequest()", lastUrl());
        view.start();
        assertEquals("javascript:startRequest()", lastUrl());
        // Losing window focus stops the requests like stop does, but regaining it resumes them
        // with startRequestInterval instead of startRequest.
        view.onWindowFocusChanged(false);
        assertEquals("javascript:stopRequest()", lastUrl());
        view.onWindowFocusChanged(true);
        assertEquals("javascript:startRequestInterval()", lastUrl());

        // Opening the internal browser and the video player here is what makes the view report
        // onInternalBrowserClose and onVideoPlayerEnd when its window comes back.
        bridge().adClicked(1, "http://example.com/");
        bridge().processMadMraidCommand("mraid://playVideo?url=http://example.com/v.mp4");
        view.onWindowVisibilityChanged(View.GONE);
        assertEquals("javascript:stopRequest()", lastUrl());
        ShadowLooper.idleMainLooper();
        // This drops the open and start callbacks from the click and the video, so only the return
        // callbacks are compared.
        listener.calls.clear();
        view.onWindowVisibilityChanged(View.VISIBLE);
        assertEquals("javascript:startRequestInterval()", lastUrl());
        assertEquals(List.of("onInternalBrowserClose", "onVideoPlayerEnd"), listener.calls);

        // The WebView is read before destroy so that its shadow can still be checked afterwards.
        WebView webView = view.webView;
        view.destroy();
        // destroy sends stopRequest to the page before it destroys the WebView.
        assertEquals("javascript:stopRequest()", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void clickedAdOpensInternalBrowserOrViewIntent() throws Exception {
        startAd("sid123");
        // The bridge receives the target url encoded and decodes it, so the extra holds the plain
        // url with its query.
        bridge().adClicked(1, URLEncoder.encode("http://example.com/a?b=c", "UTF-8"));
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the intent off the queue, so each later call sees only
        // activities started after it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasAdClickWebview.class.getName(), started.getComponent().getClassName());
        assertEquals("http://example.com/a?b=c", started.getStringExtra("url"));
        assertEquals(List.of("onInternalBrowserOpen"), listener.calls);

        // Type 2 hands the url to the system as ACTION_VIEW data instead of opening the internal
        // browser.
        bridge().adClicked(2, URLEncoder.encode("http://example.com/x", "UTF-8"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/x", started.getDataString());

        // A string that is not a url starts nothing.
        bridge().adClicked(1, "not a url");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void adViewScale() {
        startAd("sid123");
        // On a 360 × 640 dp xhdpi screen, 1.125 is 360 dp over 320, and 2.0 is the xhdpi density.
        assertEquals("1,1.125,2.0", bridge().getAdViewScale());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-xhdpi")
    public void mraidCommands() throws Exception {
        startAd("sid123");
        MasAdView.AndroidBridge bridge = bridge();
        // This drains the work that start queued, so the one-task steps below run exactly the
        // tasks that the ready command queued.
        ShadowLooper.idleMainLooper();
        // The check below shows that the call from the bridge thread did not touch the WebView
        // there.
        onBridgeThread(() -> bridge.processMadMraidCommand("mraid://ready"));
        assertTrue("the WebView is called on the UI thread alone", lastUrl().startsWith(AD_URL));
        // The ready command queues two tasks: first the ready event, then nativeCallComplete.
        ShadowLooper.runMainLooperOneTask();
        assertEquals("javascript:mraidview.fireReadyEvent()", lastUrl());
        ShadowLooper.runMainLooperOneTask();
        assertEquals("javascript:mraidview.nativeCallComplete();", lastUrl());

        // the short side, 720 px, over 320: 2.25
        bridge.processMadMraidCommand("mraid://resize?w=320&h=100");
        ShadowLooper.idleMainLooper();
        // The height is 100 × 2.25 = 225 px.
        assertEquals(225, view.webView.getLayoutParams().height);
        bridge.processMadMraidCommand("mraid://close");
        ShadowLooper.runMainLooperOneTask();
        // close replaces the resized 225 px with 112 px and restarts the ad requests.
        assertEquals(112, view.webView.getLayoutParams().height);
        assertEquals("javascript:startRequest()", lastUrl());
        bridge.processMadMraidCommand("mraid://expand?h=200");
        ShadowLooper.idleMainLooper();
        // The height is 200 × 2.25 = 450 px.
        assertEquals(450, view.webView.getLayoutParams().height);
        // expand with a url opens that url in the internal browser instead of resizing.
        bridge.processMadMraidCommand("mraid://expand?url=" + URLEncoder.encode("http://example.com/e", "UTF-8"));
        ShadowLooper.idleMainLooper();
        assertEquals("http://example.com/e", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

        bridge.processMadMraidCommand("mraid://hide");
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, view.getVisibility());
        // hide both hides the view and sets stopped, and show below undoes both.
        assertTrue(view.stopped);
        bridge.processMadMraidCommand("mraid://show");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertFalse(view.stopped);

        bridge.processMadMraidCommand("mraid://open?url=" + URLEncoder.encode("http://example.com/o", "UTF-8"));
        ShadowLooper.idleMainLooper();
        // open hands the url to the system as a view intent's data, and then reports
        // nativeCallComplete.
        assertEquals("http://example.com/o", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("javascript:mraidview.nativeCallComplete();", lastUrl());
    }

    @Test
    public void playVideoStartsVideoPlayer() throws Exception {
        startAd("sid123");
        String movie = "http://example.com/v.mp4";
        // The movie url is sent encoded and reaches the player's movieUrl extra decoded.
        bridge().processMadMraidCommand("mraid://playVideo?url=" + URLEncoder.encode(movie, "UTF-8"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasVideoView.class.getName(), intent.getComponent().getClassName());
        assertEquals(movie, intent.getStringExtra("movieUrl"));
        assertEquals(List.of("onVideoPlayerStart"), listener.calls);

        // The player is built from the very intent the view started, as the system would build it.
        ActivityController<MasVideoView> player = Robolectric.buildActivity(MasVideoView.class, intent).setup();
        ViewGroup content = player.get().findViewById(android.R.id.content);
        // This path through three nested ViewGroups follows the layout MasVideoView builds, so a
        // change to that layout breaks the lookup.
        VideoView video = (VideoView) ((ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getChildAt(0);
        assertEquals(movie, shadowOf(video).getVideoURIString());
        // The player starts the video at once and places it 50 px below the top of its parent.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(50, ((LinearLayout.LayoutParams) video.getLayoutParams()).topMargin);
        // Pausing the player finishes it.
        player.pause();
        assertTrue(player.get().isFinishing());
    }

    @Test
    public void storePictureSavesDownloadedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 × 4 PNG gives the server a real image to return.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back below to build the url.
        HttpServer server = serve(0, exchange -> reply(exchange, 200, png.toByteArray()));
        try {
            startAd("sid123");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.png";
            MasAdView.AndroidBridge bridge = bridge();
            // The server is stopped before the main looper runs, so the download has to be
            // complete when this bridge call returns.
            onBridgeThread(() -> bridge.processMadMraidCommand("mraid://storePicture?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8)));
        } finally {
            server.stop(0);
        }
        ShadowLooper.idleMainLooper();
        // The saved file sits in external storage and is named with eight digits, an underscore
        // and six digits, followed by .jpg.
        File[] saved = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        // An alert dialog is left showing after the save.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void dspUidSyncSendsSspUidOnlyWithCookie() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = serve(0, exchange -> {
            // Each request is recorded as its query, a space, and its User-Agent header.
            requests.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            reply(exchange, 200, new byte[0]);
        });
        try {
            startAd("sid123");
            String regist = "http://127.0.0.1:" + server.getAddress().getPort() + "/regist";
            // With no MNS_u cookie yet, nothing is sent.
            bridge().dspUidSync("a0", "dsp1", "http://example.com/publish", regist);
            CookieManager.getInstance().setCookie(AD_URL, "MNS_u=uid1");
            CookieManager.getInstance().setCookie(AD_URL, "MNS_o=on");
            // With MNS_u set and MNS_o on, nothing is sent either.
            bridge().dspUidSync("a0", "dsp1", "http://example.com/publish", regist);
            CookieManager.getInstance().setCookie(AD_URL, "MNS_o=off");
            // With an empty app id, nothing is sent.
            bridge().dspUidSync("", "dsp1", "http://example.com/publish", regist);
            MasAdView.AndroidBridge bridge = bridge();
            // Only this fourth call, made from a bridge thread with MNS_u set, MNS_o off and app
            // id a1, leads to a request.
            onBridgeThread(() -> bridge.dspUidSync("a1", "dsp1", "http://example.com/publish", regist));

            String userAgent = view.webView.getSettings().getUserAgentString();
            // The request is made on another thread, so the test waits up to 5 s for it. Its query
            // lists app_id, dsp_uid and ssp_uid in that order, and it carries the WebView's user
            // agent.
            assertEquals("app_id=a1&dsp_uid=dsp1&ssp_uid=uid1 " + userAgent, requests.poll(5, TimeUnit.SECONDS));
            // This short wait must time out, which shows that none of the earlier calls sent a
            // request.
            assertNull(requests.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void carrierBySimOperatorOrCarrierApi() throws Exception {
        // With READ_PHONE_STATE granted, the carrier checks read the SIM operator name set below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperatorName("KDDI");
        view = new MasAdView(activity);
        assertTrue(view.isKddi());
        assertFalse(view.isDocomo());

        // Without the permission, isSoftbank asks a server instead, and gives false while nothing
        // is listening.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(READ_PHONE_STATE);
        view = new MasAdView(activity);
        assertFalse(view.isSoftbank()); // no server: false
        // adc.medibaad.com is 127.0.0.1 through the test hosts file
        HttpServer server = serve(80, exchange -> reply(exchange, 200,
                (exchange.getRequestURI().getPath().equals("/issb/1.0/") ? "OK" : "NG").getBytes(StandardCharsets.UTF_8)));
        try {
            // The server answers OK only on the /issb/1.0/ path, and it is bound to port 80, the
            // port the check connects to.
            assertTrue(view.isSoftbank());
            // Without the permission, the SIM operator name set earlier no longer makes isKddi
            // true.
            assertFalse(view.isKddi());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void onlyPrivacyPolicyLinkOpensInternalBrowser() {
        startAd("sid123");
        WebViewClient client = shadowOf(view.webView).getWebViewClient();
        // A link other than the privacy page is still taken over (the call returns true), yet
        // nothing is started and no listener is called.
        assertTrue(client.shouldOverrideUrlLoading(view.webView, "http://example.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(listener.calls.isEmpty());

        String privacy = "http://medibaad.com/sp/privacy/index.html";
        // The privacy page link is taken over as well, but it opens in the internal browser and
        // calls onInternalBrowserOpen.
        assertTrue(client.shouldOverrideUrlLoading(view.webView, privacy));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MasAdClickWebview.class.getName(), started.getComponent().getClassName());
        assertEquals(privacy, started.getStringExtra("url"));
        assertEquals(List.of("onInternalBrowserOpen"), listener.calls);
    }

    @Test
    public void cookieBackupIsEncryptedAndRestored() throws Exception {
        startAd("sid123");
        MasAdView.MasAdExternalStorage storage = MasAdView.externalStorage;
        File dir = new File(Environment.getExternalStorageDirectory(), "com.zentemex.directory");
        String json = "{\"MNS_u\":\"uid1<,>\",\"kl_segs\":\"s1<,>Tue, 01-Jan-2999 00:00:00 +0000\"}";
        storage.writeSDcard(json);
        // writeSDcard leaves exactly one file in this directory.
        assertArrayEquals(new String[] {"zentemex.txt.ksf"}, dir.list());
        File ksf = new File(dir, "zentemex.txt.ksf");
        // The file is read as ISO-8859-1 so that every byte maps to one char, and the plain uid
        // must not appear in it.
        assertFalse(new String(Files.readAllBytes(ksf.toPath()), StandardCharsets.ISO_8859_1).contains("uid1"));
        assertEquals(json, storage.readSDcard());

        view.stop();
        // Restarting the view restores the backed-up cookies into CookieManager.
        view.start();
        String cookies = CookieManager.getInstance().getCookie(AD_URL);
        assertTrue(cookies, cookies.contains("MNS_u=uid1") && cookies.contains("kl_segs=s1"));

        // an unexpired backed-up value wins over the live one; a new one is stamped with its expiry
        CookieManager.getInstance().setCookie(AD_URL, "kl_segs=s2");
        CookieManager.getInstance().setCookie(AD_URL, "mns_at=live");
        // getCookie merges the live cookies with the backup into one JSON string.
        JSONObject merged = new JSONObject(storage.getCookie(AD_URL));
        assertEquals("s1<,>Tue, 01-Jan-2999 00:00:00 +0000", merged.getString("kl_segs"));
        String[] mnsAt = merged.getString("mns_at").split("<,>");
        assertEquals("live", mnsAt[0]);
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss Z", Locale.US);
        // The expiry minus now, divided by 86,400,000 ms per day, rounds to 30 days. Locale.US
        // lets the English day and month names parse.
        assertEquals(30, Math.round((format.parse(mnsAt[1]).getTime() - System.currentTimeMillis()) / 86_400_000.0));

        Files.write(ksf.toPath(), "not encrypted".getBytes(StandardCharsets.UTF_8));
        // A file that fails to decrypt reads as {} and is deleted.
        assertEquals("{}", storage.readSDcard());
        assertFalse(ksf.exists());
    }

    @Test
    public void internalBrowserShowsPage() {
        Intent intent = new Intent(activity, MasAdClickWebview.class).putExtra("url", "http://example.com/p");
        MasAdClickWebview browser = Robolectric.buildActivity(MasAdClickWebview.class, intent).setup().get();
        // webView is the browser activity's package-visible field.
        assertEquals("http://example.com/p", shadowOf(browser.webView).getLastLoadedUrl());
    }

    /** Calls the bridge on a thread of its own, as the WebView does, and rethrows what it threw. */
    static void onBridgeThread(Runnable call) throws Exception {
        // FutureTask wraps the Runnable, so get rethrows its exception wrapped in an
        // ExecutionException.
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Thread(task).start();
        // This blocks until the call ends, so the test resumes only after it.
        task.get();
    }

    static HttpServer serve(int port, HttpHandler handler) throws IOException {
        // The server binds to loopback only, and a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A body length of 0, as in the empty reply, makes HttpServer use chunked encoding, and
        // closing the exchange ends the body either way.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * The recorder keeps each callback's name in call order, so tests compare whole lists, which
     * also shows that no other callback came.
     */
    static class Recorder extends MasAdListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onReceiveAd() { calls.add("onReceiveAd"); }
        @Override public void onFailedToReceiveAd() { calls.add("onFailedToReceiveAd"); }
        @Override public void onReceiveRefreshedAd() { calls.add("onReceiveRefreshedAd"); }
        @Override public void onFailedToReceiveRefreshedAd() { calls.add("onFailedToReceiveRefreshedAd"); }
        @Override public void onInternalBrowserOpen() { calls.add("onInternalBrowserOpen"); }
        @Override public void onInternalBrowserClose() { calls.add("onInternalBrowserClose"); }
        @Override public void onVideoPlayerStart() { calls.add("onVideoPlayerStart"); }
        @Override public void onVideoPlayerEnd() { calls.add("onVideoPlayerEnd"); }
    }
}
