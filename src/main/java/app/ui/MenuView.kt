/*
 * Defines the main menu screen: callbacks for its controls, for overflow menu choices and for a
 * layout-ready signal, plus a call that opens the overflow menu with two optional items.
 */
package app.ui

import app.res.RootViewProvider

interface MenuView : RootViewProvider {

    interface MenuListener {
        fun onStartMeasuringClick()
        fun onResultsClick()
        fun onWebSiteClick()
        fun onStatusClick()
        fun onLogoClick()
        fun onTutorialClick()
        fun onMoreClick()

        fun onAboutSelected()
        fun onAccountSettingsSelected()
        fun onSyncNowSelected()
        fun onDeleteSelected()
        fun onAddContainersSelected()
        fun onLayoutReady()
    }

    fun setListener(listener: MenuListener?)
    fun showOverflowMenu(addContainers: Boolean, syncNow: Boolean)
}
