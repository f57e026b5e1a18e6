/*
 * Exercises the capture screen under Robolectric with a shadow back camera, a shadow accelerometer
 * and one seeded bill and container. Most tests reach the screen as the main menu does: through
 * ContainerSelector, then a result request carrying the measurement. They then drive the shutter,
 * the autofocus callback, preview frames and tilt events. A capture is awaited by joining the
 * saving thread and idling the main looper. After that the tests check the active image, the
 * review layouts, the hand-offs to measuring and to settings, the refusal rules, and the saved
 * row, files and upload service.
 */
package ee.almemex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import app.content.AppComponentHolder
import app.focus.TouchFocusCamera
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Toggle
import app.util.ContainerPaths
import app.util.ViewUtils
import ee.almeMexContainer.R
import ee.almemex.api.upload.UploadService
import f6.ContainerSelectionCallback
import f6.ContainerSelector
import measure.MeasureIntention
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Registered with the sensor manager in setUp, so tilt() events reach whatever listeners the
     * screen registers.
     */
    private val accelerometer: Sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun setUp() {
        // Camera 0 is back-facing and mounted at 90 degrees, giving the screen a rear camera to
        // open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90
        })
        shadowOf(context.getSystemService(SensorManager::class.java)).addSensor(accelerometer)
        val component = AppComponentHolder.component
        // The host has no GL; a device reports its largest texture side (ViewUtils asks GL, then EGL).
        ReflectionHelpers.setStaticField(ViewUtils::class.java, "cachedMaxTextureSize", 4096)
        // One bill with code 1 and one container with code 10 on it. Their labels reappear in the
        // expected picture name and in the photo path, with the bill folder above the container
        // folder.
        component.getBolStore().upsertBols(listOf(Toggle().apply { setCode(1); setLabel("BOL 1") }))
        component.getContainerStore().upsertContainers(listOf(Reading().apply { setCode(10); setLabel("MSKU 1"); billOfLadingId = 1 }))
        // Runs main-looper work queued by the upserts before a test opens the screen.
        idle()
    }

    /** The main menu's start: choose the container, then CaptureActivity for result with the measurement. */
    private fun startAsMainMenu(): CaptureActivity {
        // A plain Activity hosts the selector dialog and records the result request it makes.
        val menu = Robolectric.buildActivity(Activity::class.java).setup().get()
        ContainerSelector(menu, object : ContainerSelectionCallback {
            override fun onContainerSelected(containerId: Int) {
                val measurementData = Measurement.createWithAppVersion(menu)
                measurementData.setContainerId(containerId)
                // Request code 3 is what the assertion after the click expects.
                menu.startActivityForResult(Intent(menu, CaptureActivity::class.java).putExtra("measurement", measurementData), 3)
            }
        }).start()
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.container_selector_list)!!
        // Clicking row 0 calls onContainerSelected with that row's id, which the callback copies
        // into the measurement.
        list.performItemClick(null, 0, list.adapter.getItemId(0))

        val started = shadowOf(menu).nextStartedActivityForResult
        assertEquals(3, started.requestCode)
        // Built from the recorded intent, the screen receives the same measurement extra that the
        // menu sent.
        val activity = Robolectric.buildActivity(CaptureActivity::class.java, started.intent).setup().get()
        idle()
        return activity
    }

    private fun camera(activity: CaptureActivity) =
        (activity.supportFragmentManager.findFragmentByTag("camera")!!.view as TouchFocusCamera).camera

    /** Holds the device at this pitch (90 = upright) long enough for the smoothed angle to follow. */
    private fun tilt(pitchDegrees: Double) {
        Thread.sleep(250)
        // Gravity is split between y and z. At 90 degrees y is 9.81 and z about 0, and at 70
        // degrees y is about 9.22 and z about 3.36.
        val rad = Math.toRadians(pitchDegrees)
        shadowOf(context.getSystemService(SensorManager::class.java)).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(0f, (9.81 * sin(rad)).toFloat(), (9.81 * cos(rad)).toFloat())).build())
    }

    /** Shutter, autofocus done, the picture written to the active image. */
    private fun capture(activity: CaptureActivity) {
        activity.findViewById<View>(R.id.camera_image_button_2)!!.performClick()
        val camera = camera(activity)
        // The shutter must first ask for autofocus. The test then answers that request with
        // success to let the capture proceed.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus())
        shadowOf(camera).invokeAutoFocusCallback(true, camera)
        // Saving runs on threads with this name. Joining each, up to ten seconds, lets the image
        // file finish before the checks.
        Thread.getAllStackTraces().keys.filter { it.name == "TmbtrSaveMatSingle" }.forEach { it.join(10_000) }
        idle()
    }

    @Test
    fun takenPictureIsSavedAsTheActiveImageAndReviewed() {
        // Registers 1,000,000 total, free and available blocks on the root, enough to pass the
        // free-space check that fails without it in the refusal test.
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        val activity = startAsMainMenu()
        // a preview frame goes through OpenCV to the screen
        val size = camera(activity).parameters.previewSize
        // A 4:2:0 preview frame has 1.5 bytes per pixel, hence width × height × 3 / 2. For
        // example, 640×480 gives 460,800 bytes.
        shadowOf(camera(activity)).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))

        capture(activity)

        assertTrue(File(ContainerPaths.getActiveContainerImagePath(context)).length() > 0)
        // After the capture the two layouts swap visibility.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.camera_relative_layout_1)!!.visibility)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.camera_linear_layout)!!.visibility)

        // Measure hands the picture to the measuring screen.
        activity.findViewById<View>(R.id.camera_button_1)!!.performClick()
        val measure = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MeasurePictureActivity::class.java.name, measure.intent.component!!.className)
        assertEquals(ContainerPaths.getActiveContainerImagePath(context), measure.intent.getStringExtra("old_image"))
        assertEquals(MeasureIntention.MEASURE_AFTER_CAPTURE, measure.intent.getSerializableExtra("measure_intention"))
        // The picture name is the container label followed by " - 1".
        assertEquals("MSKU 1 - 1", (measure.intent.getSerializableExtra("measurement") as Measurement).pictureName)
    }

    @Test
    fun aFrameCallbackStillGetsFramesAfterAPicture() {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        val activity = startAsMainMenu()
        val view = activity.supportFragmentManager.findFragmentByTag("camera")!!.view as TouchFocusCamera
        var frames = 0
        // The callback counts frames. A second count after the capture shows frames still reach it
        // once a picture is taken.
        view.setOnFrameCallback { _, _ -> frames++ }
        val size = camera(activity).parameters.previewSize
        val frame = ByteArray(size.width * size.height * 3 / 2)
        shadowOf(camera(activity)).invokePreviewCallback(frame)
        assertEquals(1, frames)

        capture(activity)
        shadowOf(camera(activity)).invokePreviewCallback(frame)
        assertEquals(2, frames)
    }

    @Test
    fun leavingTheScreenWhileFocusingEndsThatCaptureAndTheShutterWorksAgain() {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        val measurement = Measurement.createWithAppVersion(context).apply { setContainerId(10) }
        val controller = Robolectric.buildActivity(CaptureActivity::class.java,
            Intent(context, CaptureActivity::class.java).putExtra("measurement", measurement)).setup()
        val activity = controller.get()
        idle()
        val shutter = activity.findViewById<View>(R.id.camera_image_button_2)!!
        shutter.performClick()
        // The camera is released before it reports focus; the capture gives up after 1.5 s.
        controller.pause()
        val message = activity.findViewById<TextView>(R.id.camera_text_view)!!
        // Polls for up to ten seconds for the failure message, idling every 100 ms so the timed
        // give-up can post its message.
        val deadline = System.currentTimeMillis() + 10_000
        while (message.text.toString() != context.getString(R.string.capture_failed) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            idle()
        }
        // The extra wait and idle let work that follows the failure message finish before the
        // screen resumes.
        Thread.sleep(200)
        idle()

        controller.resume()
        idle()
        // camera() is read after resume, so this checks that the shutter starts autofocus on the
        // reopened camera.
        shutter.performClick()
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus())
    }

    @Test
    fun captureIsRefusedWhenTiltedOrStorageIsFull() {
        val activity = startAsMainMenu()
        val shutter = activity.findViewById<View>(R.id.camera_image_button_2)!!

        // No storage registered: under 25 MB free.
        shutter.performClick()
        assertEquals(context.getString(R.string.storage_space_critical),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString())
        // A refused capture never reaches autofocus.
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus())

        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        // 70 degrees is short of upright, which brings the message asking to tilt the camera
        // upwards.
        tilt(70.0)
        shutter.performClick()
        val message = activity.findViewById<TextView>(R.id.camera_text_view)!!
        assertEquals(context.getString(R.string.tilt_camera_upwards), message.text.toString())
        assertEquals(View.VISIBLE, message.visibility)
        assertFalse(shadowOf(camera(activity)).hasRequestedAutoFocus())

        // Back at 90 degrees, with storage registered, the same press passes both checks and
        // starts autofocus.
        tilt(90.0)
        shutter.performClick()
        assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus())
    }

    @Test
    fun savingWithoutMeasuringWritesTheRowThePhotoAndTheThumbnailAndStartsTheUpload() {
        ShadowStatFs.registerStats("/", 1_000_000, 1_000_000, 1_000_000)
        val activity = startAsMainMenu()
        capture(activity)

        // This button opens container settings in save-without-measuring mode instead of the
        // measuring screen.
        activity.findViewById<View>(R.id.camera_button_2)!!.performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ContainerSettingsActivity::class.java.name, settings.intent.component!!.className)
        assertEquals(MeasureIntention.SAVE_WITHOUT_MEASURING, settings.intent.getSerializableExtra("measure_intention"))
        // Returns the same measurement with RESULT_OK, and receiving it runs the save path.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK,
            Intent().putExtra("measurement", settings.intent.getSerializableExtra("measurement")))
        idle()

        // single() fails unless exactly one row exists for container 10.
        val saved = AppComponentHolder.component.measurementStore().getMeasurementsForContainer(10).single()
        assertEquals("MSKU 1 - 1", saved.pictureName)
        val photo = File(ContainerPaths.getMeasurementFilePath(context, saved))
        assertTrue(photo.path, photo.path.endsWith("/BOL 1/MSKU 1/MSKU 1 - 1.jpg") && photo.length() > 0)
        // The stored imageHash must equal the photo's length in bytes.
        assertEquals(photo.length().toInt(), saved.imageHash)
        assertTrue(File(ContainerPaths.getMeasurementImagePath(context, saved)).exists())
        // Once the photo and thumbnail are written, the active image no longer exists.
        assertFalse(File(ContainerPaths.getActiveContainerImagePath(context)).exists())
        assertEquals(UploadService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        // The screen ends with RESULT_FIRST_USER, not RESULT_OK.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}
