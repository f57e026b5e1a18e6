/*
 * Runs a payment flow as a series of dialogs over a dimmed, translucent window. onCreate reads
 * product and price extras, binds MpService, and either restores a retained fetcher and payment or
 * takes the service id and app secret from the intent. A service fetcher, created by initFetcher,
 * reports back through onFetchSuccess or onFetchFailure: success leads to the payment dialog,
 * straight to processing, or to the widget fallback, and failure shows an error or falls back to
 * the widget. Payment messages are built from the fetched ServiceConfig at creditPriceIndex and
 * handed to the bound billing service. Results come back through onPaymentDone and
 * onStatusChanged, filtered by requestCode, and cancel, finishWithResult and finishWithPending set
 * the activity result before finish records the finish preference key.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.AndroidDialogFactory;
import mobilepay.lib.BundleUtils;
import mobilepay.lib.CityLookup;
import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.DialogBuilder;
import mobilepay.lib.DialogBuilderFactory;
import mobilepay.lib.DialogFactory;
import mobilepay.lib.HttpTask;
import mobilepay.lib.Log2;
import mobilepay.lib.MsisdnProvider;
import mobilepay.lib.OptionsAdapter;
import mobilepay.lib.PrefsEditor;
import mobilepay.lib.ServiceException;
import mobilepay.lib.StringUtils;
import payment.lib.model.DefaultServiceFetcher;
import payment.lib.model.HttpAction;
import payment.lib.model.Message;
import payment.lib.model.PaymentDetails;
import payment.lib.model.PaymentListener;
import payment.lib.model.PendingPaymentQueue;
import payment.lib.model.ServiceConfig;
import payment.lib.model.ServiceFetcher;
import payment.lib.model.Widget;

public class MpActivity extends Activity implements PaymentListener.Callback, DefaultServiceFetcher.FetchListener
{
	/**
	 * One instance serves every dialog made in onCreateDialog and also onKeyDown, so keys are
	 * handled the same way whether a dialog or the activity has focus.
	 */
	final static DialogInterface.OnKeyListener searchKeyListener = new SearchKeyListener();
	/**
	 * Static, so it persists across instances in the same process; each onCreate takes the current
	 * value and increments it, giving each new instance a distinct requestCode starting at 1.
	 */
	private static int instanceCounter = 1;
	/**
	 * Read from EXTRA_CREDITS_MULT with default 1.0; any other value becomes the credit rate of
	 * every fetched price in onFetchSuccess.
	 */
	private double creditsMultiplier;

	/**
	 * Ids passed to showDialog and removeDialog and dispatched in onCreateDialog and
	 * onPrepareDialog; the platform caches one dialog per id, so the values must stay distinct.
	 */
	private static final int DIALOG_LOADING = 0;
	private static final int DIALOG_PAYMENT = 2;
	private static final int DIALOG_PROCESSING = 3;
	private static final int DIALOG_ACCEPT = 4;
	private static final int DIALOG_LEGAL = 5;
	private static final int DIALOG_TERM_CONDITIONS = 7;
	private static final int DIALOG_VIRTUAL_CREDITS = 6;
	private static final int DIALOG_MESSAGE = 8;
	private static final int DIALOG_PAYMENT_FAILED = 9;
	private static final int DIALOG_ACTION = 1;
	private static final int DIALOG_WIDGET = 13;
	private static final int DIALOG_CARD_STATE = 16;

	/**
	 * Set by onActionDialog or rebuilt from the saved bundle; it creates and prepares the action
	 * dialog, supplies the "__state__" value to the card-state dialog and receives messages and
	 * errors in onStatusChanged.
	 */
	DialogBuilder actionDialogBuilder;

	// preference key that is set when the activity finishes
	private String finishKey;

	/**
	 * Created in onCreate and used for the delayed posts of processing messages and of the payment
	 * steps in onFetchSuccess.
	 */
	private Handler handler;

	/**
	 * Optional amount and currency from the intent; they reach the payment message only when
	 * getDcbMode() returns 4 and at least one of them is non-null.
	 */
	private String priceAmount;
	private String priceCurrency;
	String productName;
	int productType;
	/**
	 * Restored from saved state first, then from the intent; if both are null, buildPaymentRequest
	 * fills it from the selected price's image URL.
	 */
	String displayString;

	/**
	 * Null until a fetch succeeds, a widget fallback config is created or a saved bundle is
	 * restored; onCreate shows the loading dialog only while it is null.
	 */
	ServiceConfig serviceInfo;

	ServiceFetcher fetcher;
	String serviceId;
	/**
	 * Filled once by scheduleProcessingMessages and reused for the rest of the activity's life.
	 */
	String[] processingMessages;

	/**
	 * Null until the service connection supplies it; the payment methods return early or cancel
	 * while it is null, and tearDown clears it.
	 */
	MpService billingService;

	/**
	 * Built by buildPaymentRequest or startWidgetFallback and carried across configuration changes
	 * through SavedState.
	 */
	Message payment = null;

	/**
	 * Index into serviceInfo's price list, used for the message, the price text and the credit
	 * button; saved only together with serviceInfo.
	 */
	int creditPriceIndex = 0;

	/**
	 * Declared volatile so a write is seen by other threads; it is saved in the instance bundle
	 * and onDestroy removes the processing dialog while it is still set.
	 */
	volatile boolean fetching = false;

	// used for error reporting in DIALOG_WIDGET when fetching fails
	private int fetchingErrorCode = 0;
	// identifies the requests of this activity in status callbacks
	int requestCode;
	/**
	 * Together with serviceId it must be non-empty, or initFetcher returns false.
	 */
	String appSecret;

	/**
	 * Makes cancel and finishWithPending broadcast a status at most once; requestPayment sets it
	 * up front when no finish key was given, which suppresses those later broadcasts.
	 */
	private boolean finishedReported = false;
	/**
	 * Features set on this factory, such as footer text, alternative button text and reversed
	 * button order, apply to the dialogs it builds afterwards.
	 */
	private DialogFactory dialogFactory;

	/**
	 * Listener objects are made once per instance and reused for every dialog that needs them.
	 */
	private ServiceConnection serviceConnection = new BillingServiceConnection(this);
	private View.OnClickListener termsDialogListener = new TermsDialogListener(this);
	private View.OnClickListener iconButtonListener = new IconButtonListener(this);

	/**
	 * Hands the built payment to the billing service and records analytics; it does nothing when
	 * the service is unbound or no payment exists. Because requestCode becomes 0 first,
	 * onStatusChanged from then on accepts only callbacks tagged 0.
	 */
	final void trackPaymentStarted()
	{
		if (billingService == null || payment == null)
		{
			return;
		}
		requestCode = 0;
		billingService.processPayment(payment);
		Analytics.track("currency", payment.getPriceCurrency());
		Analytics.track("user id", payment.getUserId());
		Analytics.track("virtual credits", serviceInfo.isVirtualCreditSales());


		// Any nonzero opt-in status counts as double opt-in: 0 gives "false", and 1 or 2 give
		// "true".
		String doubleOptin = Boolean.toString(payment.getOptinStatus() != 0);

		final MsisdnProvider.OperatorInfo operatorInfo = MsisdnProvider.getOperatorInfo(this);

		// The shared params carry the service id, and this call adds the opt-in flag and the
		// operator's mcc and mnc.
		Map trackingParams = createTrackingParams();
		trackingParams.put("Double opt-in", doubleOptin);

		trackingParams.put("mcc", operatorInfo.getMcc());
		trackingParams.put("mnc", operatorInfo.getMnc());

		// In mode 4 the payment is still processed and the single-property tracks above still run;
		// only this combined event is left out.
		if (serviceInfo.getDcbMode() != 4) {
			Analytics.track("Payment accepted", trackingParams);
		}
	}

	/**
	 * Order matters: the message must exist before it is processed. With no bound billing service
	 * both steps return early and nothing is sent.
	 */
	final void startPaymentFlow()
	{
		buildPaymentRequest();
		trackPaymentStarted();
	}

	/**
	 * Sets the flag under the caller's key to true in private shared preferences before the normal
	 * finish, so the flag is true whichever exit path closes the UI.
	 */
	@Override
	public void finish()
	{
		// record in the preferences that the UI was finished
		if (finishKey != null) {
			SharedPreferences.Editor editor = getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE).edit();
			editor.putBoolean(finishKey, true);
			PrefsEditor.apply(editor);
		}

		super.finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		Log2.logger.info("configuration changed");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Theme and window background are set before super.onCreate; 0xc1000000 is black with
		// alpha 0xc1, roughly 76% opaque, which dims the content behind the dialogs.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		getWindow().setBackgroundDrawable(new ColorDrawable(0xc1000000));

		super.onCreate(savedInstanceState);
		Log2.logger.info("MpActivity.onCreate");
		Analytics.init(this);
		// A retained requestCode restored below replaces this value after a configuration change,
		// so status callbacks for the earlier request still match.
		requestCode = instanceCounter++;

		BundleUtils.applyLanguage(MpActivity.this);
		BundleUtils.applyTheme(MpActivity.this);

		dialogFactory = new AndroidDialogFactory(this);

		// Any exception while reading extras or restoring state ends the flow through
		// onPaymentDone with whatever payment is set, possibly null.
		try
		{
			handler = new Handler();
			if (savedInstanceState != null)
			{
				// The saved display string takes precedence over the intent extra, so a value that
				// buildPaymentRequest filled in survives recreation.
				displayString = savedInstanceState.getString(EXTRA_DISPLAY_STRING);
			}
			if (displayString == null)
			{
				displayString = getIntent().getStringExtra(EXTRA_DISPLAY_STRING);
			}
			priceAmount = getIntent().getStringExtra(EXTRA_PRICE_AMOUNT);
			priceCurrency = getIntent().getStringExtra(EXTRA_PRICE_CURRENCY);
			productName = getIntent().getStringExtra(EXTRA_PRODUCT_NAME);
			productType = getIntent().getIntExtra(EXTRA_PRODUCT_TYPE, 0);
			creditsMultiplier = getIntent().getDoubleExtra(EXTRA_CREDITS_MULT, 1.0);
			finishKey = getIntent().getStringExtra(EXTRA_UI_FINISH_KEY);

			// The bundle restores fetch state, credentials, the ServiceConfig, the price index and
			// the action dialog builder. The builder is restored after serviceInfo because
			// fromBundle receives it.
			if (savedInstanceState != null)
			{
				fetching = savedInstanceState.getBoolean("com.fortumo.android.key.FETCHING");
				fetchingErrorCode = savedInstanceState.getInt(
				        "com.fortumo.android.key.FETCHING_ERROR_CODE", 0);
				serviceId = savedInstanceState.getString(EXTRA_SERVICE_ID);
				appSecret = savedInstanceState.getString(EXTRA_IN_APP_SECRET);

				Bundle bundle = savedInstanceState.getBundle("com.fortumo.android.bundle.SERVICE");
				if (bundle != null)
				{
					serviceInfo = new ServiceConfig(this, bundle);
				}
				creditPriceIndex = savedInstanceState.getInt("com.fortumo.android.key.CREDIT_PRICE_INDEX");
					
				bundle = savedInstanceState.getBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER");
				if (bundle != null)
				{
					actionDialogBuilder = DialogBuilderFactory.fromBundle(this, serviceInfo, bundle);
				}
			}

			Analytics.track("product name", productName);
			// productType 0 is tracked as consumable and any other value as non-consumable.
			Analytics.track("product type", productType == 0 ? "consumable" : "non-consumable");
			Analytics.track("price amount", priceAmount);
			Analytics.track("price currency", priceCurrency);
			Analytics.track("display string", displayString);
			Analytics.track("multiplier", Double.toString(creditsMultiplier));

			// restore or start the transaction
			Intent intent = new Intent(this, MpService.class);
			// BIND_AUTO_CREATE creates MpService if it is not running; the matching unbindService
			// call is in onDestroy.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			final Object saved = getLastNonConfigurationInstance();
			// The retained SavedState carries the fetcher, the payment and the requestCode over a
			// configuration change. Reattaching the listener routes a fetch still in progress to
			// this new instance.
			if (saved != null && (saved instanceof SavedState))
			{
				SavedState retained = (SavedState) saved;
				Log2.logger.info("Resuming from lastNonConfInstance: ");
				Log2.logger.info("serviceFetcher null? " + (retained.fetcher == null));
				Log2.logger.info("message null? " + (retained.payment == null));
				if (retained.fetcher != null)
				{
					fetcher = retained.fetcher;
					fetcher.setListener(this);
				}
				payment = retained.payment;
				requestCode = retained.requestCode;
			}
			else
			{
				// A fresh start clears any fetching flag read from the bundle, because no fetcher
				// was retained. It also takes serviceId and appSecret from the intent, overriding
				// any values from the bundle.
				fetching = false;
				serviceId = getIntent().getStringExtra(EXTRA_SERVICE_ID);
				appSecret = getIntent().getStringExtra(EXTRA_IN_APP_SECRET);
			}

		}
		catch (Exception e)
		{
			Log2.logException(e);
			onPaymentDone(payment);
		}

		// Building a throwaway WebView yields the platform's default user agent string, which is
		// stored in HttpTask's static userAgent field.
		HttpTask.userAgent = (new WebView(this)).getSettings().getUserAgentString();
		// Only a start without a ServiceConfig shows the loading spinner; with a restored config
		// no new loading dialog is opened.
		if (serviceInfo == null) {
			showDialog(DIALOG_LOADING);
		}
	}

	
	/**
	 * createPaymentDialog, createTermsDialog, createCreditsDialog, createLegalDialog and
	 * createAcceptDialog read serviceInfo without checking it for null, so their ids must only be
	 * shown once a config exists.
	 */
	@Override
	public Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{

			case DIALOG_LOADING:
				dialog = createLoadingDialog();
				break;
			case DIALOG_PAYMENT:
				dialog = createPaymentDialog();
				break;
			case DIALOG_PROCESSING:
				dialog = createProcessingDialog();
				break;
			case DIALOG_ACCEPT:
				dialog = createAcceptDialog();
				break;
			case DIALOG_LEGAL:
				// Passing 4 keeps the legal dialog's button labels, and LegalDialogCancelListener
				// receives the same value.
				dialog = createLegalDialog(4);
				break;
			case DIALOG_VIRTUAL_CREDITS:
				dialog = createCreditsDialog();
				break;
			case DIALOG_TERM_CONDITIONS:
				dialog = createTermsDialog();
				break;
			case DIALOG_MESSAGE:
				// The text is resolved when the dialog is first created; later shows reuse the
				// cached dialog until it is removed.
				dialog = createTextDialog(getDisplayText());
				break;
			case DIALOG_PAYMENT_FAILED:
				dialog = createMessageDialog("payment_failed");
				break;
			case DIALOG_ACTION:
				dialog = createActionDialog();
				break;
			case DIALOG_WIDGET:
				// fetchingErrorCode goes to the widget dialog, so it has the code of the failed
				// fetch, or 0 after a successful one.
				dialog = Widget.createDialog(this, payment, priceAmount, priceCurrency, displayString, creditsMultiplier, fetchingErrorCode);
				break;
			case DIALOG_CARD_STATE:
				dialog = createCardStateDialog();
				break;
			default:
				dialog = null;
		}
		// Every dialog ignores touches outside it and routes keys through the shared search-key
		// listener. Unknown ids fall through to the superclass.
		if (dialog != null)
		{
			dialog.setOnKeyListener(searchKeyListener);
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Only on a real finish does it release the fetcher and the service and track the closing on a
	 * separate thread. On each destroy it rebuilds the pending queue, starts StatusUpdateService
	 * when payments are still pending, unbinds, and detaches the fetcher listener so a retained
	 * fetcher does not call into this destroyed instance.
	 */
	@Override
	protected void onDestroy()
	{
		Log2.logger.info("MpActivity.onDestroy");
		try
		{
			if (isFinishing())
			{
				tearDown();

				// async processing
				new Thread(new ScreenClosedTracker(this)).start();
			}
			PendingPaymentQueue queue = new PendingPaymentQueue(this);
			queue.rebuild();
			if (queue.getPendingCount() > 0)
			{
				StatusUpdateService.start(this);
			}
			unbindService(serviceConnection);
			if (fetcher != null)
			{
				fetcher.setListener(null);
				// A fetch still in progress leaves the processing dialog open, so it is removed
				// here instead.
				if (fetching)
				{
					removeDialog(DIALOG_PROCESSING);
				}
			}
		}
		catch (Exception e)
		{
			Log2.logException(e);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The shared search-key listener gets the key first. The default handling runs only if the
		// listener does not consume it.
		return searchKeyListener.onKey(null, keyCode, event) || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		Log2.logger.info("MpActivity.onPause");
		super.onPause();
	}

	/**
	 * Runs on every show, including shows of cached dialogs, so content that can change between
	 * shows (price text, action state, widget data) is refreshed here instead of in
	 * onCreateDialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{

		switch (id)
		{
			case DIALOG_PAYMENT:
				preparePaymentDialog(dialog);
				break;
			case DIALOG_ACTION:
				prepareActionDialog(dialog);
				break;
			case DIALOG_WIDGET:
				Widget.prepareDialog(dialog, payment, this, serviceInfo);
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		Log2.logger.info("MpActivity.onRestart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log2.logger.info("MpActivity.onResume");
	}

	/**
	 * Called before onDestroy on a configuration change; onCreate of the next instance picks this
	 * object up through getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		Log2.logger.info("onRetainNonConfigurationInstance");
		return new SavedState(fetcher, payment, requestCode);
	}

	/**
	 * creditPriceIndex is written only when serviceInfo exists; otherwise onCreate reads the
	 * default 0. The keys written here match the ones read in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("com.fortumo.android.key.FETCHING", fetching);
		outState.putInt("com.fortumo.android.key.FETCHING_ERROR_CODE", fetchingErrorCode);
		outState.putString(EXTRA_SERVICE_ID, serviceId);
		outState.putString(EXTRA_IN_APP_SECRET, appSecret);
		outState.putString(EXTRA_DISPLAY_STRING, displayString);

		if (serviceInfo != null)
		{
			Bundle bundle = serviceInfo.toBundle();
			outState.putBundle("com.fortumo.android.bundle.SERVICE", bundle);
			outState.putInt("com.fortumo.android.key.CREDIT_PRICE_INDEX", creditPriceIndex);
		}

		if (actionDialogBuilder != null)
		{
			outState.putBundle("com.fortumo.android.bundle.ACTION_DIALOG_BUILDER",
			        actionDialogBuilder.toBundle());
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Log2.logger.info("MpActivity.onStart");
	}

	@Override
	protected void onStop()
	{
		Log2.logger.info("MpActivity.onStop");
		super.onStop();
	}

	/**
	 * Tries the local pending text, then the English pending text, then the bundled
	 * "payment_pending" string; null and empty strings both count as missing.
	 */
	private String getDisplayText()
	{
		String localMessage = null;
		if (serviceInfo != null)
		{
			localMessage = serviceInfo.getLocalPending();
			if (TextUtils.isEmpty(localMessage))
			{
				localMessage = serviceInfo.getEnglishPending();
			}
		}
		if (TextUtils.isEmpty(localMessage))
		{
			localMessage = BundleUtils.getString(this, "payment_pending", new String[0]);
		}
		return localMessage;
	}

	/**
	 * Returns null when no builder exists, so onCreateDialog falls through to the superclass for
	 * this id.
	 */
	private Dialog createActionDialog()
	{
		Log2.logger.info("activity.createActionDialog()");

		if (actionDialogBuilder != null)
		{
			return actionDialogBuilder.createDialog(this, dialogFactory);
		}

		return null;
	}

	/**
	 * The loading dialog can be cancelled with back, and LoadingCancelListener handles that
	 * cancel.
	 */
	private Dialog createLoadingDialog()
	{
		Dialog dialog = dialogFactory.buildMessage(BundleUtils.getString(this, "loading", new String[0]));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new LoadingCancelListener(this));
		return dialog;
	}

	private Dialog createProcessingDialog()
	{
		Dialog dialog = dialogFactory.buildMessage(BundleUtils.getString(this, "processing1", new String[0]));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new ProcessingCancelListener(this));

		// Starts the timed message chain at index 0 when the dialog is first built.
		scheduleProcessingMessages(dialog, 0);

		return dialog;
	}

	/**
	 * Posts a ProcessingMessageRunnable carrying the dialog and the index 5000 ms later. The
	 * message array is built on the first call only: empty when getDcbMode() returns 4, otherwise
	 * the bundled "processing2" and "processing3" texts.
	 */
	final void scheduleProcessingMessages(final Dialog dialog, final int index)
	{
		if (processingMessages == null) {
			if (serviceInfo != null && serviceInfo.getDcbMode() == 4) {
				processingMessages = new String[] { };
			} else {
				processingMessages = new String[] {
					BundleUtils.getString(this, "processing2", new String[0]),
					BundleUtils.getString(this, "processing3", new String[0])
				};
			}
		}
		handler.postDelayed(new ProcessingMessageRunnable(this, dialog, index), 5000);
	}

	/**
	 * Shows the history text, or the confirmation text when that is empty, as HTML in a
	 * transparent WebView inside a FrameLayout with a minimum width of 260 dp.
	 */
	private Dialog createTermsDialog()
	{
		// Three label slots go to the factory: "ok", null and "no".
		String[] buttonNames = new String[] { BundleUtils.getString(this, "ok", new String[0]), null, BundleUtils.getString(this, "no", new String[0]) };

		String text = serviceInfo.getHistoryText();
		if (TextUtils.isEmpty(text)) {
			text = serviceInfo.getConfirmationText();
		}

		final WebView view = new WebView(this);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setBackgroundColor(0x00000000);
		if (text != null) {
			// The HTML is tinted with the theme's dark primary text color split into channels; an
			// opaque white color, for example, becomes rgb(255,255,255).
			int color = getResources().getColor(android.R.color.primary_text_dark);
			view.loadDataWithBaseURL(
				"",
				"<div style=\"color: " +
				"rgb(" + Color.red(color) + "," +
				Color.green(color) + "," +
				Color.blue(color) + ")\">" + text + "</div>",
				"text/html",
				"UTF-8", "");
		}
		// Page navigation inside the terms view is handled by TermsWebViewClient.
		view.setWebViewClient(new TermsWebViewClient(this));

		final FrameLayout wrapper = new FrameLayout(this);
		view.setMinimumWidth(BundleUtils.dpToPx(this, 260f));
		wrapper.addView(view);

		final Dialog dialog = dialogFactory.buildCustom(null, buttonNames, wrapper, termsDialogListener);
		dialog.setOnCancelListener(new TermsCancelListener(this));
		return dialog;
	}

	/**
	 * Footer and alternative-button features are set on the factory before buildIcon, so they
	 * apply to this dialog.
	 */
	private Dialog createPaymentDialog()
	{
		dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", serviceInfo.getFooter());
		dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", serviceInfo.getAlternativeFlow());
		// An icon resource id of -1 means the caller gave none, so the bundled "cart" drawable is
		// used instead, and analytics records which case applied.
		int logoResId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
		Drawable iconDrawable;
		if (logoResId != -1) {
			iconDrawable = getResources().getDrawable(logoResId);
			Analytics.track("custom icon", true);
		} else {
			iconDrawable = BundleUtils.getDrawable(this, "cart");
			Analytics.track("custom icon", false);
		}
		Dialog dialog = dialogFactory.buildIcon(displayString, iconDrawable, iconButtonListener);

		dialog.setOnCancelListener(new IconDialogCancelListener(this));
		return dialog;
	}

	/**
	 * The primary label is "back" in mode 4 and "accept_and_buy" otherwise. The body prefers
	 * English info when it exists and either no local info is set or the device language is "en":
	 * with language "de" and both texts set, the local one is shown.
	 */
	private Dialog createAcceptDialog()
	{
		AcceptDialogListener listener = new AcceptDialogListener(this);
		String primaryButton;
		if (serviceInfo != null && serviceInfo.getDcbMode() == 4) {
			primaryButton = BundleUtils.getString(this, "back", new String[0]);
		} else {
			primaryButton = BundleUtils.getString(this, "accept_and_buy", new String[0]);
		}
		String[] item = new String[] { primaryButton,
				BundleUtils.getString(this, "terms_and_conditions", new String[0]),
				null
		};

		String language = MpActivity.this.getResources().getConfiguration().locale.getLanguage();
		String localInfo = serviceInfo.getLocalInfo();
		if (serviceInfo.getEnglishInfo() != null && (localInfo == null || "en".equals(language))) {
			localInfo = serviceInfo.getEnglishInfo();
		}

		Dialog dialog = dialogFactory.buildButtons(localInfo, item, listener);
		dialog.setOnCancelListener(new AcceptDialogCancelListener(this));
		return dialog;
	}

	/**
	 * An activeButton of -1 blanks all three labels; otherwise the primary label plus "back" when
	 * the factory has a back button. Legal text follows the same English or local choice as the
	 * accept dialog.
	 */
	private Dialog createLegalDialog(int activeButton)
	{
		LegalDialogListener listener = new LegalDialogListener(this);
		String primaryButton;
		if (serviceInfo != null && serviceInfo.getDcbMode() == 4) {
			primaryButton = BundleUtils.getString(this, "ok", new String[0]);
		} else {
			primaryButton = BundleUtils.getString(this, "accept_and_buy", new String[0]);
		}
		String[] item = new String[] {
				primaryButton,
				null,
				dialogFactory.hasBackButton() ? BundleUtils.getString(this, "back", new String[0])
						: null
		};

		if (activeButton == -1) {
			item = new String[] { null, null, null };
		}

		String language = MpActivity.this.getResources().getConfiguration().locale.getLanguage();
		String localLegal = serviceInfo.getLocalLegal();
		if (serviceInfo.getEnglishLegal() != null && (localLegal == null || "en".equals(language))) {
			localLegal = serviceInfo.getEnglishLegal();
		}

		Dialog dialog = dialogFactory.buildButtons(localLegal, item, listener);
		dialog.setOnCancelListener(new LegalDialogCancelListener(this, activeButton));
		return dialog;
	}

	/**
	 * Builds a single-choice list with the "cc_card_state_na" entry at index 0 and the states at 1
	 * to n. Example: states A and B, with "__state__" equal to "b" while B's code is "B", give
	 * selected 2; an empty value selects 0; null or no match leaves -1, so nothing is checked.
	 */
	private Dialog createCardStateDialog() {
		CityLookup[] states = CityLookup.getStates();

		String currState = null;
		if (actionDialogBuilder != null) {
			currState = actionDialogBuilder.getValue("__state__");
		}

		String[] groups = new String[states.length+1];
		// The data array stays all null; only the labels in groups are filled.
		String[] data = new String[states.length+1];
		int selected = -1;

		groups[0] = BundleUtils.getString(this, "cc_card_state_na", new String[0]);
		int j = 0;
		for (CityLookup state : states)
		{
			j++;
			groups[j] = state.getName();
			if (selected == -1 && currState != null && currState.equalsIgnoreCase(state.code)) {
				selected = j;
			}
		}
		// an empty state selects the "not available" entry
		if (selected == -1 && currState != null && currState.equals("")) {
			selected = 0;
		}

		OptionsAdapter adapter = new OptionsAdapter(this, groups, data);

		final Dialog dialog = new AlertDialog.Builder(this)
				.setSingleChoiceItems(adapter, selected, new CardStateChoiceListener(this))
				.setOnCancelListener(new CardStateCancelListener(this))
				.create();

		// The title bar is turned off after create() but before the dialog is first shown.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * One row per price, with its text as the label and its opt-in pattern as data. The default
	 * row is the second-to-last: 5 prices select index 3, while 1 price gives -1, which the max
	 * call clamps to 0.
	 */
	private Dialog createCreditsDialog()
	{
		int length = serviceInfo.getPriceCount();
		String[] groups = new String[length];
		String[] data = new String[length];
		for (int ix = 0; ix < length; ++ix)
		{
			PaymentDetails item = serviceInfo.getPrice(ix);
			groups[ix] = item.getText();
			data[ix] = item.getOptinPattern();
		}

		// select the second-to-last price by default
		int selectedItem = Math.max(0, serviceInfo.getPriceCount() - 2);
		OptionsAdapter adapter = new OptionsAdapter(this, groups, data);
		final Dialog dialog = new AlertDialog.Builder(this)
				.setSingleChoiceItems(adapter, selectedItem, new ChoiceClickListener(this))
				.setOnCancelListener(new ChoiceCancelListener(this))
				.create();
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	/**
	 * Appends a placeholder price to serviceInfo, builds the payment from it with the user id and
	 * the product, saves the message in the database and shows the widget dialog. serviceInfo must
	 * be set first: onFetchSuccess assigns the fetched config and onFetchFailure creates a
	 * fallback config before calling this.
	 */
	private void startWidgetFallback() {
		PaymentDetails fallbackItem = new PaymentDetails();
		fallbackItem.setPrice("0");
		fallbackItem.setAmountText("0");
		fallbackItem.setProductName("EUR");
		fallbackItem.setServiceName("0.00");
		fallbackItem.setEnabled(true);
		fallbackItem.setShortText("unknown");
		fallbackItem.setThumbnailUrl("unknown");
		serviceInfo.addPrice(fallbackItem);

		Message.MessageBuilder builder = new Message.MessageBuilder(serviceInfo);
		String userId = MsisdnProvider.getMsisdn(this);
		builder.setUserId(userId);
		builder.setProduct(productName, productType);
		builder.setProductInfo(fallbackItem);
		payment = builder.build();

		// The message is written through the shared helper's database, and the helper is closed
		// once the save returns.
		DatabaseHelper helper = DatabaseHelper.getInstance(getApplicationContext());
		SQLiteDatabase db = helper.getDatabase();
		payment.save(db);
		helper.close();

		showDialog(DIALOG_WIDGET);
	}

	/**
	 * Without a payment or a bound service the whole flow is cancelled. When no finish key was
	 * given, the outcome is marked as reported before the request, so later cancel or
	 * finishWithPending calls skip their status broadcast.
	 */
	final void requestPayment()
	{
		if (payment == null || billingService == null)
		{
			cancel();
			return;
		}
		if (finishKey == null) {
			finishedReported = true;
		}
		billingService.requestPayment(payment);
	}

	/**
	 * Removes the loading dialog and drops the fetcher. The billing service is stopped and cleared
	 * only when its listener has the same hash code as this activity, so a service serving another
	 * listener keeps running.
	 */
	final void tearDown()
	{
		Log2.logger.info("MpActivity.tearDown()");
		removeDialog(DIALOG_LOADING);
		if (fetcher != null)
		{
			fetcher.setListener(null);
			fetcher = null;
		}
		if (billingService != null && billingService.getListener() != null
		        && billingService.getListener().hashCode() == hashCode())
		{
			billingService.setListener(null);
			billingService.stopSelf();
			billingService = null;
		}
	}

	/**
	 * Each call returns a new map seeded with the service id, so callers can add keys without
	 * affecting one another.
	 */
	final Map createTrackingParams()
	{
		HashMap params = new HashMap();
		params.put("service id", serviceId);
		return params;
	}

	/**
	 * Needs serviceInfo and a valid creditPriceIndex; it returns without building anything when
	 * the billing service is unbound, leaving payment unchanged.
	 */
	private void buildPaymentRequest()
	{
		if (billingService == null)
			return;

		final Message.MessageBuilder builder = new Message.MessageBuilder(serviceInfo);
		builder.setProductInfoById(creditPriceIndex);
		final String userId = MsisdnProvider.getMsisdn(this);
		builder.setUserId(userId);
		builder.setProduct(productName, productType);

		if (displayString == null)
		{
			displayString = serviceInfo.getPrice(creditPriceIndex).getImageUrl();
		}

		// In mode 4 the caller's amount and currency override those of the selected price, if at
		// least one was given.
		if (serviceInfo.getDcbMode() == 4) {
			if (priceAmount != null || priceCurrency != null) {
				builder.setAmounts(priceAmount, priceCurrency);
			}
		}
		payment = builder.build();
	}

	/**
	 * Removes the widget dialog and returns RESULT_CANCELED with billing status 0, the product
	 * name and the service id. The status broadcast happens only if none was sent before.
	 */
	public void cancel()
	{
		// close the widget dialog if it is shown
		removeDialog(DIALOG_WIDGET);

		Intent data = new Intent();
		data.putExtra(RESULT_BILLINGSTATUS, 0);
		data.putExtra(RESULT_PRODUCT_NAME, productName);
		data.putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(Activity.RESULT_CANCELED, data);

		Log2.logger.info("activity.cancel()");
		if (!finishedReported)
		{
			Message.broadcastStatusFor(this, 0, serviceId, productName);
			finishedReported = true;
		}
		finish();
	}

	/**
	 * Returns RESULT_OK with billing status 0 and the product name, and broadcasts status 0 each
	 * time; unlike cancel, it neither reads nor sets finishedReported.
	 */
	public void finishWithResult()
	{
		// In case dialog was shown
		removeDialog(DIALOG_WIDGET);

		Intent data = new Intent()
		    .putExtra(RESULT_PRODUCT_NAME, productName)
		    .putExtra(RESULT_BILLINGSTATUS, 0);
		setResult(Activity.RESULT_OK, data);
		Message.broadcastStatusFor(this, 0, serviceId, productName);
		finish();
	}

	/**
	 * Lets the builder fill the dialog, then in mode 4 shows displayString in the view with id 2
	 * when that view is a TextView. The complete, success and failure listeners are registered
	 * each time the dialog is prepared.
	 */
	private void prepareActionDialog(Dialog dialog)
	{
		if (actionDialogBuilder != null) {
			actionDialogBuilder.prepare(this, dialog, dialogFactory);

			if (serviceInfo != null && serviceInfo.getDcbMode() == 4 && payment != null && displayString != null) {
				View text = dialog.findViewById(2);
				if (text != null && text instanceof TextView) {
					((TextView) text).setText(displayString);
					text.setVisibility(View.VISIBLE);
				}
			}

			actionDialogBuilder.addCompleteListener(new ActionCompleteListener(this));
			actionDialogBuilder.addSuccessListener(new ActionSuccessListener(this));
			actionDialogBuilder.addFailureListener(new ActionFailureListener(this));
		} else {
			Log2.logger.warn("actionDialog is null.");
		}
	}

	/**
	 * The fetcher is created and the listener attached before the credentials are checked, so
	 * fetcher is set even when this returns false because serviceId or appSecret is empty.
	 */
	protected boolean initFetcher()
	{
		fetcher = new DefaultServiceFetcher();
		Log2.logger.info("new fetcher: " + fetcher.getClass().getSimpleName());
		fetcher.setListener(this);
		if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret))
		{
			Log2.warn("No valid serviceId/appsecret found in bundled res or intent extras");
			return false;
		}
		return true;
	}

	/**
	 * Looks up factory views by id: 8 gets the price text, 6 (the "more" button) is hidden when
	 * both info texts are blank, and 7 (the credit button) is shown with the selected price's text
	 * only for virtual credit sales.
	 */
	private void preparePaymentDialog(Dialog dialog)
	{
		TextView text = (TextView) dialog.findViewById(8);
		text.setText(buildPriceText(this, serviceInfo, creditPriceIndex));

		if (StringUtils.isBlank(serviceInfo.getEnglishInfo()) && StringUtils.isBlank(serviceInfo.getLocalInfo()))
		{
			Button more = (Button) dialog.findViewById(6);
			if (more != null)
			{
				more.setVisibility(View.GONE);
			}
		}

		Button creditButton = (Button) dialog.findViewById(7);

		if (!serviceInfo.isVirtualCreditSales())
		{
			return;
		}

		creditButton.setVisibility(View.VISIBLE);
		PaymentDetails item = serviceInfo.getPrice(creditPriceIndex);
		creditButton.setText(item.getText());
	}

	/**
	 * Both the button listener and the cancel listener for the text dialog are bound to this
	 * activity.
	 */
	private Dialog createTextDialog(String text)
	{
		final Dialog dialog = dialogFactory.buildText(text, new TextDialogListener(this));
		dialog.setOnCancelListener(new TextDialogCancelListener(this));
		return dialog;
	}

	/**
	 * Returns RESULT_OK with billing status 4, the product name and the service id, and broadcasts
	 * status 4 only if nothing was reported before.
	 */
	public void finishWithPending()
	{
		// In case dialog was shown
		removeDialog(DIALOG_WIDGET);

		Intent data = new Intent()
		    .putExtra(RESULT_BILLINGSTATUS, 4)
		    .putExtra(RESULT_PRODUCT_NAME, productName)
		    .putExtra(RESULT_SERVICE_ID, serviceId);
		setResult(Activity.RESULT_OK, data);
		if (!finishedReported)
		{
			Message.broadcastStatusFor(this, 4, serviceId, productName);
			finishedReported = true;
		}
		finish();
	}

	/**
	 * Uses the price's description, or else "serviceName productName"; for serviceName "0.99" and
	 * productName "EUR" the text is "0.99 EUR". If price 0 is enabled, the result is formatted
	 * into "pay"; otherwise it goes into "pay_vat" along with the VAT.
	 */
	private static String buildPriceText(Context context, ServiceConfig info, int index)
	{
		PaymentDetails item = info.getPrice(index);
		String text = item.getDescription();
		if (TextUtils.isEmpty(text))
		{
			text = item.getServiceName() + " " + item.getProductName();
		}

		if (info.getPrice(0).isEnabled())
		{
			text = String.format(BundleUtils.getString(context, "pay", new String[0]), text);
		}
		else
		{
			text = String.format(BundleUtils.getString(context, "pay_vat", new String[0]), text, info.getVat());
		}

		return text;
	}

	private Dialog createMessageDialog(String key)
	{
		return createTextDialog(BundleUtils.getString(this, key, new String[0]));
	}

	/**
	 * Picks a user-facing message and an analytics event for the failure, then either falls back
	 * to the widget or shows a toast and finishes with a result. Plain IOExceptions get the
	 * generic message and keep a widget error code of -1.
	 */
	@Override
	public void onFetchFailure(IOException exception)
	{
		Log2.logger.info("MpActivity.onServiceFetchFailure");
		fetching = false;

		Map<String, String> trackingParams = new HashMap<String, String>();
		String errorMessage = null;

		int widgetErrorCode = -1;

		if (exception instanceof ServiceException)
		{
			ServiceException e = (ServiceException) exception;
			int code = e.getCode();
			
			// "Reason" starts as the exception message; the -2 and default cases replace it with
			// describe().
			trackingParams.put("Reason", e.getMessage());

			// Codes 7 and 72 map to unsupported network, 5, 6, 31 and 51 to unsupported country,
			// and -72 to airplane mode. Codes 1, 2 and 21 show the exception's own message, -74
			// and -2 show no data, -9 shows describe(), and every other code shows the generic
			// text.
			switch (code)
			{
				case 7:
				case 72:
					Analytics.track("Fetching failed (unsupported network)", trackingParams);
					errorMessage = BundleUtils.getString(this, "fetching_fail_unsupported_network", new String[0]);
					break;
				case 5:
				case 6:
				case 31:
				case 51:
					Analytics.track("Fetching failed (unsupported country)", trackingParams);
					errorMessage = BundleUtils.getString(this, "fetching_fail_unsupported_country", new String[0]);
					break;
				case -72:
					Analytics.track("Fetching failed (airplane mode)", trackingParams);
					errorMessage = BundleUtils.getString(this, "fetching_fail_airplane_mode_enabled", new String[0]);
					break;
				case 1:
					errorMessage = e.getMessage();
					break;
				case 2:
					errorMessage = e.getMessage();
					break;
				case 21:
					Analytics.track("Fetching failed (forced widget fallback)", trackingParams);
					errorMessage = e.getMessage();
					break;
				case -74:
					errorMessage = BundleUtils.getString(this, "fetching_fail_no_data", new String[0]);
					break;
				case -2:
					trackingParams.put("Reason", e.describe());
					Analytics.track("Fetching failed (no data)", trackingParams);
					errorMessage = BundleUtils.getString(this, "fetching_fail_no_data", new String[0]);
					break;
				case -9:
					Analytics.track("Fetching failed (disabled country)", trackingParams);
					errorMessage = e.describe();
					break;
				default:
					trackingParams.put("Reason", e.describe());
					Analytics.track("Fetching failed (generic)", trackingParams);
					errorMessage = BundleUtils.getString(this, "fetching_fail_generic", new String[0]);
					break;
			}
			widgetErrorCode = code;
			Log2.logException("Service fetch failed: " + e.describe(), e);
		}
		else
		{
			trackingParams.put("Reason", "IO error: " + exception.getMessage());
			Analytics.track("Fetching failed (generic)", trackingParams);
			errorMessage = BundleUtils.getString(this, "fetching_fail_generic", new String[0]);
			Log2.logWarning("Service fetch failed", exception);
		}

		Log2.logger.info("onServiceFetchFailure trackingParams: " + trackingParams.toString());

		// The widget fallback needs an operator, the widget to be enabled and no roaming; it
		// replaces serviceInfo with a fallback config and passes the failure code on to the widget
		// dialog.
		if (MsisdnProvider.hasOperator(this) && Widget.enabled && !MsisdnProvider.isRoaming(this)) {
			// fall back to the widget instead of showing the error
			this.serviceInfo = Widget.createFallback(serviceId, appSecret);
			fetchingErrorCode = widgetErrorCode;
			removeDialog(DIALOG_LOADING);
			startWidgetFallback();
		} else {
			// no widget fallback: show the error message and finish
			removeDialog(DIALOG_LOADING);
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			trackingParams.put("Error message", "no widget fallback + " +errorMessage);
			Analytics.track("Fetching failed", trackingParams);
			finishWithResult();
		}
	}

	/**
	 * Stores the config and clears the fetch state, then mode 3 goes straight to the widget.
	 * Otherwise the multiplier is applied, MpService is started with the config, and the next step
	 * is chosen: processing in mode 4, processing when the payment dialog is skipped, or the
	 * payment dialog. With no prices only a warning is logged, and since the loading dialog is
	 * already gone, nothing is shown.
	 */
	@Override
	public void onFetchSuccess(ServiceConfig info)
	{
		Log2.logger.info("MpActivity.onServiceFetched");
		serviceInfo = info;
		fetching = false;
		fetchingErrorCode = 0;
		removeDialog(DIALOG_LOADING);

		if (info.getDcbMode() == 3) {
			startWidgetFallback();
			return;
		}

		if (creditsMultiplier != 1.0) {
			Log2.debug(String.format("Set credits multiplier to %.2f", creditsMultiplier));
			for (int i=0; i<info.getPriceCount(); i++) {
				PaymentDetails price = info.getPrice(i);
				price.setCreditRate(creditsMultiplier);
			}
		}

		// startService hands the config bundle to the service as an extra, separately from the
		// binding made in onCreate.
		startService(new Intent(this, MpService.class).putExtra("com.fortumo.android.extra.SERVICE",
		        info.toBundle()));

		if (serviceInfo.isVirtualCreditSales())
		{
			// For virtual credit sales the default price is the second-to-last; 4 prices give
			// index 2.
			creditPriceIndex = Math.max(0, info.getPriceCount() - 2);
		}

		// A non-consumable product (type 1) cannot be sold with virtual credits, so the flow ends
		// through onPaymentDone with the current payment.
		if (serviceInfo.isVirtualCreditSales() && productType == 1) {
			Log2.warn("Could not make payment since non-consumable payments are not supported for services with virtual credit sales");
			onPaymentDone(payment);
			return;
		}
		if (info.getPriceCount() > 0)
		{
			// In mode 4 the request is built at once and DelayedPaymentRunnable runs 500 ms later
			// while the processing dialog is visible; the skip-dialog path only posts
			// DelayedProcessingRunnable.
			if (info.getDcbMode() == 4) {
				showDialog(DIALOG_PROCESSING);
				buildPaymentRequest();
				handler.postDelayed(new DelayedPaymentRunnable(this), 500);
			} else if (info.isSkipPaymentDialog())
			{
				showDialog(DIALOG_PROCESSING);
				handler.postDelayed(new DelayedProcessingRunnable(this),
				        500);
			}
			else
			{
				Log2.debug("Show payment dialog");
				// Button order on the payment dialog is reversed when the service reports itself
				// as paused.
				dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", String.valueOf(info.isPaused()));
				removeDialog(DIALOG_LOADING);
				showDialog(DIALOG_PAYMENT);
				Analytics.track("Payment dialog displayed", createTrackingParams());
			}
		}
		else
		{
			Log2.logger.warn("Price count is " + info.getPriceCount());
		}
	}

	/**
	 * Removes the processing dialog and records the billing status when a message exists.
	 * runOnUiThread runs PaymentProcessedRunnable immediately on the main thread and posts it
	 * otherwise.
	 */
	@Override
	public void onPaymentDone(final Message message)
	{
		Log2.logger.info("activity.onPaymentProcessed(message)");
		removeDialog(DIALOG_PROCESSING);
		if (message != null)
		{
			Analytics.track("message status", Integer.toString(message.getBillingStatus()));
		}
		runOnUiThread(new PaymentProcessedRunnable(this, message));
	}

	/**
	 * Ignores callbacks for other request codes. Otherwise, in order: a next action is run by the
	 * service; a response message becomes the success dialog when the payment's billing status is
	 * 2, or a toast plus finish; a redirect URL is shown as an error; a bare message finishes; and
	 * no data at all marks a "network" error.
	 */
	@Override
	public void onStatusChanged(HttpAction action, Message message, int requestCode)
	{
		if (this.requestCode != requestCode)
			return;

		removeDialog(DIALOG_LOADING);

		if (action.getNextAction() != null) {
			if (actionDialogBuilder != null) {
				actionDialogBuilder.setMessage(null);
			}
			removeDialog(DIALOG_ACTION);
			billingService.runAction(action.getNextAction());
		} else if (action.getResponseMessage() != null) {
			if (actionDialogBuilder != null) {
				actionDialogBuilder.setMessage(null);
			}
			removeDialog(DIALOG_ACTION);
			// This branch reads payment's billing status, so it needs a payment to exist.
			if (payment.getBillingStatus() == 2) {
				if (actionDialogBuilder != null) {
					actionDialogBuilder.getParams().put("__success__", action.getResponseMessage());
					showDialog(DIALOG_ACTION);
				}
			} else {
				Toast.makeText(this, action.getResponseMessage(), Toast.LENGTH_LONG).show();
				finish();
			}
		} else if (action.getRedirectUrl() != null) {
			if (actionDialogBuilder != null) {
				actionDialogBuilder.setError(action.getRedirectUrl());
			}
			Toast.makeText(this, action.getRedirectUrl(), Toast.LENGTH_LONG).show();
		} else if (message != null) {
			if (actionDialogBuilder != null) {
				actionDialogBuilder.setMessage(null);
			}
			finish();
		} else {
			if (actionDialogBuilder != null) {
				actionDialogBuilder.setError("network");
			}
		}
	}

	/**
	 * Maps the code to a toast: -72 to airplane mode, -73 and -2 to connection error, and every
	 * other code to unknown error. The flow itself continues.
	 */
	@Override
	public void onError(ServiceException exception)
	{
		String errorKey;
		int code = exception.getCode();
		switch (code)
		{
			case -72:
				errorKey = "fetching_fail_airplane_mode_enabled";
				break;
			case -73:
			case -2:
				errorKey = "cc_connection_error";
				break;
			default:
				errorKey = "cc_unknown_error";
		}
		Toast.makeText(this, BundleUtils.getString(this, errorKey, new String[0]), Toast.LENGTH_LONG).show();
	}

	/**
	 * Returning false keeps the platform search UI from opening over the payment dialogs.
	 */
	@Override
	public boolean onSearchRequested()
	{
		return false;
	}

	/**
	 * Stores the builder and applies the caller's icon if one was given; in mode 4 it also closes
	 * the processing dialog. removeDialog before showDialog drops the cached dialog, so
	 * onCreateDialog builds a new one from the new builder.
	 */
	@Override
	public void onActionDialog(DialogBuilder builder)
	{
		actionDialogBuilder = builder;
		int iconResourceId = getIntent().getIntExtra(EXTRA_ICON_RESOURCE_ID, -1);
		if (iconResourceId != -1) {
			actionDialogBuilder.setIcon(iconResourceId);
		}

		if (serviceInfo.getDcbMode() == 4) {
			removeDialog(DIALOG_PROCESSING);
		}

		removeDialog(DIALOG_ACTION);
		showDialog(DIALOG_ACTION);
	}

	// state kept across configuration changes
	private class SavedState
	{
		private ServiceFetcher fetcher;
		private Message payment;
		private int requestCode;

		private SavedState(ServiceFetcher fetcher, Message payment, int requestCode)
		{
			this.fetcher = fetcher;
			this.payment = payment;
			this.requestCode = requestCode;
		}
	}

	/**
	 * Intent extra keys that onCreate, createPaymentDialog and onActionDialog read from the
	 * launching intent.
	 */
	public static final String EXTRA_SERVICE_ID = "com.fortumo.android.extra.SERVICE_ID";
	public static final String EXTRA_IN_APP_SECRET = "com.fortumo.android.extra.APP_SECRET";
	public static final String EXTRA_DISPLAY_STRING = "com.fortumo.android.extra.DISPLAY_STRING";
	public static final String EXTRA_PRICE_AMOUNT = "com.fortumo.android.extra.PRICE_AMOUNT";
	public static final String EXTRA_PRICE_CURRENCY = "com.fortumo.android.extra.PRICE_CURRENCY";
	public static final String EXTRA_PRODUCT_NAME = "com.fortumo.android.extra.PRODUCT_NAME";
	public static final String EXTRA_PRODUCT_TYPE = "com.fortumo.android.extra.PRODUCT_TYPE";
	public static final String EXTRA_CREDITS_MULT = "com.fortumo.android.extra.CREDITS_MULT";
	public static final String EXTRA_ICON_RESOURCE_ID = "com.fortumo.android.extra.LOGO_RESOURCE_ID";
	public static final String EXTRA_RESOURCE_PATH = "com.fortumo.android.extra.RESOURCE_PATH";

	/*
	 * Key of the preference that is set when the UI finishes.
	 */
	public static final String EXTRA_UI_FINISH_KEY = "com.fortumo.android.extra.UI_FINISH_KEY";

	/**
	 * Keys of the result intent; cancel, finishWithResult and finishWithPending fill the billing
	 * status, product name and service id keys.
	 */
	public static final String RESULT_BILLINGSTATUS = "com.fortumo.android.result.BILLINGSTATUS";
	public static final String RESULT_MESSAGEID = "com.fortumo.android.result.MESSAGEID";
	public static final String RESULT_USER_ID = "com.fortumo.android.result.USER_ID";
	public static final String RESULT_PRICE_AMOUNT = "com.fortumo.android.result.PRICE_AMOUNT";
	public static final String RESULT_PRICE_CURRENCY = "com.fortumo.android.result.PRICE_CURRENCY";
	public static final String RESULT_CREDIT_NAME = "com.fortumo.android.result.CREDIT_NAME";
	public static final String RESULT_CREDIT_AMOUNT = "com.fortumo.android.result.CREDIT_AMOUNT";
	public static final String RESULT_PRODUCT_NAME = "com.fortumo.android.result.PRODUCT_NAME";
	public static final String RESULT_SERVICE_ID = "com.fortumo.android.result.SERVICE_ID";
	public static final String RESULT_PAYMENT_CODE = "com.fortumo.android.result.PAYMENT_CODE";
}
