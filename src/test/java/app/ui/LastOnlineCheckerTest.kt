/*
 * Drives LastOnlineChecker with timestamps written into account preferences as day offsets from a
 * single now. Setup forces the offline case by requiring Wi-Fi for uploads while Robolectric
 * reports mobile data. The first test checks the days-remaining warning and that it repeats only
 * once the last warning is a day old. The second checks the mercy warning at 30 days, the later
 * disabling of measuring, and that recordOnline lifts the disabling.
 */
package app.ui

import android.app.Dialog
import android.content.Context
import android.text.format.DateUtils.DAY_IN_MILLIS
import android.widget.TextView
import app.res.IdRes
import app.util.SharedPrefs
import ee.almeMexContainer.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LastOnlineCheckerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val account = SharedPrefs.getAccountPrefs(context)
    /**
     * All offsets are whole days from this instant, taken once for each test instance.
     */
    private val now = System.currentTimeMillis()

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(IdRes.alertMessage)!!.text.toString()

    @Before
    fun offline() {
        // Uploads on Wi-Fi only, and Robolectric's network is mobile data: the app counts as offline.
        SharedPrefs.getDefaultPrefs(context).edit().putBoolean("upload_wifi_only", true).commit()
    }

    @Test
    fun countdownWarnsOnceADay() {
        account.edit().putLong("last_online", now - 23 * DAY_IN_MILLIS).commit()
        LastOnlineChecker(context).checkLastOnline()
        val warning = ShadowDialog.getLatestDialog()
        // 23 days offline yields 5 in the days-remaining warning.
        assertEquals(context.getString(R.string.last_online_days_remaining_warning, 5), message(warning))

        warning.dismiss()
        LastOnlineChecker(context).checkLastOnline()
        // The same dialog object is still the latest, so the second check within the day showed no
        // new dialog.
        assertSame(warning, ShadowDialog.getLatestDialog())

        // The next day it warns again.
        account.edit().putLong("last_online_warning", now - DAY_IN_MILLIS).commit()
        // With the last warning a full day old, the check shows a new dialog.
        LastOnlineChecker(context).checkLastOnline()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun fourWeeksOfflineGiveADayOfMercyThenMeasuringIsDisabled() {
        account.edit().putLong("last_online", now - 30 * DAY_IN_MILLIS).commit()
        LastOnlineChecker(context).checkLastOnline()
        // At 30 days the mercy warning shows, but measuring is not yet disabled.
        assertEquals(context.getString(R.string.mercy_time_warning), message(ShadowDialog.getLatestDialog()))
        assertFalse(account.getBoolean("measurement_disabled_last_online", false))

        // Mercy started a day and a second ago and the last warning is a day old, so the next
        // check goes past the mercy period.
        account.edit().putLong("last_online_mercy_time", now - DAY_IN_MILLIS - 1000)
            .putLong("last_online_warning", now - DAY_IN_MILLIS).commit()
        LastOnlineChecker(context).checkLastOnline()
        assertEquals(context.getString(R.string.accounted_measurements_disabled), message(ShadowDialog.getLatestDialog()))
        // The disabling is stored in account preferences, where recordOnline clears it.
        assertTrue(account.getBoolean("measurement_disabled_last_online", false))

        // Being online again lifts it.
        LastOnlineChecker(context).recordOnline()
        assertFalse(account.getBoolean("measurement_disabled_last_online", false))
    }
}
