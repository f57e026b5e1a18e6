/*
 * Checks ContainerSelector's dialog under Robolectric. Containers put into the app component's
 * stores are offered in a list, and tapping one reports its id to the callback and closes the
 * dialog. With no containers, only a message is shown.
 */
package f6

import android.app.Activity
import android.os.Looper
import android.widget.ListView
import app.content.AppComponentHolder
import app.geometry.Reading
import app.geometry.Toggle
import ee.almeMexContainer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ContainerSelectorTest {

    @Test
    fun choosingAVisibleContainerReportsItsId() {
        val component = AppComponentHolder.component
        // One Toggle with code 1 goes into the bol store, and the three Readings below point to it
        // through billOfLadingId 1, the second one hidden.
        component.getBolStore().upsertBols(listOf(Toggle().apply { setCode(1); setLabel("BOL 1") }))
        component.getContainerStore().upsertContainers(listOf(
            Reading().apply { setCode(10); setLabel("MSKU 1"); billOfLadingId = 1 },
            Reading().apply { setCode(11); setLabel("MSKU 2"); billOfLadingId = 1; setHidden(true) },
            Reading().apply { setCode(12); setLabel("MSKU 3"); billOfLadingId = 1 }))
        // Runs the tasks queued on the main looper before the selector starts.
        shadowOf(Looper.getMainLooper()).idle()

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val chosen = mutableListOf<Int>()
        ContainerSelector(activity, object : ContainerSelectionCallback {
            override fun onContainerSelected(containerId: Int) { chosen.add(containerId) }
        }).start()

        // The hidden container is not offered.
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.container_selector_list)!!
        // Two of the three containers are listed because the hidden one is left out.
        assertEquals(2, list.adapter.count)
        // Item ids are the container codes, so the position of code 12 is searched for rather than
        // assumed from the order.
        val position = (0 until 2).first { list.adapter.getItemId(it) == 12L }
        list.performItemClick(null, position, list.adapter.getItemId(position))

        assertEquals(listOf(12), chosen)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun noContainersShowsAMessageAndChoosesNothing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        ContainerSelector(activity, object : ContainerSelectionCallback {
            // The callback throws, so the test fails if anything is chosen.
            override fun onContainerSelected(containerId: Int) = throw AssertionError("chosen")
        }).start()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(activity.getString(R.string.no_containers_to_measure),
            dialog.findViewById<android.widget.TextView>(R.id.alertMessage)!!.text.toString())
    }
}
