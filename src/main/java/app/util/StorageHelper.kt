/*
 * Chooses and describes the directory where app files are stored. The choice lives in account
 * preferences under the accessibleFileStorage key. setAccessibleStorage writes it, and
 * getAccessibleStorageDir reads it, falling back to the app's external files directory when the
 * saved path is missing or not accessible. listStorageDirs collects the app's external files
 * directories, and listStorageOptions turns each into a labelled option showing its index, total
 * space and free space. describeCurrentStorage finds the current directory's index in that same
 * list.
 */
package app.util

import android.content.Context
import android.os.Build
import android.os.StatFs
import androidx.core.content.ContextCompat
import app.res.StringRes
import java.io.File
import java.text.DecimalFormat
import java.util.ArrayList

fun getAccessibleStorageDir(context: Context): String {
    val sharedPref = SharedPrefs.getAccountPrefs(context)
    val dir = sharedPref.getString("accessibleFileStorage", null)
    // A saved path is used only while it is still accessible, so a removed volume reverts to the
    // default directory.
    return dir?.takeIf { FileUtils.isAccessible(it) } ?: context.defaultStorageDir()
}

fun describeCurrentStorage(context: Context): String {
    val path = getAccessibleStorageDir(context)
    val options = listStorageOptions(context)

    // Falls back to the first option when the path is not among them
    val indexOfPath = options.indexOfFirst { it.path == path }.coerceAtLeast(0)
    return "${context.getString(StringRes.storage)}: ${indexOfPath}"
}

private fun Context.defaultStorageDir(): String = getExternalFilesDir(null)!!.absolutePath

private fun File.formatFreeSpace(): String {
    val spaceInMb = DeviceUtils.getFreeSpaceMb(this)!!
    return formatSize(spaceInMb)
}

private fun formatSize(size: Double): String {
    if (size >= 1024) {
        // Sizes arrive in megabytes, and 1024 or more switches to gigabytes with up to two
        // decimals: 2560 becomes "2.5GB" and 512.333 becomes "512.33MB".
        return DecimalFormat("##.##").format(size / 1024) + "GB"
    } else {
        return DecimalFormat("##.##").format(size) + "MB"
    }
}

fun listStorageOptions(context: Context): List<StorageOption> {
    val result = ArrayList<StorageOption>()
    val storageDirs = listStorageDirs(context)
    // The index in each label is the list position, which describeCurrentStorage reports for the
    // current directory.
    for (i in 0 .. storageDirs.size - 1) {
        val option =
            StorageOption(storageDirs[i].absolutePath,
                "${context.getString(StringRes.storage)}: $i\n" +
                "${context.getString(StringRes.total_space)}: ${storageDirs[i].formatTotalSpace()} / ${context.getString(StringRes.free_space)}: ${storageDirs[i].formatFreeSpace()}".trimMargin())

        result.add( option )
    }

    return result
}

fun listStorageDirs(context: Context): List<File> {
    val result = ArrayList<File>()
    val allDirs = ContextCompat.getExternalFilesDirs(context, null)
    val defaultDir = context.defaultStorageDir()

    for (dir in allDirs) {
        // Null entries, which getExternalFilesDirs returns for unavailable volumes, are skipped.
        var thisDir = dir ?: continue

        // A dir whose path shares the default dir's prefix is replaced by the default dir itself.
        val trimLength = Math.min(defaultDir.length, thisDir.absolutePath.length)
        // Only the length of the shorter path is compared, so a path matches when either one is a
        // prefix of the other.
        val dirPathSubstring = thisDir.absolutePath.substring(0, trimLength)
        val defaultPathSubstring = defaultDir.substring(0, trimLength)
        if (dirPathSubstring == defaultPathSubstring) {
  thisDir = File(defaultDir)
}

        result.add(thisDir)
    }

    return result
}

private fun File.formatTotalSpace(): String {
    val stat = StatFs(this.path)
    // The long getters are used on API 18 and later. On older versions blockSize is widened to
    // Long before multiplying.
    val totalBytes: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
        stat.blockCountLong * stat.blockSizeLong
    }
    else {
        stat.blockCount * stat.blockSize.toLong()
    }

    // Integer division drops any partial megabyte before formatting.
    val totalMb = totalBytes / (1024 * 1024)
    return formatSize(totalMb.toDouble())
}

fun setAccessibleStorage(context: Context, path: String) {
    val prefs = SharedPrefs.getAccountPrefs(context)
    // apply() saves asynchronously, and getAccessibleStorageDir reads the path back from the same
    // key.
    prefs.edit().putString("accessibleFileStorage", path).apply()
}
