/*
 * Shows the page given in the intent's url extra in a WebView that fills a title-less window, with
 * JavaScript enabled.
 */
package zentemex.ad.sdk.android.openx;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The internal browser: shows the page of the "url" extra, and the links that it follows, in a
 * full-window WebView.
 */
public class MasAdClickWebview extends Activity {

	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("url");

		// This must run before setContentView below, because Android throws once content has been
		// added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain client keeps the links that the page follows inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		webView.loadUrl(url);
	}
}
