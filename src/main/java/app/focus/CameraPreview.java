package app.focus;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.SurfaceView;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import app.util.Logger;

/**
 * Preview of one camera on a SurfaceView: opens the camera in enableView, hands each NV21 preview
 * frame to the listener and draws the frame it returns, turned by the preview rotation. The
 * frame Mats are made only when a frame arrives.
 */
@SuppressWarnings("deprecation")
public abstract class CameraPreview extends SurfaceView implements Camera.PreviewCallback
{
	/**
	 * Texture the camera previews into; frames are drawn on this view from the preview callback.
	 */
	private static final int PREVIEW_TEXTURE_ID = 10;

	protected Camera camera;

	private final int cameraId;
	private CameraViewContract.CameraEventListener listener;
	private int previewRotation = 0;
	private int frameWidth;
	private int frameHeight;
	private SurfaceTexture previewTexture;
	private PreviewFrame frame;
	private Bitmap frameBitmap;
	private byte[] framePixels;

	public CameraPreview(Context context, int cameraId)
	{
		super(context);
		this.cameraId = cameraId;
	}

	/**
	 * Picks the preview size from the camera's choices; maxWidth and maxHeight are the screen's
	 * long and short side.
	 */
	protected abstract org.opencv.core.Size chooseOptimalSize(List<?> choices, SizeProvider provider, int maxWidth, int maxHeight);

	public void setCvCameraViewListener(CameraViewContract.CameraEventListener listener)
	{
		this.listener = listener;
	}

	public void setPreviewRotation(int degrees)
	{
		previewRotation = degrees;
	}

	/**
	 * Opens the camera and starts the preview. With no camera the listener hears
	 * onNoCamerasAvailable; a camera that fails to start is released, and the listener's
	 * onCameraViewStarted then finds no camera.
	 */
	public void enableView()
	{
		// Already open: a second call neither reopens the camera nor reports to the listener
		// again.
		if (camera != null)
			return;

		if (Camera.getNumberOfCameras() == 0)
		{
			// The listener must be set before this call, since every path below calls it.
			listener.onNoCamerasAvailable();
			return;
		}

		try
		{
			camera = Camera.open(cameraId);
		} catch (RuntimeException e)
		{
			Logger.logTrace("Camera.open failed: " + e.getMessage());
			// A failed Camera.open is reported the same way as having no camera.
			camera = null;
		}

		if (camera == null)
		{
			listener.onNoCamerasAvailable();
			return;
		}

		try
		{
			Camera.Parameters params = camera.getParameters();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The screen's long side goes in as maxWidth and its short side as maxHeight, whatever
			// the orientation: a 1080x1920 screen gives 1920 and 1080.
			org.opencv.core.Size size = chooseOptimalSize(params.getSupportedPreviewSizes(), new CameraSizeProvider(),
					Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
			frameWidth = (int) size.width;
			frameHeight = (int) size.height;
			params.setPreviewSize(frameWidth, frameHeight);
			params.setPreviewFormat(ImageFormat.NV21);
			camera.setParameters(params);

			// The camera needs a preview target before startPreview; frames reach the screen only
			// through onPreviewFrame and drawFrame.
			previewTexture = new SurfaceTexture(PREVIEW_TEXTURE_ID);
			camera.setPreviewTexture(previewTexture);
			camera.startPreview();
			camera.setPreviewCallback(this);
		} catch (IOException | RuntimeException e)
		{
			Logger.logTrace("Camera preview failed: " + e.getMessage());
			// onCameraViewStarted below still runs after this, with frameWidth and frameHeight
			// left as they were before the failure.
			camera.release();
			camera = null;
		}

		listener.onCameraViewStarted(frameWidth, frameHeight);
	}

	/**
	 * Stops the preview and releases the camera, so other apps can use it.
	 */
	public void disableView()
	{
		if (camera == null)
			return;

		// The callback is removed before stopping, so no frame arrives for a released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;

		if (previewTexture != null)
		{
			// The texture is released only after the camera has stopped using it.
			previewTexture.release();
			previewTexture = null;
		}

		listener.onCameraViewStopped();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// Frames that arrive before the listener is set, or with a null buffer, are dropped.
		if (listener == null || data == null)
			return;

		// A new frame, and with it new Mats, only when the preview size changed; otherwise the
		// Mats are reused.
		if (frame == null || frame.width != frameWidth || frame.height != frameHeight)
			frame = new PreviewFrame(frameWidth, frameHeight);
		frame.data = data;
		// Marks the data as not yet copied, so the next gray or rgba loads this frame rather than
		// the previous one.
		frame.loaded = false;

		drawFrame(listener.onCameraFrame(frame));
	}

	/**
	 * Draws an RGBA frame centred, turned by the preview rotation and scaled to fit the view.
	 */
	private void drawFrame(Mat rgba)
	{
		if (rgba == null || rgba.channels() != 4)
			return;

		int w = rgba.cols();
		int h = rgba.rows();
		// The bitmap and byte buffer are reused while the output size stays the same: 640x480
		// needs 640*480*4 = 1,228,800 bytes.
		if (frameBitmap == null || frameBitmap.getWidth() != w || frameBitmap.getHeight() != h)
		{
			frameBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			framePixels = new byte[w * h * 4];
		}
		// ARGB_8888 pixels are stored as R, G, B, A bytes, the order of an RGBA Mat.
		rgba.get(0, 0, framePixels);
		frameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(framePixels));

		Canvas canvas = getHolder().lockCanvas();
		// lockCanvas returns null while the surface is not ready, and the frame is then dropped.
		if (canvas == null)
			return;

		float centerX = canvas.getWidth() / 2f;
		float centerY = canvas.getHeight() / 2f;
		// At 90 or 270 degrees the frame's width lies along the canvas height, so the scale swaps
		// w and h.
		boolean sideways = previewRotation % 180 != 0;
		// A 1080x1920 canvas and a 640x480 frame at 90 degrees give min(1080/480, 1920/640) =
		// min(2.25, 3) = 2.25.
		float scale = Math.min(canvas.getWidth() / (float) (sideways ? h : w), canvas.getHeight() / (float) (sideways ? w : h));

		canvas.drawColor(Color.BLACK);
		canvas.save();
		canvas.rotate(previewRotation, centerX, centerY);
		canvas.scale(scale, scale, centerX, centerY);
		// Placed centred in unrotated coordinates; because rotate and scale turn about the centre,
		// the image stays centred.
		canvas.drawBitmap(frameBitmap, centerX - w / 2f, centerY - h / 2f, null);
		canvas.restore();
		getHolder().unlockCanvasAndPost(canvas);
	}

