package ee.almemex

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.opengl.GLES10
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import app.content.AppComponentHolder
import app.detection.DetectionEditFragment
import app.detection.DetectionFragment
import app.detection.ReferenceFragment
import app.geometry.Choice
import app.geometry.Marker
import app.geometry.Selection
import app.gost.PrimaryFormula
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Toggle
import app.util.ContainerPaths
import app.util.FilePaths
import ee.almemex.jni.LogDetector
import ee.almemex.ui.view.ScalingImageView
import ee.almeMexContainer.R
import measure.MeasureIntention
import overlay.MarkerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.Point
import org.opencv.core.Scalar
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.pow

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp", shadows = [MeasurePictureActivityTest.Gpu::class])
class MeasurePictureActivityTest {
    /** The device's GPU, asked for its largest texture when the picture is decoded for display. */
    @Implements(GLES10::class)
    class Gpu {
        companion object {
            @JvmStatic
            @Implementation
            fun glGetIntegerv(pname: Int, params: IntArray, offset: Int) {
                // 4096 exceeds both sides of the 1600×1200 photo. Any other query leaves params
                // untouched.
                if (pname == GLES10.GL_MAX_TEXTURE_SIZE) params[offset] = 4096
            }
        }
    }

    /** A canvas that keeps the lines drawn on it. */
    @Implements(Canvas::class)
    class LineCanvas : ShadowLegacyCanvas() {
        companion object {
            val lines = mutableListOf<FloatArray>()
        }

        @Implementation
        override fun drawLine(startX: Float, startY: Float, stopX: Float, stopY: Float, paint: Paint) {
            lines += floatArrayOf(startX, startY, stopX, stopY)
            // Passing the call on to the legacy shadow keeps its own draw history as well.
            super.drawLine(startX, startY, stopX, stopY, paint)
        }
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    // Log ends (x, y, r) in px of a 1600×1200 photo.
    private val logs = listOf(
        Triple(300, 300, 90), Triple(600, 650, 70), Triple(950, 300, 80),
        Triple(1200, 750, 60), Triple(1400, 300, 85), Triple(700, 980, 75)
    )

    /**
     * idleFor advances the main looper's clock by ms and runs everything due by then. With 0 it
     * runs only what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The photo as the camera left it for the measuring screen. */
    private fun photo(qrCodes: Boolean = false): String {
        // This has to run before the first Mat, because Mat needs the native library.
        LogDetector.getInstance(0) // loads OpenCV
        // Rows come first, so 1200 rows by 1600 columns gives the 1600×1200 photo. Scalars are in
        // OpenCV's BGR order, and the log ends are brighter than the background on every channel.
        val image = Mat(1200, 1600, CvType.CV_8UC3, Scalar(70.0, 80.0, 90.0))
        for ((x, y, r) in logs) {
            Imgproc.circle(image, Point(x.toDouble(), y.toDouble()), r, Scalar(150.0, 190.0, 210.0), -1)
        }
        // A QR code of 21 modules of 2 px (42 px) on each log end of 70 px or more.
        if (qrCodes) for ((i, log) in logs.withIndex()) {
            val (x, y, r) = log
            // Only the 60 px log at index 3 is under 70 and gets no code. The QR test expects a
            // null code for it.
            if (r < 70) continue
            // A 50 px square with a margin of 2 modules holds 21 + 2 × 2 = 25 modules of 2 px. The
            // 42 px code therefore sits in a 4 px quiet zone on each side.
            val code = QRCodeWriter().encode("LOG-$i", BarcodeFormat.QR_CODE, 50, 50, mapOf(EncodeHintType.MARGIN to 2))
            for (v in 0 until 50) for (u in 0 until 50) {
                val level = if (code.get(u, v)) 0.0 else 255.0
                // A filled rectangle whose corners are the same point sets one pixel. With u and v
                // running 0..49, the code spans x − 25 to x + 24, centred on the log end.
                Imgproc.rectangle(image, Point(x - 25.0 + u, y - 25.0 + v), Point(x - 25.0 + u, y - 25.0 + v), Scalar(level, level, level), -1)
            }
        }
        val noise = Mat(image.size(), CvType.CV_8UC3)
        // A fixed seed makes the noise the same on every run.
        Core.setRNGSeed(6)
        // Values are drawn uniformly from [0, 40). Core.add saturates 8-bit channels at 255, so
        // white QR modules stay at 255.
        Core.randu(noise, 0.0, 40.0)
        Core.add(image, noise, image)
        val path = ContainerPaths.getActiveContainerImagePath(app)
        File(path).parentFile!!.mkdirs()
        Imgcodecs.imwrite(path, image)
        return path
    }

