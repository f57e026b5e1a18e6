/*
 * Contract between the add-containers dialog and its view: the view reports add, mode-change and
 * row-removal events through the listener, while the dialog reads entered values and toggles
 * visibility.
 */
package interactions.addContainers

import app.geometry.Toggle
import app.res.RootViewProvider

interface AddContainersViewMvc : RootViewProvider {
  interface AddContainersListener {
    fun onAddClicked()
    fun onBolModeChanged(bolMode: BolMode)
    fun onContainerRemoveClicked(index: Int)
  }

  enum class BolMode {
    USE_OLD,
    CREATE_NEW
  }

  fun setBolSelectorVisible(visible: Boolean)
  val bolMode: BolMode
  val selectedBol: Toggle
  val bolName: String
  fun setBolNameVisible(visible: Boolean)
  val containerNames: List<String>
  fun addContainerRow(withRemoveButton: Boolean)
  fun removeContainerRow(index: Int)
}
