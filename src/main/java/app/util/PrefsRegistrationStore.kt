/*
 * Single-account RegistrationStore backed by shared preferences, in which the account id is always
 * 0. completeRegistration writes the account list and country to the default preferences and the
 * user's details to account 0's preferences, then updates the Intercom user. It can succeed only
 * once, because an existing accounts key fails its check.
 */
package app.util

import android.content.Context

class PrefsRegistrationStore(private val prefsBase: PrefsSource) : RegistrationStore {

    override fun validateAccountId(context: Context, accountId: Int) {
        // Account 0 is the only one this store accepts; any other value throws
        // IllegalArgumentException.
        require(accountId == 0)
    }

    /**
     * Always 0, the one id validateAccountId accepts.
     */
    override fun getAccountId(context: Context): Int {
        return 0
    }

    override fun startRegistration(
        context: Context,
        id: String?,
        email: String?,
        name: String?,
        companyName: String?,
        newAccount: Boolean
    ): Int {
        throw RuntimeException("Not implemented")
    }

    override fun completeRegistration(
        context: Context,
        id: String?,
        email: String?,
        name: String?,
        companyName: String?,
        newAccount: Boolean,
        countryName: String?
    ): Int {
        // A second call throws IllegalStateException because the accounts key already exists.
        check(!prefsBase.getDefaultPrefs(context).contains("accounts"))

        // The account list is stored as the string "0", naming the single account.
        prefsBase.getDefaultPrefs(context).edit()
            .putString("accounts", "0")
            .putString("reg_country", countryName)
            .apply()

        val userPrefs = prefsBase.getAccountPrefs(context, 0)

        // is_personal and registered_as_new_account both receive newAccount;
        // registration_version_code records the app version code at registration.
        userPrefs.edit()
            .putBoolean("registered_as_new_account", newAccount)
            .putBoolean("is_personal", newAccount)
            .putString("auth_token", id)
            .putString("email", email)
            .putString("user_name", name)
            .putString("company_name", companyName)
            .putInt("registration_version_code", DeviceUtils.getVersionCode(context))
            .apply()

        IntercomHelper.updateUser(email, newAccount)

        return 0
    }

    override fun getAccountIds(context: Context): List<Int> {
        // Holds just the one account id this store reports.
        return listOf(getAccountId(context))
    }
}