    /** The measurement of a container that sync stored, as the capture screen fills it. */
    private fun measurement() = Measurement.createWithAppVersion(app).apply {
        val component = AppComponentHolder.getComponent()
        component.bolStore().upsertBols(listOf(Toggle().apply { setCode(7); setLabel("BOL-7"); setHidden(false) }))
        component.containerStore().upsertContainers(listOf(Reading().apply { setCode(8); setLabel("MSKU 1"); setBillOfLadingId(7); setOfflineFlag(0) }))
        containerId = 8; pictureName = "pile 1"; extension = "jpg"; drivePath = FilePaths.getStorageRoot(app)
        dateTaken = 1_700_000_000_000L; imageId = 1
        // settings: reference line of 1.2 m, 3 m logs, round-log formula
        type = 1; refType = 0; refSize = 1.2; logLength = 3.0; formula = 1; timberType = 1
    }

    private lateinit var controller: ActivityController<MeasurePictureActivity>
    private lateinit var activity: MeasurePictureActivity
    private lateinit var imageView: ScalingImageView
    /**
     * This is a getter, so it finds the fragment through whichever activity the field holds after
     * recreate.
     */
    private val edit get() = activity.supportFragmentManager.findFragmentByTag("diameter") as DetectionEditFragment

    /** A frame of the screen: the picture view draws and reports its zoom and pan. */
    private fun frame() {
        imageView.draw(Canvas(Bitmap.createBitmap(imageView.width, imageView.height, Bitmap.Config.ARGB_8888)))
        idle()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is in wall-clock time. Thread.sleep gives other threads real time, and
        // idle(100) then runs what reached the main looper. The check fails after 20 s.
        val until = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < until) { "no $what" }
            Thread.sleep(20)
            idle(100)
        }
    }

    /** A touch on the picture at an image point, held for holdMs. */
    private fun touch(x: Float, y: Float, holdMs: Long) {
        val vp = activity.converter
        val down = SystemClock.uptimeMillis()
        // The converter maps image pixels to picture-view pixels at the current zoom and pan.
        val vx = vp.toScreenX(x)
        val vy = vp.toScreenY(y)
        imageView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, vx, vy, 0))
        // A hold of 700 ms counts as a long press in the tests below, and 0 counts as a tap.
        idle(holdMs)
        imageView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, vx, vy, 0))
        idle(400)
    }

    /** A drag of a marker by dx, dy view pixels, in two moves. */
    private fun drag(view: View, dx: Float, dy: Float) {
        val x = view.x
        val y = view.y
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0))
        idle()
    }

    /**
     * Starts the screen as the capture screen starts it, answers the settings screen with the
     * measurement's settings, keeps the reference handles (if any) where they start (600 px apart,
     * so 1.2 m is 5 px per cm), or does atReference there, and waits for the detected logs.
     */
    private fun detect(m: Measurement, qrCodes: Boolean = false, intention: MeasureIntention = MeasureIntention.MEASURE_AFTER_CAPTURE,
                       atReference: () -> Unit = {}) {
        val intent = Intent(app, MeasurePictureActivity::class.java)
            .putExtra("measurement", m.copy())
            .putExtra("old_image", photo(qrCodes))
            .putExtra("measure_intention", intention)
            .putExtra("settings_completed", true)
        controller = Robolectric.buildActivity(MeasurePictureActivity::class.java, intent).setup()
        activity = controller.get()
        imageView = activity.requireViewById(R.id.cstm_image)
        // The settings screen must be the next activity started for result. It is answered with m
        // itself, while the intent carried m.copy().
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContainerSettingsActivity::class.java.name, settings.intent.component!!.className)
        assertEquals(0, settings.requestCode)
        assertTrue(settings.intent.getBooleanExtra("requires_log_detection", false))
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, Intent().putExtra("measurement", m))
        frame()
        atReference()
        // Only when isTypeOne is the reference step closed with its button. The QR test sets type
        // 3 and skips this.
        if (m.isTypeOne) activity.requireViewById<View>(R.id.rl_finish_setting_ref_button).performClick()
        // The sidebar's Next becoming visible marks the end of detection.
        waitFor("detected logs") { activity.requireViewById<View>(R.id.fl_right_sidebar_simple_next).visibility == View.VISIBLE }
        frame()
    }

    /**
     * This throws when there are no detections.
     */
    private fun nearest(x: Int, y: Int) = edit.detections.minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }!!

    @Test
    fun detectsAndSavesTheLogsWithOneRemovedAndAddedByHand() {
        val m = measurement()
        detect(m)
        assertEquals(logs.size, edit.detectionCount)
        for ((x, y, r) in logs) {
            val found = nearest(x, y)
            // Each log must be found within 5 px of its centre, with its radius within 5%.
            assertTrue(hypot((found.x - x).toDouble(), (found.y - y).toDouble()) < 5 && abs(found.size - r) / r < 0.05)
        }

        // A long press on a log removes it; one on the bare spot finds the log there again.
        touch(1200f, 750f, 700)
        assertEquals(logs.size - 1, edit.detectionCount)
        assertTrue(edit.detections.none { hypot((it.x - 1200).toDouble(), (it.y - 750).toDouble()) < 60 })
        // The press lands 5 px off the removed centre, yet the log found there must still measure
        // 60 px within 5%.
        touch(1205f, 745f, 700)
        waitFor("added log") { edit.detectionCount == logs.size }
        assertTrue(abs(nearest(1200, 750).size - 60) / 60 < 0.05)

        activity.requireViewById<View>(R.id.rl_simple_next_button).performClick()
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
        val saved = shadowOf(activity).resultIntent.getSerializableExtra("measurement") as Measurement
        assertEquals(ee.almemex.api.upload.UploadService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // As stored: one row per log, the radius in cm from the reference (5 px per cm), the
        // round-log volume of 3 m logs, the average diameter; the photo in the container's folder.
        val stored = AppComponentHolder.getComponent().measurementStore().get(saved.id)
        val rows = AppComponentHolder.getComponent().getDetectionStore().getDetections(stored)
        assertEquals(logs.size, stored.logCount)
        assertEquals(logs.size, rows.size)
        for ((x, y, r) in logs) {
            val row = rows.minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }!!
            // The radius in cm is the pixel radius rounded to hundredths, then divided by 5 px per
            // cm. For example, 60.004 px becomes 60.00 px and so 12.0 cm.
            assertEquals(Math.round(row.pixelRadius * 100) / 100.0 / 5, row.cmRadius, 1e-9)
            assertEquals(r / 5.0, row.cmRadius, r / 5.0 * 0.05)
        }
        // With a tolerance of 1e-9, the stored volume must be exactly this sum over the stored
        // rows.
        assertEquals(rows.sumOf { PrimaryFormula().volumeAt(it.cmRadius, 3.0, 0, 1, null) }, stored.volume, 1e-9)
        // At 5 px per cm the diameter in metres is 2r/500. For r = 90 that is 0.36 m, and π/4 ×
        // 0.36² × 3 m ≈ 0.305 m³. The 10% tolerance covers the radius error of detection.
        assertEquals(logs.sumOf { Math.PI / 4 * (it.third * 2 / 500.0).pow(2) * 3.0 }, stored.volume, 0.1 * stored.volume)
        assertEquals(rows.map { it.cmRadius * 2 }.average(), stored.averageDiameter, 1e-9)
        assertEquals(1, stored.measured)
        assertTrue(File(ContainerPaths.getMeasurementFilePath(app, stored)).exists())
    }

    @Test
    fun selectsMovesAndResizesALog() {
        detect(measurement())
        val pointMarker = activity.requireViewById<View>(R.id.point_marker)
        val sizeMarker = activity.requireViewById<View>(R.id.size_marker)
        assertEquals(View.GONE, pointMarker.visibility)

        // A tap on a log selects it: its markers show.
        touch(950f, 300f, 0)
        assertEquals(View.VISIBLE, pointMarker.visibility)
        // This is view pixels per image pixel, so a drag of d view px moves a log by d / scale
        // image px.
        val scale = activity.converter.scale
        val before = nearest(950, 300)

        // The point marker moves the log by the drag, in image pixels.
        drag(pointMarker, 40f, 20f)
        val moved = nearest(950, 300)
        assertEquals(before.x + 40 / scale, moved.x, 0.5f)
        assertEquals(before.y + 20 / scale, moved.y, 0.5f)
        assertEquals(before.size, moved.size, 1e-9)

        // The size marker resizes it: the first move by 0.05 cm, a fast one by half the drag; its
        // real radius (cm) follows.
        drag(sizeMarker, 60f, 0f)
        val resized = nearest(950, 300)
        // The drag of 60 view px arrives as two moves of 30. At 5 px per cm the first adds 0.05
        // cm, which is 0.25 px. The second adds half of its 30 view px in image px. At a scale of
        // 0.5 the radius grows by 0.25 + 30 = 30.25 px.
        assertEquals(before.size + 0.05 * 5 + 30 / 2 / scale, resized.size, 0.01)
        assertEquals(Math.round(resized.size * 100) / 100.0 / 5, resized.cmRadius, 1e-9)

        // A tap away from the logs clears the selection.
        touch(1500f, 1100f, 0)
        assertEquals(View.GONE, pointMarker.visibility)
        assertEquals(logs.size, edit.detectionCount)

        // Help lays its overlay over the screen until tapped; back returns to the reference step.
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        activity.requireViewById<View>(R.id.button_help).performClick()
        assertEquals(2, content.childCount)
        content.getChildAt(1).performClick()
        assertEquals(1, content.childCount)
        activity.onBackPressed()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.ll_right_sidebar_ref).visibility)
    }

    @Test
    fun keepsTheLogsInsideTheDraggedPerimeter() {
        detect(measurement())
        activity.requireViewById<View>(R.id.btn_filter_logs).performClick()
        filterByTheDraggedPerimeter()
    }

    @Test
    fun filtersByThePerimeterAfterItsViewIsMadeAgain() {
        detect(measurement())
        activity.requireViewById<View>(R.id.btn_filter_logs).performClick()
        // The perimeter's view is destroyed and made again, as on a return from the back stack.
        val filter = activity.supportFragmentManager.findFragmentByTag("log_filter")!!
        // Detaching and then attaching destroys the fragment's view and makes it again, while the
        // fragment stays in the manager.
        activity.supportFragmentManager.beginTransaction().detach(filter).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(filter).commitNow()
        filterByTheDraggedPerimeter()
    }

    private fun filterByTheDraggedPerimeter() {
        // The perimeter starts around the log centres; its corner on the (1400, 300) log is
        // dragged 250 px to the left, which leaves that log outside.
        val contour = activity.supportFragmentManager.findFragmentByTag("log_filter")!!.requireView() as ViewGroup
        val corners = (contour.getChildAt(1) as ViewGroup).children.map { it as MarkerView }.toList()
        val corner = corners.minByOrNull { val p = activity.converter.viewToSource(it.xSemantic, it.ySemantic); hypot(p.x - 1400.0, p.y - 300.0) }!!
        // The corner moves 250 image px to the left, turned into view px by the scale.
        drag(corner, -250 * activity.converter.scale, 0f)
        activity.requireViewById<View>(R.id.rl_simple_next_button).performClick()
        idle()
        assertEquals(logs.size - 1, edit.detectionCount)
        assertTrue(edit.detections.none { hypot(it.x - 1400.0, it.y - 300.0) < 50 })
    }

    @Test
    fun takesTheScaleFromTheQrCodesOnTheLogs() {
        // QR codes of 4.2 cm as the reference: 10 px per cm.
        val m = measurement().apply { type = 3; refType = 2; refSize = null; qrSizeReal = 0.042 }
        detect(m, qrCodes = true)
        assertEquals(logs.size, edit.detectionCount)

        // Next reads the codes, then saves once the reading has ended.
        activity.requireViewById<View>(R.id.rl_simple_next_button).performClick()
        // Next is clicked again on every poll. The first click only starts reading the codes, and
        // a click once reading has ended saves and finishes the screen.
        waitFor("saved measurement") {
            activity.requireViewById<View>(R.id.rl_simple_next_button).performClick()
            activity.isFinishing
        }
        val saved = shadowOf(activity).resultIntent.getSerializableExtra("measurement") as Measurement
        val rows = AppComponentHolder.getComponent().getDetectionStore().getDetections(saved)
        for ((i, log) in logs.withIndex()) {
            val (x, y, r) = log
            val row = rows.minByOrNull { hypot((it.x - x).toDouble(), (it.y - y).toDouble()) }!!
            assertEquals(if (r < 70) null else "LOG-$i", row.qrCode)
            // The tolerance is 6% here, against 5% with the line reference.
            assertEquals(r / 10.0, row.cmRadius, r / 10.0 * 0.06)
        }
        // This is the 42 px code width measured in the photo, within ±2 px.
        assertEquals(42.0, saved.qrSizePx, 2.0)
    }

    @Test
    fun placesTheReferenceOfAMeasurementThatHasNone() {
        // Measured again without stored reference points: the handles start 600 px apart, as on
        // a new picture, so 1.2 m is 5 px per cm.
        detect(measurement(), intention = MeasureIntention.MEASURE_AGAIN_NEW)
        for ((x, y, r) in logs) assertEquals(r / 5.0, nearest(x, y).cmRadius!!, r / 5.0 * 0.05)

        // A reference fragment made without arguments takes its points from the image.
        val bare = ReferenceFragment()
        activity.supportFragmentManager.beginTransaction().add(R.id.rl_camera_view, bare, "bare").commitNow()
        // Handles 600 px apart over 120 cm give 5 px per cm.
        assertEquals(5.0, bare.getScaleForDistance(1.2), 1e-9)
    }

    @Test
    @Config(shadows = [LineCanvas::class])
    fun drawsTheLoupeTickAcrossTheReferenceLine() {
        detect(measurement()) {
            // The lower handle is dragged to the right; a touch on it shows the loupe (a quarter
            // of the picture view, wider than tall), whose tick is perpendicular to the now
            // slanting reference line.
            val first = activity.requireViewById<MarkerView>(R.id.reference_view_1)
            val second = activity.requireViewById<MarkerView>(R.id.reference_view_2)
            drag(second, 150f, 0f)
            // The list is static across tests and the drag may draw lines too, so it is emptied
            // just before the tap. single() then fails if no line or several lines were drawn.
            LineCanvas.lines.clear()
            val t = SystemClock.uptimeMillis()
            second.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, second.x, second.y, 0))
            second.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, second.x, second.y, 0))
            val p1 = activity.converter.viewToSource(first.xSemantic, first.ySemantic)
            val p2 = activity.converter.viewToSource(second.xSemantic, second.ySemantic)
            val (x1, y1, x2, y2) = LineCanvas.lines.single()
            val drawn = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
            // The expected angle is perpendicular to the line from handle 1 to handle 2, both
            // taken in image pixels.
            val expected = atan2((p2.y - p1.y).toDouble(), (p2.x - p1.x).toDouble()) + PI / 2
            // IEEEremainder by π folds the difference into [-π/2, π/2], so a tick drawn either way
            // along the perpendicular passes. 0.01 rad is the slant allowed.
            assertEquals(0.0, Math.IEEEremainder(drawn - expected, PI), 0.01)
        }
    }

    @Test
    fun drawsADiameterOnlyWhereItFitsWhenZoomedIn() {
        detect(measurement())
        // A log end of 4 px beside the others, all with their diameters shown, zoomed in twice.
        edit.setDetections(edit.detections + Marker().apply { x = 1500f; y = 1100f; size = 4.0; cmRadius = 0.8 })
        edit.setRealDiameterHandling(DetectionFragment.RealDiameterHandling.CALC_ALWAYS_SHOW)
        // At twice the smallest scale, centred here, both the log at (1200, 750) and the added one
        // at (1500, 1100) stay on screen.
        imageView.setScaleAndCenter(imageView.minScale * 2, PointF(1300f, 900f))
        frame()
        frame()
        val labels = mutableListOf<Float>()
        val canvas = object : Canvas(Bitmap.createBitmap(imageView.width, imageView.height, Bitmap.Config.ARGB_8888)) {
            // This records only each label's x and draws nothing.
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { labels += x }
        }
        ((edit.requireView() as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0).draw(canvas)
        // A label must be drawn at the screen x of the 1200 log's centre, and none at the 4 px
        // log's.
        assertTrue(labels.any { abs(it - activity.converter.toScreenX(1200f)) < 1 })
        assertTrue(labels.none { abs(it - activity.converter.toScreenX(1500f)) < 1 })
    }

    @Test
    fun keepsClearedLogsClearedWhenTheScreenIsMadeAgain() {
        detect(measurement())
        // recreate returns a new activity, so the field is replaced; edit and the converter are
        // both read through it.
        activity = controller.recreate().get()
        assertEquals(logs.size, edit.detectionCount)
        // A perimeter with no log inside leaves none; a rotation then brings none back.
        edit.setDetections(emptyList())
        activity = controller.recreate().get()
        assertEquals(0, edit.detectionCount)
    }

    @Test
    fun keepsTheAssortmentsWithoutADefaultOneWhenTheScaleChanges() {
        detect(measurement())
        val cull = Selection(9, "Cull")
        edit.setDefaultCullAndChar(cull, Choice(3, "Pine"), true)
        // The second call passes no characteristic and false. After the rescale, every log must
        // still carry assortment 3.
        edit.setDefaultCullAndChar(cull, null, false)
        edit.onScaleChanged(5.0)
        assertTrue(edit.detections.all { it.assortmentId == 3 })
    }
}
