package app.util

import android.content.Context

/**
 * Each registration method takes the Context it uses to reach its storage.
 */
interface RegistrationStore {

    fun validateVersion(context: Context, registrationVersion: Int)

    fun startRegistration(
        context: Context,
        id: String?,
        email: String?,
        name: String?,
        companyName: String?,
        facebook: Boolean,
    ): Int
    fun completeRegistration(
        context: Context,
        id: String?,
        email: String?,
        name: String?,
        companyName: String?,
        facebook: Boolean,
        countryName: String?,
    ): Int

    fun getSupportedVersions(context: Context): List<Int>

    fun getRegistrationVersion(context: Context): Int
}
