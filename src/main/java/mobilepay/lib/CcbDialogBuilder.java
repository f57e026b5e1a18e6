/*
 * Builds and tracks a multi-screen card payment dialog flow on Android: choosing a saved card,
 * adding a card with optional billing address, verifying the CVV, logging in, confirming the
 * password, recovering the password, creating an account, an options list, a success screen and a
 * legal-text screen. createDialog picks the screen from the "__success__" param, then the integer
 * state, then the dialog name, and onDialogShown uses the same order to report the matching view
 * to Analytics. The fields name, state, params, actions, displayedView, pendingView, icon and the
 * footer strings round-trip through toBundle and the Bundle constructor so the flow can be rebuilt
 * later. The validate methods and onValueChanged work on the widgets that addCardDialog creates,
 * finding them by the shared view ids.
 */
package mobilepay.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import mp.Analytics;
import payment.lib.model.Action;
import payment.lib.model.ActionFactory;
import payment.lib.model.HttpAction;
import payment.lib.model.ServiceConfig;

public class CcbDialogBuilder extends DialogBuilder
{
	/**
	 * Labels for the view modes, indexed by state in logEvent; index 0 is never read there because
	 * logEvent requires state > 0, so states 1 to 7 map to "login" through "footer_view".
	 */
	private static final String views[] = new String[] {
		"main",
		"login",
		"password_confirm",
		"password_forgot",
		"options",
		"card_confirm",
		"create_account",
		"footer_view"
	};

	/**
	 * Bundle keys read by the Bundle constructor and written by toBundle; both sides must use the
	 * same key for each field or a restored builder gets defaults.
	 */
	public static final String KEY_ATYPE = "com.fortumo.android.key.ATYPE";
	public static final String KEY_NAME = "com.fortumo.android.key.NAME";
	public static final String KEY_DISPLAYED = "com.fortumo.android.key.DISPLAYED";
	public static final String KEY_PENDING = "com.fortumo.android.key.PENDING";
	public static final String KEY_STATE = "com.fortumo.android.key.STATE";
	public static final String KEY_ICON = "com.fortumo.android.key.ICON";
	public static final String KEY_FOOTER_TEXT = "com.fortumo.android.key.FOOTER_TEXT";
	public static final String KEY_FOOTER_URL = "com.fortumo.android.key.FOOTER_URL";
	public static final String KEY_FOOTER_HTML = "com.fortumo.android.key.FOOTER_HTML";
	public static final String KEY_PARAMS = "com.fortumo.android.key.PARAMS";
	public static final String KEY_ACTION_COUNT = "com.fortumo.android.key.ACTION_COUNT";
	/**
	 * Prefix for per-action keys: the action at position i is stored under this prefix plus i, for
	 * i from 0 to the ACTION_COUNT value minus one.
	 */
	public static final String KEY_ACTION_ = "com.fortumo.android.key.ACTION_";

	/**
	 * Button view ids; BUTTON_BUY also serves as the layout anchor that the footer and other
	 * widgets are placed below or beside.
	 */
	private static final int BUTTON_BUY = 4;
	private static final int BUTTON_CANCEL = 5;
	private static final int BUTTON_LOGIN = 6;
	private static final int BUTTON_SELECT_CARD = 7;

	/**
	 * View ids used by RelativeLayout rules and by findViewById in onValueChanged; every id placed
	 * in one dialog must be distinct so the BELOW and LEFT_OF rules resolve to the right widget.
	 */
	private static final int ID_FOOTER = 101;
	private static final int ID_HELP = 11;
	private static final int ID_PAYMENT_MESSAGE = 1;
	private static final int ID_PAYMENT_TITLE = 8;
	private static final int ID_PAYMENT_ITEM_ICON = 10;
	private static final int ID_CARD_NAME = 1001;
	private static final int ID_CARD_NUMBER = 1002;
	private static final int ID_CARD_EXPIRES = 1003;
	private static final int ID_CARD_CVV = 1004;
	private static final int ID_CARD_STATE = 1005;
	private static final int ID_CARD_CITY = 1006;
	private static final int ID_CARD_ZIP = 1007;
	private static final int ID_CARD_ADDRESS = 1008;
	private static final int ID_CARD_LOGO = 1009;
	private static final int ID_POWERED_LOGO = 1013;
	private static final int ID_FOOTER_TEXT = 1014;
	private static final int ID_TITLE = 1000;
	private static final int ID_EMAIL = 1010;
	private static final int ID_PASSWORD = 1011;
	private static final int ID_PASSWORD_2 = 1012;

	/**
	 * Focus listener that checks an EditText against the regular expression of the first named
	 * parameter that the action defines, once the field loses focus.
	 */
	class PatternFocusListener implements View.OnFocusChangeListener
	{
		/**
		 * Stays null when no action or none of the named params is found, which turns the focus
		 * check into a no-op.
		 */
		private Pattern pattern = null;

		public PatternFocusListener(Action action, String param)
		{
			this(action, new String[] {param});
		}

		/**
		 * Parameter names are tried in order and the first one present wins; for the ZIP field,
		 * "card_holder_zip" is checked before "card_holder_zip_numeric".
		 */
		public PatternFocusListener(Action action, String params[])
		{
			// A null action, null array or empty array leaves pattern null, so the listener never
			// validates.
			if(action == null || params == null || params.length <= 0)
				return;

			for(String param: params)
			{
				// A non-null action must be an HttpAction here, or the cast throws
				// ClassCastException.
				Action.ActionParam actionParam = ((HttpAction)action).getParam(param);

				if(actionParam == null)
					continue;
				pattern = actionParam.getPattern();
				break;
			}
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Only validates on focus loss, passing showError false so the error text is set
			// without pulling focus back to the field.
			if(hasFocus == false && pattern != null)
				CcbDialogBuilder.this.validatePattern((EditText)v, pattern, false);
		}
	}

    /**
     * Shared click listeners, each bound to this builder; the same instance is reused on every
     * button of a screen that wants that behavior.
     */
    protected View.OnClickListener helpListener = new HelpClickListener(CcbDialogBuilder.this);
    protected View.OnClickListener cvvListener = new CvvClickListener(CcbDialogBuilder.this);
	protected View.OnClickListener actionListener = new ActionClickListener(CcbDialogBuilder.this);
	protected View.OnClickListener confirmListener = new ConfirmClickListener(CcbDialogBuilder.this);
	protected View.OnClickListener acceptListener = new AcceptClickListener(CcbDialogBuilder.this);

	/**
	 * Dialog name, compared in createDialog and onDialogShown when state is 0 to choose the card,
	 * add-card or CVV screen.
	 */
	String name;
	/**
	 * Last view label sent to Analytics by showView; it is saved in the Bundle, so a rebuilt
	 * dialog does not resend the same view.
	 */
	private String displayedView = null;
	/**
	 * View label consulted by trackSuccess and trackFailure to choose an event name; both methods
	 * clear it once read.
	 */
	String pendingView = null;
	/**
	 * Most recent dialog from createDialog; onValueChanged uses it to find widgets by id.
	 */
	Dialog dialog = null;
	/**
	 * Values shown in the screens and the "__success__" marker; both constructors leave it
	 * non-null.
	 */
	HashMap params;

    /**
     * Drawable resource id for the item image; -1 means use the bundled "cart" drawable instead.
     */
    private int icon = -1;
	/**
	 * Selects the screen: 0 means choose by name, and 1 to 7 map to login, alternate password
	 * confirm, recover, options, password confirm, create account and back screens.
	 */
	int state = 0;
	/**
	 * Actions keyed by Action.getName(); stays null when there are none, so getAction checks for
	 * null.
	 */
	private Map actions;

	private String footerText = null;
	String footerUrl = null;
	String footerHtml = null;

