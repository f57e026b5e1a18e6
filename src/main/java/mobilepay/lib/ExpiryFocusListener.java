package mobilepay.lib;

import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

import payment.lib.model.Action;
import payment.lib.model.HttpAction;

/**
 * Checks the expiry date (MM/YY, not past) when the field loses focus, then the pattern the confirm
 * action gives for its parameter.
 */
class ExpiryFocusListener implements View.OnFocusChangeListener {
	private final CcbDialogBuilder builder;
	private final Pattern pattern;

	ExpiryFocusListener(CcbDialogBuilder builder, Action confirm, String param) {
		this.builder = builder;
		// Only an HttpAction carries params; another action, or no such param, leaves the pattern
		// null.
		Action.ActionParam actionParam = confirm instanceof HttpAction ? ((HttpAction) confirm).getParam(param) : null;
		this.pattern = actionParam == null ? null : actionParam.getPattern();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The pattern is checked only after the date itself passes, so one error at a time is
		// shown.
		if (!hasFocus && builder.validateExpiry((TextView) v, false))
			builder.validatePattern((TextView) v, pattern, false);
	}
}
