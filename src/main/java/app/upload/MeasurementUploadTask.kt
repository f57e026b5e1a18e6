/*
 * Uploads one stored measurement and records the outcome through the content provider. call loads
 * the measurement, stops if it is already uploaded or no auth token is stored, then sends its JSON
 * and image through buildRequest. handleResponse stores the returned server id and sets the
 * uploaded flag on 200 or 201, or records a 402 in preferences. A successful upload starts a
 * follow-up sync, while any other outcome after the token check increments upload_attempts. The
 * measurement field is set at the start of call and every helper reads it.
 */
package app.upload

import android.content.ContentValues
import android.content.Context
import app.content.AppComponentHolder
import app.database.EntryNotFoundException
import app.geometry.Measurement
import app.sync.HelloSyncTask
import app.sync.HttpRequests
import app.sync.HttpResponse
import app.util.ContainerPaths
import app.util.Logger
import app.util.SharedPrefs
import app.util.TrackingEvents
import ee.almemex.api.upload.UploadJson
import ee.almemex.db.MyContentProvider
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.Callable

class MeasurementUploadTask(
    private val context: Context,
    private val measurementId: Int
) : Callable<Boolean> {

    /**
     * Assigned by call before any helper runs; reading it earlier throws because it is lateinit.
     */
    private lateinit var measurement: Measurement

    override fun call(): Boolean {
        val measurementStore = AppComponentHolder.getComponent().measurementStore
        try {
            // A missing entry ends the task as false without counting an upload attempt.
            measurement = measurementStore.get(measurementId)
        } catch (ex: EntryNotFoundException) {
            ex.printStackTrace()
            return false
        }

        TrackingEvents.logUploadMeasurement(measurement.toString())

        // Already-uploaded measurements return false without contacting the server or counting an
        // attempt.
        if (measurement.uploaded == 1) {
            return false
        }

        val authToken = SharedPrefs.getPrefs(context).getString("auth_token", null)
        // A missing and an empty token both end the task as false, again without counting an
        // attempt.
        if (authToken == null || authToken == "") {
            Logger.logError("Auth token missing")
            return false
        }

        // A JSONException from building the body or parsing the response falls through to count a
        // failed attempt; other exceptions leave call.
        try {
            val requestData = buildRequest(authToken, UploadJson.buildMeasurementJson(context, measurement))
            if (handleResponse(requestData)) {
                runFollowUp()
                return true
            }
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }

        // Reached on a non-success response, any code other than 200 or 201, or a JSON error.
        recordUploadAttempt()
        return false
    }

    /**
     * Returns true only for a successful response with code 200 or 201; every other code,
     * including the 402 that is recorded, yields false.
     */
    private fun handleResponse(response: HttpResponse): Boolean {
        if (!response.isSuccess) return false

        when {
            response.matchesCode(HttpURLConnection.HTTP_OK, HttpURLConnection.HTTP_CREATED) -> {
                // The body must be a JSON object with an integer id, otherwise JSONException
                // propagates to call.
                val responseJson = JSONObject(response.body)
                val where = storeApiId(responseJson.getInt("id"))
                markUploaded(where)
                return true
            }
            response.matchesCode(402) -> markApiError()
        }

        return false
    }

    /**
     * Saves the server-assigned id on the measurement's row and returns the selection used, for
     * example "_id=42", so markUploaded targets the same row.
     */
    private fun storeApiId(id: Int): String {
        val values = ContentValues().apply {
            put("api_measurement_id", id)
        }
        val where = "_id=${measurement.id}"
        context.contentResolver.update(
            MyContentProvider.measurementUri, values, where, null
        )
        return where
    }

    private fun markUploaded(where: String) {
        val values = ContentValues().apply {
            put("uploaded", 1)
        }

        val dateMeasured = measurement.dateMeasured
        // The date narrows the update to the row whose measured date matches the loaded one; SQL
        // needs IS NULL because comparing with = never matches null.
        val dateSel = if (dateMeasured == null) {
            "date_measured IS NULL"
        } else {
            "date_measured=$dateMeasured"
        }

        context.contentResolver.update(
            MyContentProvider.measurementUri, values, "$where AND $dateSel", null
        )
    }

    private fun markApiError() {
        // Stores 402 under api_error; apply writes asynchronously.
        SharedPrefs.getPrefs(context).edit()
            .putInt("api_error", 402)
            .apply()
    }

    private fun runFollowUp() {
        // Runs on the calling thread before call returns true.
        HelloSyncTask(context).run()
    }

    private fun recordUploadAttempt() {
        // A null count counts as 0, so the first failure stores 1.
        val uploadAttempts = (measurement.uploadAttempts ?: 0) + 1
        val values = ContentValues().apply {
            put("upload_attempts", uploadAttempts)
        }

        // Same row and date match as markUploaded, for example "_id=7 AND date_measured IS NULL"
        // when no date is stored.
        val selection = "_id=${measurement.id} AND " +
                (if (measurement.dateMeasured == null) "date_measured IS NULL"
                else "date_measured=${measurement.dateMeasured}")
        context.contentResolver.update(MyContentProvider.measurementUri, values, selection, null)
    }

    private fun buildRequest(authToken: String, json: String): HttpResponse {
        // Null when the measurement has no server id yet; passed with the token to the upload
        // call.
        val apiIdString = measurement.apiMeasurementId?.toString()
        val imagePath = ContainerPaths.getMeasurementFilePath(context, measurement)
        val http = HttpRequests()
        val url = AppComponentHolder.getComponent().baseUrl
        // A measurement without an API id is created, otherwise the existing one is updated
        val method = if (measurement.apiMeasurementId == null) HttpRequests.HttpMethod.POST else HttpRequests.HttpMethod.PATCH
        return http.upload(
            context, url, "/container_measurements", method, json, imagePath,
            measurement.pictureName, apiIdString, authToken
        )
    }
}
