package app.ui

import android.content.Context
import androidx.fragment.app.FragmentActivity
import app.locale.LocaleManager

/**
 * Base of the app's screens: a FragmentActivity shown in the language saved in the settings.
 */
open class BaseActivity : FragmentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // The context is wrapped before super, so every resource lookup of the screen uses the
        // saved language.
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }
}
