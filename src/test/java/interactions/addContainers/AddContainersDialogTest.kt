/*
 * Drives AddContainersDialog through addContainersInDialog, which shows it in a FragmentActivity,
 * fills the bill choice and one row per name, and presses the neutral button. The tests then read
 * the bol and container stores of the app component. A valid form stores new records marked
 * offline with negative ids and closes with a toast. An invalid one stays open with the reason in
 * an alert. A database that drops container inserts gives a generic failure and keeps the rows as
 * typed.
 */
package interactions.addContainers

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.content.AppComponentHolder
import app.database.ContainerDatabaseHelper
import app.geometry.Reading
import app.geometry.Toggle
import app.res.IdRes
import ee.almemex.db.ContainerStore
import ee.almeMexContainer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Opens the dialog as MainMenu's overflow item does, fills it as a user would (a new bill of
 * lading when [newBol] is given, else the first existing one) and presses OK.
 */
fun addContainersInDialog(activity: FragmentActivity, newBol: String?, vararg names: String): AddContainersDialog {
    val fragment = AddContainersDialog()
    fragment.show(activity.supportFragmentManager, "fragment_add_containers")
    // Runs the main looper so the dialog is created before its views are looked up.
    shadowOf(Looper.getMainLooper()).idle()
    val dialog = fragment.requireDialog()
    if (newBol != null) {
        // The mode spinner's positions follow BolMode's order, so CREATE_NEW.ordinal selects the
        // mode with the name field.
        dialog.requireViewById<Spinner>(R.id.spinner_bol_selection_mode).setSelection(AddContainersViewMvc.BolMode.CREATE_NEW.ordinal)
        dialog.requireViewById<EditText>(R.id.edittext_new_bol_name).setText(newBol)
    }
    val rows = dialog.requireViewById<LinearLayout>(R.id.layout_container_names)
    for (name in names) {
        // Each click on add appends a row, so the new row is the last child and gets the name.
        dialog.requireViewById<Button>(R.id.button_add).performClick()
        rows.getChildAt(rows.childCount - 1).requireViewById<EditText>(R.id.text_container).setText(name)
    }
    // The dialog's OK is its neutral button.
    dialog.requireViewById<Button>(IdRes.alertNeutralButton).performClick()
    // Lets the save and any dismissal posted by the click run before the caller checks them.
    shadowOf(Looper.getMainLooper()).idle()
    return fragment
}

@RunWith(RobolectricTestRunner::class)
class AddContainersDialogTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    /**
     * Getters, so each use reads the stores from the component as it is at that moment.
     */
    private val bols get() = AppComponentHolder.getComponent().bolStore()
    private val containers get() = AppComponentHolder.getComponent().containerStore()

    /**
     * Message of the latest dialog; throws if that dialog has no alertMessage view.
     */
    private fun shownMessage() = ShadowDialog.getLatestDialog().requireViewById<TextView>(IdRes.alertMessage).text.toString()

    @Test
    fun newBillAndContainersAreStoredOfflineWithTemporaryIds() {
        // The spaces around the bill and container names are trimmed before storing, as the names
        // checked below show.
        val fragment = addContainersInDialog(activity, " BOL-1 ", "MSKU 1", " MSKU 2")

        // Removed or no longer added means the dialog has closed.
        assertTrue(fragment.isRemoving || !fragment.isAdded)
        assertEquals(activity.getString(R.string.add_containers_success), ShadowToast.getTextOfLatestToast())
        val bol = bols.getAllBols().single()
        assertEquals("BOL-1", bol.name)
        // Temporary ids start at -10 and count down in each store on its own: the bill is -10 and
        // its two containers are -10 and -11.
        assertEquals(-10, bol.id)
        assertTrue(bol.isOffline)
        val added = containers.getContainersForBol(bol.id, ContainerStore.ContainerVisibilityFilter.NONE, ContainerStore.ContainerSortKey.CONTAINER_ID)
        assertEquals(listOf("MSKU 1", "MSKU 2"), added.map { it.name }.sorted())
        assertEquals(listOf(-11, -10), added.map { it.id }.sorted())
        assertTrue(added.all { it.isOffline })

        // A second batch into the existing bill takes the next free ids.
        addContainersInDialog(activity, null, "MSKU 3")
        // The next free container id after -10 and -11 is -12.
        assertEquals(-12, containers.getContainersForBol(-10, ContainerStore.ContainerVisibilityFilter.NONE, ContainerStore.ContainerSortKey.CONTAINER_ID).single { it.name == "MSKU 3" }.id)
    }

    @Test
    fun invalidFormsKeepTheDialogOpenWithTheReason() {
        bols.upsertBols(listOf(Toggle().apply { setCode(5); setLabel("BOL-5"); setHidden(false) }))
        containers.upsertContainers(listOf(Reading().apply { setCode(6); setLabel("MSKU 6"); setBillOfLadingId(5); setOfflineFlag(0) }))

        // The cases are: a blank bill name, a bill name already stored, only blank container
        // names, "A " equal to "A" once trimmed, and null, which keeps the first existing bill and
        // adds MSKU 6, already in it.
        val cases = listOf(
            Triple("  ", arrayOf("A"), activity.getString(R.string.warning_bol_name_cannot_be_blank)),
            Triple("BOL-5", arrayOf("A"), activity.getString(R.string.warning_bol_already_exists)),
            Triple("BOL-9", arrayOf(" ", ""), activity.getString(R.string.warning_add_containers_no_containers)),
            Triple("BOL-9", arrayOf("A", "B", "A "), activity.getString(R.string.warning_add_containers_duplicate_container_name, "A")),
            Triple(null, arrayOf("MSKU 6", "MSKU 7"), activity.getString(R.string.warning_add_containers_container_already_exists, "MSKU 6")))
        for ((newBol, names, reason) in cases) {
            val fragment = addContainersInDialog(activity, newBol, *names)
            assertEquals(reason, shownMessage())
            assertTrue(fragment.requireDialog().isShowing)
            // Closed so the next case opens a fresh dialog.
            fragment.dismiss()
        }
        // No case stored anything: only the two records put in at the start remain.
        assertEquals(1, bols.getAllBols().size)
        assertEquals(1, containers.getAllContainers().size)
    }

    /**
     * RAISE(IGNORE) in a BEFORE INSERT trigger makes SQLite skip each container row without
     * raising an error.
     */
    @Test
    fun aFailedWriteKeepsTheDialogOpenWithWhatWasEntered() {
        // The database drops the containers written, so the store reports a failed write.
        ContainerDatabaseHelper(activity).writableDatabase.execSQL(
            "CREATE TRIGGER refuse BEFORE INSERT ON container BEGIN SELECT RAISE(IGNORE); END")
        val fragment = addContainersInDialog(activity, "BOL-1", "MSKU 1")

        // The failed write is reported with the generic message, not a field-specific one.
        assertEquals(activity.getString(R.string.warning_operation_fail_generic), shownMessage())
        assertTrue(fragment.requireDialog().isShowing)
        // No success toast is shown when nothing was stored.
        assertNull(ShadowToast.getTextOfLatestToast())
        val row = fragment.requireDialog().requireViewById<LinearLayout>(R.id.layout_container_names).getChildAt(0)
        // The typed name stays in its row, so the user can try again without retyping.
        assertEquals("MSKU 1", row.requireViewById<EditText>(R.id.text_container).text.toString())
        assertTrue(containers.getAllContainers().isEmpty())
    }
}
