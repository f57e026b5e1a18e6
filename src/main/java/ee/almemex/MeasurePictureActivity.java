/*
 * Guides the user through measuring logs in one photo, step by step. Step 0 sets a reference, step
 * 1 shows detection progress, step 2 edits detected logs, step 3 draws a perimeter filter, and
 * steps 4 and 5 handle QR sizes before saving. onCreate loads the image into OpenCV and the
 * LogDetector, then opens settings. Each settings result feeds onActivityResult, which calls
 * advanceStep or goToStep. Handlers poll the detector and the ProgressTracker once a second.
 * currentStep, diameterStep, tempLogs and the Viewport converter are shared by the listeners and
 * are saved across recreation.
 */
package ee.almemex;

import app.detection.ContourFragment;
import app.detection.DetectionEditFragment;
import app.detection.DetectionFragment;
import app.detection.DraggableContourFragment;
import app.detection.ReferenceFragment;

import app.content.AppComponentHolder;
import app.content.BaseComponentHolder;
import app.database.DetectionStore;
import app.geometry.DetectionParams;
import app.geometry.Marker;
import app.geometry.Measurement;
import app.geometry.Summary;
import app.math.DetectionPartition;
import app.math.PartitionResult;
import app.math.Viewport;
import app.ui.BaseActivity;
import app.ui2.DialogUtils;
import app.ui2.LoupeController;
import app.ui2.TutorialOverlay;
import app.util.ActivityTask;
import app.util.ContainerPaths;
import app.util.FileUtils;
import app.util.ListStore;
import app.util.MeasurementSaver;
import app.util.SharedPrefs;
import app.util.TrackingEvents;

import overlay.DiameterOverlayListener;
import overlay.ImageViewHost;

import f6.WarningCallback;
import f6.WarningDialogs;

import progress.ProgressTracker;

import measure.MeasureIntention;
import measure.MeasurementUpdater;

import overlay.MarkerView;

import app.feature.Feature;
import app.feature.FeatureFlags;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import ee.almeMexContainer.R;
import ee.almemex.api.upload.UploadService;
import ee.almemex.jni.LogDetector;
import ee.almemex.models.Circle;
import ee.almemex.ui.view.ScalingImageView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Hosts the overlay fragments through DiameterOverlayListener and finds circles for
 * DetectionEditFragment. It also routes touches on the image view to the detection fragment, but
 * only in steps where editing is allowed.
 */
