/*
 * Wraps the Intercom SDK for the app. initialize sets up the SDK, hides the launcher and registers
 * the device id as the identified user; showLauncher and hideLauncher toggle the launcher
 * afterwards. updateUser marks the user as registered, records the new-user flag and sets the
 * email when one is given. The other methods call Intercom.client(), so they expect initialize to
 * have run first.
 */
package app.util

import android.app.Application
import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes
import io.intercom.android.sdk.identity.Registration

object IntercomHelper {

    /**
     * Every Intercom call except updateUser is skipped below Lollipop.
     */
    val isSupported: Boolean
        get() = DeviceUtils.getSdkVersion() >= android.os.Build.VERSION_CODES.LOLLIPOP

    @JvmStatic
    fun initialize(application: Application) {
        if (!isSupported) {
            return
        }

        Intercom.initialize(application, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID")

        // The launcher starts hidden; showLauncher makes it visible.
        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)

        val deviceId = DeviceUtils.getDeviceId(application)

        // The device id is used as the user id, so the identity is tied to the device rather than
        // to an email or account.
        val registration = Registration.create().withUserId(deviceId)

        Intercom.client().registerIdentifiedUser(registration)
    }

    @JvmStatic
    fun showLauncher() {
        if (!isSupported) {
            return
        }
        Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE)
    }

    @JvmStatic
    fun hideLauncher() {
        if (!isSupported) {
            return
        }

        Intercom.client().setLauncherVisibility(Intercom.Visibility.GONE)
    }

    @JvmStatic
    fun updateUser(email: String?, isPersonalMeasurement: Boolean) {
        val builder = UserAttributes.Builder()
            .withCustomAttribute("is_registered", true)
            .withCustomAttribute("is_new_user", isPersonalMeasurement)

        // With a null email the email attribute is simply not set.
        email?.let { builder.withEmail(it) }

        Intercom.client().updateUser(builder.build())
    }
}
