/*
 * Drives ResultsActivity, PileViewActivity, MeasurePictureActivity and ContainerSettingsActivity
 * under Robolectric against the app component's stores. The tests cover listing, opening,
 * measuring, editing, deleting and sharing saved piles. seed() first stores the Toggle with code 1
 * and the Reading with code 10. Each test then creates rows with pile(), which writes a 400×300
 * photo at the measurement's path, stores the measurement and, for measured piles, two detections.
 * results() builds the list. option(), confirm() and returnToResults() replay taps and returned
 * results, and each ends with idle() so main-looper work has run before any assertion. Screens
 * started for result are read from the shadow and, where the flow goes on, built by hand from the
 * captured intent.
 */
package ee.almemex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.content.AppComponentHolder
import app.detection.DetectionEditFragment
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Summary
import app.geometry.Toggle
import app.ui2.SafeDialog
import app.util.ContainerPaths
import app.util.FileUtils
import ee.almeMexContainer.R
import ee.almemex.api.upload.UploadService
import measure.MeasureIntention
import measure.results.MeasurementListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBitmapRegionDecoder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The shadows listed here apply to every test in the class, so every bitmap region decode in these
 * screens goes through RegionDecoderShadow.
 */
@Config(shadows = [MeasurePictureActivityTest.Gpu::class, ResultsActivityTest.RegionDecoderShadow::class])
@RunWith(RobolectricTestRunner::class)
class ResultsActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use asks AppComponentHolder for the component
     * current at that moment.
     */
    private val store get() = AppComponentHolder.getComponent().measurementStore()

    /** Android decodes a region with default options when given none; Robolectric's shadow needs them. */
    @Implements(BitmapRegionDecoder::class)
    class RegionDecoderShadow : ShadowBitmapRegionDecoder() {
        // A null options argument is replaced with fresh default BitmapFactory.Options before
        // delegating. A non-null one is passed on unchanged.
        @Implementation
        override fun decodeRegion(rect: Rect, options: BitmapFactory.Options?): Bitmap =
            super.decodeRegion(rect, options ?: BitmapFactory.Options())
    }

    /**
     * Runs before every test. Every pile() uses containerId 10, so each row's container text comes
     * from the Reading stored here.
     */
    @Before
    fun seed() {
        // The Reading below points at this Toggle through billOfLadingId 1.
        AppComponentHolder.getComponent().getBolStore().upsertBols(listOf(Toggle().apply { setCode(1); setLabel("B1") }))
        AppComponentHolder.getComponent().getContainerStore().upsertContainers(listOf(
            Reading().apply { setCode(10); setLabel("C10"); billOfLadingId = 1; width = 2.0; height = 2.5 }))
        // Drains the main looper so anything the upserts queued there has run before the test body
        // starts.
        idle()
    }

    /**
     * Runs the tasks queued on the main looper so far. Later tasks stay pending until the next
     * call.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * pile() stores two of these, at (100, 150) and (250, 150). The log-editing test later expects
     * those centres back from the measuring screen.
     */
    private fun log(x: Int, y: Int, pxRadius: Double, cmRadius: Double) =
        Summary().apply { this.x = x; this.y = y; pixelRadius = pxRadius; this.cmRadius = cmRadius }

    /** A pile as capture and measuring save it: the photo under the storage root, its row and logs. */
    private fun pile(name: String, taken: Long, measured: Boolean): Measurement {
        // uploaded 1 and apiMeasurementId 42 make every pile start as already sent. The settings
        // test then checks that 42 survives a rename while uploaded drops to 0.
        val m = Measurement().apply {
            containerId = 10; pictureName = name; extension = "jpg"; dateTaken = taken; imageHash = 7
            type = 1; refType = 1; uploaded = 1; apiMeasurementId = 42
        }
        // logCount 2 matches the two detections saved below. The box runs from 10 to 390 across
        // and 10 to 290 down, inside the 400×300 photo.
        if (measured) m.apply {
            this.measured = 1; dateMeasured = taken + 1; volume = 1.25; formula = 1; logCount = 2; timberType = 2
            boxLeft = 10.0; boxTop = 10.0; boxRight = 390.0; boxBottom = 290.0
        }
        // The photo's path is derived from m, so pictureName and extension must be set before this
        // call. The photo width of 400 is the baseline that the engraved-picture checks exceed.
        FileUtils.saveJpeg(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888), photo(m).path)
        // Tests read m.id afterwards, so they depend on this call giving m its id.
        store.putMeasurement(m)
        if (measured) {
            // Detections are saved only after the measurement row exists, and only for measured
            // piles.
            AppComponentHolder.getComponent().getDetectionStore().saveDetections(m, listOf(log(100, 150, 30.0, 12.5), log(250, 150, 40.0, 16.0)))
        }
        return m
    }

    /**
     * Rebuilt from the measurement each time, so after a rename it names the new file. The rename
     * test uses this to tell the old path from the new one.
     */
    private fun photo(m: Measurement) = File(ContainerPaths.getMeasurementFilePath(context, m))

    /**
     * Set by results(). returnToResults() fails with an uninitialized-property error if results()
     * has not run first.
     */
    private lateinit var controller: ActivityController<ResultsActivity>

    // As MainMenu.startResultsActivity starts it.
    private fun results(): ResultsActivity {
        // setup() takes the activity through create, start and resume. The idle() after it lets
        // the list load and lay out its rows before row() looks them up.
        controller = Robolectric.buildActivity(ResultsActivity::class.java, Intent(context, ResultsActivity::class.java)).setup()
        idle()
        return controller.get()
    }

    /** The list answers a screen it started, as it comes back to the front. */
    private fun returnToResults(request: Intent, resultCode: Int, data: Intent?) {
        // The result arrives while the list is stopped, and the list then comes back through
        // restart, start and resume, as when a started screen finishes.
        controller.pause().stop()
        shadowOf(controller.get()).receiveResult(request, resultCode, data)
        controller.restart().start().resume()
        idle()
    }

    /**
     * Looks up the holder bound at an adapter position. The !! throws if that position is not laid
     * out, so the looper must have been idled since the list last changed.
     */
    private fun ResultsActivity.row(position: Int): View =
        findViewById<RecyclerView>(R.id.list_measurements)!!.findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Clicking the options button is what creates the popup. The test then calls the popup's item
     * listener itself with the chosen menu item, instead of tapping it.
     */
    private fun ResultsActivity.option(position: Int, item: Int) {
        row(position).findViewById<View>(R.id.btnimg_options)!!.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(item))
        idle()
    }

    /**
     * Presses the neutral button of the most recent dialog. The cast throws if that dialog is not
     * a SafeDialog.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as SafeDialog).findViewById<View>(R.id.alertNeutralButton)!!.performClick()
        idle()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call checks the next started
     * screen. That screen must be a chooser wrapping an image/jpeg send, and its EXTRA_STREAM uri
     * is returned.
     */
    private fun sharedFile(activity: Activity): Uri {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/jpeg", send.type)
        return send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    }

    /** What a receiver of the share sees of the file: its name and size, as the FileProvider gives them. */
    private fun sharedThrough(uri: Uri): Pair<String, Long> {
        // Queries the uri through the app's own content resolver, so the name and size come from
        // whatever provider serves that authority.
        val c = context.contentResolver.query(uri, null, null, null, null)!!
        c.moveToFirst()
        val shared = Pair(c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        c.close()
        return shared
    }

    /**
     * Removes and returns the next screen started for result. returnToResults() needs that same
     * intent as the request.
     */
    private fun Activity.started(): Intent = shadowOf(this).nextStartedActivityForResult.intent

    /**
     * Tests compare only the id of the measurement read from this extra.
     */
    private fun Intent.measurement() = getSerializableExtra("measurement") as Measurement

    /**
     * Piles are taken at 1000, 2000 and 3000, and the one at 3000 is deleted. The list therefore
     * holds 2 rows, with Unmeasured (2000) above Measured (1000).
     */
    @Test
    fun listShowsTheSavedPilesNewestFirstMeasuredOrNot() {
        val measured = pile("Measured", 1000, true)
        pile("Unmeasured", 2000, false)
        store.deleteMeasurement(pile("Deleted", 3000, false))

        val activity = results()
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.list_measurements)!!.adapter!!.itemCount)
        val unmeasuredRow = activity.row(0)
        assertEquals("Unmeasured", unmeasuredRow.text(R.id.text_file_name))
        assertEquals("C10", unmeasuredRow.text(R.id.text_container))
        assertEquals(View.VISIBLE, unmeasuredRow.findViewById<View>(R.id.btn_measure)!!.visibility)
        val measuredRow = activity.row(1)
        assertEquals("1.25", measuredRow.text(R.id.text_volume))
        assertEquals(View.GONE, measuredRow.findViewById<View>(R.id.btn_measure)!!.visibility)
        // Visible because pile() stores every measurement with uploaded 1.
        assertEquals(View.VISIBLE, measuredRow.findViewById<View>(R.id.image_uploaded)!!.visibility)
        // A missing thumbnail is made from the photo.
        assertTrue(File(ContainerPaths.getMeasurementImagePath(context, measured)).exists())
    }

    /**
     * Tapping the container text starts PileViewActivity without waiting for a result, and leaves
     * the tapped row activated.
     */
    @Test
    fun openingAPileShowsItsPictureWithTheResults() {
        val saved = pile("Pile", 1000, true)
        val activity = results()
        activity.row(0).findViewById<View>(R.id.text_container)!!.performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(PileViewActivity::class.java.name, open.component!!.className)
        assertEquals(saved.id, open.measurement().id)
        assertTrue(activity.row(0).isActivated)

        // As MainMenu opens it after a saved capture: the capture's result extras and save_successful.
        val view = Robolectric.buildActivity(PileViewActivity::class.java, Intent(context, PileViewActivity::class.java)
            .putExtra("save_successful", true).putExtras(Intent().putExtra("measurement", saved))).setup().get()
        // The toast comes from the save_successful extra, which is put directly on the intent. The
        // measurement arrives through the merged extras.
        assertEquals(context.getString(R.string.results_saved), ShadowToast.getTextOfLatestToast())
        // The photo with the text panel on its right.
        assertTrue((view.findViewById<ImageView>(R.id.image_pile)!!.drawable as BitmapDrawable).bitmap.width > 400)
        // The pile is measured, so only the measure-again button is offered.
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_measure)!!.visibility)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.btn_measure_again)!!.visibility)
    }

    /**
     * A 400×300 photo decoded into 400×300 bounds comes back at its full size, unscaled.
     */
    @Test
    fun aPhotoIsDecodedToFitBoundsWiderThanTall() {
        val saved = pile("Pile", 1000, false)
        val decoded = FileUtils.decodeSampledBitmapBounds(photo(saved).path, 400, 300)
        assertEquals(Pair(400, 300), Pair(decoded.width, decoded.height))
    }

    /**
     * The measure button is shown only for unmeasured piles. It starts MeasurePictureActivity for
     * result with MEASURE_SAVED_IMAGE and the pile's id.
     */
    @Test
    fun anUnmeasuredPileIsMeasuredFromTheSavedPicture() {
        val saved = pile("Pile", 1000, false)
        val activity = results()
        activity.row(0).findViewById<View>(R.id.btn_measure)!!.performClick()
        val measure = activity.started()
        assertEquals(MeasurePictureActivity::class.java.name, measure.component!!.className)
        assertEquals(MeasureIntention.MEASURE_SAVED_IMAGE, measure.getSerializableExtra("measure_intention"))
        assertEquals(saved.id, measure.measurement().id)

        // A picture that can no longer be read is reported.
        returnToResults(measure, 3, null)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * PileViewActivity is built straight from the measurement extra, without going through the
     * list.
     */
    @Test
    fun aMeasuredPileIsMeasuredAgainOrItsLogsEdited() {
        val saved = pile("Pile", 1000, true)
        val view = Robolectric.buildActivity(PileViewActivity::class.java, Intent(context, PileViewActivity::class.java)
            .putExtra("measurement", saved)).setup().get()
        view.findViewById<View>(R.id.btn_measure_again)!!.performClick()
        assertEquals(MeasureIntention.MEASURE_AGAIN_NEW, view.started().getSerializableExtra("measure_intention"))

        // Editing the logs opens the measuring screen on the saved ones, after its settings step.
        view.findViewById<View>(R.id.btn_edit_logs)!!.performClick()
        val edit = view.started()
        assertEquals(MeasureIntention.EDIT_EXISTING, edit.getSerializableExtra("measure_intention"))
        // The edit intent itself builds the measuring screen. That screen first starts its
        // settings step for result, and continues only once an OK result carries the measurement
        // back.
        val measuring = Robolectric.buildActivity(MeasurePictureActivity::class.java, edit).setup().get()
        val settings = shadowOf(measuring).nextStartedActivityForResult.intent
        shadowOf(measuring).receiveResult(settings, Activity.RESULT_OK, Intent().putExtra("measurement", edit.measurement()))
        idle()
        // The detections are read from the fragment tagged "diameter".
        val logs = (measuring.supportFragmentManager.findFragmentByTag("diameter") as DetectionEditFragment).detections
        // Sorting by x keeps the check independent of the order in which the detections come back.
        assertEquals(listOf(100 to 150, 250 to 150), logs.map { it.x.toInt() to it.y.toInt() }.sortedBy { it.first })
    }

    /**
     * action_edit starts EDIT_SETTINGS_ONLY. The settings screen is built from that intent, and
     * its own result code and intent are handed back to the list.
     */
    @Test
    fun editingTheSettingsRenamesThePileAndMovesItsPhoto() {
        val saved = pile("Pile", 1000, false)
        val activity = results()
        activity.option(0, R.id.action_edit)
        val edit = activity.started()
        assertEquals(MeasureIntention.EDIT_SETTINGS_ONLY, edit.getSerializableExtra("measure_intention"))

        val settings = Robolectric.buildActivity(ContainerSettingsActivity::class.java, edit).setup().get()
        idle()
        settings.findViewById<TextView>(R.id.ed_pile_name)!!.text = "Renamed"
        settings.findViewById<View>(R.id.btn_save)!!.performClick()
        idle()
        returnToResults(edit, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)

        // The stored row takes the new name and keeps server id 42. uploaded goes from 1 to 0, and
        // the photo now sits only at the path built from the new name.
        val stored = store.get(saved.id!!)
        assertEquals("Renamed", stored.pictureName)
        assertEquals(42, stored.apiMeasurementId)
        assertEquals(0, stored.uploaded)
        assertTrue(photo(stored).exists())
        assertFalse(photo(saved).exists())
        assertEquals("Renamed", activity.row(0).text(R.id.text_file_name))
    }

    /**
     * Rows are newest first, so position 1 is First (taken at 1000). A deleted pile is only
     * flagged, stays in the store, is marked not uploaded and starts UploadService.
     */
    @Test
    fun deletedPilesLeaveTheListAndWaitForUpload() {
        val first = pile("First", 1000, false)
        val second = pile("Second", 2000, true)
        val activity = results()
        activity.option(1, R.id.action_delete)
        confirm()
        assertTrue(store.get(first.id!!).isDeleted)
        assertEquals(0, store.get(first.id!!).uploaded)
        assertEquals(UploadService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.list_measurements)!!.adapter!!.itemCount)

        // Several at once: the selected ones.
        val deleteSelected = activity.findViewById<View>(R.id.btn_delete_selected)!!
        // Deleting the selection stays disabled until at least one checkbox is ticked. The only
        // remaining row, Second, is then the one removed.
        assertFalse(deleteSelected.isEnabled)
        activity.row(0).findViewById<View>(R.id.cb_selected)!!.performClick()
        assertTrue(deleteSelected.isEnabled)
        deleteSelected.performClick()
        confirm()
        assertTrue(store.get(second.id!!).isDeleted)
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.list_measurements)!!.adapter!!.itemCount)
    }

    @Test
    fun theRowsFollowANewListAndASelectionOfAll() {
        pile("First", 1000, false)
        val activity = results()
        val adapter = activity.findViewById<RecyclerView>(R.id.list_measurements)!!.adapter as MeasurementListAdapter
        // setItems replaces the rows with the given list. The store still holds First, but the
        // list shows only Second.
        adapter.setItems(listOf(pile("Second", 2000, false)))
        idle()
        assertEquals("Second", activity.row(0).text(R.id.text_file_name))

        adapter.setAllSelected(true)
        idle()
        assertTrue(activity.row(0).findViewById<CheckBox>(R.id.cb_selected)!!.isChecked)
        adapter.setAllSelected(false)
        idle()
        assertFalse(activity.row(0).findViewById<CheckBox>(R.id.cb_selected)!!.isChecked)
    }

    /**
     * The FileProvider reports the display name as pictureName plus extension. The reported size
     * equals the stored photo's length, so the photo is sent as it is.
     */
    @Test
    fun theOriginalPhotoIsSentThroughTheFileProvider() {
        val saved = pile("Pile", 1000, false)
        val activity = results()
        activity.option(0, R.id.action_send_original)
        val uri = sharedFile(activity)
        assertEquals("ee.almeMexContainer.fileProvider", uri.authority)
        assertEquals(Pair("Pile.jpg", photo(saved).length()), sharedThrough(uri))
    }

    @Test
    fun theEngravedPictureIsWrittenAndSent() {
        pile("Pile", 1000, true)
        val activity = results()
        activity.option(0, R.id.action_send_engraved)
        val uri = sharedFile(activity)
        val engraved = File(context.cacheDir, "Pile.jpg")
        assertEquals(Pair("Pile.jpg", engraved.length()), sharedThrough(uri))
        // The photo, with the text panel on its right.
        val bitmap = BitmapFactory.decodeFile(engraved.path)
        assertTrue(bitmap.width > 400)
        assertTrue(bitmap.height >= 300)
    }
}
