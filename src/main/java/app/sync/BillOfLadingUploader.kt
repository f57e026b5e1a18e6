/*
 * Sends bills of lading created offline to the server and reconciles the local copies with the
 * reply. run gathers the offline bills and posts a JSON body with a "bill_of_ladings" array of
 * names. It then joins the reply's created and existing arrays into one list.
 * reconcileBillsOfLading matches each sent bill to a reply bill by name, then stages three kinds
 * of change in one ContentBatch: saves under the old local id, deletions of local duplicates, and
 * containers re-pointed to the server id. Nothing is written until batch.apply at the end.
 */
package app.sync

import android.content.Context
import app.content.AppComponentHolder
import app.database.ContentBatch
import app.geometry.TimedReading
import app.geometry.TimedToggle
import app.geometry.Toggle
import app.util.CrashReporter
import ee.almemex.db.BolStore
import ee.almemex.db.ContainerStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Posts offline bills, then swaps each local id for the server's id and repoints the
 * bill's containers.
 */
internal class BillOfLadingUploader(private val context: Context) : Runnable {

    private val billOfLadingRepository: BolStore
    private val containerRepository: ContainerStore

    /**
     * Both stores are resolved once, when the uploader is constructed, and every later call in run
     * reuses those instances.
     */
    init {
        val component = AppComponentHolder.getComponent()
        billOfLadingRepository = component.billOfLadingStore()
        containerRepository = component.containerStore()
    }

    /**
     * Only the name of each bill is sent. A JSONException is reported and yields null, and run
     * then returns without making a request.
     */
    private fun buildRequestBody(billList: List<TimedToggle>): String? {
        try {
            val bolArray = JSONArray()

            for (bill in billList) {
                val billJSON = JSONObject().apply {
                    put("name", bill.name)
                }

                bolArray.put(billJSON)
            }

            val root = JSONObject().put("bill_of_ladings", bolArray)

            return root.toString()
        } catch (e: JSONException) {
            CrashReporter.reportHandled(e)
        }

        return null
    }

    private fun parseBillOfLading(billJSON: JSONObject): Toggle {
        val bol = Toggle()

        bol.setCode(billJSON.getInt("id"))

        bol.setLabel(billJSON.getString("name"))

        return bol
    }

    /**
     * Created bills come first, then existing ones, in one list. A missing
     * "created_bill_of_ladings" or "existing_bill_of_ladings" array, or a malformed entry, makes
     * the whole result null.
     */
    private fun parseResponse(response: String): List<Toggle>? {
        val bolList = ArrayList<Toggle>()

        try {
            val rootJSON = JSONObject(response)

            val createdJSON = rootJSON.getJSONArray("created_bill_of_ladings")
            val createdCount = createdJSON.length()

            for (i in 0 until createdCount) {
                val bol = parseBillOfLading(createdJSON.getJSONObject(i))
                bolList.add(bol)
            }

            val existingJSON = rootJSON.getJSONArray("existing_bill_of_ladings")
            val existingCount = existingJSON.length()

            for (i in 0 until existingCount) {
                val bol = parseBillOfLading(existingJSON.getJSONObject(i))
                bolList.add(bol)
            }
        } catch (e: JSONException) {
            CrashReporter.reportHandled(e)

            return null
        }

        return bolList
    }

    private fun reconcileBillsOfLading(sentBills: List<TimedToggle>, createdBills: List<Toggle>) {
        // A count mismatch is reported and nothing is changed, so the bills stay offline and are
        // sent again next run.
        if (sentBills.size != createdBills.size) {
            CrashReporter.reportHandled(RuntimeException("Number of bill of ladings does not match"))
            return
        }

        val localBills = LinkedHashMap<Int, Toggle>()
        val deleteBillIds = ArrayList<Int>()

        val containers = LinkedHashMap<Int, TimedReading>()

        for (sentBill in sentBills) {
            // Matching uses exact name equality and takes the first hit. If two sent bills share a
            // name, both resolve to the same server bill, and the earlier count check still
            // passes.
            val createdBill = createdBills.firstOrNull { it.name == sentBill.name }

            if (createdBill == null) {
                CrashReporter.reportHandled(IllegalArgumentException("Matching bill of lading not found. Name: " + sentBill.name))
                continue
            }

            // If the server id is not stored yet, the created bill is saved under the old local id
            // key with offline cleared; otherwise the local duplicate is removed.
            if (billOfLadingRepository.findBol(createdBill.id) == null) {
                localBills[sentBill.id] = createdBill.apply { setOffline(false) }
            } else {
                deleteBillIds.add(sentBill.id)
            }

            // Containers are looked up under the old local id with no visibility filter, so hidden
            // containers are re-pointed too.
            val containerList = containerRepository.getContainersForBol(sentBill.id,
                ContainerStore.ContainerVisibilityFilter.NONE,
                ContainerStore.ContainerSortKey.CONTAINER_ID)

            for (container in containerList) {
                val containerId = container.id
                // Each container is moved to the server bill id.
                container.setBillOfLadingId(createdBill.id)
                containers[containerId] = container
            }
        }

        // All saves, deletions and container updates share this batch, so nothing reaches storage
        // until apply runs.
        val batch = ContentBatch(context)

        billOfLadingRepository.saveBols(batch, localBills)
        billOfLadingRepository.deleteBols(batch, deleteBillIds)

        containerRepository.saveContainers(batch, containers)

        batch.apply()
    }

    override fun run() {
        val billList = ArrayList<TimedToggle>()

        // Only bills flagged offline are sent. Bills already synced are never re-posted.
        for (bol in billOfLadingRepository.getAllBols()) {
            if (bol.isOffline) {
                billList.add(bol)
            }
        }

        // Nothing offline means nothing to send and no request is made.
        if (billList.isEmpty()) {
            return
        }

        val apiRoot = AppComponentHolder.getComponent().containerApiUrl

        // A body that failed to build ends the run before any network call.
        val body = buildRequestBody(billList) ?: return

        val response = HttpRequests().request(context, apiRoot, "/bill_of_ladings", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.SYNC, body, true)

        // A failed request or any status other than 200 leaves every offline bill as it was, so
        // the next run sends them again.
        if (response.isSuccess && response.code == 200) {
            val createdBills = parseResponse(response.body) ?: return

            reconcileBillsOfLading(billList, createdBills)
        }
    }

}
