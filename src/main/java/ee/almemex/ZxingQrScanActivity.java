/*
 * Reads QR codes with the legacy Camera API. Once the SurfaceView's surface exists, surfaceCreated
 * opens the default camera and streams preview frames to onPreviewFrame. Each frame goes through
 * the shared QRCodeReader until one yields text, which is returned as RESULT_OK with "qr_code". A
 * camera that cannot be opened ends the screen with RESULT_CANCELED. releaseCamera runs from
 * onPause, surfaceDestroyed and after a hit, and its null check makes repeat calls harmless.
 */
package ee.almemex;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import app.ui.BaseActivity;

/**
 * Reads a QR code with the camera: the camera preview fills the screen and each preview frame is
 * decoded until a code is found, which is returned as the "qr_code" extra.
 */
public class ZxingQrScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;

    /**
     * The text of the QR code in a preview frame (NV21, its luminance first), or null.
     */
    static String decode(QRCodeReader reader, byte[] frame, int width, int height) {
        // The crop spans the whole frame and reads only the first width times height bytes, the Y
        // plane of an NV21 frame, so no colour conversion is needed.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // ReaderException covers a frame with no code as well as an unreadable one; both give
            // null, and scanning goes on with the next frame.
            return null;
        } finally {
            reader.reset();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Unhooking the callback first means no frame reaches onPreviewFrame after the camera
            // is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // no camera, or no permission to use it
            releaseCamera();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera previewCamera) {
        // The size is read from the camera for each frame, so decoding uses the preview size in
        // force.
        Camera.Size size = previewCamera.getParameters().getPreviewSize();
        String code = decode(reader, data, size.width, size.height);
        if (code != null) {
            Intent result = new Intent();
            result.putExtra("qr_code", code);
            setResult(RESULT_OK, result);
            // Releasing before finish stops later frames from setting a second result.
            releaseCamera();
            finish();
        }
    }
}
