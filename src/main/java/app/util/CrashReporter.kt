package app.util

import android.content.Context
import app.analytics.Analytics
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.Event

/**
 * Utility class for reporting non-fatal exceptions and other events to Bugsnag
 */
object CrashReporter {
    @JvmStatic
    fun init(context: Context) {
        // Guarded so repeated init calls do not start Bugsnag twice.
        if (!isBugsnagStarted()) {
            val config = Configuration.load(context)
            config.setAppVersion(DeviceUtils.getVersionCode(context).toString())
            // 35 is passed through to the Configuration call unchanged.
            config.setMaxBreadcrumbs(35)
            config.setUser(DeviceUtils.getDeviceId(context), null, null)
            val installer = DeviceUtils.getInstallerPackage(context)
            // A missing installer is recorded as the text "null" so the metadata key is always
            // present.
            config.addMetadata("App", "installer", installer ?: "null")
            Bugsnag.start(context, config)
            // The callback is registered only after start, since Bugsnag.addOnError needs a
            // running client.
            Bugsnag.addOnError { event: Event ->
                onCrashEvent(context, event)
            }
        }
    }

    private fun onCrashEvent(context: Context, event: Event): Boolean {
        // Only crashes the app did not catch are forwarded to Analytics; handled reports are not.
        if (event.isUnhandled) {
            Analytics.onUnhandledError(context)
        }
        event.setUser(DeviceUtils.getDeviceId(context), null, null)
        return refreshEventState(context)
    }

    /**
     * Check if bugsnag is started
     */
    private fun isBugsnagStarted(): Boolean {
        // getClient throws IllegalStateException before Bugsnag.start, which this uses as the "not
        // started" signal.
        return try {
            Bugsnag.getClient()
            true
        } catch (e: IllegalStateException) {
            false
        }
    }

    private fun refreshEventState(context: Context): Boolean {
        DeviceUtils.isUsbConnected(context)
        // Returning false from an OnError callback drops the event, so this keeps every event.
        return true // track 100% of all events
    }

    fun addBreadcrumb(name: String, type: BreadcrumbType, metadata: Map<String, Any> = HashMap()) {
        Bugsnag.leaveBreadcrumb(name, metadata, type)
    }

    /**
     * Notify Bugsnag of a non-fatal error
     */
    @JvmStatic
    fun reportThrowable(t: Throwable) {
        Bugsnag.notify(t)
    }

    /**
     * Notify Bugsnag of a non-fatal exception
     */
    @JvmStatic
    fun reportHandled(exception: Exception, message: String? = null) {
        reportWithMessage(exception, message)
    }

    @JvmStatic
    fun reportException(exception: Exception) {
        reportHandled(exception)
    }

    /**
     * Notify Bugsnag of a non-fatal exception and add a custom message
     */
    @JvmStatic
    fun reportWithMessage(exception: Exception, message: String? = null) {
        // Wraps an exception with a new one with the specified message so the exception
        // is sent to Bugsnag  with a customized message
        val t: Exception = if (message != null) {
            // The original exception becomes the cause, so its stack trace is still sent with the
            // report.
            RuntimeException(message, exception)
        } else {
            exception
        }
        Bugsnag.notify(t)
    }
}
