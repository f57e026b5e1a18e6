/*
 * Billing processor that pays by sending an SMS and tracks its delivery. registerReceivers
 * installs one receiver for incoming SMS and one for the delivery broadcast, and
 * unregisterReceivers removes both. onPayment starts an SmsSendThread, which saves the message and
 * calls sendDeliveryIntent. The PendingIntent passed to the SMS send comes back as the delivery
 * broadcast, carrying the message id.
 */
package payment.lib.model;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import java.util.Map;

import mobilepay.lib.Log2;
import mobilepay.lib.MsisdnProvider;
import mobilepay.lib.SmsSender;

public class SmsMessageProcessor    extends BillingProcessor
{
    volatile boolean active;

    private BroadcastReceiver smsReceiver = null;
    private BroadcastReceiver deliveryReceiver = null;

    @Override
    public void onResult(String action, String response) { }

	/**
	 * True when confText contains the message's computed code, or its confirm pattern when that
	 * pattern is not empty. An empty pattern is skipped because every string contains it.
	 */
	final boolean matchesConfirmation( final String confText, final Message mes )
	{
		final boolean matchesCode = confText.contains( mes.computeCode() );
		final boolean matchesConfPattern = !TextUtils.isEmpty( mes.getConfirmPattern() ) && confText.contains(mes.getConfirmPattern());

		return matchesCode || matchesConfPattern;
	}

	/**
	 * Same test for opt-in text, using the extended code and the failed pattern.
	 */
	static boolean matchesOptin( final String optText, final Message optin )
	{
		final boolean matchesCode = optText.contains( optin.computeExtendedCode() );
		final boolean matchesFailedPattern = !TextUtils.isEmpty( optin.getFailedPattern() ) && optText.contains( optin.getFailedPattern() );

		return matchesCode || matchesFailedPattern;
	}

    @Override
	public void registerReceivers()
    {
		Log2.Logger.debug( "SmsMessageProcessorProcessor RegisterReceiver" );

		// If either receiver is already set, the call counts as a repeat and registers nothing.
		if( smsReceiver != null || deliveryReceiver != null )
		{
			Log2.Logger.warn( "Repeated call of SmsMessageProcessorProcessor.RegisterReceiver()" );
			return;
		}

		smsReceiver = new ActionFailureListener( SmsMessageProcessor.this );

        final IntentFilter filter = new IntentFilter( "android.provider.Telephony.SMS_RECEIVED" );
        // A high priority places this receiver early among the SMS_RECEIVED receivers.
        filter.setPriority( 999 );
        context.getApplicationContext().registerReceiver( smsReceiver, filter );

		deliveryReceiver = new DeliveryReportReceiver( SmsMessageProcessor.this );
        final IntentFilter delivery = new IntentFilter( "com.fortumo.android.intent.MESSAGE_DELIVERY" );
        // From API 26 the delivery receiver is registered with the not-exported flag, which keeps
        // other apps' broadcasts from reaching it.
        if( Build.VERSION.SDK_INT >= 26 ) context.getApplicationContext().registerReceiver( deliveryReceiver, delivery, Context.RECEIVER_NOT_EXPORTED );
        else context.getApplicationContext().registerReceiver( deliveryReceiver, delivery );

    }

    @Override
	public void unregisterReceivers()
    {
		Log2.Logger.debug( "SmsMessageProcessor unRegisterReceiver" );

		// An IllegalArgumentException from unregistering is logged, and both fields are cleared
		// afterwards in either case, so registerReceivers can run again.
		try
		{
            if( smsReceiver != null ) context.getApplicationContext().unregisterReceiver( smsReceiver );
            if( deliveryReceiver != null ) context.getApplicationContext().unregisterReceiver( deliveryReceiver );
        }
        catch( final IllegalArgumentException e )
        {
			Log2.Logger.warn( "SmsMessageProcessor unRegisterReceiver", e );
        }

        smsReceiver = deliveryReceiver = null;
    }

	@Override
    public void onPayment( final Message delivery, final Map extraInfo )
    {
        // The base class handles the payment before the send thread is started.
        super.onPayment(delivery, extraInfo);
		Log2.Logger.debug( "SmsMessageProcessor send" );
		thread = new SmsSendThread( this, delivery );
		thread.start();
	}

	protected void sendDeliveryIntent(final Message msg)
	{
		final String msisdn = MsisdnProvider.getMsisdn(context);
		Intent intent = new Intent("com.fortumo.android.intent.MESSAGE_DELIVERY");
		intent.putExtra("com.fortumo.android.extra.MESSAGE_ID", msg.getId());
		// With request code 0 and FLAG_UPDATE_CURRENT, a later send with the same action updates
		// the message id extra in the existing PendingIntent.
		PendingIntent sent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		SmsSender.send(msg.getShortcode(), msg.describe(msisdn), sent, null);
	}
}
