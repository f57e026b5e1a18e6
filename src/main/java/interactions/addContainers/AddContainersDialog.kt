/*
 * Collects a bill of lading choice and a list of container names in a dialog, validates them and
 * stores them as offline records. onCreateDialog builds the view and picks the starting mode from
 * whether any visible bills exist; the view reports add, remove and mode events back through the
 * listener methods. On OK, SaveClickListener reads the view, runs the validators in a fixed order
 * until one fails, then calls writeBolAndContainers, which reserves ids from the stores and
 * upserts the records. The dialog closes only after a successful write.
 */
package interactions.addContainers

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.content.AppComponentHolder
import app.geometry.Reading
import app.geometry.Toggle
import app.ui2.DialogUtils
import app.ui2.SafeDialog
import app.util.CrashReporter
import app.util.ViewUtils
import ee.almeMexContainer.R
import ee.almemex.db.BolStore
import ee.almemex.db.ContainerStore

class AddContainersDialog : DialogFragment(), AddContainersViewMvc.AddContainersListener {
  /**
   * Both stores come from the app component when the fragment is constructed, before any view
   * exists.
   */
  private val bolDao = AppComponentHolder.component.bolStore()
  private val containerDao = AppComponentHolder.component.containerStore()

  /**
   * Assigned in onCreateDialog; the listener callbacks and the save handler read it, so they work
   * only after the dialog is created.
   */
  private lateinit var viewMvc: AddContainersViewMvc

  // Creates a new bill of lading when needed and stores the containers under it; false when a
  // write failed
  private fun writeBolAndContainers(
    mode: AddContainersViewMvc.BolMode, bol: Toggle?, name: String?, containers: List<String>
  ): Boolean {
    val id: Int
    // In USE_OLD mode a selected bill must be passed, or the non-null assertion throws.
    if (mode == AddContainersViewMvc.BolMode.USE_OLD) {
      id = bol!!.id
    } else {
      // One id is reserved from the store for the new bill, which also becomes the parent id of
      // every container below.
      id = bolDao.getNewBolIds(1)[0]
      val toggle = Toggle()
      toggle.setCode(id)
      toggle.setLabel(name)
      toggle.isOffline = true
      if (!bolDao.upsertBols(listOf(toggle))) {
        CrashReporter.reportHandled(RuntimeException("Failed to create temp bill of lading"))
        DialogUtils.showMessageDialog(context, R.string.warning_operation_fail_generic, true)
          .show()
        return false
      }
    }

    var index = 0
    val newContainers = mutableListOf<Reading>()
    // Ids are reserved in one batch sized to the name list, and index walks it in step: three
    // names get ids[0], ids[1] and ids[2].
    val ids = containerDao.getNewContainerIds(containers.size)
    for (name in containers) {
      val container = Reading()
      container.setCode(ids[index++])
      container.setLabel(name)
      // The bill of lading id ties each container to its parent.
      container.billOfLadingId = id
      container.setOffline(true)
      newContainers.add(container)
    }

    // A failure here leaves a newly created bill of lading without containers; a message is shown
    // over the dialog, which stays open.
    if (!containerDao.upsertContainers(newContainers)) {
      CrashReporter.reportHandled(RuntimeException("Failed to create temp containers"))
      DialogUtils.showMessageDialog(context, R.string.warning_operation_fail_generic, true)
        .show()
      return false
    }
    return true
  }

  private fun validateBolName(name: String): ValidationResult {
    return if (name.isBlank()) {
      ValidationResult(false, getString(R.string.warning_bol_name_cannot_be_blank))
    } else {
      ValidationResult(true)
    }
  }

  private fun validateBolNameUnique(name: String): ValidationResult {
    // The NONE filter includes bills of any visibility, and the match is exact and case-sensitive
    // against the trimmed input.
    val existingNames = bolDao
      .getBolsSorted(BolStore.BolVisibilityFilter.NONE, BolStore.BolSortKey.BOL_ID)
      .map { it.name }

    return if (name in existingNames) {
      ValidationResult(false, getString(R.string.warning_bol_already_exists))
    } else {
      ValidationResult(true)
    }
  }

  private fun validateContainersNotInBol(
    bol: Toggle, containers: List<String>
  ): ValidationResult {
    val existingNames = containerDao
      .getContainersForBol(bol.id, ContainerStore.ContainerVisibilityFilter.NONE, ContainerStore.ContainerSortKey.CONTAINER_ID)
      .map { it.name }

    // The intersection is a set, so a name entered once and already stored is listed once:
    // entering A and B where B exists reports only B.
    val intersection = containers.intersect<String>(existingNames)
    return if (intersection.isEmpty()) {
      ValidationResult(true)
    } else {
      val names = intersection.joinToString()
      val message = requireContext().getString(
        R.string.warning_add_containers_container_already_exists,
        names
      )
      ValidationResult(false, message)
    }
  }

  private fun validateNoDuplicateContainerNames(containers: List<String>): ValidationResult {
    // Counts each distinct name: A, B, A gives {A=2, B=1}, so only A is reported.
    val frequencyMap = ContainerGrouping(containers).eachCount()
    val duplicateNames = frequencyMap.filterValues { it > 1 }.keys
    return if (duplicateNames.isEmpty()) {
      ValidationResult(true)
    } else {
      val names = duplicateNames.joinToString()
      val message = requireContext().getString(
        R.string.warning_add_containers_duplicate_container_name, names
      )
      ValidationResult(false, message)
    }
  }

