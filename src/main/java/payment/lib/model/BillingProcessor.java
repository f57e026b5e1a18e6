package payment.lib.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.Log2;

/**
 * Runs the payments of one billing kind inside MpService and reports them to the callback.
 */
public abstract class BillingProcessor implements PaymentListener {
	Context context;
	SQLiteDatabase db;
	PendingPaymentQueue pendingQueue;
	/**
	 * Volatile, so a callback set on one thread is seen by the threads that read it.
	 */
	volatile PaymentListener.Callback callback;
	Thread thread;
	ServiceConfig config;
	Action action;

	@Override
	public void start(Context con, DatabaseHelper databaseHelper) {
		context = con;
		// start must run before anything that uses db or pendingQueue, which stay null until then.
		db = databaseHelper.getDatabase();
		pendingQueue = new PendingPaymentQueue(con);
		notifyStart();
	}

	/**
	 * Brings the pending-payment list up to date with the database before payments arrive.
	 */
	@Override
	public void notifyStart() {
		pendingQueue.rebuild();
	}

	@Override
	public void onResponse(ServiceConfig response) {
		config = response;
	}

	@Override
	public void onPayment(Message payment, Map extraInfo) {
		Log2.Logger.debug("payment for " + payment.getServiceId() + " / " + payment.getProduct());
	}

	@Override
	public void setAction(Action action) {
		this.action = action;
	}

	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public abstract void registerReceivers();

	public abstract void unregisterReceivers();
}
