package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import app.res.R
import app.ui2.DialogUtils
import app.util.DayUtils
import app.util.SharedPrefs
import app.util.SyncNetworkPolicy

/**
 * Tracks how long the account has been offline and escalates warnings through a days-left
 * countdown, a one-day mercy period, then disabled measurements. State lives in the account's
 * shared preferences.
 */
class LastOnlineChecker(private val context: Context, id: Int? = null) {

    private val preferences: SharedPreferences =
        if (id == null) SharedPrefs.getAccountPrefs(context) else SharedPrefs.getAccountPrefsById(context, id)


    private fun markMeasurementDisabled() {
        preferences.edit().putBoolean("measurement_disabled_last_online", true).apply()
    }

    private fun showDaysRemainingWarning(daysRemaining: Int) {
        val message = context.getString(R.string.last_online_days_remaining_warning, daysRemaining)
        DialogUtils.showSimpleDialog(context, message, false).show()
        preferences.edit().putLong("last_online_warning", System.currentTimeMillis()).apply()
    }

    private fun showMeasurementDisabledWarning() {
        DialogUtils.showMessageDialog(context, R.string.accounted_measurements_disabled, false).show()
        preferences.edit().putLong("last_online_warning", System.currentTimeMillis()).apply()
    }

    private fun showMercyTimeWarning() {
        val message = context.resources.getString(R.string.mercy_time_warning)
        DialogUtils.showSimpleDialog(context, message, false).show()
        preferences.edit().putLong("last_online_warning", System.currentTimeMillis()).apply()
    }

    private fun startMercyTime() {
        preferences.edit().putLong("last_online_mercy_time", System.currentTimeMillis()).apply()
    }

    /**
     * Checks the last online date and issues warnings.
     */
    fun checkLastOnline() {
        // While uploading is allowed nothing is checked, so the stored offline state only matters
        // when sync is blocked.
        if (SyncNetworkPolicy.isUploadAllowed(context)) return
        val now = System.currentTimeMillis()
        // With no recorded online time the default is now, giving zero days offline and no
        // warning.
        val lastOnline = preferences.getLong("last_online", now)
        val lastWarning = preferences.getLong("last_online_warning", 0L)
        val hasMercy = preferences.contains("last_online_mercy_time")
        val lastMercy = preferences.getLong("last_online_mercy_time", 0L)
        val disabled = preferences.getBoolean("measurement_disabled_last_online", false)
        val daysSinceOnline = DayUtils.compareDays(DayUtils.toDay(now), DayUtils.toDay(lastOnline))
        // True once the last warning falls on an earlier day. The branches below show a repeat
        // dialog only when this is true, so each one runs at most once a day; a missing warning
        // time of 0 makes this true.
        val warningDue = DayUtils.compareDays(DayUtils.toDay(now), DayUtils.toDay(lastWarning)) > 0
        // Mercy lasts exactly 24 hours from when it was started, measured in milliseconds rather
        // than calendar days.
        val mercyDue = now - lastMercy >= DateUtils.DAY_IN_MILLIS
        val mercyNeeded = hasMercy && !mercyDue
        // Days 21 to 27 leave 7 down to 1 days before the four-week limit.
        if (daysSinceOnline in 21..27) {
            // 21 - 27 when having less than seven days left
            if (warningDue) {
                // Example: 23 days offline leaves 28 - 23 = 5 days.
                val daysRemaining = 28 - daysSinceOnline
                showDaysRemainingWarning(daysRemaining)
            }
        } else if (daysSinceOnline >= 28 && !hasMercy) {
            // Not online for four weeks now and no mercy time yet. Issue a warning and start mercy.
            startMercyTime()
            // Mercy is stamped before the dialog, so the next check takes the ongoing-mercy branch
            // instead of restarting it.
            showMercyTimeWarning()
        } else if (daysSinceOnline >= 28 && mercyNeeded && warningDue) {
            // Not online for four weeks now and still on mercy.
            showMercyTimeWarning()
        } else if (daysSinceOnline >= 28 && !mercyNeeded && !disabled) {
            // Mercy time is over, and disabling has not been warned yet. Warn and disable.
            markMeasurementDisabled()
            // The disabled flag is written first so later checks only repeat this dialog and do
            // not disable again.
            showMeasurementDisabledWarning()
        } else if (daysSinceOnline >= 28 && disabled && warningDue) {
            // Disabling has been warned already.
            showMeasurementDisabledWarning()
        }
    }

    /**
     * Records now as the last online time.
     */
    fun recordOnline() {
        // Going online clears all escalation state in one edit, so the next offline stretch starts
        // again from the countdown.
        preferences.edit()
            .putLong("last_online", System.currentTimeMillis())
            .remove("measurement_disabled_last_online")
            .remove("last_online_mercy_time")
            .remove("last_online_warning")
            .apply()
    }
}
