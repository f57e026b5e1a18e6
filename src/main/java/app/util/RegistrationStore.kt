/*
 * Contract for storing registration state per account: validating an account id, starting and
 * completing a registration, and listing accounts. The registration methods return an Int, which
 * PrefsRegistrationStore sets to account id 0.
 */
package app.util

import android.content.Context

interface RegistrationStore {

    fun validateAccountId(context: Context, accountId: Int)

    fun startRegistration(
        context: Context,
        id: String?,
        email: String?,
        name: String?,
        companyName: String?,
        newAccount: Boolean,
    ): Int
    fun completeRegistration(
        context: Context,
        id: String?,
        email: String?,
        name: String?,
        companyName: String?,
        newAccount: Boolean,
        countryName: String?,
    ): Int

    fun getAccountIds(context: Context): List<Int>

    fun getAccountId(context: Context): Int
}