public class MeasurePictureActivity extends BaseActivity implements DiameterOverlayListener,
        DetectionEditFragment.CircleFinder, View.OnTouchListener {
    /**
     * -1 means no step has been shown yet; onBackPressed ignores back presses while it stays -1.
     * Valid steps run from 0 to 5, and goToStep throws for any other value.
     */
    private int currentStep = -1;
    private ImageButton detectQrButton;
    /**
     * Set once a type one or type two measurement starts saving from step 2. After that, the QR
     * button and recalculateDiameters do nothing.
     */
    private boolean isSaving = false;
    private Handler hintHandler = new Handler();
    private ProgressTracker progressTracker = new ProgressTracker();
    private Handler detectHandler;
    private DetectTask detectTask;
    /**
     * Tracks how far log detection has got, separately from the visible step. advanceStep picks
     * its branch from this value, and it is saved across recreation.
     */
    private DiameterStep diameterStep = DiameterStep.NOT_STARTED;
    /**
     * Holds the decoded image, taken either from the detector or read from disk by loadMat.
     * releaseAndFinish releases it.
     */
    private Mat opencvImage;
    private ScalingImageView imageView;
    private boolean isDetecting = false;
    private TextView hintText;
    //Step 0
    private ViewGroup refSidebar;
    private ReferenceFragment referenceFragment;
    private TextView refStepCount;
    //Step 1 N/A
    //Step 2
    private ViewGroup simpleNextSidebar;
    private View nextButton;
    private TextView simpleStepCount;
    private DetectionEditFragment diameterFragment;
    //step 3
    private DraggableContourFragment logFilterFragment;

    private TutorialOverlay helpPopup;
    private View helpButton;
    private View hideShowLogsButton;
    private View filterLogsButton;

    private LoupeController loupeController;
    private String imagePath;
    private String thumbnailPath;
    private ProgressTask progressTask;
    private Handler progressHandler;
    private boolean isProgressRunning = false;
    private LogDetector detector;
    private MeasureIntention measureIntention;
    private boolean isMeasureAgain;
    private boolean isEditExisting;
    private boolean isAfterCapture;
    private boolean isImageLoaded = false;
    private boolean isLogsLoaded = false;
    /**
     * 0 means no detector has been assigned yet. initDetector fills it from the current time in
     * milliseconds, and onSaveInstanceState saves it only when it is non-zero.
     */
    private long detectionId = 0;
    private Measurement measurement;
    /**
     * Makes saveMeasurement run at most once, including after the activity is recreated, because
     * it is saved in the bundle.
     */
    private boolean isStartedSaving = false;
    /**
     * Used until the image view reports its first zoom/pan state. onSaveInstanceState compares
     * converter with it by identity, so this default is never saved.
     */
    private final Viewport defaultConverter = new Viewport(1f, 100000, 100000);
    private Viewport converter;
    private boolean isOpeningSettings = false;
    /**
     * Holds the detections as they were before a QR recalculation, so going back from step 4 or
     * returning from settings can restore them. It is kept in ListStore across recreation.
     */
    private List<Marker> tempLogs = new ArrayList<>();
    //listeners notified when the zoom or pan of the image changes
    private List<ImageViewHost.ConverterChangeListener> converterListeners = new ArrayList<>();
    private List<DiameterOverlayListener.DiameterStepListener> stepListeners = new ArrayList<>();
    /**
     * Makes the saved zoom restore in onReady run only once per activity instance.
     */
    private boolean isImageReady = false;
    private Viewport savedConverter;//used to restore zoom/pan after rotation

    //QR
    private boolean hasQrDetection = false;

    /**
     * NOT_STARTED makes advanceStep throw. INITIALIZED starts the detector. DETECTING waits for
     * results. EDITING means the detections are final, so settings are not asked to run detection
     * again.
     */
    private enum DiameterStep {
        NOT_STARTED, INITIALIZED, DETECTING, EDITING
    }

    //Context convenience
    private Context context = this;

    //TASKS
    class DetectTask implements Runnable {
        @Override
        public void run() {
            if (isDetecting) {
                boolean isFinished = detector.isFinished();
                boolean isFinishedLoading = imageView.isImageLoaded();
                int progress = detector.getProgress(!isFinishedLoading);
                // Calling showHint again on each tick restarts its 4 s auto-hide, so the hint
                // stays up as long as polling goes on.
                showHint(getString(R.string.progress_, progress) + "%");
                if (isFinished) {
                    detectLogs();
                    isDetecting = false;
                } else {
                    detectHandler.postDelayed(this, 1000);
                }
            }
        }
    }

    /**
     * Polls progressTracker while isProgressRunning is set. The first tick always shows the
     * tracker's value and reschedules. A later tick that finds the tracker stopped shows 100 if
     * isLogsLoaded is set, or 0 if not, and ends polling. For example, if the tracker finishes
     * before the first tick, that tick shows its progress, and the next one shows 100 and stops.
     */
    class ProgressTask implements Runnable {
        private boolean firstRun = true;

        @Override
        public void run() {
            if (isProgressRunning) {
                boolean showLargerValue = progressTracker.isRunning() || firstRun;
                int progress = showLargerValue ? (int) Math.round(progressTracker.getProgress()) : (isLogsLoaded ? 100 : 0);
                showHint(getString(R.string.progress_, progress) + "%");
                if (showLargerValue) {
                    progressHandler.postDelayed(this, 1000);
                } else {
                    isProgressRunning = false;
                }
                firstRun = false;
            }
        }
    }

    /**
     * Uses request code 1, so cancelling settings from here keeps the measurement open.
     */
    class SettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            openSettings(false, false);
        }
    }

    /**
     * Starts the QR recalculation of diameters and switches to step 4. It is ignored once saving
     * has begun.
     */
    class DetectQrClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (isSaving) {
                return;
            }
            recalculateDiameters();
            goToStep(4);
        }
    }

    class HideShowLogsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            diameterFragment.toggleHidden();
        }
    }

    /**
     * Does nothing when there are no detections. Otherwise it seeds the perimeter targets from the
     * detection points, clamped below the status bar, and opens step 3.
     */
    class FilterLogsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (diameterFragment.getDetections().isEmpty()) {
                return;
            }
            List<PointF> points = getPerimeterPoints(true);
            logFilterFragment.clearTargets();
            logFilterFragment.setTargets(points);
            goToStep(3);
        }
    }

    /**
     * Callbacks for the low log count dialog. Taking a new picture closes this activity with
     * result code 2.
     */
    class FinishDialogListener implements WarningCallback {

        @Override
        public void onSettings() {
            openSettings(false, false);
        }

        @Override
        public void onNewPicture() {
            setResult(2);
            finish();
        }
    }

    /**
     * Valid only at step 0. It sends the reference scale to every step listener before advancing,
     * so the overlays use the new scale.
     */
    class FinishSettingsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (currentStep != 0) {
                throw new IllegalArgumentException("invalid step: " + currentStep);
            }
            // getReferenceSize throws unless the measurement is type one. The reference step is
            // only reached for type one.
            double refSize = getReferenceSize();

            for (DiameterOverlayListener.DiameterStepListener listener : stepListeners) {
                listener.onScaleChanged(refSize);
            }
            hideHint();
            advanceStep();
        }
    }

    class NextClickListener implements View.OnClickListener {

        /**
         * Rejects a perimeter whose lines cross. Otherwise it keeps only the detections inside the
         * perimeter, marks detection as finished, and returns to log editing.
         */
        private void completePerimeterStep() {
            if (logFilterFragment.checkIntersections()) {
                DialogUtils.showMessageDialog(context, R.string.perimeter_lines_should_not_intersect, true).show();
                return;
            }
            applyPerimeterFilter();
            diameterStep = DiameterStep.EDITING;
            goToStep(2);
        }

        /**
         * A measurement with zero logs is refused. Type one and type two save directly, guarded by
         * isSaving so a double tap saves once. Other types first recalculate diameters and move to
         * QR step 5.
         */
        private void completeLogStep() {
            if (diameterFragment.getDetectionCount() != 0) {
                hideHint();
                if (measurement.isTypeOne() || measurement.isTypeTwo()) {
                    if (isSaving) {
                        return;
                    }
                    isSaving = true;
                    saveMeasurement();
                } else {
                    recalculateDiameters();
                    goToStep(5);
                }
            } else {
                DialogUtils.showMessageDialog(context, R.string.a_measurement_cannot_have_0_logs, true).show();
            }
        }

        /**
         * Saves only when at least 5 summaries carry a QR size. For example, 4 logs with QR sizes
         * and 10 without shows the low log count dialog instead. It is ignored while the progress
         * poll runs.
         */
        private void completeFilterStep() {
            if (isProgressRunning) {
                return;
            }
            int itemCount = 0;
            List<Summary> logs = diameterFragment.getDetectionResults();
            for (Summary log : logs) {
                if (log.getQrSize() != null) {
                    itemCount += 1;
                }
            }
            if (itemCount >= 5) {
                saveMeasurement();
            } else {
                WarningDialogs.createLowLogCountDialog(context, isAfterCapture, new FinishDialogListener()).show();
            }
        }

        /**
         * Ignored while the recalculation progress is still shown. Otherwise it returns to step 2
         * and keeps the recalculated detections.
         */
        private void completeEditStep() {
            if (isProgressRunning) {
                return;
            }
            goToStep(2);
        }

        @Override
        public void onClick(View view) {
            // Ignores taps while the next button is hidden, for example while the reference
            // sidebar is shown instead.
            if (!nextButton.isShown()) {
                return;
            }
            hideHint();
            if (currentStep == 3) {
                completePerimeterStep();
            } else if (currentStep == 2) {
                completeLogStep();
            } else if (currentStep == 4) {
                completeEditStep();
            } else if (currentStep == 5) {
                completeFilterStep();
            } else {
                throw new IllegalArgumentException("invalid step: " + currentStep);
            }
        }
    }

    /**
     * Reacts to the image view finishing loading and becoming ready.
     */
    class ImageReadyListener implements ScalingImageView.ReadyListener {
        @Override
        public void onImageLoaded() {
            if (detector == null) {
                return;
            }
            // The detector is kept suspended when the full image loads while the user is still on
            // the reference step and setImageLoaded reported true.
            boolean suspend = currentStep == 0 && isImageLoaded;
            detector.setInitialSuspended(suspend);
        }

        /**
         * Runs once. It restores the zoom and center saved before recreation and then drops the
         * saved value, so later ready events do not move the view.
         */
        @Override
        public void onReady() {
            if (isImageReady) {
                return;
            }
            isImageReady = true;

            if (savedConverter != null) {
                float zoom = savedConverter.getScale();
                PointF center = savedConverter.getCenter(imageView);
                imageView.animateScaleAndCenter(zoom, center).start();
                savedConverter = null;
            }
        }
    }

    /**
     * Rebuilds the Viewport from every zoom/pan change. Each registered listener gets both the old
     * and the new value.
     */
    class ViewportChangeListener implements ScalingImageView.ZoomPanListener {
        @Override
        public void onStateChanged(ImageViewState newState) {
            Viewport oldConverter = converter;
            converter = Viewport.of(newState.getScale(), newState.getCenter(), imageView);
            for (ImageViewHost.ConverterChangeListener listener : converterListeners) {
                listener.onConverterChanged(oldConverter, converter);
            }
        }
    }

    /**
     * Builds a new TutorialOverlay on each tap and places the label by step using fractions of the
     * layout. Only steps 0, 2 and 3 have help text; any other step throws.
     */
    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewGroup topLayout = findViewById(android.R.id.content);
            helpPopup = new TutorialOverlay(context, topLayout);
            switch (currentStep) {
                case 0:
                    helpPopup.showLabel(0.35f, 0.35f, getString(R.string.help_reference_step));
                    break;
                case 2:
                    helpPopup.showLabel(0.35f, 0.1f, getString(R.string.help_edit_logs));
                    break;
                case 3:
                    helpPopup.showLabel(0.35f, 0.35f, getString(R.string.help_edit_pile_perimeter));
                    break;
                default:
                    throw new IllegalStateException("Illegal step: " + currentStep);
            }
            helpPopup.show();
        }
    };

    /**
     * Reuses a buffer that is already loaded. Otherwise it asks the detector to allocate one for
     * the image size and returns whether that worked.
     */
    private boolean canDetect(Size newImageSize) {
        if (detector.isBufferLoaded()) {
            return true;
        }
        return detector.setImageBuffer(newImageSize);
    }

    /**
     * Frees the image view, the OpenCV Mat and the detector before closing. Each is checked for
     * null because this can run before onCreate has set them all.
     */
    private void releaseAndFinish() {
        if (imageView != null) {
            imageView.recycle();
        }
        if (opencvImage != null) {
            opencvImage.release();
        }
        if (detector != null) {
            detector.cancelAndReset();
        }
        finish();
    }


    /**
     * Called only on a fresh start, so temporary logs from an earlier measurement are not
     * reloaded.
     */
    private void clearTempLogs() {
        ListStore.deleteList(context, getClass(), "tempLogs");
    }


    /**
     * Takes the detection points as perimeter seeds. With cropOffToolbar set, it moves them below
     * what covers the top of the screen and removes points that end up equal to the one before
     * them.
     */
    private List<PointF> getPerimeterPoints(boolean cropOffToolbar) {
        List<PointF> points = diameterFragment.getDetectionPoints();
        if (cropOffToolbar) {
            // Height of the status bar plus the marker's top offset, in screen pixels. It is 0
            // when the system dimension is not found.
            int topSpace = 0;
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                topSpace = getResources().getDimensionPixelSize(resourceId);
            }

            int topOffset = (int) (topSpace + new MarkerView(context).getSemanticPointOffsetTop());
            float minScaleStill = imageView.getMinScale();
            // The screen top is converted at the minimum zoom with the image centered, not at the
            // current viewport. This way the clamp does not depend on how the user has zoomed.
            PointF center = new PointF(opencvImage.cols() / 2, opencvImage.rows() / 2);
            Viewport converter = Viewport.of(minScaleStill, center, imageView);
            int topY = (int) converter.toImageY(topOffset);
            // Example: if topY comes out as 120, a point at y 50 moves to y 120 and a point at y
            // 300 stays where it is.
            for (int i = 0; i < points.size(); i++) {
                //pick the larger of the y coordinates of point determined by user,
                //and the y coordinate of the screen top taking into account what's covering it.
                points.get(i).y = Math.max(points.get(i).y, topY);
            }
            // Each point is compared with the one before it, wrapping around, so the first point
            // is checked against the last.
            for (int i = 0; i < points.size(); i++) {
                PointF currentPoint = points.get(i);
                PointF previousPoint = points.get((i - 1 + points.size()) % points.size());
                // The same object is both current and previous only when a single point is left.
                if (currentPoint == previousPoint) {
                    //no surface area remaining
                    break;
                }
                if ((currentPoint.x == previousPoint.x) && (currentPoint.y == previousPoint.y)) {
                    //remove duplicate points
                    points.remove(i);
                    // Stepping back after a removal makes the next pass check the point that moved
                    // into this index. For example, (0,120),(0,120),(5,130) becomes
                    // (0,120),(5,130).
                    i--;
                }
            }
        }
        return points;
    }

    /**
     * Runs the QR diameter pass off the main thread. The pre-step starts the ProgressTask poll
     * after 100 ms. The background step hands the image and current detections to progressTracker.
     * The post-step stores the current detections in tempLogs and sets the markers from the
     * background step back on the fragment.
     */
    @SuppressLint("StaticFieldLeak")
    private void recalculateDiameters() {
        new AsyncTask<Void, Void, Void>() {
            private List<Marker> markers;

            @Override
            protected Void doInBackground(Void... voids) {
                // If saving has begun, this stops the progress poll and leaves markers null, so
                // onPostExecute changes nothing.
                if (isSaving) {
                    isProgressRunning = false;
                    progressHandler.removeCallbacksAndMessages(progressTask);
                    return null;
                }
                markers = diameterFragment.getDetections();
                progressTracker.start(opencvImage, markers);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                progressHandler.removeCallbacksAndMessages(progressTask);
                if (markers == null) {
                    return;
                }
                isLogsLoaded = true;
                //store temporary in case the user cancels before continuing to save
                tempLogs = diameterFragment.getDetections();
                diameterFragment.setDetections(markers);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Cleared here so ProgressTask shows 0 rather than 100 if the tracker stops before
                // onPostExecute runs.
                isLogsLoaded = false;
                isProgressRunning = true;
                progressHandler = new Handler();
                progressTask = new ProgressTask();
                progressHandler.postDelayed(progressTask, 100);
            }
        }.execute();
    }

    /**
     * Fetches the detector's circles in the background and always ends on step 2. With no circles
     * it shows a toast, and the user edits starting from an empty set.
     */
    private void detectLogs() {
        new ActivityTask(this) {

            private List<Circle> circles;

            @Override
            protected void runInBackground() {
                circles = detector.getLogs();
                if (circles != null) {
                    circles.size();
                }
            }

            @Override
            protected void onFinish() {
                hideHint();
                if (circles == null || circles.size() == 0) {
                    Toast.makeText(context, R.string.no_logs_detected, Toast.LENGTH_LONG).show();
                    goToStep(2);
                } else {
                    diameterFragment.setCircles(circles);
                    diameterStep = DiameterStep.EDITING;
                    goToStep(2);
                }
            }
        }.execute();
    }

    //FSM
    private void advanceStep() {
        if (isEditExisting) {
            goToStep(2);
            return;
        }
        switch (diameterStep) {
            case NOT_STARTED:
                throw new IllegalStateException();
            case INITIALIZED:
                // The detector is started only if it is neither running nor finished, so it is not
                // restarted.
                boolean isDetectorRunning = detector.isDetecting() || detector.isFinished();
                if (!isDetectorRunning) {
                    detector.startDetection();
                }
                //continues with the detecting step
            case DETECTING:
                // If results are already there, step 1 is skipped. Otherwise detection is polled
                // from step 1 until DetectTask calls detectLogs.
                if (detector.isFinished()) {
                    detectLogs();
                } else {
                    //resume detection if it has not started yet
                    if (!detector.isDetecting()) {
                        detector.startDetection();
                    }
                    isDetecting = true;
                    detectHandler = new Handler();
                    detectTask = new DetectTask();
                    detectHandler.postDelayed(detectTask, 100);
                    goToStep(1);
                }
                break;
            case EDITING:
                goToStep(2);
                break;
            default:
                break;
        }
    }

    /**
     * Writes the final measurement and closes the activity with RESULT_OK and the measurement in
     * the result. isStartedSaving makes repeated calls return at once.
     */
    private void saveMeasurement() {
        if (isStartedSaving) {
            return;
        }
        isStartedSaving = true;
        measurement.setDateMeasured(System.currentTimeMillis());
        measurement.setMeasured(1);
        // Only a measurement with a reference object takes values from the reference fragment; all
        // others have their reference fields cleared. QR sizes are cleared unless the reference
        // type is QR.
        if (measurement.isRefTypeObject()) {
            referenceFragment.writeToMeasurement(measurement);
        } else {
            measurement.setRefSize(null);
            measurement.setReferenceX1(null);
            measurement.setReferenceY1(null);
            measurement.setReferenceX2(null);
            measurement.setReferenceY2(null);
        }
        if (!measurement.isRefTypeQr()) {
            measurement.setQrSizePx(null);
            measurement.setQrSizeReal(null);
        }
        // The log count is the number of summaries from the detection fragment, which are also
        // passed to the updater and the saver.
        List<Summary> summaries = diameterFragment.getDetectionResults();
        measurement.setLogCount(summaries.size());

        // Detector id from the account preferences, with 0 when it is not stored.
        int detectorId = SharedPrefs.getAccountPrefs(context).getInt("detector", 0);
        MeasurementUpdater.updateMeasurement(measurement, summaries, detectorId);
        MeasurementSaver.saveMeasurement(context, measurement, summaries, imagePath, thumbnailPath, isMeasureAgain, isEditExisting);
        TrackingEvents.instance.logSaveMeasurement(measurement.toString());
        UploadService.Companion.launch(context);
        Intent data = new Intent();
        data.putExtra("measurement", measurement);
        setResult(RESULT_OK, data);
        releaseAndFinish();
    }

    /**
     * Maps back presses to the step before. Steps 1 and 2 go to the reference step for type one,
     * and otherwise open settings with request code 0, where cancelling ends the measurement. Step
     * 3 returns to log editing.
     */
    private void goBack() {
        switch (currentStep) {
            case 0:
                openSettings(true, false);
                break;
            case 1:
                if (measurement.isTypeOne()) {
                    isDetecting = false;
                    detectHandler.removeCallbacks(detectTask);
                    goToStep(0);
                } else {
                    openSettings(true, false);
                }
                break;
            case 3:
                goToStep(2);
                break;
            case 2:
                if (measurement.isTypeOne()) {
                    goToStep(0);
                } else {
                    openSettings(true, false);
                }
                break;
            // Ignored while the recalculation runs. Otherwise the pre-recalculation logs are
            // restored before returning to step 2. The case then falls through to step 5, which
            // goes to step 2 again without restoring logs.
            case 4:
                if (isProgressRunning) {
                    return;
                }
                restoreLogs();
                goToStep(2);
                //falls through
            case 5:
                if (!isProgressRunning) {
                    goToStep(2);
                }
                break;
            default:
                throw new IllegalArgumentException("goBack(): illegal currentStep: " + currentStep);
        }
    }

    /**
     * Sets currentStep, then hides every sidebar, button and fragment overlay before showing only
     * what the new step needs. Type two counts 2 steps in the label and types one and three count
     * 3; any other type throws.
     */
    private void goToStep(int step) {
        currentStep = step;
        TrackingEvents.instance.logActivityStep(this, step);
        int stepCount;
        if (measurement.isTypeOne()) {
            stepCount = 3;
        } else if (measurement.isTypeTwo()) {
            stepCount = 2;
        } else if (measurement.isTypeThree()) {
            stepCount = 3;
        } else {
            throw new IllegalStateException("Illegal measurement type: " + measurement.getType());
        }
        refSidebar.setVisibility(View.INVISIBLE);
        simpleNextSidebar.setVisibility(View.INVISIBLE);
        helpButton.setVisibility(View.INVISIBLE);
        hideShowLogsButton.setVisibility(View.INVISIBLE);
        filterLogsButton.setVisibility(View.INVISIBLE);
        detectQrButton.setVisibility(View.INVISIBLE);
        simpleStepCount.setVisibility(View.VISIBLE);
        imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
        if (referenceFragment != null) {
            referenceFragment.setMode(ReferenceFragment.ReferenceMode.HIDDEN);
        }
        if (logFilterFragment != null) {
            logFilterFragment.setMode(ContourFragment.Mode.HIDDEN);
        }
        if (diameterFragment != null) {
            diameterFragment.setMode(DetectionFragment.Mode.HIDDEN);
        }
        // Step 0 is labelled "step 2". Step 2 is labelled 3 for type one and 2 for the others.
        // Step 5 is labelled 3. Steps 3 and 4 hide the label.
        switch (step) {
            case 0:
                referenceFragment.setMode(ReferenceFragment.ReferenceMode.MOVE);
                refStepCount.setText(getString(R.string.step, 2, stepCount));
                refSidebar.setVisibility(View.VISIBLE);
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_INSIDE);
                helpButton.setVisibility(View.VISIBLE);
                showHint(getString(R.string.set_reference));
                break;
            case 1:
                // Step 1 shows no controls; it only starts the detector poll that DetectTask runs
                // every second.
                isDetecting = true;
                detectHandler = new Handler();
                detectTask = new DetectTask();
                detectHandler.postDelayed(detectTask, 100);
                break;
            case 2:
                diameterFragment.setMode(DetectionFragment.Mode.EDIT_LOGS);
                diameterFragment.setColorMode(DetectionFragment.ColorMode.DEFAULT);
                filterLogsButton.setVisibility(View.VISIBLE);
                if (measurement.isTypeOne()) {
                    simpleStepCount.setText(getString(R.string.step, 3, stepCount));
                } else {
                    simpleStepCount.setText(getString(R.string.step, 2, stepCount));
                }
                if (hasQrDetection && !measurement.isRefTypeQr()) {
                    detectQrButton.setVisibility(View.VISIBLE);
                }
                simpleNextSidebar.setVisibility(View.VISIBLE);
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
                showHint(getString(R.string.hint_edit_logs));
                helpButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                diameterFragment.setMode(DetectionFragment.Mode.VIEW);
                logFilterFragment.setMode(ContourFragment.Mode.MANUAL_MOVE_TARGETS);
                hideShowLogsButton.setVisibility(View.VISIBLE);
                simpleNextSidebar.setVisibility(View.VISIBLE);
                showHint(getString(R.string.hint_perimeter_filter));
                helpButton.setVisibility(View.VISIBLE);
                simpleStepCount.setVisibility(View.INVISIBLE);
                break;
            case 4:
                simpleNextSidebar.setVisibility(View.VISIBLE);
                simpleStepCount.setVisibility(View.INVISIBLE);
                diameterFragment.setMode(DetectionFragment.Mode.EDIT_QRS);
                imageView.setZoomEnabled(true);
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
                break;
            case 5:
                simpleNextSidebar.setVisibility(View.VISIBLE);
                simpleStepCount.setText(getString(R.string.step, 3, stepCount));
                diameterFragment.setMode(DetectionFragment.Mode.EDIT_QRS);
                imageView.setZoomEnabled(true);
                imageView.setPanLimit(SubsamplingScaleImageView.PAN_LIMIT_CENTER);
                break;
            default:
                throw new IllegalArgumentException("goToStep called with an illegal parameter: " + step);
        }
    }

    /**
     * Removes every pending hint callback, including the auto-hide posted by showHint.
     */
    private void hideHint() {
        hintText.setVisibility(View.INVISIBLE);
        hintHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps the first detectionId for the whole measurement. It is restored from the bundle after
     * recreation, so the same detector instance is looked up again.
     */
    private boolean initDetector(Size size) {
        if (detectionId == 0) {
            detectionId = System.currentTimeMillis();
        }
        detector = LogDetector.getInstance(detectionId);
        return canDetect(size);
    }

    /**
     * Returns false if the detector buffer cannot be set up or the file cannot be decoded.
     * onCreate then ends with result code 1. An image the detector already holds is reused instead
     * of decoding the file again.
     */
    private boolean loadImage(Size size, String path) {
        boolean initialized = initDetector(size);
        if (!initialized) {
            return false;
        }
        if (detector.hasImage()) {
            opencvImage = detector.getImage();
        } else {
            boolean isImageLoaded = loadMat(path);
            if (!isImageLoaded) {
                return false;
            }
            detector.setImage(opencvImage);
        }
        return true;
    }

    /**
     * Looks up fragments by tag first, so those restored by the FragmentManager after recreation
     * are reused rather than added twice. The activity is attached as host on every call. The
     * reference fragment gets the image size as arguments only when the size can be read.
     */
    private void setupFragments() {
        FragmentManager manager = getSupportFragmentManager();
        if (referenceFragment == null) {
            referenceFragment = (ReferenceFragment) manager.findFragmentByTag("refs");
            if (referenceFragment == null) {
                referenceFragment = new ReferenceFragment();
                Size size = FileUtils.getImageSize(imagePath);
                if (size != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("im_width", (int) size.width);
                    bundle.putInt("im_height", (int) size.height);
                    referenceFragment.setArguments(bundle);
                }
                manager.beginTransaction().add(R.id.rl_camera_view, referenceFragment, "refs").commit();
            }
            referenceFragment.attachHost(this);
        }
        if (diameterFragment == null) {
            diameterFragment = (DetectionEditFragment) manager.findFragmentByTag("diameter");
            if (diameterFragment == null) {
                diameterFragment = new DetectionEditFragment();
                diameterFragment.setShowCulls(false);
                manager.beginTransaction()
                        .add(R.id.rl_camera_view, diameterFragment, "diameter")
                        .commit();
            }
            diameterFragment.attachActivity(this);
        }
        if (logFilterFragment == null) {
            logFilterFragment = (DraggableContourFragment) manager.findFragmentByTag("log_filter");
            if (logFilterFragment == null) {
                logFilterFragment = new DraggableContourFragment();
                logFilterFragment.setPaint(7);
                logFilterFragment.setContourDraggingEnabled(false);
                logFilterFragment.setZoomedInPreviewEnabled(false);
                manager.beginTransaction()
                        .add(R.id.rl_camera_view, logFilterFragment, "log_filter")
                        .commit();
            }
            logFilterFragment.setHost(this);
        }
    }

    /**
     * Runs after each accepted settings result, because the measurement type may have changed.
     * Only type one computes real diameters when a log is selected.
     */
    private void configureMeasurement() {
        TrackingEvents.instance.logNewMeasurement(this, measurement.toString());
        setupFragments();
        if (measurement.getType() != null && measurement.isTypeOne()) {
            diameterFragment.setRealDiameterHandling(DetectionFragment.RealDiameterHandling.CALC_SHOW_WHEN_SELECTED);
        } else {
            diameterFragment.setRealDiameterHandling(DetectionFragment.RealDiameterHandling.DO_NOT_CALC);
        }
        //QR
        if (FeatureFlags.instance.isEnabled(Feature.QR_DETECTION)) {
            hasQrDetection = true;
        }
    }

    /**
     * Request code 0 (isRequesting) means cancelling settings ends this measurement; code 1 only
     * closes settings. Settings receive a copy of the measurement. While detection is not at
     * EDITING, they also get the detection id and a flag saying detection is required.
     */
    private void openSettings(boolean isRequesting, boolean isFirstStep) {
        isOpeningSettings = true;
        Intent intent = new Intent(context, ContainerSettingsActivity.class);
        intent.putExtras(getIntent());
        intent.putExtra("measurement", measurement.copy());
        intent.putExtra("settings_on_start_of_measurement", isFirstStep);
        boolean isDetectionDone = diameterStep == DiameterStep.EDITING;
        if (!isDetectionDone) {
            intent.putExtra("requires_log_detection", true);
            intent.putExtra("detection_id", detectionId);
        }
        startActivityForResult(intent, isRequesting ? 0 : 1);
    }

    /**
     * Decodes the file only when no Mat is held yet. A CvException from reading returns false.
     */
    private boolean loadMat(String path) {
        try {
            if (opencvImage == null) {
                opencvImage = Imgcodecs.imread(path, Imgcodecs.IMREAD_COLOR);
            }
        } catch (CvException e) {
            return false;
        }
        return true;
    }

    /**
     * Keeps only the detections that partitionDetections puts inside the perimeter, then clears
     * the drawn targets for the next use.
     */
    private void applyPerimeterFilter() {
        List<Point> target = logFilterFragment.getTargets();
        PartitionResult result = DetectionPartition.partitionDetections(diameterFragment.getDetections(), target);
        diameterFragment.setDetections(result.getInside());
        logFilterFragment.clearTargets();
    }

    /**
     * Puts back the detections stored before the last QR recalculation and empties the stored
     * list.
     */
    private void restoreLogs() {
        diameterFragment.setDetections(tempLogs);
        tempLogs.clear();
    }

    /**
     * Reads the keys written by onSaveInstanceState. The temporary logs come from ListStore
     * because they are not kept in the bundle.
     */
    private void restoreState(Bundle bundle) {
        detectionId = bundle.getLong("detectionId", 0);
        diameterStep = (DiameterStep) bundle.getSerializable("diameterStep");
        measurement = (Measurement) bundle.getSerializable("measurement");
        currentStep = bundle.getInt("step");
        isStartedSaving = bundle.getBoolean("startedSaving");
        isOpeningSettings = bundle.getBoolean("openingSettings");
        if (bundle.containsKey("converter")) {
            savedConverter = (Viewport) bundle.getSerializable("converter");
        }
        if (ListStore.hasList(context, getClass(), "tempLogs")) {
            tempLogs = ListStore.loadList(context, getClass(), "tempLogs");
        }
    }

    /**
     * For a repeat or an edit of a measurement that uses a reference object, the reference points
     * are loaded from it. Editing also loads the stored detections and marks detection as
     * finished.
     */
    private void prepareForEdit() {
        boolean isReferenceUpdateRequired = (isMeasureAgain || isEditExisting)
                && referenceFragment != null
                && measurement.isRefTypeObject();
        if (isReferenceUpdateRequired) {
            referenceFragment.loadPointsFrom(measurement);
        }

        if (isEditExisting) {
            DetectionStore db = AppComponentHolder.getComponent().getDetectionStore();
            diameterFragment.setDetectionsFromLogs(db.getDetections(measurement));
            diameterStep = DiameterStep.EDITING;
        }
    }

    /**
     * Shows the hint and hides it again after 4000 ms. A new call cancels the earlier timer, so
     * each hint gets the full time.
     */
    private void showHint(String hint) {
        hintText.setText(hint);
        hintText.setVisibility(View.VISIBLE);
        hintHandler.removeCallbacksAndMessages(null);
        hintHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideHint();
            }
        }, 4000);
    }
    //END BUSINESS LOGIC

    //LIFECYCLE

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 comes from openQrScanner. A scanned code becomes the note text; a
        // cancelled scan changes nothing.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {
                String code = data.getStringExtra("qr_code");
                diameterFragment.setNoteText(code);
            }
            return;
        }
        // Results from openSettings. On RESULT_OK the measurement is replaced and reconfigured.
        // Type one goes to the reference step; other types restore pre-recalculation logs if they
        // were at a QR step, then advance.
        if (requestCode == 0 || requestCode == 1) {
            isOpeningSettings = false;
            if (resultCode == RESULT_OK) {
                measurement = (Measurement) data.getSerializableExtra("measurement");
                configureMeasurement();
                if (measurement.isTypeOne()) {
                    goToStep(0);
                } else {
                    if (currentStep == 5 || currentStep == 4) {
                        restoreLogs();
                    }
                    advanceStep();
                }
            } else if (requestCode == 0) {
                // cancelling settings opened with request code 0 ends this measurement
                releaseAndFinish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Before the first step there is nothing to go back to, and the press is dropped without
        // calling the default behaviour.
        if (currentStep != -1) {
            goBack();
        }
    }

    /**
     * Reads the intent, binds the views and loads the image and detector. A fresh start opens
     * settings first. After recreation with settings closed, the saved step is shown again.
     * Listeners are attached last, once the fragments and converter exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_measure_picture);
        //INTENT EXTRAS
        Intent launchIntent = getIntent();
        measureIntention = (MeasureIntention) launchIntent.getSerializableExtra("measure_intention");
        measurement = (Measurement) launchIntent.getSerializableExtra("measurement");
        // The intention decides whether this is a repeat, an edit of an existing measurement, or a
        // measurement straight after capture.
        isMeasureAgain = measureIntention == MeasureIntention.MEASURE_AGAIN_NEW;
        isEditExisting = measureIntention == MeasureIntention.EDIT_EXISTING;
        isAfterCapture = measureIntention == MeasureIntention.MEASURE_AFTER_CAPTURE;
        TrackingEvents.instance.logMeasureIntention(measureIntention);
        // When an earlier image is supplied, it and its thumbnail are used; otherwise both paths
        // are derived from the measurement.
        if (launchIntent.hasExtra("old_image")) {
            imagePath = launchIntent.getStringExtra("old_image");
            thumbnailPath = launchIntent.getStringExtra("old_thumbnail");
        } else {
            imagePath = ContainerPaths.getMeasurementFilePath(context, measurement);
            thumbnailPath = ContainerPaths.getMeasurementImagePath(context, measurement);
        }
        //UI
        //side panel
        ImageButton backButton = findViewById(R.id.button_back);
        helpButton = findViewById(R.id.button_help);
        //step 2 - edit logs
        filterLogsButton = findViewById(R.id.btn_filter_logs);
        hideShowLogsButton = findViewById(R.id.btn_hide_show_logs);
        refSidebar = findViewById(R.id.ll_right_sidebar_ref);
        simpleNextSidebar = findViewById(R.id.fl_right_sidebar_simple_next);
        nextButton = simpleNextSidebar.findViewById(R.id.rl_simple_next_button);
        refStepCount = refSidebar.findViewById(R.id.text_step_count_ref);
        simpleStepCount = simpleNextSidebar.findViewById(R.id.text_step_count_simple_next);
        //top bar and image view
        hintText = findViewById(R.id.text_hint_popup);
        detectQrButton = findViewById(R.id.btn_detect_qr);
        imageView = findViewById(R.id.cstm_image);
        ImageView zoomedPreview = findViewById(R.id.image_zoomed_preview);
        View settingsButton = findViewById(R.id.rl_settings_button);
        if (savedInstanceState == null) {
            clearTempLogs();
        } else {
            restoreState(savedInstanceState);
        }
        setupFragments();
        Size imageSize = FileUtils.getImageSize(imagePath);
        // An unreadable image size ends the activity with result code 3.
        if (imageSize == null) {
            setResult(3);
            releaseAndFinish();
            return;
        }
        boolean imageLoaded = loadImage(imageSize, imagePath);
        if (!imageLoaded) {
            setResult(1);
            finish();
            return;
        }
        //IMAGE VIEW
        int imageWidth = (int) imageSize.width;
        int imageHeight = (int) imageSize.height;
        //a downsampled preview is shown while the full image loads
        Bitmap preview = FileUtils.decodeSampledBitmapBounds(imagePath, 1024, 1024);
        // The full image is tiled from its file with known dimensions, and a bitmap bounded to
        // 1024 by 1024 is shown until it loads.
        imageView.setImage(
                ImageSource.uri(imagePath).dimensions(imageWidth, imageHeight),
                ImageSource.bitmap(preview));
        imageView.setQuickScaleEnabled(false);
        imageView.setMinimumDpi(80);
        converter = defaultConverter;
        //Start flow
        boolean firstRun = savedInstanceState == null;//Handle rotation and app-switching.
        // If settings were open during recreation, nothing is shown here; onActivityResult will
        // continue the flow.
        boolean startExistingMeasurement = !firstRun && !isOpeningSettings;
        if (firstRun) {
            // On a fresh start, detection begins right away while the user is in settings, unless
            // an existing measurement is being edited.
            prepareForEdit();
            if (!isEditExisting) {
                detector.startDetection();
                diameterStep = DiameterStep.DETECTING;
            }
            if (isEditExisting) {
                diameterStep = DiameterStep.EDITING;
            }
            // Request code 0 with the first step flag, so cancelling these first settings ends the
            // measurement.
            openSettings(true, true);
        } else if (startExistingMeasurement) {
            if (currentStep == 1) {
                //can't restore mid-detection, need to restart
                advanceStep();
            } else {
                goToStep(currentStep);
            }
        }
        loupeController = new LoupeController(opencvImage, imageView, zoomedPreview);
        //LISTENERS
        imageView.setOnTouchListener(this);
        imageView.setOnImageReadyListener(new ImageReadyListener());
        imageView.setOnZoomPanListener(new ViewportChangeListener());
        detectQrButton.setOnClickListener(new DetectQrClickListener());
        settingsButton.setOnClickListener(new SettingsClickListener());
        //CLICK LISTENERS
        helpButton.setOnClickListener(helpClickListener);
        nextButton.setOnClickListener(new NextClickListener());
        refSidebar.findViewById(R.id.rl_finish_setting_ref_button).setOnClickListener(new FinishSettingsClickListener());
        //fragment 2 - edit logs, sidebar
        filterLogsButton.setOnClickListener(new FilterLogsClickListener());
        //fragment 3 - edit perimeter/filter
        hideShowLogsButton.setOnClickListener(new HideShowLogsClickListener());
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Makes any DetectTask that is still pending do nothing when it runs.
        isDetecting = false;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (detectionId != 0) {
            bundle.putLong("detectionId", detectionId);
        }
        bundle.putInt("step", currentStep);
        bundle.putSerializable("diameterStep", diameterStep);
        bundle.putSerializable("measurement", measurement);
        bundle.putBoolean("startedSaving", isStartedSaving);
        bundle.putBoolean("openingSettings", isOpeningSettings);
        // The converter is saved only once the image view has replaced the default, so onReady
        // restores a real zoom and center.
        if (converter != defaultConverter) {
            bundle.putSerializable("converter", converter);
        }
        // tempLogs is stored in ListStore instead of the bundle, and restoreState reads it back.
        ListStore.saveList(context, getClass(), "tempLogs", tempLogs);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Touches go to the detection fragment only in step 2, or in steps 4 and 5 while no QR
        // reading runs. Returning false otherwise leaves the touch to the image view's own
        // handling.
        boolean isEditLogsStep = currentStep == 2;
        boolean isQrDetectionStep = currentStep == 4 || currentStep == 5;
        // True while no QR reading runs.
        boolean isQrReadingIdle = !progressTracker.isRunning();
        boolean isAllowDiameterTouch = isEditLogsStep || (isQrDetectionStep && isQrReadingIdle);
        if (isAllowDiameterTouch) {
            return diameterFragment.getTouchListener().onTouch(view, event);
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return imageView.isReady();
    }

    /**
     * Converts the view's corners (0,0) and (width,height) to image coordinates, rounds them, and
     * passes the rectangle through the converter's mapRect.
     */
    @Override
    public Rect getVisibleImageRect() {
        int left = Math.round(converter.toImageX(0));
        int right = Math.round(converter.toImageX(imageView.getWidth()));
        int top = Math.round(converter.toImageY(0));
        int bottom = Math.round(converter.toImageY(imageView.getHeight()));
        return converter.mapRect(new Rect(left, top, right, bottom));
    }

    @Override
    public float getAngleOffset() {
        return 0;
    }

    @Override
    public void openQrScanner() {
        // Request code 2; onActivityResult puts the scanned code into the note text.
        Intent intent = new Intent(context, ZxingQrScanActivity.class);
        startActivityForResult(intent, 2);
    }

    @Override
    public Rect getImageBounds() {
        // Bounds in source image pixels, as reported by the image view.
        return new Rect(0, 0, imageView.getSWidth(), imageView.getSHeight());
    }

    @Override
    public void hideLoupe() {
        loupeController.hide();
    }

    @Override
    public void showLoupe(float x, float y, double angle) {
        loupeController.showWithAngle(x, y, angle);
    }

    @Override
    public void removeConverterListener(ImageViewHost.ConverterChangeListener listener) {
        converterListeners.remove(listener);
    }

    @Override
    public void addConverterListener(ImageViewHost.ConverterChangeListener converterChangeListener) {
        converterListeners.add(converterChangeListener);
    }

    @Override
    public Rect getVisibleRect() {
        return converter.mapRect(getImageBounds());
    }

    @Override
    public Circle findCircle(PointF p, DetectionParams params) {
        // Screen-derived float coordinates are truncated to whole pixels before the detector
        // searches around them in the full image.
        return detector.detectLogAt(opencvImage, (int) p.x, (int) p.y, params);
    }

    @Override
    public void animateScale(PointF center, float scale, boolean interruptible) {
        // Clamps the target scale so it never goes past the image view's maximum zoom.
        scale = Math.min(imageView.getMaxScale(), scale);
        imageView.animateScaleAndCenter(scale, center)
                .withEasing(SubsamplingScaleImageView.EASE_IN_OUT_QUAD)
                .withInterruptible(interruptible)
                .start();
    }

    @Override
    public Double getReferenceSize() {
        // The reference scale exists only for type one, which is the only type that reaches the
        // reference step.
        if (!measurement.isTypeOne()) {
            throw new IllegalStateException("Illegal measurement type: " + measurement.getType());
        }
        return referenceFragment.getScaleForDistance(measurement.getRefSize());
    }

    @Override
    public Viewport getConverter() {
        // Falls back to the default while no zoom/pan state has been received.
        return converter == null ? defaultConverter : converter;
    }

    @Override
    public void addStepListener(DiameterOverlayListener.DiameterStepListener listener) {
        stepListeners.add(listener);
    }

    @Override
    public void removeStepListener(DiameterOverlayListener.DiameterStepListener listener) {
        stepListeners.remove(listener);
    }

    @Override
    public float getMinZoom() {
        return imageView.getMinScale();
    }

    @Override
    public boolean canZoom() {
        return imageView.isZoomEnabled();
    }

    /**
     * Suspends the detector while the image view has not finished loading, or while it reports
     * loaded during the reference step.
     */
    @Override
    public void setImageLoaded(boolean isLoaded) {
        isImageLoaded = isLoaded;
        if (detector != null) {
            boolean isTooEarly = !imageView.isImageLoaded();
            boolean isAtReferenceStep = currentStep == 0 && isLoaded;
            boolean suspend = isTooEarly || isAtReferenceStep;
            detector.setInitialSuspended(suspend);
        }
    }

    @Override
    public void showLoupeAt(float x, float y) {
        // Shows the loupe at the given point, without the angle that showLoupe passes.
        loupeController.show(x, y);
    }
}
