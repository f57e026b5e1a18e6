/*
 * Turns a camera preview into a touch-to-focus capture view. A touch maps view pixels through an
 * inverted matrix into the camera's -1000..1000 area space and sets focus and metering areas
 * there. startSingleFocus schedules a CaptureTask 1500 ms ahead and requests autofocus. The
 * autofocus callback cancels that task, and either path ends in takePictureSafely, where the
 * takingPicture flag lets only the first call capture. onPictureTaken forwards the data to the
 * registered listener and, unless single-focus mode cleared keepPreviewing, restarts the preview
 * with the stored frame callback.
 */
package app.focus;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import app.util.Logger;

/**
 * The class uses the deprecated android.hardware.Camera API throughout.
 */
@SuppressWarnings("deprecation")
public class TouchFocusCamera extends CameraPreview implements PictureCallback, AutoFocusCallback
{

	/**
	 * Runs the delayed capture tasks; one worker thread serves every camera view.
	 */
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1, new WorkerThreadFactory());

	/**
	 * Set by the first capture attempt and cleared only in scheduleAutoFocus, so the later of the
	 * autofocus callback and the timeout returns early.
	 */
	private boolean takingPicture = false;

	private PictureCallback pictureCallback = null;
	/**
	 * Frame callback that resumePreview registers again: this class, or the one setOnFrameCallback
	 * built.
	 */
	private PreviewCallback previewCallback = this;
	/**
	 * The pending timeout capture: onAutoFocus cancels it and takePictureSafely clears it.
	 */
	private ScheduledFuture<?> autoFocusFuture;

	/**
	 * While this stays false, scheduleAutoFocus selects the largest picture size before every
	 * focus request.
	 */
	private boolean pictureSizeSet = false;

	/**
	 * startSingleFocus clears this, so onPictureTaken leaves the preview stopped.
	 */
	private boolean keepPreviewing = true;

	/**
	 * Maps camera area coordinates (-1000..1000 on both axes) to view pixels; buildFocusArea uses
	 * the inverse below.
	 */
	private Matrix cameraToPreviewMatrix = new Matrix();
	private Matrix previewToCameraMatrix = new Matrix();

	public TouchFocusCamera(Context context, int cameraID)
	{
		super(context, cameraID);
	}

	/**
	 * Synchronized because both onAutoFocus and the posted CaptureTask call it.
	 */
	private synchronized void takePictureSafely()
	{
		if (takingPicture)
			return;

		takingPicture = true;
		if (camera == null)
		{
			// no camera: report a picture without data
			onPictureTaken(null, null);
			return;
		}
		// Frame callbacks are stopped before capture; resumePreview registers them again
		// afterwards.
		camera.setPreviewCallback(null);
		try
		{
			camera.takePicture(null, null, this);
		} catch (RuntimeException e)
		{
			// This driver failure is reported as an empty picture so the listener still fires; any
			// other runtime exception propagates.
			if ("takePicture failed".equals(e.getMessage()))
			{
				onPictureTaken(null, null);
			} else
			{
				throw e;
			}
		}

		// forget the scheduled capture task
		autoFocusFuture = null;
	}

	/**
	 * Example: in a 1000x800 view, a touch at (750,200) maps to (500,-500), giving the rectangle
	 * 450..550 by -550..-450. A touch mapping to x=980 has its right edge clamped to 1000 and its
	 * left edge moved to 900, which keeps the box 100 wide.
	 */
	private ArrayList<FocusArea> buildFocusArea(float x, float y)
	{
		float vec[] = { x, y };
		calculateCameraMatrix();
		previewToCameraMatrix.mapPoints(vec);

		int centerX = (int) vec[0];
		int centerY = (int) vec[1];

		Rect rect = new Rect();
		rect.left = centerX - 50;
		rect.right = centerX + 50;
		rect.top = centerY - 50;
		rect.bottom = centerY + 50;

		if (rect.left < -1000)
		{
			rect.left = -1000;
			rect.right = rect.left + 100;
		} else if (rect.right > 1000)
		{
			rect.right = 1000;
			rect.left = rect.right - 100;
		}

		if (rect.top < -1000)
		{
			rect.top = -1000;
			rect.bottom = rect.top + 100;
		} else if (rect.bottom > 1000)
		{
			rect.bottom = 1000;
			rect.top = rect.bottom - 100;
		}

		ArrayList<FocusArea> focusAreas = new ArrayList<FocusArea>();
		// Weight 1000 is the highest weight Camera.Area accepts.
		focusAreas.add(new FocusArea(rect, 1000));
		return focusAreas;
	}

	/**
	 * The result becomes onTouchEvent's return value. It is true when focus areas were applied or
	 * getParameters threw, and false without a camera or when the focus mode rules out areas.
	 */
	private boolean applyFocusAreas(ArrayList<FocusArea> focusAreas)
	{
		if (getCamera() == null)
			return false;

		Camera.Parameters params = null;
		try
		{
			params = getCamera().getParameters();
		} catch (RuntimeException e)
		{
			Logger.logTrace("getCamera().getParameters() failed");
			return true;
		}

		List<Camera.Area> cameraFocusAreas = null;
		cameraFocusAreas = new ArrayList<Camera.Area>();
		for (FocusArea area : focusAreas)
		{
			cameraFocusAreas.add(new Camera.Area(area.rect, area.weight));
		}

		String focusMode = params.getFocusMode();
		int maxFocusAreas = params.getMaxNumFocusAreas();
		// Focus areas apply only when the device supports at least one and the mode is auto, macro
		// or continuous; otherwise only metering areas are set, if supported.
		if (maxFocusAreas == 0 || focusMode == null || (!focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) && !focusMode.equals(Camera.Parameters.FOCUS_MODE_MACRO) && !focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) && !focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)))
		{
			if (params.getMaxNumMeteringAreas() != 0)
			{
				params.setMeteringAreas(cameraFocusAreas);
				getCamera().setParameters(params);
			}
			return false;
		} else
		{
			params.setFocusAreas(cameraFocusAreas);

			// set also metering areas
			int maxMeteringAreas = params.getMaxNumMeteringAreas();
			if (maxMeteringAreas == 0)
			{
				Logger.logTrace("metering areas not supported");
			} else
			{
				params.setMeteringAreas(cameraFocusAreas);
			}

			getCamera().setParameters(params);
			return true;
		}
	}

	private void scheduleAutoFocus()
	{
		if (!pictureSizeSet)
		{
			setLargestPictureSize();
		}

		// Clearing the flag lets the next capture proceed.
		takingPicture = false;

		// The task is scheduled before autofocus starts so that onAutoFocus can cancel it. If no
		// focus callback arrives within 1500 ms, the picture is taken anyway.
		autoFocusFuture = executor.schedule(new CaptureTask(), 1500, TimeUnit.MILLISECONDS);
		requestAutoFocus(this);
	}

	private void updatePreviewMatrix()
	{
		cameraToPreviewMatrix.reset();
		// Scaling by half the view size, then translating to the centre, maps -1000 to 0 and 1000
		// to the full width or height.
		cameraToPreviewMatrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
		cameraToPreviewMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
	}

	private void calculateCameraMatrix()
	{
		updatePreviewMatrix();
		// Inversion fails when the view has zero width or height, because the scale is then 0.
		boolean success = cameraToPreviewMatrix.invert(previewToCameraMatrix);
		if (!success)
		{
			Logger.logTrace("calculatePreviewToCameraMatrix failed to invert matrix!?");
		}
	}

	/**
	 * takePicture stops the preview, so this restarts it and registers again the frame callback
	 * that takePictureSafely cleared.
	 */
	public void resumePreview()
	{
		camera.startPreview();
		camera.setPreviewCallback(previewCallback);
	}

	/**
	 * Picks the largest width*height; on a tie, the size listed first is kept.
	 */
	public void setLargestPictureSize()
	{
		Camera.Parameters param = camera.getParameters();

		List<Size> supportedPictureSizes = param.getSupportedPictureSizes();
		Size largestPictureSize = null;
		int largestArea = 0;
		for (Size pictureSize : supportedPictureSizes)
		{
			int area = pictureSize.width * pictureSize.height;
			if (area > largestArea)
			{
				largestArea = area;
				largestPictureSize = pictureSize;
			}
		}

		param.setPictureSize(largestPictureSize.width, largestPictureSize.height);

		camera.setParameters(param);
	}

	/**
	 * Focuses once and takes a single picture without resuming the preview.
	 */
	public void startSingleFocus()
	{
		keepPreviewing = false;
		scheduleAutoFocus();
	}

	/*****************************************************************************************************
	 * 
	 * Override methods from {@link CameraPreview}
	 * 
	 ****************************************************************************************************/

	@Override
	protected org.opencv.core.Size chooseOptimalSize(List<?> choices, SizeProvider provider, int maxWidth, int maxHeight)
	{
		// First pass: only sizes within 0.05 of 4:3, choosing the height nearest maxHeight.
		// Example with maxHeight 720: 1280x720 is skipped (ratio 1.78), 960x720 wins with
		// difference 0 over 640x480 with 240. maxWidth is not consulted.
		final double RATIO_TOLERANCE = 0.05;
		double targetRatio = 4.0 / 3.0;
		Object optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = maxHeight;

		for (Object size : choices)
		{
			double ratio = (double) provider.width(size) / provider.height(size);

			if (Math.abs(ratio - targetRatio) > RATIO_TOLERANCE)
				continue;

			if (Math.abs(provider.height(size) - targetHeight) < minDiff)
			{
				optimalSize = size;
				minDiff = Math.abs(provider.height(size) - targetHeight);
			}
		}

		// No 4:3 candidate was found, so the nearest height is picked regardless of ratio.
		if (optimalSize == null)
		{
			minDiff = Double.MAX_VALUE;

			for (Object size : choices)
			{
				if (Math.abs(provider.height(size) - targetHeight) < minDiff)
				{
					optimalSize = size;
					minDiff = Math.abs(provider.height(size) - targetHeight);
				}
			}

		}

		org.opencv.core.Size s = new org.opencv.core.Size(provider.width(optimalSize), provider.height(optimalSize));
		Logger.logTrace("optimal size: " + s.width + " - " + s.height);
		return s;
	}

	public Camera getCamera()
	{
		return camera;
	}

	public Size getPreviewSize()
	{
		return camera.getParameters().getPreviewSize();
	}

	/*****************************************************************************************************
	 * 
	 * Override: Focus and Picture callbacks
	 * 
	 ****************************************************************************************************/
	@Override
	public void onAutoFocus(boolean success, Camera camera)
	{
		if (autoFocusFuture != null)
		{
			// cancel(false) does not interrupt a task already running; if it has already posted
			// its capture, the takingPicture flag stops the second one.
			autoFocusFuture.cancel(false);
		}
		takePictureSafely();
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		if (pictureCallback != null)
			pictureCallback.onPictureTaken(data, camera);

		// keep previewing, if there is a camera to preview with
		if (keepPreviewing && this.camera != null)
		{
			resumePreview();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		ArrayList<FocusArea> focusAreas = buildFocusArea(event.getX(), event.getY());
		return applyFocusAreas(focusAreas);
	}

	/**
	 * Setters:
	 * - OnFrameCallback
	 * - OnPictureCallback
	 */

	public void setOnFrameCallback(final PreviewCallback frameCallback)
	{
		// The wrapper calls the caller's callback first and then the superclass frame handling, so
		// base processing continues.
		previewCallback = new PreviewCallback() {

			@Override
			public void onPreviewFrame(byte[] data, Camera camera)
			{
				if (frameCallback != null)
					frameCallback.onPreviewFrame(data, camera);
				TouchFocusCamera.super.onPreviewFrame(data, camera);
			}
		};
		// Registered now and also stored so resumePreview can register it again.
		camera.setPreviewCallback(previewCallback);
	}

	public void setOnPictureTakenCallback(PictureCallback callback)
	{
		pictureCallback = callback;
	}

	/*****************************************************************************************************
	 * 
	 * Convenience classes
	 * 
	 ****************************************************************************************************/

	public void requestAutoFocus(AutoFocusCallback callback)
	{
		camera.autoFocus(callback);
	}

	/**
	 * Runs on the shared worker thread when the focus timeout expires.
	 */
	class CaptureTask implements Runnable
	{

		@Override
		public void run()
		{
			// Captures on the UI thread, where the camera's callbacks run: a picture listener that
			// touches views would throw on this worker thread.
			TouchFocusCamera.this.post(TouchFocusCamera.this::takePictureSafely);
		}

	}

	private static class WorkerThreadFactory implements ThreadFactory
	{

		@Override
		public Thread newThread(Runnable r)
		{
			return new Thread(r, "TmbtrCameraWorker2");
		}
	}

	/**
	 * Holds a rectangle in camera area coordinates and its weight; applyFocusAreas converts each
	 * into a Camera.Area.
	 */
	private static class FocusArea
	{
		public Rect rect = null;
		public int weight = 0;

		public FocusArea(Rect r, int w)
		{
			rect = r;
			weight = w;
		}
	}
}
