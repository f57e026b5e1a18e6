/*
 * Handles footer clicks: the view with id 1014 opens the builder's footerUrl in a viewer app, and
 * any other click records a help view, sets the builder to state 7 and redraws it.
 */
package mobilepay.lib;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Card dialogs' footer: the link (1014) opens the provider's page, help (11) shows the legal text.
 */
class HelpClickListener implements View.OnClickListener {
	private final CcbDialogBuilder builder;

	HelpClickListener(CcbDialogBuilder builder) {
		this.builder = builder;
	}

	@Override
	public void onClick(View v) {
		// When footerUrl is null, a 1014 click falls through to the help branch.
		if (v.getId() == 1014 && builder.footerUrl != null) {
			try {
				v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(builder.footerUrl)));
			} catch (ActivityNotFoundException e) {
				Log2.Logger.warn("no browser for " + builder.footerUrl);
			}
			return;
		}
		builder.trackView("Help clicked");
		builder.state = 7;
		builder.redisplay();
	}
}
