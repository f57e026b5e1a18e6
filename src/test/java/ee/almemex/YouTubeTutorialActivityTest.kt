/*
 * Checks the two ways YouTubeTutorialActivity ends. Playing the video to its ENDED state finishes
 * it. Starting with no active network shows a message whose positive button finishes it. The test
 * plays the part of the player page by finding the WebView inside the player view with webViewIn()
 * and calling its registered JavaScript interface by hand. Each such call is followed by idling
 * the main looper, because the activity's reactions, and so the assertions, depend on work run
 * there.
 */
package ee.almemex

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.res.IdRes
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import ee.almeMexContainer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class YouTubeTutorialActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * A depth-first search that returns the view itself if it is a WebView, otherwise the first
     * WebView among its descendants. It returns null if there is none.
     */
    private fun webViewIn(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { webViewIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun playsTheTutorialFromTheStartAndClosesAtItsEnd() {
        val activity = Robolectric.buildActivity(YouTubeTutorialActivity::class.java).setup().get()
        // With the default network present, no offline dialog is shown at start.
        assertNull(ShadowDialog.getLatestDialog())

        // The player loads its page once the system reports a network, then the page answers
        // through its JavaScript bridge, as the iframe API does.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Every registered callback is told the active network is available. activeNetwork!!
        // relies on the shadow still reporting one, since nothing here cleared it.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idle()
        val webView = webViewIn(activity.findViewById<View>(R.id.youTubePlayer)!!)!!
        val bridge = shadowOf(webView).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendReady()
        shadowOf(Looper.getMainLooper()).idle()
        // The video is loaded from second 0, which is what "from the start" means here.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:loadVideo('fXBLmh-C3Zc',0"))

        // PAUSED leaves the activity open. Only ENDED finishes it.
        bridge.sendStateChange("PAUSED")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)
        bridge.sendStateChange("ENDED")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun offlineTellsAndClosesWhenTheMessageGoes() {
        // Cleared before the activity is built, so setup() already sees no network.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = Robolectric.buildActivity(YouTubeTutorialActivity::class.java).setup().get()

        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(context.getString(R.string.you_currently_have_no_internet_connection),
            dialog.findViewById<TextView>(IdRes.alertMessage)!!.text.toString())
        assertFalse(activity.isFinishing)
        // The activity finishes only once the looper has run after the button press, not during
        // the click itself.
        dialog.findViewById<View>(IdRes.alertPositiveButton)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
