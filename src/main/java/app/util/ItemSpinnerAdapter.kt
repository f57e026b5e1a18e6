/*
 * Spinner adapter over the app's supported locales, showing each locale's name and flag. The
 * collapsed view and the dropdown rows inflate different layouts but share bindItem, so both
 * layouts must contain the text1 and flag_image_view ids. getSelectedPosition finds the current
 * locale's index so the spinner can preselect it.
 */
package app.util

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.locale.AppLocale
import app.locale.LocaleManager
import app.res.IdRes
import app.res.LayoutRes

class ItemSpinnerAdapter(private val context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Read once at construction; the adapter keeps this list for its lifetime.
     */
    private val items: List<AppLocale> = LocaleManager.getSupportedLocales()

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): AppLocale {
        return items[position]
    }

    /**
     * Ids are just positions, which is why hasStableIds returns false.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused; otherwise the dropdown layout is inflated.
        var convertView = convertView

        if (convertView == null) {
            convertView = inflater.inflate(LayoutRes.spinner_item_layout, parent, false)
        }

        bindItem(convertView!!, position)

        return convertView
    }

    private fun bindItem(convertView: View, position: Int) {
        val item = getItem(position)

        // The !! throws if the inflated layout lacks either view.
        val textView = convertView.findViewById<TextView>(IdRes.text1)!!
        textView.setText(item.nameResId)

        convertView.findViewById<ImageView>(IdRes.flag_image_view)!!.setImageResource(item.flagResId)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView

        if (view == null) {
            view = inflater.inflate(LayoutRes.spinner_item_toolbar_layout, parent, false)
        }

        bindItem(view!!, position)

        return view
    }

    fun getSelectedPosition(): Int {
        val li = LocaleManager.getCurrentLocale(context)

        for (i in 0 until count) {
            val item = getItem(i)

            // Compared with ==, so AppLocale's equals decides the match.
            if (item == li) {
                return i
            }
        }

        // Falls back to the first locale when the current one is not in the list.
        return 0
    }
}
