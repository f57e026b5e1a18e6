/*
 * Checks the one-time preference migration and the version-upgrade pass against the default and
 * account preference stores. The first test seeds an old registered install and checks that
 * migrateSettings moves keys into account preferences, renames some, converts the stored formula
 * value and turns old feature codes into flags. The second checks that an install without the old
 * app_version or first_launch keys is not touched. The third checks that runVersionUpgrades
 * records the current version code and sets the scoped-storage flag after a measurement has been
 * stored.
 */
package app.preferences

import android.content.Context
import app.content.AppComponentHolder
import app.feature.Feature
import app.feature.FeatureFlags
import app.geometry.Measurement
import app.util.DeviceUtils
import app.util.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferenceMigratorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun oldRegisteredInstallMovesToAccountZero() {
        val prefs = SharedPrefs.getDefaultPrefs(context)
        // commit() writes synchronously, so the values are in place when the migrator reads them
        // on the next line.
        prefs.edit()
            .putBoolean("first_launch", false)
            .putInt("app_version", 11)
            .putBoolean("registration_completed", true)
            .putInt("volumeFormula", 0x300)
            .putString("auth_token", "tok")
            .putString("user_name", "Co")
            .putFloat("width", 2.5f)
            .putString("features_enabled", "26,5,31")
            .commit()

        // migrateSettings returns false for this install as well as for the fresh one below, so
        // the checks that follow read its effects from the stores rather than from the return
        // value.
        assertFalse(PreferenceMigrator.migrateSettings(context))

        val account = SharedPrefs.getAccountPrefs(context)
        assertEquals("tok", account.getString("auth_token", null))
        assertFalse(prefs.contains("auth_token"))
        // 0x300 became 2 (version 11), then 3 (version 20).
        assertEquals(3, account.getInt("volumeFormula", 0))
        assertEquals(2.5f, account.getFloat("container_width", 0f))
        // last_used_ref_type was never seeded, so the value 1 is written by the migration itself
        // and is not a copied key.
        assertEquals(1, account.getInt("last_used_ref_type", -1))
        assertEquals("Co", account.getString("company_name", null))
        assertFalse(account.contains("user_name"))
        // Old feature codes 26 and 31 turn into flags; 5 is no code.
        assertTrue(FeatureFlags.isEnabled(Feature.QR_DETECTION))
        assertTrue(FeatureFlags.isEnabled(Feature.QR_REF))
    }

    @Test
    fun freshInstallIsLeftAlone() {
        // Only volumeFormula is set, so the install counts as new and 0x300 must survive
        // unconverted, unlike the first test, where it ends as 3.
        SharedPrefs.getDefaultPrefs(context).edit().putInt("volumeFormula", 0x300).commit()
        assertFalse(PreferenceMigrator.migrateSettings(context))
        assertEquals(0x300, SharedPrefs.getDefaultPrefs(context).getInt("volumeFormula", 0))
    }

    @Test
    fun upgradeStoresTheVersionAndAsksForTheStorageMigration() {
        val prefs = SharedPrefs.getDefaultPrefs(context)
        prefs.edit().putInt("app_version", 20).commit()
        // The measurement has every flag at 0 and a picture name, and it is in the store before
        // the upgrade runs.
        AppComponentHolder.getComponent().measurementStore().putMeasurement(Measurement().apply {
            containerId = 3; dateTaken = 1; pictureName = "pile"; uploaded = 0; preexisting = 0; deleted = 0
        })

        runVersionUpgrades(context)

        // Stored, so the next launch is no upgrade.
        assertEquals(DeviceUtils.getVersionCode(context), prefs.getInt("app_version", -1))
        // The flag is read from SharedPrefs.getPrefs, not from the default preferences that hold
        // app_version.
        assertTrue(SharedPrefs.getPrefs(context).getBoolean("is_scoped_storage_migration_required", false))
    }
}
