/*
 * Downloads the server's container list and merges it into the local container store.
 * doInBackground makes a GET request, and parseContainers builds Reading objects with optional
 * width and height. syncContainers reads every stored container, with no visibility filter, and
 * finds two groups: server containers whose name or bill id changed, and visible, non-offline
 * local containers missing from the server, which it flags hidden. It upserts the server list plus
 * those hidden ones. Only on success does it delete files of the hidden containers and then move
 * files for the changed ones.
 */
package app.sync

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import app.content.AppComponentHolder
import app.geometry.Reading
import app.geometry.TimedReading
import app.util.ContainerPaths
import app.util.FileUtils
import com.bugsnag.android.Bugsnag
import ee.almemex.db.ContainerStore
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class ContainerFetchTask(private val context: Context) : AsyncTask<Unit, Unit, Unit>() {

    // Find containers that are stored locally, but are not on the server anymore
    private fun findLocalOnly(containers: List<TimedReading>, serverContainers: List<Reading>): List<TimedReading> {
        val localOnly = ArrayList<TimedReading>()
        // Hidden containers are removed first, so a container already hidden by an earlier sync is
        // not collected again.
        val visibleContainers = ArrayList<TimedReading>()

        for (container in containers) {
            if (!container.isHidden) {
                visibleContainers.add(container)
            }
        }

        for (container in visibleContainers) {
            if (container.isOffline) {
                continue
            }

            // This is a linear search of the server list for each visible container.
            val exists = serverContainers.any {it.id == container.id }

            if (!exists) {
                localOnly.add(container)
            }
        }

        return localOnly
    }

    // Find changed container names or bill of lading ids
    private fun findChanged(serverContainers: List<Reading>, localContainers: Map<Int, TimedReading>): List<Reading> {
        val changedContainers = ArrayList<Reading>()

        for (container in serverContainers) {
            // Server containers absent from the local map are skipped here. They reach the store
            // only through the upsert in syncContainers.
            val localContainer = localContainers[container.id] ?: continue

            // Moving a container to another bill counts as a change.
            if (localContainer.name != container.name ||
                localContainer.billOfLadingId != container.billOfLadingId) {

                changedContainers.add(container)
            }
        }

        return changedContainers
    }

    private fun parseContainers(response: String): List<Reading>? {
        val containerList = ArrayList<Reading>()

        try {
            val containerArray = JSONArray(response)

            val count = containerArray.length()

            for (i in 0 until count) {
                val containerJSON = containerArray.getJSONObject(i)

                // Optional values
                val hasWidth = containerJSON.has("width") && !containerJSON.isNull("width")
                val hasHeight = containerJSON.has("height") && !containerJSON.isNull("height")

                val container = Reading().apply {
                    setCode(containerJSON.getInt("id"))
                    setLabel(containerJSON.getString("name"))
                    billOfLadingId = containerJSON.getInt("bill_of_lading_id")

                    if (hasWidth) {
                        // The server value is divided by 100 before it is stored. For example, a
                        // width of 250 is stored as 2.5.
                        this.width = containerJSON.getDouble("width") / 100.0;
                    }

                    if (hasHeight) {
                        this.height = containerJSON.getDouble("height") / 100.0;
                    }

                    setOfflineFlag(0)
                }

                containerList.add(container)
            }
        } catch (e: JSONException) {
            e.printStackTrace()

            Bugsnag.notify(e)

            // One malformed entry discards the whole list, and doInBackground then skips the sync.
            return null
        }

        return containerList
    }

    /**
     * For each changed container, moves the contents at the stored container's image path and at
     * its folder path to the paths computed for the server container. Entries with no local match
     * are skipped.
     */
    private fun applyContainerChanges(containerList: List<Reading>, localContainers: Map<Int, TimedReading>) {
        for (container in containerList) {
            val localContainer = localContainers[container.id] ?: continue

            // Rename to target container, where old name comes first
            val sourceImagePath = ContainerPaths.getContainerPath(context, localContainer)
            val targetImagePath = ContainerPaths.getContainerPath(context, container)

            FileUtils.moveDirectoryContents(sourceImagePath, targetImagePath)

            val sourceThumbnailPath = ContainerPaths.getContainerDir(context, localContainer)
            val targetThumbnailPath = ContainerPaths.getContainerDir(context, container)

            FileUtils.moveDirectoryContents(sourceThumbnailPath, targetThumbnailPath)
        }
    }

    private fun syncContainers(serverContainers: List<Reading>) {
        val containerRepository = AppComponentHolder.getComponent().containerStore()

        // Fetch existing containers from database
        val containers = containerRepository.getContainersSorted(ContainerStore.ContainerVisibilityFilter.NONE, ContainerStore.ContainerSortKey.CONTAINER_ID)
        // The map holds every stored container, hidden ones included, so findChanged and
        // applyContainerChanges can see all of them.
        val localContainers = containers.associateBy({ it.id }, { it })

        val changedContainers = findChanged(serverContainers, localContainers)
        // Both results come from the store state read above, before setHidden and the upsert
        // change anything.
        val localOnly = findLocalOnly(containers, serverContainers)

        // Mark local only
        localOnly.forEach { it.setHidden(true) }

        // Combine changes
        if (containerRepository.upsertContainers(serverContainers + localOnly)) {

            // Files change only when upsertContainers returns true. Deletion runs before the moves
            // of changed containers.
            deleteContainerFiles(localOnly)
            applyContainerChanges(changedContainers, localContainers)
        }
    }

    /**
     * File.delete returns false instead of throwing, and it removes a folder only when that folder
     * is empty.
     */
    private fun deleteContainerFiles(containers: List<TimedReading>) {
        for (container in containers) {
            // Entries without measurements are skipped and keep their files.
            if (!container.hasMeasurements()) {
                continue
            }

            val imagePath = ContainerPaths.getContainerPath(context, container)
            val thumbnailPath = ContainerPaths.getContainerDir(context, container)

            val image = File(imagePath)
            val thumbnail = File(thumbnailPath)

            if (image.exists()) {
                image.delete()
            }

            if (thumbnail.exists()) {
                thumbnail.delete()
            }
        }
    }

    @SuppressLint("UseSparseArrays")
    override fun doInBackground(vararg args: Unit) {
        val apiRoot = AppComponentHolder.getComponent().containerApiUrl

        val response = HttpRequests().request(context, apiRoot, "/containers", HttpRequests.HttpMethod.GET, HttpRequests.NetworkMode.SYNC, "", true)

        // A failed request or any status other than 200 leaves the store and the files unchanged.
        if (response.isSuccess && response.code == 200) {
            val containers = parseContainers(response.body)

            if (containers != null) {
                syncContainers(containers)
            }
        }
    }

}
