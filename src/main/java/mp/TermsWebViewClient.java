/*
 * Each link tapped in the terms web view is handed to an ACTION_VIEW intent, and returning true
 * keeps the web view from loading it.
 */
package mp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mobilepay.lib.Log2;

/**
 * Links in the terms open in the browser, not in the dialog.
 */
class TermsWebViewClient extends WebViewClient {
	private final MpActivity activity;

	TermsWebViewClient(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			Log2.logger.warn("no browser for " + url);
		}
		return true;
	}
}