	/**
	 * Restores a builder from a Bundle written by toBundle; missing keys give null strings, icon
	 * -1 and state 0.
	 */
	public CcbDialogBuilder(Context ctx, ServiceConfig config, Bundle data)
	{
		name = data.getString(KEY_NAME);
		displayedView = data.getString(KEY_DISPLAYED);
		pendingView = data.getString(KEY_PENDING);
        icon = data.getInt(KEY_ICON, -1);
		state = data.getInt(KEY_STATE, 0);
        actions = null;
		params = (HashMap)data.getSerializable(KEY_PARAMS);
		footerText = data.getString(KEY_FOOTER_TEXT);
		footerUrl = data.getString(KEY_FOOTER_URL);
		footerHtml = data.getString(KEY_FOOTER_HTML);

		// A Bundle without params still yields an empty map, so later params.get calls have a map
		// to read.
		if(params == null)
			params = new HashMap();

        // Rebuilds each action from its indexed sub-bundle; if two actions share a name, the later
        // one replaces the earlier in the map.
        int actionCount = data.getInt(KEY_ACTION_COUNT, 0);
		for(int i = 0 ; i < actionCount ; i++)
		{
			// A null from ActionFactory is logged and skipped, so the restored map can hold fewer
			// entries than actionCount.
			Action action = ActionFactory.create(ctx, config, data.getBundle(KEY_ACTION_ + i));
			if(action != null)
			{
				if(actions == null)
					actions = new HashMap();
				actions.put(action.getName(), action);
			}
			else
				Log2.logger.error("Trying to deserialize CCB builder action but it is null");
		}
	}

	/**
	 * Builds a fresh builder from service config; footer link text, URL and legal text come from
	 * config, and state starts at 0.
	 */
	public CcbDialogBuilder(ServiceConfig config, String name, Map params, Map actions)
	{
		this.name = name;
		this.actions = actions;
		this.params = new HashMap();
		this.footerText = config.getFooterLinkText();
		this.footerUrl = config.getFooterLinkUrl();
		this.footerHtml = config.getEnglishLegal();

		// Copies the entries into a new HashMap so later puts such as "__success__" land in this
		// builder's map and not in the caller's; the values themselves are shared.
		if(params != null)
		{
			for(Map.Entry<Object, Object> entry : ((Map<Object, Object>)params).entrySet())
				this.params.put(entry.getKey(), entry.getValue());
		}
	}

    @Override
    public void setIcon(int icon)
    {
        this.icon = icon;
    }

    /**
     * Builds the dialog for the current screen and stores it in the dialog field for
     * onValueChanged.
     */
    @Override
	public Dialog createDialog(Context ctx, DialogFactory factory)
	{
		// Cleared first so a failed lookup below falls through to the unknown-dialog text rather
		// than keeping an earlier dialog.
		dialog = null;

		// A non-null "__success__" value overrides name and state; its String value becomes the
		// success message.
		if(params != null && params.get("__success__") != null)
			dialog = successDialog(ctx, factory, (String)params.get("__success__"));
		else if(state == 0)
		{
			// With state 0, the names "select_existing_card" and "setup_account" share one screen;
			// any other unmatched name leaves dialog null.
			if(name.equals("select_existing_card") || name.equals("setup_account"))
				dialog = selectCardDialog(ctx, factory);
			else if(name.equals("add_credit_card"))
				dialog = addCardDialog(ctx, factory);
			else if(name.equals("verify_cvv"))
				dialog = cvvDialog(ctx, factory);
		}
		else if(state == 1)
			dialog = loginDialog(ctx, factory);
		else if(state == 2)
			dialog = passwordConfirmAltDialog(ctx, factory);
		else if(state == 3)
			dialog = recoverPasswordDialog(ctx, factory);
		else if(state == 4)
			dialog = optionsDialog(ctx, factory);
		else if(state == 5)
			dialog = passwordConfirmDialog(ctx, factory);
		else if(state == 6)
			dialog = createAccountDialog(ctx, factory);
		else if(state == 7)
			dialog = backDialog(ctx, factory);

		// Unmatched combinations, for example state 0 with an unmatched name or state 8, log a
		// warning and show a text dialog naming the name and state.
		if(dialog == null)
		{
			Log2.logger.warn("CcbActionDialogBuilder.createDialog() : dialog's name '" + name + "'/" + Integer.toString(state) + " isn't found");
			dialog = factory.buildText("Unknown dialog: " + name + "/" + Integer.toString(state), new UnknownDialogListener(CcbDialogBuilder.this));
		}

		// Every returned dialog gets the same cancel listener, including the fallback text dialog.
		if(dialog != null)
			dialog.setOnCancelListener(new CardDialogCancelListener(CcbDialogBuilder.this));

		return dialog;
	}

	/**
	 * Maps the pending view label to a success event; for example, "Login view displayed" sends
	 * "Login successful" with accountId under the "reason" key.
	 */
	@Override
	public void trackSuccess(String accountId)
	{
        String event = null;
		if(pendingView != null)
		{
			if(pendingView.equals("Payment cvv displayed"))
				event = "Payment cvv successful";
			else if(pendingView.equals("Create new Account displayed"))
				event = "New account created";
			else if(pendingView.equals("Forgot view displayed"))
				event = "Forgot successful";
			else if(pendingView.equals("Payment confirmation displayed"))
				event = "Payment confirmation accepted";
			else if(pendingView.equals("Login view displayed"))
				event = "Login successful";
			else if(pendingView.equals("Add card displayed"))
				event = "Add card completed";
			// Cleared even when no label matched, so each pending view yields at most one success
			// or failure event.
			pendingView = null;
		}
		// A null or unmatched pendingView sends nothing.
		if(event != null)
		{
			final HashMap<String, String> params = new HashMap<String, String>();
			if(accountId != null)
				params.put("reason", accountId);
            Analytics.send(event, params);
		}
	}

	/**
	 * Mirror of trackSuccess with failure names; "Payment confirmation displayed" becomes "Payment
	 * confirmation declined", and the reason string is attached when non-null.
	 */
	@Override
	public void trackFailure(String failureReason)
	{
        String event = null;
		if(pendingView != null)
		{
			if(pendingView.equals("Payment cvv displayed"))
				event = "Payment cvv failed";
			else if(pendingView.equals("Create new Account displayed"))
				event = "New account failed";
			else if(pendingView.equals("Forgot view displayed"))
				event = "Forgot failed";
			else if(pendingView.equals("Payment confirmation displayed"))
				event = "Payment confirmation declined";
			else if(pendingView.equals("Login view displayed"))
				event = "Login failed";
			else if(pendingView.equals("Add card displayed"))
				event = "Add card declined";
			// Cleared here too, so a failure after a success for the same view sends nothing.
			pendingView = null;
		}
		if(event != null)
		{
			final HashMap<String, String> params = new HashMap<String, String>();
			if(failureReason != null)
				params.put("reason", failureReason);
            Analytics.send(event, params);
		}
	}

