/*
 * Shows one saved pile and its actions. onCreate reads the Measurement from the "measurement"
 * extra and wires four buttons to PileActions. showPile then draws the rendered result or the
 * plain photo and chooses which buttons show. When a started action returns, onActivityResult
 * hands the result to PileActions. If that yields a Measurement, it replaces the held one and
 * showPile runs again, so the screen follows the newest state.
 */
package ee.almemex

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import app.geometry.Measurement
import app.ui.BaseActivity
import app.util.ContainerPaths
import app.util.FileUtils
import app.util.renderMeasurement
import ee.almeMexContainer.R
import measure.MeasureIntention
import measure.results.PileActions

/**
 * One saved pile: the picture with its results, or the bare picture while it is not measured.
 * Opened by MainMenu after a saved capture ("save_successful") and from the results list.
 */
class PileViewActivity : BaseActivity() {

    private lateinit var measurement: Measurement
    private lateinit var actions: PileActions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pile_view)
        measurement = intent.getSerializableExtra("measurement") as Measurement
        actions = PileActions(this)
        // A screen recreated after rotation has a saved state, so the toast appears only on first
        // creation.
        if (savedInstanceState == null && intent.getBooleanExtra("save_successful", false)) {
            Toast.makeText(this, R.string.results_saved, Toast.LENGTH_SHORT).show()
        }
        // The three measure buttons differ only in the MeasureIntention passed with the same
        // measurement.
        button(R.id.btn_measure).setOnClickListener { actions.measure(measurement, MeasureIntention.MEASURE_SAVED_IMAGE) }
        button(R.id.btn_measure_again).setOnClickListener { actions.measure(measurement, MeasureIntention.MEASURE_AGAIN_NEW) }
        button(R.id.btn_edit_logs).setOnClickListener { actions.measure(measurement, MeasureIntention.EDIT_EXISTING) }
        button(R.id.btn_edit_settings).setOnClickListener { actions.editSettings(measurement) }
        showPile()
    }

    /**
     * The !! throws at once if the layout lacks the id.
     */
    private fun button(id: Int) = findViewById<View>(id)!!

    private fun showPile() {
        val measured = measurement.isMeasured
        val image = findViewById<ImageView>(R.id.image_pile)!!
        if (measured) {
            image.setImageBitmap(renderMeasurement(this, measurement))
        } else {
            // An unmeasured pile has no results to render, so the stored photo is decoded from its
            // container path, with 2048 by 2048 passed as bounds.
            image.setImageBitmap(FileUtils.decodeSampledBitmapBounds(ContainerPaths.getMeasurementFilePath(this, measurement), 2048, 2048))
        }
        // As in the results list: an unmeasured pile can only be measured.
        button(R.id.btn_measure).visibility = if (measured) View.GONE else View.VISIBLE
        button(R.id.btn_measure_again).visibility = if (measured) View.VISIBLE else View.GONE
        button(R.id.btn_edit_logs).visibility = if (measured) View.VISIBLE else View.GONE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When PileActions returns no Measurement for this result, the held one and the screen are
        // left unchanged.
        val saved = actions.onActivityResult(requestCode, resultCode, data) ?: return
        measurement = saved
        showPile()
    }
}
