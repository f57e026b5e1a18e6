/*
 * Routes WebView link loads. URLs starting with the handled scheme go to the owner's listener and
 * are consumed; all others, or any URL when no listener is set, load normally.
 */
package mobilepay.lib;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebPaneClient extends WebViewClient {
  final WebPane owner;

  WebPaneClient(WebPane owner) {
    this.owner = owner;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    Log2.Logger.debug("Url: " + url);
    if (!url.startsWith("fortumo:")) {
      return false;
    }

    if (owner.urlListener != null) {
      owner.urlListener.onUrl(url);
      return true;
    }

    return false;
  }
}
