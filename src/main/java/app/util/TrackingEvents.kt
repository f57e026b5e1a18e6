package app.util

import android.app.Activity
import com.bugsnag.android.BreadcrumbType
import app.measure.MeasureIntention

object TrackingEvents {
    /** Java callers reach the object as TrackingEvents.instance. */
    @JvmField
    val instance = this

    fun logMeasureIntention(measureIntention: MeasureIntention?) {
        // A null intention is reported as a handled error but still logged, with the breadcrumb
        // text "null", so the user trail stays unbroken.
        val intentionStr = when (measureIntention) {
            null -> {
                val err = IllegalArgumentException("MeasureIntention is null")
                CrashReporter.reportHandled(err)
                "null"
            }
            // The when covers every MeasureIntention constant; a new constant must get its own
            // label here or this expression no longer compiles.
            MeasureIntention.SAVE_WITHOUT_MEASURING -> "Save without measuring"
            MeasureIntention.MEASURE_AFTER_CAPTURE -> "Measure after capture"
            MeasureIntention.MEASURE_SAVED_IMAGE -> "Measure saved image"
            MeasureIntention.MEASURE_AGAIN_NEW -> "Measure again new"
            MeasureIntention.EDIT_EXISTING -> "Edit existing"
            MeasureIntention.EDIT_SETTINGS_ONLY -> "Edit settings only"
        }
        // Logged as a USER breadcrumb because the intention comes from a user choice, unlike the
        // PROCESS detection events below.
        CrashReporter.addBreadcrumb(intentionStr, BreadcrumbType.USER)
    }

    fun logDetectionFinished() {
        CrashReporter.addBreadcrumb("Detection finished", BreadcrumbType.PROCESS)
    }

    fun logDetectionStarted() {
        CrashReporter.addBreadcrumb("Detection started", BreadcrumbType.PROCESS)
    }

    /**
     * Both step variants use the same breadcrumb name "Activity step" and differ only in the step
     * metadata, so the Int is stored as its string form.
     */
    fun logActivityStep(activity: Activity, step: Int) {
        CrashReporter.addBreadcrumb("Activity step", BreadcrumbType.STATE, mapOf(
            "activity" to activity.localClassName,
            "step" to step.toString()))
    }

    fun logActivityStepNamed(activity: Activity, step: String) {
        CrashReporter.addBreadcrumb("Activity step", BreadcrumbType.STATE, mapOf(
            "activity" to activity.localClassName,
            "step" to step))
    }

    /**
     * measurementParams is attached unchanged as metadata; the caller decides what it contains.
     */
    fun logSaveMeasurement(measurementParams: String) {
        CrashReporter.addBreadcrumb("Save measurement object", BreadcrumbType.MANUAL, mapOf(
            "measurement" to measurementParams))
    }

    fun logNarrowDetectionFinished() {
        CrashReporter.addBreadcrumb("Narrow detection finished", BreadcrumbType.PROCESS)
    }

    fun logNarrowDetectionStarted() {
        CrashReporter.addBreadcrumb("Narrow detection started", BreadcrumbType.PROCESS)
    }

    fun logNewMeasurement(activity: Activity, measurementParams: String) {
        CrashReporter.addBreadcrumb("New measurement object", BreadcrumbType.MANUAL, mapOf(
            "activity" to activity.localClassName,
            "measurement" to measurementParams))
    }

    fun logQrDetectionFinished() {
        CrashReporter.addBreadcrumb("QR detection finished", BreadcrumbType.PROCESS)
    }

    fun logQrDetectionStarted() {
        CrashReporter.addBreadcrumb("QR detection started", BreadcrumbType.PROCESS)
    }

    fun logUploadMeasurement(measurementParams: String) {
        CrashReporter.addBreadcrumb("Upload measurement object", BreadcrumbType.MANUAL, mapOf(
            "measurement" to measurementParams))
    }

}
