/*
 * A pane that only shows HTML text, rendered through Html.fromHtml into a text view from the
 * factory. It has no parameter or input and always validates.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class HtmlPane extends Pane {
	
	public final String text;
	
	protected HtmlPane(String text) {
		this.text = text;
	}
	
	/**
	 * Reads the key that toBundle writes, so a saved pane restores the same text.
	 */
	protected HtmlPane(Bundle savedState) {
		text = savedState.getString("com.fortumo.android.key.TEXT");
	}
	
	@Override public String getParam() { return null; }
	@Override public String getValue(View view) { return null; }
	@Override public boolean isRemembered() { return false; }
	@Override public boolean validate(View v) { return true; }
	
	@Override
	public View createView(Context ctx, DialogFactory factory) {
		TextView text = factory.createTextView();
		text.setText(Html.fromHtml(this.text));
		return text;
	}

	@Override
	public Bundle readInput(View v) {
		// With no input to read, this just saves the text again.
		return toBundle();
	}

	@Override
	public Bundle toBundle() {
		Bundle out = new Bundle();
		out.putString("com.fortumo.android.key.TEXT", text);
		return out;
	}
}
