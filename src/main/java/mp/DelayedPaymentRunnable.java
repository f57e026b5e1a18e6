package mp;

/**
 * Starts the payment already built, once the processing dialog shows.
 */
class DelayedPaymentRunnable implements Runnable {
	private final MpActivity activity;

	DelayedPaymentRunnable(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// This does not build the payment, which must exist before this runs.
		activity.trackPaymentStarted();
	}
}
