/*
 * Tests the container settings form under Robolectric with three bills, two containers and one
 * assortment. Container 10 is on bill 1 at 2.0 × 2.5, and container 20 is on bill 2 at 1.8 × 2.2;
 * bill 3 has none. Each test opens the form with the measurement and intention extras its callers
 * send, sets fields and spinners, and presses save. It then reads the result intent, a field
 * error, an alert dialog or the account prefs. Spinner rows are picked by id through the stable-id
 * adapter. The main looper is idled after each step so selection listeners and the save run before
 * the checks.
 */
package ee.almemex

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.content.AppComponentHolder
import app.content.BaseComponentHolder
import app.feature.SharedPrefsFeatures
import app.geometry.Choice
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.Toggle
import app.util.ContainerPaths
import app.util.SharedPrefs
import app.util.StableIdListAdapter
import ee.almeMexContainer.R
import ee.almemex.jni.LogDetector
import measure.MeasureIntention
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContainerSettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun seed() {
        val component = AppComponentHolder.getComponent()
        component.getBolStore().upsertBols(listOf(bol(1, "B1"), bol(2, "B2"), bol(3, "B3")))
        component.getContainerStore().upsertContainers(listOf(
            container(10, "C10", 1, 2.0, 2.5), container(20, "C20", 2, 1.8, 2.2)))
        // Assortment 5 carries timber type 2 and log length 4.2 and is not hidden. The assortment
        // test selects it.
        BaseComponentHolder.getComponent().getAssortmentCache().saveAssortments(listOf(
            Choice().apply { setCode(5); setLabel("Pine 4.2"); setTimberType(2); setLogLength(4.2f); setHiddenFlag(0) }))
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun bol(id: Int, name: String) = Toggle().apply { setCode(id); setLabel(name) }

    /**
     * Sizes are stored as decimals that the form shows multiplied by 100. For example, 2.0 appears
     * as "200".
     */
    private fun container(id: Int, name: String, bolId: Int, width: Double, height: Double) =
        Reading().apply { setCode(id); setLabel(name); billOfLadingId = bolId; this.width = width; this.height = height }

    /**
     * Every test measurement starts in container 10 with a jpg extension, so name checks look for
     * <name>.jpg in a container's folder.
     */
    private fun measurement(name: String) = Measurement().apply { containerId = 10; pictureName = name; extension = "jpg" }

    private fun start(intent: Intent): ContainerSettingsActivity {
        // Setting the class here lets callers build intents from extras alone.
        intent.setClass(context, ContainerSettingsActivity::class.java)
        return Robolectric.buildActivity(ContainerSettingsActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun ContainerSettingsActivity.text(id: Int) = findViewById<EditText>(id)!!

    private fun ContainerSettingsActivity.spinner(id: Int) = findViewById<Spinner>(id)!!

    private fun ContainerSettingsActivity.select(spinnerId: Int, itemId: Int) {
        val spinner = spinner(spinnerId)
        // As a touch does it: the selection event follows on layout, with the selected row as its view.
        spinner.setSelection((spinner.adapter as StableIdListAdapter<*>).getPositionForId(itemId), false)
        idle()
    }

    private fun ContainerSettingsActivity.save() {
        findViewById<TextView>(R.id.btn_save)!!.performClick()
        idle()
    }

    @Test
    fun saveWithoutMeasuringFillsFromTheDatabaseAndReturnsTheMeasurement() {
        // As CaptureActivity starts it.
        val activity = start(Intent().putExtra("measurement", measurement("Pile"))
            .putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING))
        assertEquals("Pile", activity.text(R.id.ed_pile_name).text.toString())
        // Width and height come from container 10's 2.0 and 2.5.
        assertEquals("200", activity.text(R.id.ed_width).text.toString())
        assertEquals("250", activity.text(R.id.ed_height).text.toString())
        // Saving without measuring leaves a never-saved log length blank.
        assertEquals("", activity.text(R.id.ed_log_length).text.toString())

        // The bill of lading filter narrows the containers ("All" lists all); a new container brings its sizes
        // and clears the name.
        val containers = activity.spinner(R.id.spn_container)
        // One row at first, so the container list does not start on All.
        assertEquals(1, containers.count)
        activity.select(R.id.spn_bol, -1)
        assertEquals(2, containers.count)
        activity.select(R.id.spn_bol, 2)
        assertEquals(1, containers.count)
        // Bill 2 leaves only container 20, which becomes selected. Its 1.8 and 2.2 fill the form
        // as 180 and 220.
        assertEquals(20L, containers.selectedItemId)
        assertEquals("180", activity.text(R.id.ed_width).text.toString())
        assertEquals("220", activity.text(R.id.ed_height).text.toString())
        assertEquals("", activity.text(R.id.ed_pile_name).text.toString())

        activity.text(R.id.ed_pile_name).setText("Pile B")
        // The reference size is typed as 150 and saved as 1.5, the same factor of 100 as the
        // sizes.
        activity.text(R.id.ed_ref_size).setText("150")
        // A comment of only spaces is saved as null.
        activity.text(R.id.ed_comment).setText("  ")
        activity.save()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(result.resultIntent.getBooleanExtra("settings_completed", false))
        val saved = result.resultIntent.getSerializableExtra("measurement") as Measurement
        assertEquals("Pile B", saved.pictureName)
        assertEquals(20, saved.containerId)
        assertEquals(1.8, saved.width!!, 1e-9)
        assertNull(saved.logLength)
        assertEquals(1.5, saved.refSize!!, 1e-9)
        // The reference-type spinner is untouched here, and the type comes out as 1.
        assertEquals(1, saved.type)
        assertNull(saved.comment)
        val prefs = SharedPrefs.getAccountPrefs(context)
        // Save also stores the last reference size, the container width and the formula in account
        // prefs. No assortment was chosen, so that key stays absent.
        assertEquals(1.5f, prefs.getFloat("lastUsedRefSize", 0f), 1e-6f)
        assertEquals(1.8f, prefs.getFloat("container_width", 0f), 1e-6f)
        assertEquals(saved.formula, prefs.getInt("volumeFormula", -1))
        assertFalse(prefs.contains("assortment"))
    }

    @Test
    fun theBillOfLadingFilterKeepsItsHeaderInAnyCase() {
        val activity = start(Intent().putExtra("measurement", measurement("Pile"))
            .putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING))
        val bols = activity.spinner(R.id.spn_bol).adapter as StableIdListAdapter<*>
        var filtered = false
        // Adapter filtering runs off the main thread and the listener marks completion. The loop
        // waits for it for up to ten seconds, idling as it goes.
        bols.filter.filter("AL") { filtered = true }
        val end = System.currentTimeMillis() + 10000
        while (!filtered && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            idle()
        }
        assertEquals(1, bols.count)
        assertEquals(context.getString(R.string.all), bols.labelAt(0))
    }

    @Test
    fun measuringStartRejectsEachBadValueWithItsMessage() {
        // Applied before the screen starts, together with the log-detection extras below.
        SharedPrefsFeatures.applyFeatureKeys(listOf("minimum_diameter_detection"))
        // A Taken.jpg in container 10's folder makes that name unavailable for this measurement.
        val existing = File(ContainerPaths.getContainerPathForIndexWithSuffix(context, 10, null), "Taken.jpg")
        existing.parentFile!!.mkdirs()
        existing.writeText("x")
        // As MeasurePictureActivity opens it at the start of measuring a new capture.
        val activity = start(Intent().putExtra("measure_intention", MeasureIntention.MEASURE_AFTER_CAPTURE)
            .putExtra("measurement", measurement("Pile")).putExtra("settings_on_start_of_measurement", true)
            .putExtra("requires_log_detection", true).putExtra("detection_id", 77L))
        // The detection id from the extras must name an active detector. It is cancelled at the
        // end so it does not carry into other tests.
        assertTrue(LogDetector.getInstance(77L).isActive)
        val name = activity.text(R.id.ed_pile_name)
        val refSize = activity.text(R.id.ed_ref_size)
        val width = activity.text(R.id.ed_width)
        // Sets one field, presses save, checks the form stayed open and returns that field's
        // error. The other fields hold valid values, so each message belongs to the value under
        // test.
        fun errorOf(field: EditText, value: String): String? {
            field.setText(value)
            activity.save()
            assertFalse(activity.isFinishing)
            return field.error?.toString()
        }
        // A valid reference size first, so only the name field can fail in the checks that follow.
        refSize.setText("150")
        assertEquals(context.getString(R.string.empty_filename_error), errorOf(name, " "))
        assertEquals(context.getString(R.string.illegal_characters_in_name), errorOf(name, "a/b"))
        // 120 characters exceeds the name length limit.
        assertEquals(context.getString(R.string.name_too_long), errorOf(name, "n".repeat(120)))
        assertEquals(context.getString(R.string.file_exists), errorOf(name, "Taken"))
        name.setText("Pile")
        assertEquals(context.getString(R.string.cannot_be_blank), errorOf(width, ""))
        assertEquals(context.getString(R.string.cannot_be_zero), errorOf(width, "0"))
        // Width refuses a comma decimal, while the QR size below accepts "5,5".
        assertEquals(context.getString(R.string.invalid_value), errorOf(width, "1,5"))
        width.setText("200")
        // 90 is under 100 cm, below the lowest reference size the form accepts.
        assertEquals(context.getString(R.string.lower_than_100cm_warning), errorOf(refSize, "90"))
        refSize.setText("150")
        // Reference type 2 makes the QR size field required.
        activity.select(R.id.spn_ref_type, 2)
        assertEquals(context.getString(R.string.cannot_be_blank), errorOf(activity.text(R.id.ed_qr_size), ""))
        activity.text(R.id.ed_qr_size).setText("5,5")

        // The top-and-taper formula does not fit a timber type of no known wood group.
        activity.select(R.id.spn_formula, 2)
        activity.select(R.id.spn_timber_type, 8)
        activity.save()
        assertFalse(activity.isFinishing)
        assertEquals(context.getString(R.string.invalid_formula_and_tree_species_combination),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString())

        activity.select(R.id.spn_timber_type, 2)
        // Detector 1 is saved on the measurement and as the account's detector setting.
        activity.select(R.id.spn_detector, 1)
        activity.save()
        val saved = shadowOf(activity).resultIntent.getSerializableExtra("measurement") as Measurement
        assertEquals(3, saved.type)
        // "5,5" is read as 5.5 and saved divided by 100 as 0.055.
        assertEquals(0.055, saved.qrSizeReal!!, 1e-9)
        assertEquals(2, saved.formula)
        assertEquals(1, saved.detectorId)
        assertEquals(1, SharedPrefs.getAccountPrefs(context).getInt("detector", 0))
        LogDetector.getInstance(77L).cancelAndReset()
    }

    @Test
    fun aNameTakenInTheChosenContainerIsRefused() {
        // Only container 20's folder holds these files. Container 10's has neither, so the check
        // must use the container picked in the form.
        val dir = File(ContainerPaths.getContainerPathForIndexWithSuffix(context, 20, null))
        dir.mkdirs()
        File(dir, "Taken.jpg").writeText("x")
        File(dir, "Pile.jpg").writeText("x")
        val activity = start(Intent().putExtra("measurement", measurement("Pile"))
            .putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING))
        activity.text(R.id.ed_ref_size).setText("150")
        // Bill 2 leaves only container 20, which becomes the chosen container.
        activity.select(R.id.spn_bol, 2)
        val name = activity.text(R.id.ed_pile_name)
        // Both names are free in the measurement's own container, but not in the chosen one.
        for (taken in listOf("Taken", "Pile")) {
            name.setText(taken)
            activity.save()
            assertFalse(taken, activity.isFinishing)
            assertEquals(context.getString(R.string.file_exists), name.error?.toString())
        }
        name.setText("Free")
        activity.save()
        val saved = shadowOf(activity).resultIntent.getSerializableExtra("measurement") as Measurement
        assertEquals(20, saved.containerId)
        assertEquals("Free", saved.pictureName)
    }

    @Test
    fun noContainerInTheChosenBillBlocksSavingWithAMessage() {
        val activity = start(Intent().putExtra("measurement", measurement("Pile"))
            .putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING))
        activity.text(R.id.ed_ref_size).setText("150")
        // Bill 3 has no containers, so save shows the alert and keeps the form open.
        activity.select(R.id.spn_bol, 3)
        activity.save()
        assertFalse(activity.isFinishing)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(context.getString(R.string.no_containers_alert),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.alertMessage)!!.text.toString())
    }

    @Test
    fun assortmentSetsTimberTypeAndLengthUntilEitherChanges() {
        val activity = start(Intent().putExtra("measurement", measurement("Pile"))
            .putExtra("measure_intention", MeasureIntention.SAVE_WITHOUT_MEASURING))
        val assortment = activity.spinner(R.id.spn_assortment)
        // Assortment 5 sets timber type 2 and log length 4.2, which the form shows as 420.
        activity.select(R.id.spn_assortment, 5)
        assertEquals(2L, activity.spinner(R.id.spn_timber_type).selectedItemId)
        assertEquals("420", activity.text(R.id.ed_log_length).text.toString())
        // Changing the timber type by hand clears the assortment selection to -1.
        activity.select(R.id.spn_timber_type, 3)
        assertEquals(-1L, assortment.selectedItemId)
    }

    @Test
    fun measureAgainAsNewProposesTheNextFreeName() {
        // Starting from "Pile - 3", number 4 is taken by this file, so the next free name is "Pile
        // - 5".
        val dir = File(ContainerPaths.getContainerPathForIndexWithSuffix(context, 10, null))
        dir.mkdirs()
        File(dir, "Pile - 4.jpg").writeText("x")
        val activity = start(Intent().putExtra("measurement", measurement("Pile - 3"))
            .putExtra("measure_intention", MeasureIntention.MEASURE_AGAIN_NEW))
        assertEquals("Pile - 5", activity.text(R.id.ed_pile_name).text.toString())
    }
}
