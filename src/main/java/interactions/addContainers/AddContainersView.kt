/*
 * Builds the add-containers view from a generated binding and implements the MVC view contract
 * over it. Two spinners hold the mode choices and the existing bills; a linear layout holds one
 * inflated row per container name. User actions on the spinner, the add button and each row's
 * remove icon are forwarded to the listener, which decides how the view changes. Getters read the
 * current widget state on each call rather than caching it.
 */
package interactions.addContainers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import app.geometry.Toggle
import app.res.RootViewHolder
import app.util.EnumItem
import app.util.Logger
import app.util.Selectable
import app.util.StableIdListAdapter
import ee.almeMexContainer.R
import ui.containers.DialogAddContainersBinding

class AddContainersView(
  private val inflater: LayoutInflater,
  parent: ViewGroup?
) : RootViewHolder(), AddContainersViewMvc {
  // UI Components
  private val binding = DialogAddContainersBinding.inflate(inflater, parent, false)

  // Local Data
  private val context: Context
  private val modeAdapter: StableIdListAdapter<Selectable>
  private val bolAdapter: StableIdListAdapter<Toggle>

  // Listeners
  var listener: AddContainersViewMvc.AddContainersListener? = null

  // --- Internal Classes ---

  private inner class BolModeSpinnerListener : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>?, v: View?, position: Int, id: Long) {
      // Items come from modeAdapter, so each is an EnumItem whose type is the mode the user
      // picked.
      val item = binding.spinnerBolSelectionMode.getItemAtPosition(position) as EnumItem<AddContainersViewMvc.BolMode>
      listener?.onBolModeChanged(item.type)
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
  }

  private inner class AddButtonClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
      listener?.onAddClicked()
    }
  }

  // --- Initialization ---

  init {
    rootView = binding.root
    context = rootView.context

    // The mode list is fixed: USE_OLD first, then CREATE_NEW, each with a localized label.
    modeAdapter = StableIdListAdapter(
      context,
      false,
      listOf(
        EnumItem(AddContainersViewMvc.BolMode.USE_OLD, context.getString(R.string.add_containers_dialog_use_existing_bol)),
        EnumItem(AddContainersViewMvc.BolMode.CREATE_NEW, context.getString(R.string.add_containers_dialog_create_new_bol))
      )
    )
    // Starts empty; setBols fills it when bills exist.
    bolAdapter = StableIdListAdapter(context, false, emptyList<Toggle>())

    binding.spinnerBolSelectionMode.adapter = modeAdapter
    binding.spinnerExistingBol.adapter = bolAdapter
    binding.spinnerBolSelectionMode.onItemSelectedListener = BolModeSpinnerListener()
    binding.buttonAdd.setOnClickListener(AddButtonClickListener())
  }

  // --- Private Helpers ---

  private fun requestTextFocus(text: EditText) {
    text.requestFocus()
  }

  private fun onRemoveRowClicked(row: View, v: View) {
    // The index is looked up at click time, so it matches the row's current position after earlier
    // removals.
    val index = binding.layoutContainerNames.indexOfChild(row)
    listener?.onContainerRemoveClicked(index)
  }

  // --- AddContainersViewMvc Implementation ---

  override val containerNames: List<String>
    get() {
      val result = mutableListOf<String>()
      val childCount = binding.layoutContainerNames.childCount
      for (i in 0 until childCount) {
        // Each row must contain a text_container field, or the assertion throws; rows are read top
        // to bottom, including blank ones.
        val textView = binding.layoutContainerNames.getChildAt(i).findViewById<EditText>(R.id.text_container)!!
        result.add(textView.text.toString())
      }
      return result
    }

  override fun addContainerRow(withRemoveButton: Boolean) {
    val row = inflater.inflate(
      R.layout.widget_add_containers_list_item,
      binding.layoutContainerNames,
      false
    )

    if (withRemoveButton) {
      val text = row.findViewById<EditText>(R.id.text_container)!!
      // Focus is requested after the row has been attached and laid out, since it is added to the
      // layout only at the end of this method.
      text.post { requestTextFocus(text) }

      val removeButton = row.findViewById<ImageView>(R.id.image_remove)!!
      // The row is captured so the click can find its own position later.
      removeButton.setOnClickListener { v -> onRemoveRowClicked(row, v) }
    }

    binding.layoutContainerNames.addView(row)
  }

  override fun removeContainerRow(index: Int) {
    Logger.logTrace("removeContainerRow at $index; count: ${binding.layoutContainerNames.childCount}")
    binding.layoutContainerNames.removeViewAt(index)
  }

  override fun setBolSelectorVisible(visible: Boolean) {
    // INVISIBLE rather than GONE keeps the spinner's space, so the layout does not jump when the
    // mode changes.
    binding.spinnerExistingBol.visibility = if (visible) View.VISIBLE else View.INVISIBLE
  }

  override var bolMode: AddContainersViewMvc.BolMode
    get() = (binding.spinnerBolSelectionMode.selectedItem as EnumItem<AddContainersViewMvc.BolMode>).type
    set(bolMode) {
      // The mode's ordinal is used as the adapter item id to find its position.
      binding.spinnerBolSelectionMode.setSelection(modeAdapter.getPositionForId(bolMode.ordinal))
    }

  fun setBolModeEnabled(enabled: Boolean) {
    binding.spinnerBolSelectionMode.isEnabled = enabled
  }

  override val selectedBol: Toggle
    get() = binding.spinnerExistingBol.selectedItem as Toggle

  override fun setBolNameVisible(visible: Boolean) {
    binding.editTextNewBolName.visibility = if (visible) View.VISIBLE else View.INVISIBLE
  }

  override val bolName: String
    get() = binding.editTextNewBolName.text.toString()

  fun setBols(bols: List<Toggle>) {
    // Replaces the adapter's bill list.
    bolAdapter.setItems(bols)
  }
}
