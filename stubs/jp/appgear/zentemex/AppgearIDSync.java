/*
 * Stand-in for the AppgearIDSync ID-sync client, which no registry serves: it holds only what
 * MasAdView's dspUidSync calls, and sends the DSP and SSP user ids to the regist url in one
 * HTTP GET, off the calling thread.
 */
package jp.appgear.zentemex;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AppgearIDSync {
    private final Parameters parameters;

    public AppgearIDSync(Parameters parameters) {
        this.parameters = parameters;
    }

    public void syncDspUid() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    String url = parameters.registUrl + (parameters.registUrl.contains("?") ? "&" : "?")
                            + "app_id=" + URLEncoder.encode(parameters.appId, "UTF-8")
                            + "&dsp_uid=" + URLEncoder.encode(parameters.dspUid, "UTF-8")
                            + "&ssp_uid=" + URLEncoder.encode(parameters.sspUid, "UTF-8");
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestProperty("User-Agent", parameters.userAgent);
                    Log.i("AppgearIDSync", "syncDspUid: " + connection.getResponseCode());
                } catch (IOException e) {
                    Log.i("AppgearIDSync", "syncDspUid failed: " + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    public static class Parameters {
        private final String appId;
        private final String userAgent;
        private String registUrl;
        private String dspUid;
        private String sspUid;

        public Parameters(Context context, String appId, String userAgent) {
            this.appId = appId;
            this.userAgent = userAgent;
        }

        public void setPublishUrl(String publishUrl) {
            // not used: this stand-in sends to the regist url only
        }

        public void setRegistUrl(String registUrl) {
            this.registUrl = registUrl;
        }

        public void setDspUid(String dspUid) {
            this.dspUid = dspUid;
        }

        public void setSspUid(String sspUid) {
            this.sspUid = sspUid;
        }
    }
}