	/**
	 * Follows the same branch order as createDialog so the reported view matches the dialog built;
	 * state 4 and state 7 report no view.
	 */
	@Override
	public void onDialogShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
		// The success screen takes precedence over state, as in createDialog.
		if(params != null && params.get("__success__") != null)
		{
			showView("Payment successful displayed");
			onPaymentSuccessShown(ctx, dialog, factory);
		}
		else if(state == 0)
		{
			if(name.equals("select_existing_card") || name.equals("setup_account"))
			{
				showView("Payment dialog displayed");
				onPaymentShown(ctx, dialog, factory);
			}
			else if(name.equals("add_credit_card"))
			{
				showView("Add card displayed");
				onAddCardShown(ctx, dialog, factory);
			}
			else if(name.equals("verify_cvv"))
			{
				showView("Payment cvv displayed");
				onPaymentCvvShown(ctx, dialog, factory);
			}
		}
		else if(state == 1)
		{
			showView("Login view displayed");
			onLoginShown(ctx, dialog, factory);
		}
		else if(state == 2)
		{
			showView("Login view displayed");
			onPasswordConfirmAltShown(ctx, dialog, factory);
		}
		else if(state == 3)
		{
			showView("Forgot view displayed");
			onForgotShown(ctx, dialog, factory);
		}
		else if(state == 4)
			onOptionsShown(ctx, dialog, factory);
		else if(state == 5)
		{
			showView("Login view displayed");
			onPasswordConfirmShown(ctx, dialog, factory);
		}
		else if(state == 6)
		{
			showView("Create new Account displayed");
			onNewAccountShown(ctx, dialog, factory);
		}
		else if(state == 7)
			onFooterViewShown(ctx, dialog, factory);
	}

	/**
	 * Builds the add-card form: title, card name, number, expiry and CVV stacked with BELOW rules,
	 * then a row with the state button and ZIP, then city, address, buttons, an optional bank logo
	 * and the footer.
	 */
	private Dialog addCardDialog(Context ctx, DialogFactory factory)
	{
		//Define dialog
		final Dialog dialog = factory.newDialog();

		//Define topmost layout
		final RelativeLayout content = new RelativeLayout(ctx);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		contentParams.setMargins(BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 10));
		content.setLayoutParams(contentParams);

		//Check for fields visibility
		Action confirmAction = getAction("confirm");
		// When the "confirm" action is absent or not an HttpAction, confirm is null and every
		// field stays visible; otherwise a field is shown only if confirm defines its parameter.
		HttpAction confirm = confirmAction instanceof HttpAction ? (HttpAction)confirmAction : null;

		//Add Title
		final TextView title = factory.titleView(false);
		// Title spans the width at the top; later widgets chain below ID_TITLE.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(0, BundleUtils.dp(ctx, 4), 0, 0);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		title.setLayoutParams(titleParams);
		title.setId(ID_TITLE);
		title.setText(BundleUtils.text(ctx, "cc_card_title"));
		content.addView(title);

		//Add EditText: Card Name
		EditText cardName = factory.createEditText();
		RelativeLayout.LayoutParams cardNameParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cardNameParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		cardNameParams.addRule(RelativeLayout.BELOW, ID_TITLE);
		cardNameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cardNameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cardName.setHint(BundleUtils.text(ctx, "cc_card_name"));
		cardName.setId(ID_CARD_NAME);
		cardName.setLayoutParams(cardNameParams);
		cardName.setSingleLine(true);
		cardName.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// Hidden with GONE when confirm lacks "card_holder_name"; the number field still uses
		// ID_CARD_NAME as its BELOW anchor.
		if(confirm != null && confirm.getParam("card_holder_name") == null)
			cardName.setVisibility(View.GONE);
		content.addView(cardName);

		//Add EditText: Card Number
		EditText cardNumber = factory.createEditText();
		RelativeLayout.LayoutParams cardNumberParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cardNumberParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		cardNumberParams.addRule(RelativeLayout.BELOW, ID_CARD_NAME);
		cardNumberParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cardNumberParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cardNumber.setHint(BundleUtils.text(ctx, "cc_card_number"));
		cardNumber.setId(ID_CARD_NUMBER);
		cardNumber.setLayoutParams(cardNumberParams);
		cardNumber.setSingleLine(true);
        // Groups card digits with a space separator; the SpacingRule receives this builder and the
        // group sizes 4, 6 and 5, with a second rule of groups of 4.
        cardNumber.addTextChangedListener(new CardNumberFormatter(' ', new CardNumberFormatter.GroupSpec[] {new SpacingRule(this, new int[] {4, 6, 5}), new CardNumberFormatter.GroupSpec(4, 4)}));
		// The limit of 19 is 16 digits plus three single-space separators.
		cardNumber.addTextChangedListener(new CardNumberWatcher(this, cardNumber, 19));
        // Key listener configured with the space character, matching the separator inserted by the
        // formatter above.
        cardNumber.setKeyListener(new CharKeyListener(' '));
        // Focus listener bound to this builder; validateCardNumber is the check available for the
        // number field.
        cardNumber.setOnFocusChangeListener(new CardNumberFocusListener(this));
		if(confirm != null && confirm.getParam("card_number") == null)
			cardNumber.setVisibility(View.GONE);
		content.addView(cardNumber);

		//Add EditText: Expires
        EditText cardExpires = factory.createEditText();
		RelativeLayout.LayoutParams cardExpiresParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cardExpiresParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		cardExpiresParams.addRule(RelativeLayout.BELOW, ID_CARD_NUMBER);
		cardExpiresParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cardExpiresParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cardExpires.setHint(BundleUtils.text(ctx, "cc_card_expires"));
		// 1003 is the value of ID_CARD_EXPIRES, which the CVV field's BELOW rule anchors to.
		cardExpires.setId(1003);
		cardExpires.setLayoutParams(cardExpiresParams);
		cardExpires.setSingleLine(true);
        // Splits the expiry into two 2-character groups with '/', giving the MM/YY form that
        // validateExpiry splits on.
        cardExpires.addTextChangedListener(new CardNumberFormatter('/', 2, 2));
        // Five characters is exactly "MM/YY".
        cardExpires.addTextChangedListener(new MaxLengthWatcher(cardExpires, 5));
        cardExpires.setKeyListener(new CharKeyListener('/'));
        // Expiry check on focus change receives the confirm action and its "card_expiration_date"
        // param name.
        cardExpires.setOnFocusChangeListener(new ExpiryFocusListener(this, confirm, "card_expiration_date"));
		if(confirm != null && confirm.getParam("card_expiration_date") == null)
			cardExpires.setVisibility(View.GONE);
		content.addView(cardExpires);

		//Add EditText: CVV
		EditText cvv = factory.createEditText();
		RelativeLayout.LayoutParams cvvParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cvvParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		cvvParams.addRule(RelativeLayout.BELOW, ID_CARD_EXPIRES);
		cvvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cvvParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cvv.setHint(BundleUtils.text(ctx, "cc_card_cvv"));
		cvv.setId(ID_CARD_CVV);
        // Hidden when confirm lacks "card_cvv"; the inner row still anchors BELOW ID_CARD_CVV.
        if(confirm != null && confirm.getParam("card_cvv") == null)
		    cvv.setVisibility(View.GONE);
		cvv.setLayoutParams(cvvParams);
		cvv.setSingleLine(true);
        cvv.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps entry at 4 digits, the longest length validateCvv accepts.
        cvv.addTextChangedListener(new MaxLengthWatcher(cvv, 4));
		cvv.setOnFocusChangeListener(new CvvFocusListener(this));
		content.addView(cvv);

		//Add Inner Layout for State and ZIP fields
		LinearLayout innerLayout = new LinearLayout(ctx);
		// Horizontal row holding the state button and ZIP field at equal 0.5 weights; its id 4323
		// is the anchor for the city field.
		RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		innerParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		innerParams.addRule(RelativeLayout.BELOW, ID_CARD_CVV);
		innerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		innerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		innerLayout.setLayoutParams(innerParams);
		innerLayout.setId(4323);

		//Add Button: State
		Button state = factory.stateButton();
		// Current value of "__state__" from getValue; null means no state chosen yet, and an empty
		// string means an explicit empty choice.
		String stateValue = getValue("__state__");
		state.setOnClickListener(acceptListener);
		state.setId(ID_CARD_STATE);
		// Label rule: null shows the "cc_card_state" prompt, an empty string shows "N/A", and any
		// other value is shown as is.
		state.setText(stateValue == null ? BundleUtils.text(ctx, "cc_card_state") : (stateValue.length() > 0 ? stateValue : "N/A"));
		state.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
		innerLayout.addView(state);

		//Check for address fields visibility
		if(confirm != null && confirm.getParam("card_holder_state") == null)
		{
			// Setting the local to null also disables the later "state != null && no state chosen"
			// checks, so without a state param the ZIP, city and address are not hidden for a
			// missing state.
			state.setVisibility(View.GONE);
			state = null;
		}

		//Add EditText: ZIP
		EditText zip = factory.createEditText();
		zip.setHint(BundleUtils.text(ctx, "cc_card_zip"));
		zip.setId(ID_CARD_ZIP);
		zip.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.FILL_PARENT, 0.5f));
		zip.setSingleLine(true);
		// Uses the regex of "card_holder_zip", or of "card_holder_zip_numeric" when the first is
		// absent.
		zip.setOnFocusChangeListener(new PatternFocusListener(confirm, new String[] {"card_holder_zip", "card_holder_zip_numeric"}));
		// GONE when neither ZIP param exists; otherwise, with a state button showing and no state
		// chosen, ZIP is INVISIBLE so it keeps its half of the row.
		if(confirm != null && (confirm.getParam("card_holder_zip") == null && confirm.getParam("card_holder_zip_numeric") == null))
			zip.setVisibility(View.GONE);
		else if(state != null && TextUtils.isEmpty(stateValue))
			zip.setVisibility(View.INVISIBLE);
		// Numeric keyboard only when confirm defines "card_holder_zip_numeric".
		if(confirm != null && confirm.getParam("card_holder_zip_numeric") != null)
            zip.setInputType(InputType.TYPE_CLASS_NUMBER);
		innerLayout.addView(zip);

		//Add Inner Layout
		content.addView(innerLayout);

		//Add EditText: City
		AutoCompleteTextView city = factory.autoCompleteText();
		RelativeLayout.LayoutParams cityParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		cityParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		cityParams.addRule(RelativeLayout.BELOW, 4323);
		cityParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cityParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		city.setHint(BundleUtils.text(ctx, "cc_card_city"));
		city.setId(ID_CARD_CITY);
		city.setLayoutParams(cityParams);
		city.setSingleLine(true);
		city.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// The keyboard action moves on to the address when an address param exists; otherwise city
		// is the last field and the action is Done.
		if(confirm != null && confirm.getParam("card_holder_address") != null)
			city.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		else
			city.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// City suggestions come from CityLookup for the chosen state; an empty or null state, or a
		// lookup without cities, leaves no adapter.
		if(stateValue != null && stateValue.length() > 0)
		{
			CityLookup cs = CityLookup.lookup(stateValue);
			if(cs != null && cs.cities != null)
                city.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_dropdown_item_1line, cs.cities));
		}
		// Example: with a state param and "__state__" unset, city is GONE; it is also GONE
		// whenever confirm lacks "card_holder_city". onValueChanged shows it again once a state is
		// picked.
		if(state != null && TextUtils.isEmpty(stateValue) ||
			(confirm != null && confirm.getParam("card_holder_city") == null))
			city.setVisibility(View.GONE);
		content.addView(city);

		//Add EditText: Address
		EditText address = factory.createEditText();
		RelativeLayout.LayoutParams addressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addressParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		addressParams.addRule(RelativeLayout.BELOW, ID_CARD_CITY);
		addressParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addressParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		address.setHint(BundleUtils.text(ctx, "cc_card_address"));
		address.setId(ID_CARD_ADDRESS);
		address.setLayoutParams(addressParams);
		address.setSingleLine(true);
		address.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Same rule as the city field, using the "card_holder_address" param.
		if(state != null && TextUtils.isEmpty(stateValue) ||
			(confirm != null && confirm.getParam("card_holder_address") == null))
			address.setVisibility(View.GONE);
		content.addView(address);

		//Add Button: Buy
		Button buy = factory.primaryButton();
		RelativeLayout.LayoutParams buyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buyParams.setMargins(0, BundleUtils.dp(ctx, 20), 0, 0);
		buyParams.addRule(RelativeLayout.BELOW, ID_CARD_ADDRESS);
		buyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buy.setLayoutParams(buyParams);
		buy.setOnClickListener(acceptListener);
		buy.setId(BUTTON_BUY);
        buy.setText(BundleUtils.text(ctx, "accept_and_buy"));
		content.addView(buy);

		// Cancel sits left of Buy and shares acceptListener, which receives the clicked view and
		// can tell the buttons apart by id.
		if(factory.hasCancel())
		{
			//Add Button: Cancel
	        Button cancel = factory.secondaryButton();
			RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cancelParams.setMargins(0, BundleUtils.dp(ctx, 20), BundleUtils.dp(ctx, 10), 0);
			cancelParams.addRule(RelativeLayout.LEFT_OF, BUTTON_BUY);
			cancelParams.addRule(RelativeLayout.BELOW, ID_CARD_ADDRESS);
			cancel.setLayoutParams(cancelParams);
			cancel.setOnClickListener(acceptListener);
			cancel.setId(BUTTON_CANCEL);
			cancel.setText(BundleUtils.text(ctx, "cancel"));
			content.addView(cancel);
		}

		//Add ImageView: Logo
		Drawable bankLogo = BundleUtils.drawable(ctx, "bank");
        // The footer anchors below the bank logo when the "bank" drawable exists, otherwise below
        // the Buy button.
        int topAnchor = BUTTON_BUY;
        if(bankLogo != null)
        {
            ImageView logo = new ImageView(ctx);
            RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            logoParams.addRule(RelativeLayout.BELOW, BUTTON_BUY);
            logoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            logo.setId(ID_CARD_LOGO);
            topAnchor = ID_CARD_LOGO;
            logoParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
            logo.setLayoutParams(logoParams);
            logo.setImageDrawable(bankLogo);
            content.addView(logo);
        }

        // Footer with help link, so the help link is always present on this screen.
        addFooter(ctx, factory, content, topAnchor, true);

		//Set content and return
		factory.setContent(dialog, false, content);
		return dialog;
	}

	/**
	 * Accepts 16 digits, or 15 digits with an Amex prefix, after removing spaces; a null view
	 * passes.
	 */
	boolean validateCardNumber(TextView v, boolean showError)
	{
		if(v != null)
		{
			// Spaces come from the number formatter, so they are removed before counting; "3782
			// 822463 10005" becomes 15 digits starting with 37 and passes.
			String num = v.getText().toString().replace(" ", "");
			// Any other length, for example 14 digits or 15 digits starting with 41, sets the
			// length error and fails.
			if(num.length() != 16 && isAmexCard(num) == false)
			{
				v.setError(BundleUtils.text(v.getContext(), "cc_error_card_length"));
				if(showError)
					v.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * True only for exactly 15 characters starting with "34" or "37"; null gives false.
	 */
	static boolean isAmexCard(String num)
	{
		return num != null && num.length() == 15 &&
			(num.startsWith("34") || num.startsWith("37"));
	}

	/**
	 * Parses "MM/YY", checks the month is 1 to 12, then rejects two-digit years below 13 and past
	 * months of the current year; a null view passes.
	 */
	boolean validateExpiry(TextView v, boolean showError)
	{
		if(v != null)
		{
			String[] monthYear;
			String monthYearString = v.getText().toString();
			Calendar now = Calendar.getInstance();

			// Text without exactly one '/' gives other than two parts, so month stays 0 and the
			// month check below fails.
			monthYear = monthYearString.split("/");
			int month = 0, year = 0;
			if(monthYear.length == 2)
			{
				try
				{
					month = Integer.parseInt(monthYear[0].trim());
					year = Integer.parseInt(monthYear[1].trim());
				}
				catch(NumberFormatException ex)
				{
					// A non-numeric part sets month to -1, so it also fails the month check with
					// the length error.
					month = -1;
				}
			}

			// Months outside 1 to 12, for example "13/25", report the expiry length error.
			if(month < 1 || month > 12)
			{
				v.setError(BundleUtils.text(v.getContext(), "cc_error_expires_length"));
				if(showError)
					v.requestFocus();
				return false;
			}

			// Two-digit years below 13 and earlier months of the current year count as expired
			if(year < 13 || (year + 2000 == now.get(Calendar.YEAR) && month < now.get(Calendar.MONTH) + 1))
			{
				// Calendar.MONTH is zero-based, hence the +1: in June of year 20YY, "05/YY" fails
				// here while "06/YY" passes.
				v.setError(BundleUtils.text(v.getContext(), "cc_error_expires_past"));
				if(showError)
					v.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Accepts only 3 or 4 characters; a null view passes, and the field's numeric input type is
	 * what limits the characters.
	 */
	boolean validateCvv(TextView v, boolean showError)
	{
		if(v != null)
		{
			String cvv = v.getText().toString();
			// Checks length only, so validity depends on the field's numeric input type and the
			// 4-character cap from addCardDialog.
			if(cvv.length() != 3 && cvv.length() != 4)
			{
				v.setError(BundleUtils.text(v.getContext(), "cc_error_cvv_length"));
				if(showError)
					v.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Full-string match is required, so a pattern that only matches part of the text fails; a null
	 * pattern always passes. v must be non-null when pattern is set.
	 */
	boolean validatePattern(TextView v, Pattern pattern, boolean showError)
	{
		// The field's text is read only when a pattern is given.
		if(pattern != null)
		{
			if(pattern.matcher(v.getText().toString()).matches() == false)
			{
				v.setError(BundleUtils.text(v.getContext(), "cc_error_regex_format"));
				if(showError)
					v.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the pay-with-saved-card screen: item icon, a title with the price, a choice button
	 * describing the card, then Cancel and Buy and the footer.
	 */
	private Dialog selectCardDialog(Context ctx, DialogFactory factory)
	{
		//Get data
		String last4Digits = params != null ? (String)params.get("last4digits"): null;
		// These params values must be Strings, since they are cast directly; a null params map
		// gives null for each.
		String cardName = params != null ? (String)params.get("cardType"): null;
		String amount = params != null ? (String)params.get("price_amount"): null;
		String currency = params != null ? (String)params.get("price_currency"): null;

		//Define dialog
		final Dialog dialog = factory.newDialog();

		//Define topmost layout
		final RelativeLayout content = new RelativeLayout(ctx);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		contentParams.setMargins(BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 10));
		content.setLayoutParams(contentParams);

		//Check last4Digits
		if(last4Digits == null)
			last4Digits = "";

		//Add Button: Select
		Button select = factory.smallButton();
		// The select button is added but kept GONE; it still serves as the BELOW anchor for the
		// icon.
		RelativeLayout.LayoutParams selectParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		selectParams.bottomMargin = BundleUtils.dp(ctx, 10);
		selectParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		selectParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		selectParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		select.setLayoutParams(selectParams);
		select.setId(BUTTON_SELECT_CARD);
		select.setVisibility(View.GONE);
		select.setOnClickListener(actionListener);
		content.addView(select);

		//Add ImageView
		final ImageView icon = new ImageView(ctx);
		RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		iconParams.addRule(RelativeLayout.BELOW, BUTTON_SELECT_CARD);
		iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		icon.setId(ID_PAYMENT_ITEM_ICON);
		iconParams.setMargins(0, BundleUtils.dp(ctx, 2), BundleUtils.dp(ctx, 12), 0);
		icon.setLayoutParams(iconParams);
		// A resource icon set via setIcon or the Bundle wins; -1 falls back to the bundled "cart"
		// image.
		icon.setImageDrawable(this.icon != -1 ? ctx.getResources().getDrawable(this.icon) : BundleUtils.drawable(ctx, "cart"));
		content.addView(icon);

		//Add Title
		final TextView title = factory.titleView(true);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.ALIGN_TOP, ID_PAYMENT_ITEM_ICON);
		titleParams.addRule(RelativeLayout.RIGHT_OF, ID_PAYMENT_ITEM_ICON);
		titleParams.setMargins(0, 0, 0, 0);
		title.setLayoutParams(titleParams);
		title.setId(ID_PAYMENT_TITLE);
		// Shows "amount currency" only when both are present, otherwise "-".
		title.setText(BundleUtils.text(ctx, "cc_pay_title",
            amount != null && currency != null ? amount + " " + currency : "-"));
		content.addView(title);

		//Set text values for buttons
		String buttonText = null, selectText = null;
		// Without stored card digits, the button offers a new card and has no secondary text; with
		// digits, it names the last four digits, plus the card type when known, and offers a
		// change option.
		if(TextUtils.isEmpty(last4Digits))
			buttonText = BundleUtils.text(ctx, "cc_pay_new");
		else
		{
			if(cardName != null)
				buttonText = BundleUtils.text(ctx, "cc_pay_detail", last4Digits, cardName);
			else
				buttonText = BundleUtils.text(ctx, "cc_pay", last4Digits);
			selectText = BundleUtils.text(ctx, "cc_pay_change");
		}

		//Add Button: Pay
		final Button pay = factory.choiceButton(buttonText, selectText);
		RelativeLayout.LayoutParams payParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		payParams.addRule(RelativeLayout.BELOW, ID_PAYMENT_TITLE);
		payParams.addRule(RelativeLayout.ALIGN_LEFT, ID_PAYMENT_TITLE);
		pay.setLayoutParams(payParams);
		// The pay button takes the BUTTON_LOGIN id, which the Cancel and Buy buttons anchor below.
		pay.setId(BUTTON_LOGIN);
		// Without stored digits the pay button gets no click listener.
		if(TextUtils.isEmpty(last4Digits) == false)
			pay.setOnClickListener(actionListener);
		content.addView(pay);

		// With Cancel, Buy sits to its right; without Cancel, Buy aligns left under the title
		// instead.
		if(factory.hasCancel())
		{
			//Add Button: Cancel
			final Button cancel = factory.secondaryButton();
			RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cancelParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
			cancelParams.addRule(RelativeLayout.ALIGN_LEFT, ID_PAYMENT_TITLE);
			cancelParams.addRule(RelativeLayout.BELOW, BUTTON_LOGIN);
			cancel.setLayoutParams(cancelParams);
			cancel.setOnClickListener(actionListener);
			cancel.setId(BUTTON_CANCEL);
			cancel.setText(BundleUtils.text(ctx, "cancel"));
			content.addView(cancel);

			//Add Button: Buy
			final Button buy = factory.primaryButton();
			RelativeLayout.LayoutParams buyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buyParams.setMargins(BundleUtils.dp(ctx, 10), BundleUtils.dp(ctx, 10), 0, 0);
			buyParams.addRule(RelativeLayout.BELOW, BUTTON_LOGIN);
			buyParams.addRule(RelativeLayout.RIGHT_OF, BUTTON_CANCEL);
			buy.setLayoutParams(buyParams);
			buy.setOnClickListener(actionListener);
			buy.setId(BUTTON_BUY);
			buy.setText(BundleUtils.text(ctx, "accept_and_buy"));
			content.addView(buy);
		}
		else
		{
			//Add Button: Buy
			final Button buy = factory.primaryButton();
			RelativeLayout.LayoutParams buyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			buyParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
			buyParams.addRule(RelativeLayout.BELOW, BUTTON_LOGIN);
			buyParams.addRule(RelativeLayout.ALIGN_LEFT, ID_PAYMENT_TITLE);
			buy.setLayoutParams(buyParams);
			buy.setOnClickListener(actionListener);
			buy.setId(BUTTON_BUY);
			buy.setText(BundleUtils.text(ctx, "accept_and_buy"));
			content.addView(buy);
		}

        // Footer anchored below BUTTON_BUY, which exists in both branches above.
        addFooter(ctx, factory, content, BUTTON_BUY, true);

		//Set content and return
		factory.setContent(dialog, true, content);
		return dialog;
	}

	/**
	 * Password prompt built by factory.create with the stored email as caption, a masked field, a
	 * confirm action, a forgot link and an optional cancel.
	 */
	private Dialog passwordConfirmDialog(Context ctx, DialogFactory factory)
	{
		// Same layout as passwordConfirmAltDialog; only the click listener differs.
		View.OnClickListener listener = new PasswordConfirmListener(this);
		String title = BundleUtils.text(ctx, "cc_password_confirm_title");
		String caption = params != null ? (String)params.get("email") : null;
		String password = BundleUtils.text(ctx, "cc_password");
		String text = BundleUtils.text(ctx, "cc_password_confirm_action");
		String link = BundleUtils.text(ctx, "cc_password_forgot");
		String cancel = factory.hasCancel() ? BundleUtils.text(ctx, "cancel") : null;

		// The third argument is the prefilled field value; null leaves the password field empty.
		return factory.create(title, caption, null,
			password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text, link, cancel, listener);
	}

	/**
	 * State 2 variant of the password prompt; it differs from passwordConfirmDialog only in its
	 * listener.
	 */
	private Dialog passwordConfirmAltDialog(Context ctx, DialogFactory factory)
	{
		View.OnClickListener listener = new PasswordConfirmAltListener(this);
		String title = BundleUtils.text(ctx, "cc_password_confirm_title");
		String caption = params != null ? (String)params.get("email") : null;
		String password = BundleUtils.text(ctx, "cc_password");
		String text = BundleUtils.text(ctx, "cc_password_confirm_action");
		String link = BundleUtils.text(ctx, "cc_password_forgot");
        String cancel = factory.hasCancel() ? BundleUtils.text(ctx, "cancel") : null;

        return factory.create(title, caption, null,
			password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, text, link, cancel, listener);
	}

	/**
	 * Email prompt for password recovery, prefilled with params "email" when present, with no link
	 * button.
	 */
	private Dialog recoverPasswordDialog(Context ctx, DialogFactory factory)
	{
		View.OnClickListener listener = new RecoverClickListener(CcbDialogBuilder.this);
		String title = BundleUtils.text(ctx, "cc_password_recover_title");
		String email = params != null ? (String)params.get("email") : null;
		String hint = BundleUtils.text(ctx, "cc_email");
		String text =  BundleUtils.text(ctx, "cc_password_recover_action");
        String cancel = factory.hasCancel() ? BundleUtils.text(ctx, "cancel") : null;

        // Here the email fills the input and the caption slot is null, the reverse of the password
        // prompts.
        return factory.create(title, null, email,
			hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			text, null, cancel, listener);
	}

	/**
	 * Builds the login form with email, password, Confirm, an optional Cancel, a forgot-password
	 * link and the footer.
	 */
	private Dialog loginDialog(Context ctx, DialogFactory factory)
	{
		// One listener serves Confirm, Cancel and the forgot link, so it must tell them apart by
		// view id.
		View.OnClickListener listener = new LoginClickListener(CcbDialogBuilder.this);

		//Define dialog
		final Dialog dialog = factory.newDialog();

		//Define topmost layout
		final RelativeLayout content = new RelativeLayout(ctx);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		contentParams.setMargins(BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 10));
		content.setLayoutParams(contentParams);

		//Add Title
		final TextView title = factory.titleView(false);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(0, BundleUtils.dp(ctx, 4), 0, 0);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		title.setLayoutParams(titleParams);
		title.setId(ID_TITLE);
		title.setText(BundleUtils.text(ctx, "cc_login_title"));
		content.addView(title);

		//Add Edit: Email
		EditText email = factory.createEditText();
		RelativeLayout.LayoutParams emailParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		emailParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		emailParams.addRule(RelativeLayout.BELOW, ID_TITLE);
		emailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		emailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		email.setHint(BundleUtils.text(ctx, "cc_email"));
		email.setId(ID_EMAIL);
		email.setLayoutParams(emailParams);
		email.setSingleLine(true);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		content.addView(email);

		//Add Edit: Password
		EditText password = factory.createEditText();
		RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		passwordParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		passwordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		passwordParams.addRule(RelativeLayout.BELOW, ID_EMAIL);
		passwordParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		password.setHint(BundleUtils.text(ctx, "cc_password"));
		password.setId(ID_PASSWORD);
		password.setLayoutParams(passwordParams);
		password.setSingleLine(true);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		content.addView(password);

		//Add Button: Confirm
		final Button confirm = factory.primaryButton();
		RelativeLayout.LayoutParams confirmParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		confirmParams.setMargins(0, BundleUtils.dp(ctx, 20), 0, 0);
		confirmParams.addRule(RelativeLayout.BELOW, ID_PASSWORD);
		confirmParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		confirm.setLayoutParams(confirmParams);
		confirm.setOnClickListener(listener);
		confirm.setId(BUTTON_BUY);
		confirm.setText(BundleUtils.text(ctx, "confirm"));
		content.addView(confirm);

		if(factory.hasCancel())
		{
			//Add Button: Cancel
			final Button cancel = factory.secondaryButton();
			RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cancelParams.setMargins(0, BundleUtils.dp(ctx, 20), BundleUtils.dp(ctx, 10), 0);
			cancelParams.addRule(RelativeLayout.LEFT_OF, BUTTON_BUY);
			cancelParams.addRule(RelativeLayout.BELOW, ID_PASSWORD);
			cancel.setLayoutParams(cancelParams);
			cancel.setOnClickListener(listener);
			cancel.setId(BUTTON_CANCEL);
			cancel.setText(BundleUtils.text(ctx, "cancel"));
			content.addView(cancel);
		}

		//Add Button: Forgot password
		Button forgot = factory.linkButton();
		RelativeLayout.LayoutParams forgotParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		forgotParams.setMargins(0, BundleUtils.dp(ctx, 12), 0, 0);
		// The forgot link aligns its baseline with the Confirm button and sits at the left edge of
		// the same row.
		forgotParams.addRule(RelativeLayout.ALIGN_BASELINE, BUTTON_BUY);
		forgotParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		forgot.setLayoutParams(forgotParams);
		forgot.setText(BundleUtils.text(ctx, "cc_password_forgot"));
		forgot.setId(BUTTON_LOGIN);
		forgot.setOnClickListener(listener);
		content.addView(forgot);

		// Footer placed below the Confirm button.
		addFooter(ctx, factory, content, BUTTON_BUY, true);

		//Set content and return
		factory.setContent(dialog, false, content);
		return dialog;
	}

	/**
	 * Builds the new-account form: email, two password fields, a hint, Confirm, an optional
	 * Cancel, a login link and the footer.
	 */
	private Dialog createAccountDialog(Context ctx, DialogFactory factory)
	{
		//Define dialog
		final Dialog dialog = factory.newDialog();

		//Define topmost layout
		final RelativeLayout content = new RelativeLayout(ctx);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		contentParams.setMargins(BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 10));
		content.setLayoutParams(contentParams);

		//Add Title
		final TextView title = factory.titleView(false);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(0, BundleUtils.dp(ctx, 4), 0, 0);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		title.setLayoutParams(titleParams);
		title.setId(ID_TITLE);
		title.setText(BundleUtils.text(ctx, "cc_new_account_title"));
		content.addView(title);

		//Add Edit: Email
		EditText email = factory.createEditText();
		RelativeLayout.LayoutParams emailParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		emailParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		emailParams.addRule(RelativeLayout.BELOW, ID_TITLE);
		emailParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		emailParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		email.setHint(BundleUtils.text(ctx, "cc_email"));
		email.setId(ID_EMAIL);
		email.setLayoutParams(emailParams);
		email.setSingleLine(true);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		content.addView(email);

		// Keeps only the screen size bits of the configuration.
		int screenType = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Only SCREENLAYOUT_SIZE_LARGE puts the two password fields side by side; small, normal,
        // xlarge and undefined sizes all stack them.
        boolean stackedLayout = screenType != Configuration.SCREENLAYOUT_SIZE_LARGE;

        if(stackedLayout == false)
		{
			ImageView spacer = new ImageView(ctx);
			// A 1x1 view centered under the email with id 99; the password fields sit LEFT_OF and
			// RIGHT_OF it, splitting the width at the middle.
			RelativeLayout.LayoutParams spacerParams = new RelativeLayout.LayoutParams(1, 1);
			spacerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			spacerParams.addRule(RelativeLayout.BELOW, ID_EMAIL);
			spacer.setId(99);
			spacer.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
			spacer.setLayoutParams(spacerParams);
			content.addView(spacer);
		}

		//Add Edit: Password
		EditText password = factory.createEditText();
		RelativeLayout.LayoutParams passwordParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		passwordParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		passwordParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		if(stackedLayout) // other than large screens: full width below email
		{
			passwordParams.addRule(RelativeLayout.BELOW, ID_EMAIL);
			passwordParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		else // large screens: left of the spacer below email
        {
            passwordParams.addRule(RelativeLayout.BELOW, 99); // spacer ID
            passwordParams.addRule(RelativeLayout.LEFT_OF, 99); // spacer ID
        }
        password.setHint(BundleUtils.text(ctx, "cc_password"));
		password.setId(ID_PASSWORD);
		password.setLayoutParams(passwordParams);
		password.setSingleLine(true);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		content.addView(password);

		//Add Edit: Password2
		EditText password2 = factory.createEditText();
		RelativeLayout.LayoutParams password2Params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		password2Params.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		password2Params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Repeat-password field is full width under the first password when stacked, otherwise
		// right of the spacer.
		if(stackedLayout)
		{
			password2Params.addRule(RelativeLayout.BELOW, ID_PASSWORD);
			password2Params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		else
		{
			password2Params.addRule(RelativeLayout.BELOW, 99); // spacer ID
			password2Params.addRule(RelativeLayout.RIGHT_OF, 99); // spacer ID
		}
		password2.setHint(BundleUtils.text(ctx, "cc_password_repeat"));
		password2.setId(ID_PASSWORD_2);
		password2.setLayoutParams(password2Params);
		password2.setSingleLine(true);
		password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		content.addView(password2);

		//Add TextView: Hint
		TextView input = factory.createTextView();
		RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		inputParams.setMargins(0, BundleUtils.dp(ctx, 10), 0, 0);
		inputParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		inputParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		inputParams.addRule(RelativeLayout.BELOW, ID_PASSWORD_2);
		input.setLayoutParams(inputParams);
		input.setId(ID_PAYMENT_MESSAGE);
		input.setText(BundleUtils.text(ctx, "cc_new_account_hint"));
		content.addView(input);

		//Add Button: Buy
		final Button buy = factory.primaryButton();
		RelativeLayout.LayoutParams buyParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		buyParams.setMargins(0, BundleUtils.dp(ctx, 20), 0, 0);
		buyParams.addRule(RelativeLayout.BELOW, ID_PAYMENT_MESSAGE);
		buyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		buy.setLayoutParams(buyParams);
		// confirmListener handles Confirm, Cancel and the login link, distinguishing them by id.
		buy.setOnClickListener(confirmListener);
		buy.setId(BUTTON_BUY);
		buy.setText(BundleUtils.text(ctx, "confirm"));
		content.addView(buy);

		if(factory.hasCancel())
		{
			//Add Button: Cancel
			final Button cancel = factory.secondaryButton();
			RelativeLayout.LayoutParams cancelParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			cancelParams.setMargins(0, BundleUtils.dp(ctx, 20), BundleUtils.dp(ctx, 10), 0);
			cancelParams.addRule(RelativeLayout.LEFT_OF, BUTTON_BUY);
			cancelParams.addRule(RelativeLayout.BELOW, ID_PAYMENT_MESSAGE);
			cancel.setLayoutParams(cancelParams);
			cancel.setOnClickListener(confirmListener);
			cancel.setId(BUTTON_CANCEL);
			cancel.setText(BundleUtils.text(ctx, "cancel"));
			content.addView(cancel);
		}

		//Add Button: Login
		TextView footer = factory.linkButton();
		RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		footerParams.setMargins(0, BundleUtils.dp(ctx, 12), 0, 0);
		footerParams.addRule(RelativeLayout.ALIGN_BASELINE, BUTTON_BUY);
		footerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		footer.setLayoutParams(footerParams);
		footer.setText(BundleUtils.text(ctx, "cc_login"));
		footer.setId(BUTTON_LOGIN);
		// The login link reuses the BUTTON_LOGIN id and sits at the left on the Confirm button's
		// baseline.
		footer.setOnClickListener(confirmListener);
		content.addView(footer);

        addFooter(ctx, factory, content, BUTTON_BUY, true);

		//Set content and return
		factory.setContent(dialog, false, content);
		return dialog;
	}

	/**
	 * Lists three account options in a title-less AlertDialog; choices go to OptionsChoiceListener
	 * and cancelling goes to OptionsCancelListener.
	 */
	private Dialog optionsDialog(Context ctx, DialogFactory factory)
	{
		String title[] = new String[] {
			BundleUtils.text(ctx, "cc_option_change_card"),
			BundleUtils.text(ctx, "cc_option_change_account"),
			BundleUtils.text(ctx, "cc_option_create_account")
		};
		// No secondary text for any option; the array must be as long as the titles.
		String comment[] = new String[] {null, null, null};

		// The -1 passed as the checked item below means no option starts selected.
		ListAdapter adapter = new OptionsAdapter(ctx, title, comment);

		//Build dialog
		AlertDialog dialog = new AlertDialog.Builder(ctx).
			setSingleChoiceItems(adapter, -1, new OptionsChoiceListener(CcbDialogBuilder.this)).
			setOnCancelListener(new OptionsCancelListener(CcbDialogBuilder.this)).create();
		// Removes the window title; it is set right after create, before the dialog is returned to
		// be shown.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Builds a centered success screen showing the "__success__" message with a single Done button
	 * and the footer.
	 */
	private Dialog successDialog(Context ctx, DialogFactory factory, String message)
	{
		View.OnClickListener listener = new SuccessClickListener(CcbDialogBuilder.this);

		//Define dialog
		final Dialog dialog = factory.newDialog();

		//Define topmost layout
		final RelativeLayout content = new RelativeLayout(ctx);
		LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		contentParams.setMargins(BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 12), BundleUtils.dp(ctx, 10));
		content.setLayoutParams(contentParams);

		//Add Title
		final TextView title = factory.titleView(true);
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		titleParams.setMargins(0, BundleUtils.dp(ctx, 15), 0, 0);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		title.setLayoutParams(titleParams);
		title.setId(ID_TITLE);
		title.setText(BundleUtils.text(ctx, "cc_pay_done_title"));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		content.addView(title);

		//Add TextView: Message
		TextView messageText = factory.createTextView();
		RelativeLayout.LayoutParams messageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		messageParams.setMargins(0, BundleUtils.dp(ctx, 15), 0, 0);
		messageParams.addRule(RelativeLayout.BELOW, ID_TITLE);
		messageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		messageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		messageText.setLayoutParams(messageParams);
		messageText.setId(ID_PAYMENT_MESSAGE);
		messageText.setText(message);
		messageText.setGravity(Gravity.CENTER_HORIZONTAL);
		content.addView(messageText);

		//Add Button: Done
		final Button done = factory.primaryButton();
		// Done has a fixed width of 70 dp and is centered under the message.
		RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(BundleUtils.dp(ctx, 70), ViewGroup.LayoutParams.WRAP_CONTENT);
		doneParams.setMargins(0, BundleUtils.dp(ctx, 20), 0, 0);
		doneParams.addRule(RelativeLayout.BELOW, ID_PAYMENT_MESSAGE);
		doneParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		done.setLayoutParams(doneParams);
		done.setOnClickListener(listener);
		done.setId(BUTTON_BUY);
		done.setText(BundleUtils.text(ctx, "cc_pay_done_action"));
		content.addView(done);

        // Footer anchored below the Done button, whose id is BUTTON_BUY.
        addFooter(ctx, factory, content, BUTTON_BUY, true);

        //Set content and return
		factory.setContent(dialog, false, content);
		return dialog;
	}

	/**
	 * Shows footerHtml through factory.buildButtons with one "back" label and two empty button
	 * slots.
	 */
	private Dialog backDialog(Context ctx, DialogFactory factory)
	{
		View.OnClickListener listener = new BackDialogListener(CcbDialogBuilder.this);
		// The null entries leave the other two button positions without labels.
		return factory.buildButtons(footerHtml, new String[] {BundleUtils.text(ctx, "back"), null, null}, listener);
	}

	/**
	 * CVV prompt with a numeric input, a confirm action, no caption, no link and an optional
	 * cancel.
	 */
	private Dialog cvvDialog(Context ctx, DialogFactory factory)
	{
		// The CVV dialog uses the shared CVV listener as its click handler.
		View.OnClickListener listener = cvvListener;
		String title = BundleUtils.text(ctx, "cc_verify_ccv_title");
		String password = BundleUtils.text(ctx, "cc_verify_ccv");
		String text = BundleUtils.text(ctx, "cc_verify_ccv_confirm_action");
        // Cancel text is null when the factory has no cancel, which drops that button.
        String cancel = factory.hasCancel() ? BundleUtils.text(ctx, "cancel") : null;
		return factory.create(title, null, null,
            password, InputType.TYPE_CLASS_NUMBER, text, null, cancel, listener);
	}

	/**
	 * Appends a separator below aboveId, an optional help link and footer link, a "powered" image
	 * on the right and a caption to its left.
	 */
	private void addFooter(Context ctx, DialogFactory factory, RelativeLayout parent, int aboveId, boolean footerHint)
	{
		//Add separator
		ImageView footerSeparator = new ImageView(ctx);
		// One pixel high and stretched to both edges by the rules below, drawn in the same grey as
		// the create-account spacer.
		RelativeLayout.LayoutParams footerSeparatorParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 1);

		footerSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		footerSeparatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		footerSeparatorParams.addRule(RelativeLayout.BELOW, aboveId);
		footerSeparatorParams.topMargin = BundleUtils.dp(ctx, 20);

		footerSeparator.setId(ID_FOOTER);
		footerSeparator.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
		footerSeparator.setLayoutParams(footerSeparatorParams);
		parent.addView(footerSeparator);

        // Every caller here passes true, so the help link is always added.
        if(footerHint)
        {
            //Add help link
            final Button helpLink = factory.smallButton();
            RelativeLayout.LayoutParams helpParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            helpParams.addRule(RelativeLayout.BELOW, ID_FOOTER);
            helpParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            helpParams.topMargin = BundleUtils.dp(ctx, 10);

            helpLink.setId(ID_HELP);
            helpLink.setText(BundleUtils.text(ctx, "cc_help"));
            helpLink.setOnClickListener(helpListener);
            helpLink.setLayoutParams(helpParams);
            parent.addView(helpLink);

            // The footer link appears only when footerUrl is set; its label is footerText, falling
            // back to the URL itself.
            if(footerUrl != null)
            {
                //Add footer link
                final Button footer = factory.smallButton();
                RelativeLayout.LayoutParams footerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                footerParams.addRule(RelativeLayout.BELOW, ID_FOOTER);
                footerParams.addRule(RelativeLayout.RIGHT_OF, ID_HELP);
                footerParams.topMargin = BundleUtils.dp(ctx, 10);

                footer.setId(ID_FOOTER_TEXT);
                // Uses the same helpListener as the help link, so that listener has to tell them
                // apart by id.
                footer.setText(footerText != null ? footerText : footerUrl);
                footer.setOnClickListener(helpListener);
                footer.setLayoutParams(footerParams);
                parent.addView(footer);
            }
        }

		//Add footer image
		final ImageView footerImage = new ImageView(ctx);
		// Fixed 60x16 dp box; FIT_END keeps the image's aspect ratio and pushes it to the right
		// edge.
		RelativeLayout.LayoutParams footerImageParams = new RelativeLayout.LayoutParams(BundleUtils.dp(ctx, 60), BundleUtils.dp(ctx, 16));
		footerImageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		footerImageParams.addRule(RelativeLayout.BELOW, ID_FOOTER);
		footerImageParams.topMargin = BundleUtils.dp(ctx, 12);
		footerImageParams.rightMargin = BundleUtils.dp(ctx, 6);
		footerImage.setLayoutParams(footerImageParams);
		footerImage.setScaleType(ImageView.ScaleType.FIT_END);
		footerImage.setImageDrawable(BundleUtils.drawable(ctx, "powered"));
		footerImage.setId(ID_POWERED_LOGO);
		parent.addView(footerImage);

		//Add footer
		TextView footerTextView = factory.createTextView();
		RelativeLayout.LayoutParams footerTextViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		footerTextViewParams.setMargins(0, 0, BundleUtils.dp(ctx, 5), 0);
		// The caption's top aligns with the image and its right edge sits 5 dp left of it.
		footerTextViewParams.addRule(RelativeLayout.LEFT_OF, ID_POWERED_LOGO);
		footerTextViewParams.addRule(RelativeLayout.ALIGN_TOP, ID_POWERED_LOGO);
		footerTextView.setLayoutParams(footerTextViewParams);
		footerTextView.setText(BundleUtils.text(ctx, "cc_powered_by"));
		parent.addView(footerTextView);
	}

	@Override
	public Map getParams()
	{
		// Returns the live map, so callers' changes reach later dialogs and toBundle.
		return params;
	}

	/**
	 * Writes every field the Bundle constructor reads, plus the "CCB" type tag under KEY_ATYPE.
	 */
	@Override
	public Bundle toBundle()
	{
		Bundle data = new Bundle();

		data.putString(KEY_ATYPE, "CCB");
		data.putString(KEY_NAME, name);
		data.putString(KEY_DISPLAYED, displayedView);
		data.putString(KEY_PENDING, pendingView);
		data.putInt(KEY_STATE, state);
        data.putInt(KEY_ICON, icon);
		data.putString(KEY_FOOTER_TEXT, footerText);
		data.putString(KEY_FOOTER_URL, footerUrl);
		data.putString(KEY_FOOTER_HTML, footerHtml);

		// Params are stored as one Serializable, so every key and value must be serializable for
		// the Bundle to persist.
		if(params != null)
			data.putSerializable(KEY_PARAMS, params);

        // Actions are numbered in the map's iteration order from 0 with no gaps, matching the
        // constructor's loop from 0 to the count.
        int actionCount = 0;
        if(actions != null)
        {
            for(Map.Entry<Object, Object> entry : ((Map<Object, Object>)actions).entrySet())
		    {
			    Action action = (Action)entry.getValue();
			    Bundle actionData = action.toBundle();
			    // Each action writes its own sub-bundle, which ActionFactory.create reads back in
			    // the constructor.
			    data.putBundle(KEY_ACTION_ + actionCount, actionData);
                actionCount++;
            }
		}

        // The count is always written, 0 when there are no actions, so the constructor's loop does
        // nothing.
        data.putInt(KEY_ACTION_COUNT, actionCount);
		return data;
	}

    /**
     * Sends the view name as an event with the dialog name and view mode, but no field info.
     */
    final void trackView(String view)
    {
        logEvent(view, null);
    }

    /**
     * Sends a view label to Analytics only when it differs from the last one sent; a null label is
     * ignored.
     */
    private void showView(String view)
	{
		if(view == null)
			return;
		// Example: showing "Login view displayed" twice sends one event, while switching to
		// "Forgot view displayed" and back sends three.
		if(displayedView == null || displayedView.equals(view) == false)
		{
			displayedView = view;
			Analytics.send(view);
		}
	}

    /**
     * Event properties always include "view" set to name, "view mode" when state is 1 to 7, and
     * "fields" when info is given.
     */
    private void logEvent(String event, String info)
    {
        Map property = new HashMap();
        property.put("view", name);

        // The bound on views.length means an unknown state just omits the "view mode" property.
        if(state > 0 && state < views.length)
        {
            property.put("view mode", views[state]);
        }
        if(info != null)
        {
            property.put("fields", info);
        }
        Analytics.send(event, property);
    }

	/**
	 * Null when no actions were supplied or none has that name.
	 */
	final Action getAction(String action)
	{
        return actions != null ? (Action)actions.get(action) : null;
	}

	private void onPaymentCvvShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

    private void onFooterViewShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onPaymentSuccessShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onPasswordConfirmAltShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onPasswordConfirmShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onForgotShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onOptionsShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onLoginShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onPaymentShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onNewAccountShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	private void onAddCardShown(Context ctx, Dialog dialog, DialogFactory factory)
	{
	}

	/**
	 * Returns the SHA-1 of the UTF-8 bytes as 40 uppercase hex characters, or null if the
	 * algorithm or charset is unavailable; a null email throws NullPointerException.
	 */
	static String sha1(String email)
	{
		try
		{
			MessageDigest digester = MessageDigest.getInstance("SHA-1");
			// Hashing the UTF-8 bytes makes the result independent of the device's default
			// charset.
			byte[] to_digest = email.getBytes("UTF-8");
			StringBuilder sb=new StringBuilder();
            digester.update(to_digest, 0, to_digest.length);
			byte[] email_sha1 = digester.digest();
			// "%02X" gives two uppercase hex digits per byte, so 20 digest bytes yield 40
			// characters.
			for(byte b :email_sha1)
				sb.append(String.format("%02X", b));
			return sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// Only reached after one of the caught exceptions.
		return null;
	}

    /**
     * Refreshes the add-card form after a "__state__" change: state label, city suggestions, and
     * visibility of ZIP, city and address.
     */
    @Override
    public void onValueChanged(String key, String value)
    {
        // The superclass handles the change first; the rest only touches widgets that exist in the
        // current dialog.
        super.onValueChanged(key, value);

        if(key != null)
        {
            // Requires a built dialog; findViewById returns null on screens without these ids, and
            // each widget use below is guarded for that.
            if(key.equals("__state__") && dialog != null)
            {
                Button stateButton = (Button)dialog.findViewById(ID_CARD_STATE);
                AutoCompleteTextView city = (AutoCompleteTextView)dialog.findViewById(ID_CARD_CITY);
                Action confirm = getAction("confirm");

                // An empty value shows "N/A", matching the label rule in addCardDialog.
                if(stateButton != null)
		            stateButton.setText(value.length() == 0 ? "N/A" : value);
                if(city != null)
                {
                    CityLookup cs = null;

                    // An empty value clears the city adapter rather than keeping suggestions from
                    // the previous state.
                    if(value != null && value.length() > 0)
                        cs = CityLookup.lookup(value);
				    // A lookup without cities also sets the adapter to null.
				    city.setAdapter((cs != null && cs.cities != null) ? new ArrayAdapter<String>(dialog.getContext(), android.R.layout.simple_dropdown_item_1line, cs.cities) : null);
                }
                EditText zip = (EditText)dialog.findViewById(ID_CARD_ZIP);
		        // ZIP is toggled only when a ZIP param exists; INVISIBLE keeps its half of the row
		        // while no state is chosen.
		        if(zip != null && confirm != null && (((HttpAction)confirm).getParam("card_holder_zip") != null || ((HttpAction)confirm).getParam("card_holder_zip_numeric") != null))
                    zip.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
                // City and address, below, switch between GONE and VISIBLE only if confirm defines
                // their params, so fields hidden for a missing param stay hidden.
                if(city != null && confirm != null && ((HttpAction)confirm).getParam("card_holder_city") != null)
                    city.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
                EditText address = (EditText)dialog.findViewById(ID_CARD_ADDRESS);
                if(address != null && confirm != null && ((HttpAction)confirm).getParam("card_holder_address") != null)
                    address.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            }
        }
    }
}
