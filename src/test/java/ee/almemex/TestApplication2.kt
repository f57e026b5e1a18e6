package ee.almemex

import android.provider.Settings

/**
 * Application2 on a device with an ANDROID_ID, which every real device has and Robolectric's lacks.
 * robolectric.properties makes it the tests' application.
 */
class TestApplication2 : Application2() {
    override fun onCreate() {
        Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "3f9a61c2b4d07e15")
        super.onCreate()
    }
}
