package mp;

/**
 * Work after the payment screen has finished, off the main thread: reports the closed screen.
 */
class FormulaFactory implements Runnable {
	private final MpActivity activity;

	FormulaFactory(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Analytics.send("Payment screen closed", activity.createTrackingParams());
	}
}
