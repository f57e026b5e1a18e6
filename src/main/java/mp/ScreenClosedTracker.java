package mp;

/**
 * Work after the payment screen has finished, off the main thread: reports the closed screen.
 */
class ScreenClosedTracker implements Runnable {
	private final MpActivity activity;

	ScreenClosedTracker(MpActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The tracking params are built when this runs, from the activity's state at that time.
		Analytics.send("Payment screen closed", activity.createTrackingParams());
	}
}
