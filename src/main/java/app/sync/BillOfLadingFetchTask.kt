/*
 * Downloads the server's bills of lading and merges them into the local bill store. doInBackground
 * makes a GET request, parseBills turns the JSON array into Toggle objects, and syncBills compares
 * them with the store's bills keyed by id. A bill whose server name differs from the stored name
 * is paired for a folder move. Local bills missing from the server are flagged hidden. Both lists
 * come from the store as it was read before the write. The server list plus the hidden bills are
 * then upserted, and the folders move only if that upsert succeeds.
 */
package app.sync

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.util.Pair
import android.util.SparseArray
import app.content.AppComponentHolder
import app.geometry.TimedToggle
import app.geometry.Toggle
import app.util.CompareUtils
import app.util.ContainerPaths
import app.util.FileUtils
import com.bugsnag.android.Bugsnag
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class BillOfLadingFetchTask(private val context: Context) : AsyncTask<Unit, Unit, Unit>() {

    /**
     * Local bills not on the server, with a nonzero id, and neither hidden nor offline; offline
     * ones are still waiting to be uploaded and are left alone.
     */
    private fun findNewBills(list: List<Toggle>, bols: SparseArray<TimedToggle>): List<Toggle> {
        val bolList = ArrayList<Toggle>()

        // The SparseArray is walked by index with valueAt, so every stored bill is visited
        // whatever its key.
        for (i in 0 until bols.size()) {
            val dbBol = bols.valueAt(i)

            if (dbBol.id != 0) {
                if (!dbBol.isHidden && !dbBol.isOffline) {
                    // This searches the whole server list for each local bill, so the work grows
                    // with the local count times the server count.
                    val exists = list.any { it.id == dbBol.id }

                    if (!exists) {
                        bolList.add(dbBol)
                    }
                }
            }
        }

        return bolList
    }

    /**
     * Pairs each stored bill with the server bill of the same id when the names differ, with the
     * stored bill first. Server bills with no stored match are skipped, and changes in other
     * fields such as assortmentId are not counted. Example: stored id 7 named A and server id 7
     * named B give the pair (A, B).
     */
    private fun findChangedBills(list: List<Toggle>, bols: SparseArray<TimedToggle>): List<Pair<Toggle, Toggle>> {
        val bolList = ArrayList<Pair<Toggle, Toggle>>()

        for (bol in list) {
            val dbBol = bols[bol.id] ?: continue

            if (!CompareUtils.areEqual(bol.name, dbBol.name)) {
                bolList.add(Pair<Toggle, Toggle>(dbBol, bol))
            }
        }

        return bolList
    }

    /**
     * Any JSONException, for example one entry without a name, discards the whole list and returns
     * null, so doInBackground skips the sync entirely.
     */
    private fun parseBills(response: String): List<Toggle>? {
        val bolList = ArrayList<Toggle>()

        try {
            val bolArray = JSONArray(response)
            val count = bolArray.length()

            for (i in 0 until count) {
                val bolJSON = bolArray.getJSONObject(i)

                // Missing and JSON null are treated alike; either way assortmentId keeps the Toggle
                // default.
                val hasAssortmentId = bolJSON.has("assortment_id") && !bolJSON.isNull("assortment_id")

                val bol = Toggle().apply {
                    setCode(bolJSON.getInt("id"))
                    setLabel(bolJSON.getString("name"))

                    if (hasAssortmentId) {
                        assortmentId = bolJSON.getInt("assortment_id")
                    }

                    // Server bills start shown; only local-only bills get hidden in syncBills.
                    isHidden = false
                }

                bolList.add(bol)
            }
        } catch (e: JSONException) {
            e.printStackTrace()

            Bugsnag.notify(e)

            return null
        }

        return bolList
    }

    /**
     * Moves the bill folder contents and the thumbnail folder contents from the stored bill's
     * location (pair.first) to the server bill's location (pair.second).
     */
    private fun applyBillChanges(list: List<Pair<Toggle, Toggle>>) {
        for (pair in list) {
            FileUtils.moveDirectoryContents(ContainerPaths.getBolDir(context, pair.first), ContainerPaths.getBolDir(context, pair.second))
            FileUtils.moveDirectoryContents(ContainerPaths.getThumbnailDir(context, pair.first), ContainerPaths.getThumbnailDir(context, pair.second))
        }
    }

    private fun syncBills(list: List<Toggle>) {
        val billOfLadingRepository = AppComponentHolder.getComponent().billOfLadingStore()

        val localBills = billOfLadingRepository.bolsById

        // Both lists are derived from localBills before anything is written, so they describe the
        // store as it was before this sync.
        val changedBols = findChangedBills(list, localBills)
        val newBills = findNewBills(list, localBills)

        // Mark new bill Of ladings hidden
        for (bol in newBills) {
            bol.isHidden = true
        }

        // Local-only bills are written back with the server list so they stay in the store, now
        // flagged hidden.
        if (billOfLadingRepository.upsertBols(list + newBills)) {
            // Files move only after upsertBols returns true, so a failed store write leaves every
            // folder in place.
            applyBillChanges(changedBols)
        }
    }

    @SuppressLint("UseSparseArrays")
    override fun doInBackground(vararg args: Unit) {
        val apiRoot = AppComponentHolder.getComponent().containerApiUrl

        val response = HttpRequests().request(context, apiRoot, "/bill_of_ladings", HttpRequests.HttpMethod.GET, HttpRequests.NetworkMode.SYNC, "", true)

        // A failed request or any status other than 200 leaves the store unchanged.
        if (response.isSuccess && response.code == 200) {
            val bols = parseBills(response.body)
            if (bols != null) {
                syncBills(bols)
            }
        }
    }

}
