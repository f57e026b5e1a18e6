/*
 * Uploads containers created offline and re-keys the local records and their measurements to the
 * ids the server returns. run collects offline containers and drops any whose bill of lading is
 * still offline. It posts the names and bill ids, then joins the reply's created and existing
 * arrays. reconcileContainers matches sent containers to reply containers by name. It stages
 * container saves under the old local id, deletions of duplicates, and measurements moved to the
 * server id in one ContentBatch, applied at the end.
 */
package app.sync

import android.content.Context
import app.content.AppComponentHolder
import app.database.ContentBatch
import app.database.MeasurementStore
import app.geometry.Measurement
import app.geometry.Reading
import app.geometry.TimedReading
import app.util.CrashReporter
import ee.almemex.db.BolStore
import ee.almemex.db.ContainerStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class ContainerUploader(private val context: Context) : Runnable {

    private val billOfLadingRepository: BolStore
    private val containerRepository: ContainerStore
    private val measurementRepository: MeasurementStore

    init {
        val component = AppComponentHolder.getComponent()
        billOfLadingRepository = component.billOfLadingStore()
        containerRepository = component.containerStore()
        measurementRepository = component.measurementStore()
    }

    /**
     * A JSONException is reported and yields null, and run then returns without sending anything.
     */
    private fun buildRequestBody(containerList: List<TimedReading>): String? {
        try {
            val containerArray = JSONArray()

            for (container in containerList) {
                val containerJSON = JSONObject().apply {
                    put("name", container.name)
                    // The bill must already carry its server id; run() skips containers whose bill
                    // is still offline.
                    put("bol_id", container.billOfLadingId)
                }

                containerArray.put(containerJSON)
            }

            val root = JSONObject().put("containers", containerArray)

            return root.toString()
        } catch (e: JSONException) {
            CrashReporter.reportHandled(e)
        }

        return null
    }

    /**
     * The name is trimmed here, and reconcileContainers compares this trimmed name exactly with
     * the sent container's name.
     */
    private fun parseContainer(containerObj: JSONObject): Reading {
        return Reading().apply {
            setCode(containerObj.getInt("id"))
            setLabel(containerObj.getString("name").trim())
            billOfLadingId = containerObj.getInt("bill_of_lading_id")
        }
    }

    /**
     * Created containers come first, then existing ones. A missing array or a malformed entry
     * makes the whole result null.
     */
    private fun parseResponse(response: String): List<Reading>? {
        val containerList = ArrayList<Reading>()

        try {
            val rootJSON = JSONObject(response)

            val createdJSON = rootJSON.getJSONArray("created_containers")
            val createdCount = createdJSON.length()

            for (i in 0 until createdCount) {
                val container = parseContainer(createdJSON.getJSONObject(i))
                containerList.add(container)
            }

            val existingJSON = rootJSON.getJSONArray("existing_containers")
            val existingCount = existingJSON.length()

            for (i in 0 until existingCount) {
                val container = parseContainer(existingJSON.getJSONObject(i))
                containerList.add(container)
            }
        } catch (e: JSONException) {
            CrashReporter.reportHandled(e)

            return null
        }

        return containerList
    }

    /**
     * Only the total count is checked. For example, 3 sent containers against 2 created plus 1
     * existing pass. On a mismatch nothing is written, so the containers stay offline for the next
     * run.
     */
    private fun reconcileContainers(sentContainers: List<Reading>, createdContainers: List<Reading>) {
        if (sentContainers.size != createdContainers.size) {
            CrashReporter.reportHandled(RuntimeException("Number of containers does not match"))
            return
        }

        val localContainers = LinkedHashMap<Int, Reading>()

        val deleteContainerIds = ArrayList<Int>()

        val measurements = LinkedHashMap<Int, Measurement>()

        for (sentContainer in sentContainers) {
            // The first reply container with the same name wins, so duplicate names map to one
            // server container.
            val createdContainer = createdContainers.firstOrNull { it.name == sentContainer.name }

            if (createdContainer == null) {
                CrashReporter.reportHandled(IllegalArgumentException("Matching container not found. Name: " + sentContainer.name))
                continue
            }

            // If the server id is not stored yet, the server container is saved under the old
            // local id key with offline cleared. Otherwise the local duplicate is deleted.
            if (containerRepository.findContainer(createdContainer.id) == null) {
                localContainers[sentContainer.id] = createdContainer.apply { setOffline(false) }
            } else {
                deleteContainerIds.add(sentContainer.id)
            }

            // Measurements are found by the old local id and moved to the server id, keyed by
            // their own id.
            val measurementList = measurementRepository.getMeasurementsForContainer(sentContainer.id)

            for (measurement in measurementList) {
                val measurementId = measurement.id
                measurement.setContainerId(createdContainer.id)
                measurements[measurementId] = measurement
            }
        }

        // All container saves, deletions and measurement updates land together when apply runs.
        val batch = ContentBatch(context)

        containerRepository.saveContainers(batch, localContainers)
        containerRepository.deleteContainers(batch, deleteContainerIds)

        measurementRepository.updateMeasurements(batch, measurements)

        batch.apply()
    }

    override fun run() {
        val containerList = ArrayList<TimedReading>()

        for (container in containerRepository.getAllContainers()) {
            if (container.isOffline) {
                containerList.add(container)
            }
        }

        // Leave out containers whose bill of lading still waits for upload
        val filteredList = containerList.filter {
            // get is expected to return a bill for every container's billOfLadingId; a null result here
            // would throw.
            val bol = billOfLadingRepository.get(it.billOfLadingId)
            !bol.isOffline
        }
        // If no container is ready, because none is offline or every bill is still offline, no
        // request is made.
        if (filteredList.isEmpty()) {
            return
        }

        val apiRoot = AppComponentHolder.getComponent().containerApiUrl

        val body = buildRequestBody(filteredList) ?: return

        val response = HttpRequests().request(context, apiRoot, "/containers", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.SYNC, body, true)

        // A failed request or any status other than 200 leaves every container offline for a later
        // run.
        if (response.isSuccess && response.code == 200) {
            val createdContainers = parseResponse(response.body) ?: return

            reconcileContainers(filteredList, createdContainers)
        }
    }

}