  private fun validateContainersNotEmpty(containers: List<String>): ValidationResult {
    // The list is empty when every row was blank, because blank rows are dropped before this
    // check.
    return if (containers.isEmpty()) {
      ValidationResult(false, getString(R.string.warning_add_containers_no_containers))
    } else {
      ValidationResult(true)
    }
  }

  /**
   * The view's add button appends a new removable row and raises the keyboard.
   */
  override fun onAddClicked() {
    // Passing true gives the new row a remove button and moves focus into its text field.
    viewMvc.addContainerRow(true)
    ViewUtils.showSoftInput(requireDialog())
  }

  override fun onBolModeChanged(bolMode: AddContainersViewMvc.BolMode) {
    when (bolMode) {
      AddContainersViewMvc.BolMode.USE_OLD -> {
        viewMvc.setBolSelectorVisible(true)
        viewMvc.setBolNameVisible(false)
      }
      AddContainersViewMvc.BolMode.CREATE_NEW -> {
        viewMvc.setBolSelectorVisible(false)
        viewMvc.setBolNameVisible(true)
      }
      else -> CrashReporter.reportHandled(IllegalArgumentException("Invalid arg: $bolMode"))
    }
  }

  override fun onContainerRemoveClicked(index: Int) {
    viewMvc.removeContainerRow(index)
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val addContainersView = AddContainersView(LayoutInflater.from(context), null)
    // Only visible bills are offered, most recently measured first; with none, the mode is forced
    // to CREATE_NEW and the mode spinner is disabled.
    val bols = bolDao.getBolsSorted(BolStore.BolVisibilityFilter.IS_VISIBLE,
      BolStore.BolSortKey.MOST_RECENT_MEASUREMENT)

    if (bols.isNotEmpty()) {
      addContainersView.bolMode = AddContainersViewMvc.BolMode.USE_OLD
      addContainersView.setBolSelectorVisible(true)
      addContainersView.setBolNameVisible(false)
      addContainersView.setBols(bols)
    } else {
      addContainersView.bolMode = AddContainersViewMvc.BolMode.CREATE_NEW
      addContainersView.setBolModeEnabled(false)
      addContainersView.setBolSelectorVisible(false)
      addContainersView.setBolNameVisible(true)
    }

    // The listener and viewMvc must be set before building, because the builder takes
    // viewMvc.rootView.
    addContainersView.listener = this
    viewMvc = addContainersView

    val dialog = DialogUtils.DialogBuilder(context, viewMvc.rootView)
      .setNeutralButton(R.string.ok, false, SaveClickListener())
      .setNegativeButton(R.string.cancel, true, null)
      .setCancelable(false)
      .build()

    ViewUtils.fitDialogToContent(dialog, viewMvc.rootView)
    // Resizing for the keyboard keeps the container rows and buttons reachable while typing.
    dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    return dialog
  }

  private inner class SaveClickListener : DialogUtils.DialogCallback {
    override fun onAction(safeDialog: SafeDialog) {
      // Each check runs only while the result is still valid, so the first failure, in order blank
      // name, unique name, no containers, duplicates, already in bill, is the one shown.
      var result = ValidationResult(true)
      val mode = viewMvc.bolMode
      // bol and name are null outside their own mode; the non-null assertions further down run
      // only under the matching mode.
      val bol = if (mode == AddContainersViewMvc.BolMode.USE_OLD) viewMvc.selectedBol else null
      val name = if (mode == AddContainersViewMvc.BolMode.CREATE_NEW) {
        viewMvc.bolName.trim()
      } else {
        null
      }

      val containers = mutableListOf<String>()
      for (rawName in viewMvc.containerNames) {
        // Blank rows are dropped first, then the rest are trimmed, so duplicate checks compare
        // trimmed names: A and " A" count as the same name.
        if (!rawName.isBlank()) {
          containers.add(rawName)
        }
      }

      val containersClean = containers.map { it.trim() }

      if (result.valid && mode == AddContainersViewMvc.BolMode.CREATE_NEW) {
        result = validateBolName(name!!)
      }

      if (result.valid && mode == AddContainersViewMvc.BolMode.CREATE_NEW) {
        result = validateBolNameUnique(name!!)
      }

      if (result.valid) {
        result = validateContainersNotEmpty(containersClean)
      }

      if (result.valid) {
        result = validateNoDuplicateContainerNames(containersClean)
      }

      if (result.valid && mode == AddContainersViewMvc.BolMode.USE_OLD) {
        result = validateContainersNotInBol(bol!!, containersClean)
      }

      if (result.valid) {
        // A failed write has shown its message; the dialog stays open with what was entered.
        if (writeBolAndContainers(mode, bol, name, containersClean)) {
          dismiss()
          Toast.makeText(context, getString(R.string.add_containers_success), Toast.LENGTH_LONG).show()
        }
      } else {
        // Every validator here sets a message whenever it returns invalid, so the assertion holds.
        DialogUtils.showSimpleDialog(context, result.message!!, true).show()
      }
    }
  }

  // Groups container names by the name itself, used to count repeated names
  private class ContainerGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: String) = element
  }
}
