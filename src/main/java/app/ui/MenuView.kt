package app.ui

import app.res.RootViewProvider

/**
 * Overlay controls plus an overflow menu, with user actions reported through MenuListener.
 */
interface MenuView : RootViewProvider {

    interface MenuListener {
        fun onAddClick()
        fun onEditClick()
        fun onShareClick()
        fun onDeleteClick()
        fun onMoveClick()
        fun onHideClick()
        fun onDetailsClick()

        /**
         * The selected callbacks come from overflow menu items; the click callbacks come from the
         * overlay's views.
         */
        fun onOpenSelected()
        fun onDuplicateSelected()
        fun onRenameSelected()
        fun onDeleteSelected()
        fun onExportSelected()
        /**
         * Called once, after the first layout pass of the root view.
         */
        fun onLayoutReady()
    }

    fun setListener(listener: MenuListener?)
    fun showOverflowMenu(stream: Boolean, settings: Boolean)
}
