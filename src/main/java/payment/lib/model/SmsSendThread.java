/*
 * Sends one SMS payment in the background. It marks the payment status 1, then validates and saves
 * it while holding the payment's lock. Next it broadcasts the status, sends through the processor
 * and polls the billing status with an ActionSuccessListener. If validation or the save fails, the
 * payment is marked status 3 and the pending queue is rebuilt.
 */
package payment.lib.model;

import mobilepay.lib.BillingStatusPoller;
import mobilepay.lib.Log2;

class SmsSendThread extends Thread
{
    final SmsMessageProcessor processor;
    final Message payment;

    SmsSendThread(final SmsMessageProcessor proc, final Message msg)
    {
        processor = proc;
        payment = msg;
    }

    /**
     * Sets status 3, saves only when save is true, and rebuilds the pending queue so the
     * preference mirror follows the database. Both calls in run pass false.
     */
    private void abort(final boolean save, final String msg)
    {
        Log2.Logger.error(msg);
        synchronized(payment)
        {
            payment.setBillingStatus(3);
            if (save)
                payment.save(processor.db);
            processor.pendingQueue.rebuild();
        }
    }

    @Override
    public void run()
    {
        try
        {
            Log2.Logger.debug("confirmation pattern:" + payment.getConfirmPattern());
            Log2.Logger.debug("failed pattern:" + payment.getFailedPattern());

            // The status is set before validation, so a payment that fails validation passes
            // through status 1 before abort sets 3.
            payment.setBillingStatus(1);

            synchronized(payment)
            {
                if(!payment.isValid())
                {
                    abort(false, "message does not validate");
                    return;
                }

                if(!payment.save(processor.db))
                {
                    abort(false, "message does not compute");
                    return;
                }
            }

            payment.broadcastStatus(processor.context);
            processor.sendDeliveryIntent(payment);

            final BillingStatusPoller poller = new BillingStatusPoller(processor.context, processor.db);
            poller.setAbortOnFinal(false);
            poller.pollStatus(payment, new ActionSuccessListener(this), false, 12, false);
        }
        catch (Exception e)
        {
            // An interrupt is not logged, but the callback is still told the payment is done for
            // every exception.
            if (e instanceof InterruptedException == false)
            {
                Log2.logException(e);
            }

            final PaymentListener.Callback status = processor.callback;
            if (status != null)
                status.onPaymentDone(payment);
        }
    }

}
