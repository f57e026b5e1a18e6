package app.permissions

import android.content.Context
import android.content.pm.PackageManager
import app.util.DeviceUtils

/**
 * Permission tests of the main menu's requests (app.ui.Permissions).
 */
object PermissionChecks {

    /** False for an empty result, which an interrupted request gives. */
    fun allGranted(vararg grantResults: Int): Boolean =
        grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

    /**
     * An empty permission list gives true, because all over no items is true.
     */
    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
        permissions.all { DeviceUtils.hasPermission(context, it) }
}
