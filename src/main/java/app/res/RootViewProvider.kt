/*
 * Contract for any object that exposes a single root view.
 */
package app.res

import android.view.View

interface RootViewProvider {

    val rootView: View
}
