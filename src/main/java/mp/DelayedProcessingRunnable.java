package mp;

/**
 * Builds and starts the payment once the processing dialog shows.
 */
class DelayedProcessingRunnable implements Runnable {
	private final MpActivity activity;

	DelayedProcessingRunnable(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Builds and starts in one step, unlike DelayedPaymentRunnable.
		activity.startPaymentFlow();
	}
}
