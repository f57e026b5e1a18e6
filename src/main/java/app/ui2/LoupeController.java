/*
 * Draws a magnifier. A point touched on a SubsamplingScaleImageView is mapped to source-image
 * coordinates, and a region around it is cropped from bitmap when that is set, otherwise from the
 * OpenCV Mat. The crop is enlarged into a bitmap a quarter of the view's size and shown in
 * loupeView with a red marker at the touched point. show and showWithAngle both go through
 * drawLoupe; showWithAngle adds a line through the marker at the given angle. The loupe picks its
 * side only when it is not already visible, so hide must run before it can switch sides.
 */
package app.ui2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class LoupeController {
    private boolean showLine;
    private float lineY;

    private ImageView loupeView;
    private SubsamplingScaleImageView imageView;
    private Bitmap bitmap;
    private Mat source;

    public LoupeController(Mat source, SubsamplingScaleImageView imageView, ImageView loupeView) {
        this.source = source;
        this.imageView = imageView;
        this.loupeView = loupeView;
    }

    /**
     * Returns without drawing until the image view has loaded its image, or when the Mat is empty.
     */
    private void drawLoupe(float x, float y, boolean drawLine, double lineAngle) {
        if(!imageView.isReady()) return;
        if(source != null && source.empty()) return;
        if (loupeView.getVisibility() != View.VISIBLE) {
            //always put loupe on the other side of
            //the image relative to the point
            //to not block the view
            RelativeLayout.LayoutParams lp;
            // A touch in the left half puts the loupe on the right, and the other way round.
            // Integer division means a view 1001 pixels wide splits at 500.
            if (x < imageView.getWidth() / 2) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            loupeView.setLayoutParams(lp);
            loupeView.setVisibility(View.VISIBLE);
            loupeView.bringToFront();
        }

        // Converts the touch to source-pixel coordinates, taking the view's current zoom and pan
        // into account.
        PointF pointF = imageView.viewToSourceCoord(x, y);
        float relX = pointF.x;
        float relY = pointF.y;

        int pixelsX = (int) (imageView.getWidth() * 0.25);
        int pixelsY = (int) (imageView.getHeight() * 0.25);

        // Magnification is twice the current zoom, capped at the maximum zoom. For example, a
        // 1000x800 view gives pixelsX 250 and pixelsY 200; zoom 1.5 with a maximum of 4 gives
        // scale 3, so the crop is 83x66 source pixels.
        float scale = Math.min(imageView.getScale() * 2.0f, imageView.getMaxScale());
        int lenX = (int) (pixelsX / scale);
        int lenY = (int) (pixelsY / scale);

        // Keeps the crop from being larger than the image itself.
        lenX = Math.min(lenX, bitmap == null ? source.cols() : bitmap.getWidth());
        lenY = Math.min(lenY, bitmap == null ? source.rows() : bitmap.getHeight());

        // Centers the crop on the touch, then clamps it inside the image. With relX 40 and lenX
        // 83, dx is (int)(-1.5) = -1, which is clamped to 0, so the marker lands at (40-0)*3 = 120
        // instead of the loupe's middle.
        int dx = (int) (relX - lenX / 2.0f);
        int dy = (int) (relY - lenY / 2.0f);

        dx = Math.max(dx, 0);
        dx = Math.min(dx, (bitmap == null ? source.cols() : bitmap.getWidth()) - lenX);
        dy = Math.max(dy, 0);
        dy = Math.min(dy, (bitmap == null ? source.rows() : bitmap.getHeight()) - lenY);

        Bitmap loupeBitmap;
        if(bitmap == null) {
            // submat takes rows before columns, so the y bounds come first. Nearest-neighbour
            // resizing keeps enlarged pixels hard-edged, and each temporary Mat is released right
            // after use to free its native memory.
            Mat roi = source.submat(dy, dy + lenY, dx, dx + lenX);
            Mat resized = new Mat();
            Size size = new Size(pixelsX, pixelsY);
            Imgproc.resize(roi, resized, size, 0.0, 0.0, Imgproc.INTER_NEAREST);
            roi.release();

            Mat rgb = new Mat();
            // The Mat is treated as BGR, OpenCV's usual channel order, and swapped to RGB before
            // it is copied into the Android bitmap.
            Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGR2RGB);
            resized.release();

            loupeBitmap = Bitmap.createBitmap(pixelsX, pixelsY, Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(rgb, loupeBitmap);
            rgb.release();
        } else {
            Bitmap loupeBmp = Bitmap.createBitmap(bitmap, dx, dy, lenX, lenY);
            // This path filters while scaling, so it looks smoother than the Mat path.
            loupeBitmap = Bitmap.createScaledBitmap(loupeBmp, pixelsX, pixelsY, true);
        }

        // The canvas below draws into this same bitmap, so the marker and lines appear in the
        // loupe.
        loupeView.setImageBitmap(loupeBitmap);

        //calculate center relX,relY in our magnifier, and draw red circle
        //to represent point which user had touched
        Canvas legend = new Canvas(loupeBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        float loupeX = (relX - dx) * scale;
        float loupeY = (relY - dy) * scale;
        int radius = 5;
        legend.drawCircle(loupeX, loupeY, radius, paint);

        if(drawLine) {
            // The half-length is the bitmap's diagonal, the same along both axes so the line
            // keeps its angle, and the line always runs across the whole loupe.
            double halfLength = Math.hypot(legend.getWidth(), legend.getHeight());
            float lineDx = (float)(halfLength * Math.cos(lineAngle));
            float lineDy = (float)(halfLength * Math.sin(lineAngle));
            legend.drawLine(loupeX - lineDx, loupeY - lineDy, loupeX + lineDx, loupeY + lineDy, paint);
        }

        if(showLine) {
            //get relative Y to magnifier
            float loupeLineY = (lineY - dy) * scale;

            //Check if lineY lies in the magnified area
            if ((lineY >= dy) && (lineY <= (dy + pixelsY))) {
                // The horizontal line spans the full loupe width at the mapped height.
                legend.drawLine(0, loupeLineY, pixelsX, loupeLineY, paint);
            }
        }
    }

    /**
     * INVISIBLE keeps the view's layout space. The next drawLoupe finds it not visible and chooses
     * a side again.
     */
    public void hide(){
        loupeView.setVisibility(View.INVISIBLE);
    }

    public void showWithAngle(float x, float y, double angle) {
        drawLoupe(x, y, true, angle);
    }

    public void show(float x, float y) {
        drawLoupe(x, y, false, 0.0);
    }
}
