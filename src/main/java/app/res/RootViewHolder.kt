/*
 * Base for holders that expose one root view; only subclasses can assign it, and reading it before
 * assignment throws.
 */
package app.res

import android.view.View

abstract class RootViewHolder : RootViewProvider {

    override lateinit var rootView: View
        protected set
}
