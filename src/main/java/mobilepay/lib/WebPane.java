/*
 * A pane that shows HTML in a WebView, colored with the platform's primary dark-theme text color.
 * It passes link clicks to a WebPaneClient, which reports URLs of the handled scheme to
 * urlListener. It has no parameter or input, always validates and saves only its source through a
 * Bundle.
 */
package mobilepay.lib;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

public class WebPane  extends Pane {

	private String source;
	/**
	 * Package-private so that WebPaneClient reads it at each link; a listener set after createView
	 * is still used.
	 */
	UrlListener urlListener;
	
	public WebPane(String source) {
		this.source = source;
	}
	
	@Override public String getParam() { return null; }
	@Override public String getValue(View view) { return null; }
	@Override public boolean isRemembered() { return false; }
	@Override public boolean validate(View v) { return true; }
	
	@Override
	public View createView(Context ctx, DialogFactory factory) {
		
		WebView container = new WebView(ctx);
		
		container.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Transparent, so the background of the surrounding view shows through.
		container.setBackgroundColor(Color.TRANSPARENT);
	
		Resources resources = ctx.getResources();
		int color = resources.getColor(
			android.R.color.primary_text_dark
		);
		
		int red = Color.red(color);
		int green = Color.green(color);
        int blue = Color.blue(color);
		
		// Example: a color with components 255, 255 and 255 wraps the source in a font tag with
		// color rgb(255,255,255).
		String html = "<font color=\"rgb(" + red + "," + green + "," + blue + ")\">" + source + "</font>";
		container.loadDataWithBaseURL("", html, "text/html" ,"UTF-8", "");
		container.getSettings().setJavaScriptEnabled(true);
        container.setWebViewClient(new WebPaneClient(this));
        
		return container;
	}

	@Override
	public Bundle readInput(View v) {
		return toBundle();
	}

	@Override
	public Bundle toBundle() {
		Bundle out = new Bundle();
		out.putString("com.fortumo.android.key.SOURCE", source);
		return out;
	}
	
	public WebPane(Bundle savedState) {
		source = savedState.getString("com.fortumo.android.key.SOURCE");
	}
	
	
	public void setUrlListener(UrlListener urlListener) {
		this.urlListener = urlListener;
	}
}
