/*
 * Lists the stored measurements through MeasurementListAdapter and routes each adapter callback to
 * one shared PileActions. reload is the single path that reads the store, sorts and refreshes the
 * adapter. It runs on each onResume and through the delete callbacks. The delete button follows
 * the adapter's selection, and tapping a row opens PileViewActivity with the measurement as its
 * "measurement" extra.
 */
package ee.almemex

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.content.AppComponentHolder
import app.geometry.Measurement
import app.ui.BaseActivity
import ee.almeMexContainer.R
import measure.MeasureIntention
import measure.results.MeasurementListAdapter
import measure.results.PileActions

/**
 * The saved piles, newest first, measured or not. Opened from the main menu's results action.
 */
class ResultsActivity : BaseActivity(), MeasurementListAdapter.ResultsActionCallback {

    private lateinit var adapter: MeasurementListAdapter
    private lateinit var actions: PileActions
    private lateinit var deleteButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)
        actions = PileActions(this)
        adapter = MeasurementListAdapter(this)
        adapter.setListener(this)
        val list = findViewById<RecyclerView>(R.id.list_measurements)!!
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        deleteButton = findViewById(R.id.btn_delete_selected)!!
        // Deletes the items selected at click time. reload is handed over as the callback, so
        // PileActions decides when the list refreshes.
        deleteButton.setOnClickListener { actions.delete(adapter.selectedItems) { reload() } }
    }

    override fun onResume() {
        super.onResume()
        adapter.clearActivation()
        // The store has no observer, so the list is read again whenever the screen comes back.
        reload()
    }

    private fun reload() {
        val measurements = AppComponentHolder.getComponent().measurementStore().getMeasurementsFiltered(false)
        // A measured pile sorts by dateMeasured alone, others by dateTaken. For example, a pile
        // measured at 200 (taken at 100) ranks above an unmeasured one taken at 150. A pile with
        // neither date has a null key, which Kotlin orders below any value, so it comes last.
        adapter.setItems(measurements.sortedByDescending { it.dateMeasured ?: it.dateTaken })
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The Measurement PileActions may return is not used here. Android calls onResume after
        // onActivityResult, and onResume reloads the whole list.
        actions.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSelectionChanged(selectedMeasurements: List<Measurement>) {
        // Only a non-empty selection enables bulk delete.
        deleteButton.isEnabled = selectedMeasurements.isNotEmpty()
    }

    override fun onContainerClick(measurement: Measurement): Boolean {
        startActivity(Intent(this, PileViewActivity::class.java).putExtra("measurement", measurement))
        return true
    }

    override fun onMeasure(measurement: Measurement): Boolean {
        actions.measure(measurement, MeasureIntention.MEASURE_SAVED_IMAGE)
        return true
    }

    override fun onEdit(measurement: Measurement) {
        actions.editSettings(measurement)
    }

    override fun onDelete(measurement: Measurement) {
        actions.delete(listOf(measurement)) { reload() }
    }

    override fun onSend(engraved: Boolean, measurement: Measurement) {
        actions.send(measurement, engraved)
    }
}
