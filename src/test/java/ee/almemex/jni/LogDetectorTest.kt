/*
 * Checks LogDetector on a synthetic 1600×1200 image holding six filled circles over random noise,
 * the first with a thinner ring drawn inside it. Full detection runs in the background: the test
 * sets the buffer size and the image, starts detection and polls isFinished for up to 20 seconds.
 * It then pairs each drawn circle with the nearest found one and requires the centre within 5 px
 * and the radius within 5%. detectLogAt is checked on a tap near a log, on the ringed log with
 * zero params, and on a blank spot.
 */
package ee.almemex.jni

import app.geometry.DetectionParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import kotlin.math.abs
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LogDetectorTest {

    // Log ends (x, y, r) in px on a 1600×1200 noisy background; the first has a ring inside.
    private val logs = listOf(
        Triple(250, 250, 90), Triple(500, 600, 70), Triple(800, 300, 80),
        Triple(1100, 700, 60), Triple(1350, 350, 85), Triple(650, 950, 75)
    )

    private fun pile(): Mat {
        // Must run before the first Mat is built below.
        LogDetector.getInstance(0) // loads OpenCV
        // Mat takes rows before columns, so this is 1200 high and 1600 wide.
        val image = Mat(1200, 1600, CvType.CV_8UC3, Scalar(70.0, 80.0, 90.0))
        for ((x, y, r) in logs) {
            // Thickness -1 fills the circle.
            Imgproc.circle(image, Point(x.toDouble(), y.toDouble()), r, Scalar(150.0, 190.0, 210.0), -1)
        }
        // Radius 45 with thickness 4, drawn inside the log at (250, 250) of radius 90.
        Imgproc.circle(image, Point(250.0, 250.0), 45, Scalar(90.0, 120.0, 140.0), 4)
        val noise = Mat(image.size(), CvType.CV_8UC3)
        // Adds per-channel values in [0, 40). The brightest channel reaches at most 210 + 39 =
        // 249, so the addition never clips at 255.
        Core.randu(noise, 0.0, 40.0)
        Core.add(image, noise, image)
        return image
    }

    @Test
    fun findsEveryLogEndInThePicture() {
        val image = pile()
        // Each test uses its own instance key, 1 here and 2 in the tap test.
        val detector = LogDetector.getInstance(1L)
        assertTrue(detector.setImageBuffer(Size(1600.0, 1200.0)))
        detector.setImage(image)
        detector.startDetection()
        val until = System.currentTimeMillis() + 20000
        // Stops polling on completion or after 20 seconds. On a timeout the loop ends and the
        // checks below report what was found, instead of the test hanging.
        while (!detector.isFinished && System.currentTimeMillis() < until) Thread.sleep(50)

        val found = detector.logs
        assertEquals(logs.size, found.size)
        for ((x, y, r) in logs) {
            val c = found.minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }!!
            assertTrue("centre of ($x, $y)", hypot((c.x - x).toDouble(), (c.y - y).toDouble()) < 5)
            assertTrue("radius $r, found ${c.r}", abs(c.r - r) / r < 0.05)
        }
        detector.cancelAndReset()
        // cancelAndReset() drops the instance under key 1, so the next getInstance(1L) returns a
        // new object.
        assertTrue(LogDetector.getInstance(1L) !== detector)
    }

    @Test
    fun findsTheLogAtATappedPointAndFallsBackOnABlankArea() {
        val image = pile()
        val detector = LogDetector.getInstance(2L)
        // The third value, 77, is the radius used for the blank-area fallback checked at the end.
        val params = DetectionParams(70.0, 85.0, 77.0)

        // A tap a little off the centre of the (1100, 700, 60) log.
        val c = detector.detectLogAt(image, 1110, 690, params)
        assertTrue(hypot((c.x - 1100).toDouble(), (c.y - 700).toDouble()) < 5)
        assertTrue("found ${c.r}", abs(c.r - 60) / 60 < 0.05)

        // With no logs yet, a tap on the ringed log gives its outer edge, not the ring.
        val ringed = detector.detectLogAt(image, 260, 240, DetectionParams(0.0, 0.0, 0.0))
        assertTrue("found ${ringed.r}", abs(ringed.r - 90) / 90 < 0.05)

        // Nothing round around (1400, 1050): a circle of the mean size at the tap.
        val blank = detector.detectLogAt(image, 1400, 1050, params)
        // The fallback circle is centred exactly on the tap, with radius 77 taken from params.
        assertEquals(1400, blank.x)
        assertEquals(1050, blank.y)
        assertEquals(77.0, blank.r, 1e-9)
    }
}
