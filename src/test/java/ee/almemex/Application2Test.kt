/*
 * Checks what start-up of Application2 publishes: one component graph under both holders, its
 * container store, and registration writing the account prefs. It also covers feature flags built
 * from server keys plus a hardcoded provider, and the saved locale being applied to new activities
 * and, after onCreate, to the app itself.
 */
package ee.almemex

import android.app.Application
import app.content.AppComponentHolder
import app.content.BaseComponentHolder
import app.feature.Feature
import app.feature.FeatureFlags
import app.feature.FeatureType
import app.feature.SharedPrefsFeatures
import app.locale.ChineseSimplifiedLocale
import app.locale.LocaleManager
import app.locale.SpanishLocale
import app.res.StringRes
import app.ui.BaseActivity
import app.util.SharedPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class Application2Test {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun startPublishesTheGraph() {
        // Robolectric builds the application class named in the manifest and runs its onCreate
        // before the test. So the runtime app is Application2 and the graph is already set.
        assertTrue(app is Application2)
        val component = AppComponentHolder.getComponent()
        // Both holders must hand out the same object, or code using one would see a different
        // graph from code using the other.
        assertSame(component, BaseComponentHolder.getComponent())
        // The container store is one per process and reads the app's database.
        assertSame(component.containerStore, component.containerStore())
        // Each Robolectric test starts with fresh app data, so no containers exist yet.
        assertTrue(component.containerStore.getAllContainers().isEmpty())
        // Registration writes account 0, which the shared prefs then resolve.
        component.registrationStore.completeRegistration(app, "tok", "a@b.c", "Ann", "Co", true, "EE")
        assertEquals("tok", SharedPrefs.getAccountPrefs(app).getString("auth_token", null))
        // The default prefs keep the account ids as a string, which here holds only the id of the
        // newly registered account.
        assertEquals("0", SharedPrefs.getDefaultPrefs(app).getString("accounts", null))
    }

    @Test
    fun featureFlagsFollowTheServerKeysAndTheHardcodedProvider() {
        assertTrue(FeatureFlags.isEnabled(FeatureType.AUTOMATIC_SYNC))
        assertFalse(FeatureFlags.isEnabled(Feature.QR_DETECTION))
        // The hardcoded provider turns off the one flag that defaults to on.
        assertFalse(FeatureFlags.isEnabled(Feature.PANO_CAPTURE))

        // A legacy key is skipped and an unknown one only reported.
        SharedPrefsFeatures.applyFeatureKeys(listOf("qr_code", "panorama", "no_such_feature"))
        assertTrue(FeatureFlags.isEnabled(Feature.QR_DETECTION))
        assertFalse(FeatureFlags.isEnabled(Feature.PANO_CAPTURE))

        // The next answer replaces the enabled set.
        SharedPrefsFeatures.applyFeatureKeys(listOf("copy_db"))
        // QR_DETECTION goes off only because it is missing from the new list. Each call sets the
        // whole enabled set.
        assertFalse(FeatureFlags.isEnabled(Feature.QR_DETECTION))
        assertTrue(FeatureFlags.isEnabled(Feature.COPY_DB))
    }

    @Test
    fun chosenLanguageIsSavedAndShownInScreens() {
        LocaleManager.applyLocale(app, SpanishLocale())
        assertEquals("Español", SharedPrefs.getDefaultPrefs(app).getString("locale", null))
        assertTrue(LocaleManager.getSavedLocale(app) is SpanishLocale)

        val activity = Robolectric.buildActivity(BaseActivity::class.java).create().get()
        // An activity built after applyLocale reads the Spanish language name, so new screens pick
        // up the saved locale.
        assertEquals("Español", activity.getString(StringRes.languageName))
    }

    @Test
    fun savedLanguageIsAppliedAtStart() {
        // commit() writes synchronously, so the second onCreate below reads this value.
        SharedPrefs.getDefaultPrefs(app).edit().putString("locale", "中文").commit()
        // Running onCreate again repeats start-up against the saved value, which must select the
        // simplified Chinese locale.
        app.onCreate()
        assertTrue(LocaleManager.getCurrentLocale(app) is ChineseSimplifiedLocale)
        assertEquals("中文", app.getString(StringRes.languageName))
    }
}
