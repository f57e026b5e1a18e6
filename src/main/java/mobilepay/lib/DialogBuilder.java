package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import payment.lib.model.Action;

/**
 * A dialog the billing service asks the payment screen to show (a carrier billing form or a card
 * payment step). The screen creates it, prepares it each time it is shown and listens for its outcome:
 * complete (run an action with the dialog's input), success or failure.
 */
public abstract class DialogBuilder implements UrlListener {

	public interface CompleteListener {
		/**
		 * @param action the action to run with builder.getParams(); null for the action that asked for this dialog
		 */
		void onComplete(DialogBuilder builder, Action action);
	}

	public interface SuccessListener {
		void onSuccess(DialogBuilder builder);
	}

	public interface FailureListener {
		void onFailure(DialogBuilder builder);
	}

	private CompleteListener completeListener;
	private SuccessListener successListener;
	private FailureListener failureListener;

	private DialogFactory factory;
	private Dialog shown;

	/**
	 * Positive button: the input is complete; any other: the user backs out.
	 */
	protected DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Negative, neutral and cancel all end in fail(); only the positive button completes,
			// with the dialog's own action.
			if (which == DialogInterface.BUTTON_POSITIVE)
				complete(null);
			else
				fail();
		}
	};

	public abstract Dialog createDialog(Context context, DialogFactory factory);

	public void bindDialog(Context context, Dialog dialog, DialogFactory factory) {
	}

	public void onDialogShown(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Called each time the screen shows the dialog.
	 */
	public final void prepare(Context context, Dialog dialog, DialogFactory factory) {
		// Kept so that redisplay, inputText and setMessage work on the dialog shown now.
		this.factory = factory;
		this.shown = dialog;
		// bindDialog runs before onDialogShown, and both run on every show, not only the first.
		bindDialog(context, dialog, factory);
		onDialogShown(context, dialog, factory);
	}

	/**
	 * Replaces the shown dialog with one built for the builder's current state.
	 */
	protected final void redisplay() {
		Dialog old = shown;
		// Before the first prepare there is no dialog to replace, so nothing happens.
		if (old == null)
			return;
		Context context = old.getContext();
		// The new dialog is built with the old one's context and the last factory before the old
		// one is dismissed.
		Dialog dialog = createDialog(context, factory);
		old.dismiss();
		prepare(context, dialog, factory);
		dialog.show();
	}

	/**
	 * The text of the input with that id in the shown dialog, or null.
	 */
	protected final String inputText(int id) {
		// Null when no dialog is shown, the id is absent or the view is not a TextView.
		View view = shown == null ? null : shown.findViewById(id);
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	public abstract Bundle toBundle();

	public abstract Map getParams();

	public abstract void setIcon(int iconId);

	public void trackSuccess(String info) {
	}

	public void trackFailure(String reason) {
	}

	public void onValueChanged(String key, String value) {
		// Writes into getParams(), so that map must accept put.
		getParams().put(key, value);
	}

	public String getValue(String key) {
		Object value = getParams().get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Shows a message (or an error) in the dialog's message view, id 1, when the dialog has one.
	 */
	public void setMessage(String message) {
		// A null message leaves the current text as it is.
		View view = shown == null || message == null ? null : shown.findViewById(1);
		if (view instanceof TextView)
			((TextView) view).setText(message);
	}

	public void setError(String error) {
		setMessage(error);
	}

	/**
	 * Only one listener is kept: each add replaces the one before.
	 */
	public void addCompleteListener(CompleteListener listener) {
		completeListener = listener;
	}

	public void addSuccessListener(SuccessListener listener) {
		successListener = listener;
	}

	public void addFailureListener(FailureListener listener) {
		failureListener = listener;
	}

	protected void complete(Action action) {
		if (completeListener != null)
			completeListener.onComplete(this, action);
	}

	protected void succeed() {
		if (successListener != null)
			successListener.onSuccess(this);
	}

	protected void fail() {
		if (failureListener != null)
			failureListener.onFailure(this);
	}

	/**
	 * A "fortumo:" link in the dialog submits it.
	 */
	@Override
	public void onUrl(String url) {
		// The URL itself is not looked at; any link completes with the dialog's own action.
		complete(null);
	}
}
