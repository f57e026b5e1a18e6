package measure;

import android.graphics.PointF;

import org.opencv.core.Rect;

import java.util.Collections;
import java.util.List;

import app.geometry.Measurement;
import app.geometry.Summary;
import app.timber.CircleBounds;
import app.timber.CoverageCalculator;
import app.timber.DetectionAverages;
import app.timber.MeasureMath;
import app.timber.VolumeCalculator;
import app.util.GeometryUtilsKt;

/**
 * Fills the results of a measurement from its logs before it is saved: the real radii (cm) of the
 * logs, the bounding box of the pile, the pile coefficient, the average diameter and the volume.
 */
public class MeasurementUpdater {

    public static void updateMeasurement(Measurement measurement, List<Summary> logs, int detectorId) {
        measurement.setDetectorId(detectorId);

        // Image pixels; right and bottom are x + width and y + height.
        Rect box = CircleBounds.INSTANCE.boundingRectOf(logs);
        measurement.setBoxLeft((double) box.x);
        measurement.setBoxTop((double) box.y);
        measurement.setBoxRight((double) (box.x + box.width));
        measurement.setBoxBottom((double) (box.y + box.height));
        // The share of the box covered by log ends, between 0 and 1; type two uses it for the
        // volume.
        double coef = CoverageCalculator.INSTANCE.coverageRatio(logs, box);
        measurement.setCoef(coef);

        if (measurement.isTypeTwo()) {
            // No reference: the pile fills the container's end, so the volume is the container's
            // end area times the log length times the share of it covered by log ends.
            measurement.setAverageDiameter(null);
            // e.g. 2.4 × 2.5 × 3 × 0.6 gives 10.8.
            measurement.setVolume(measurement.getWidth() * measurement.getHeight() * measurement.getLogLength() * coef);
            // Type two returns before the radius loop, so its logs keep whatever cm radii they
            // had.
            return;
        }

        if (measurement.isTypeOne()) {
            // The reference line of refSize metres, in pixels per cm.
            double length = GeometryUtilsKt.distance(
                    new PointF(measurement.getReferenceX1().floatValue(), measurement.getReferenceY1().floatValue()),
                    new PointF(measurement.getReferenceX2().floatValue(), measurement.getReferenceY2().floatValue()));
            // All four reference coordinates must be set for type one; a null one throws on
            // floatValue().
            MeasureMath.INSTANCE.updateCmRadii(logs, MeasureMath.pixelsPerCm(length, measurement.getRefSize()));
        } else {
            // QR codes as the reference: each log by its own code, logs without one by the mean code size.
            double averageQrSize = DetectionAverages.INSTANCE.averageQrSize(logs);
            measurement.setQrSizePx(averageQrSize);
            for (Summary log : logs) {
                // Each log is scaled on its own, so one log's QR size never affects another log's
                // radius.
                double qrSize = log.getQrSize() != null ? log.getQrSize() : averageQrSize;
                MeasureMath.INSTANCE.updateCmRadii(Collections.singletonList(log), MeasureMath.pixelsPerCm(qrSize, measurement.getQrSizeReal()));
            }
        }

        double radii = 0;
        for (Summary log : logs) {
            radii += log.getCmRadius();
        }
        // e.g. radii 10, 12 and 14 cm sum to 36, so 2 × 36 / 3 gives 24 cm. With no logs this is
        // 0.0 / 0, which gives NaN and does not throw.
        measurement.setAverageDiameter(2 * radii / logs.size());
        measurement.setVolume(VolumeCalculator.INSTANCE.totalVolume(logs, measurement.getFormula(),
                measurement.getLogLength(), 0, measurement.getTimberType(), null));
    }
}