	/**
	 * Reads the width and height of a preview size choice.
	 */
	public interface SizeProvider
	{
		int width(Object size);

		int height(Object size);
	}

	private static class CameraSizeProvider implements SizeProvider
	{
		@Override
		public int width(Object size)
		{
			return ((Camera.Size) size).width;
		}

		@Override
		public int height(Object size)
		{
			return ((Camera.Size) size).height;
		}
	}

	/**
	 * One NV21 preview frame: the luma plane is the gray image; rgba converts the whole frame.
	 * The Mats are kept for the next frame of the same size.
	 */
	private static class PreviewFrame implements CameraViewContract.CameraFrame
	{
		final int width;
		final int height;
		byte[] data;
		boolean loaded;
		private Mat yuv;
		private Mat rgba;

		PreviewFrame(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		private Mat yuv()
		{
			// NV21 holds a full luma plane plus a half-height chroma plane, so a 640x480 frame
			// needs a Mat of 720 rows by 640 columns.
			if (yuv == null)
				yuv = new Mat(height + height / 2, width, CvType.CV_8UC1);
			if (!loaded)
			{
				// Copied once per frame, so gray and rgba for the same frame share this copy.
				yuv.put(0, 0, data);
				loaded = true;
			}
			return yuv;
		}

		@Override
		public Mat gray()
		{
			// A view into the luma rows, not a copy; it changes when the next frame's data is
			// loaded.
			return yuv().submat(0, height, 0, width);
		}

		@Override
		public Mat rgba()
		{
			if (rgba == null)
				rgba = new Mat();
			// Converted on every call, because the Mat is reused and the frame data may have
			// changed since the last call.
			Imgproc.cvtColor(yuv(), rgba, Imgproc.COLOR_YUV2RGBA_NV21, 4);
			return rgba;
		}
	}
}
