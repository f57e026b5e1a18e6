package app.sync

import android.content.Context
import app.content.BaseComponentHolder
import app.util.DeviceUtils
import app.util.ServerSetting
import ee.almemex.server.StandInServer
import org.json.JSONObject

/**
 * The server stand-in for one test: on a free port, the app pointed at it, and a company account
 * with this device registered through its API, the token stored as registration stores it.
 */
class StandIn(private val context: Context) {
    /**
     * Port 0 lets the system pick a free port; server.url carries the one chosen.
     */
    val server: StandInServer = StandInServer.start(0)
    /**
     * Kept so stop() can put back whatever the test JVM had set before.
     */
    private val savedSetting = System.getProperty(ServerSetting.PROPERTY)

    init {
        System.setProperty(ServerSetting.PROPERTY, server.url)
    }

    fun register(company: String = "Co") {
        val http = HttpRequests()
        val api = BaseComponentHolder.getComponent().apiHost
        val user = """{"registration":{"name":"$company","contact_person":"Ann","admin_email":"${company.lowercase()}@b.c","admin_password":"Pass-word1"}}"""
        // The signup key in this reply is what the device registration below has to present.
        val key = JSONObject(http.request(context, api, "/register/user", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.GENERIC, user, false).body).getString("key")
        val device = """{"device_id":"${DeviceUtils.getDeviceId(context)}","signup_key":"$key"}"""
        val reply = JSONObject(http.request(context, api, "/register", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.GENERIC, device, false).body)
        // The device token goes through the same store that the app's own registration uses.
        BaseComponentHolder.getComponent().registrationStore.completeRegistration(context, reply.getJSONObject("device").getString("token"),
            "a@b.c", "Ann", reply.getString("organization_name"), false, null)
    }

    fun stop() {
        server.stop()
        System.setProperty(ServerSetting.PROPERTY, savedSetting)
    }
}
