/*
 * Exercises HttpRequests end to end against a StandInServer. The server is started on a free port
 * before each test, with the ServerSetting system property pointed at its URL and restored
 * afterwards. register() drives the two-step signup: the /register/user reply yields a key, and
 * /register trades that key and a device id for a token. The token goes into account preferences,
 * where later requests made with a true last flag pick it up. The tests cover token-bearing JSON
 * requests, multipart uploads with and without a photo, error codes, a stopped server, and the
 * Wi-Fi-only setting that holds back SYNC-mode traffic on mobile data.
 */
package app.sync

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import app.content.AppComponentHolder
import app.content.BaseComponentHolder
import app.sync.HttpRequests.HttpMethod
import app.sync.HttpRequests.NetworkMode
import app.util.ServerSetting
import app.util.SharedPrefs
import ee.almemex.server.StandInServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HttpRequestsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val http = HttpRequests()
    private lateinit var server: StandInServer
    private lateinit var savedSetting: String

    /**
     * These are getters, so each use asks the component for the host after startServer has set the
     * system property.
     */
    private val api get() = BaseComponentHolder.getComponent().apiHost
    private val containerApi get() = AppComponentHolder.getComponent().containerApiUrl

    @Before
    fun startServer() {
        // Port 0 lets the server take any free port, whose address is then known only through
        // server.url.
        server = StandInServer.start(0)
        // The previous value is kept so that stopServer can put it back once the test ends.
        savedSetting = System.getProperty(ServerSetting.PROPERTY)
        System.setProperty(ServerSetting.PROPERTY, server.url)
    }

    @After
    fun stopServer() {
        server.stop()
        System.setProperty(ServerSetting.PROPERTY, savedSetting)
    }

    /** A company account made through the API, a device registered to it; its token stored as the app stores it. */
    private fun register(): String {
        val registration = """{"registration":{"name":"Co","contact_person":"Ann","admin_email":"a@b.c","admin_password":"Pass-word1"}}"""
        // Registration calls pass false as the last argument and GENERIC mode, while the account
        // calls later pass true, once a token is stored.
        val key = JSONObject(http.request(app, api, "/register/user", HttpMethod.POST, NetworkMode.GENERIC, registration, false).body).getString("key")
        val reply = http.request(app, api, "/register", HttpMethod.POST, NetworkMode.GENERIC, """{"device_id":"d_CONT","signup_key":"$key"}""", false)
        val token = JSONObject(reply.body).getJSONObject("device").getString("token")
        // commit() makes the token readable from preferences before the next request goes out.
        SharedPrefs.getAccountPrefs(app).edit().putString("auth_token", token).commit()
        return token
    }

    @Test
    fun jsonRequestsCarryTheStoredToken() {
        // The API host must sit under the server URL with the /api/v2 prefix, which shows the
        // system property reached the component.
        assertTrue(api.startsWith(server.url + "/api/v2"))
        register()

        val hello = http.request(app, api, "/hello", HttpMethod.GET, NetworkMode.SYNC, null, true)
        assertEquals(200, hello.code)
        assertEquals("add_containers_in_app", JSONObject(hello.body).getJSONArray("features").getString(0))

        val bols = http.request(app, containerApi, "/bill_of_ladings", HttpMethod.POST, NetworkMode.SYNC, """{"bill_of_ladings":[{"name":"B1"}]}""", true)
        assertEquals("B1", JSONObject(bols.body).getJSONArray("created_bill_of_ladings").getJSONObject(0).getString("name"))
        // The listing has one entry, the bill posted just above, because each test starts its own
        // server.
        val listed = http.request(app, containerApi, "/bill_of_ladings", HttpMethod.GET, NetworkMode.SYNC, "", true)
        assertEquals(1, JSONArray(listed.body).length())

        // An explicit token takes the place of the stored one.
        val other = http.requestWithToken(app, api, "/device_info", HttpMethod.GET, NetworkMode.SYNC, null, true, "unknown")
        // A 401 reply still counts as isSuccess, so success here means a reply arrived and the
        // status is read through matchesCode. The stopped-server case below shows the opposite.
        assertTrue(other.isSuccess)
        assertTrue(other.matchesCode(401))
    }

    @Test
    fun uploadSendsTheFieldsAndThePhoto() {
        val token = register()
        val photo = File(app.cacheDir, "m1.jpg").apply { writeBytes(byteArrayOf(-1, -40, 1, 2, 3, 13, 10, 45, 45)) }
        // The JSON null for comment arrives as an empty string field, and the number arrives as
        // its text, as the map check below shows.
        val json = """{"uuid":"u-1","volume":1.25,"comment":null}"""

        // After the JSON come the photo path, the picture name, a null id for a POST, and the
        // token passed explicitly.
        val created = http.upload(app, api, "/container_measurements", HttpMethod.POST, json, photo.path, "pic1", null, token)
        assertTrue(created.matchesCode(201))
        val id = JSONObject(created.body).getInt("id")
        val stored = server.getMeasurement(id)
        assertEquals(mapOf("uuid" to "u-1", "volume" to "1.25", "comment" to ""), stored.fields)
        // The stored photo is compared byte for byte with the file, so any change to the bytes in
        // transfer fails here.
        assertArrayEquals(photo.readBytes(), stored.photo)
        // The server records the photo under the given picture name with a .jpeg extension, not
        // the file's own name.
        assertEquals("pic1.jpeg", stored.photoName)

        // A PATCH goes to the measurement's id and sends the fields without the photo.
        val patched = http.upload(app, containerApi, "/container_measurements", HttpMethod.PATCH, """{"comment":"late"}""", photo.path, "pic1", id.toString(), token)
        assertEquals(200, patched.code)
        assertEquals("late", server.getMeasurement(id).fields["comment"])
        assertArrayEquals(photo.readBytes(), server.getMeasurement(id).photo)

        // Without the photo file the form goes alone.
        val noPhoto = http.upload(app, api, "/container_measurements", HttpMethod.POST, json, File(app.cacheDir, "gone.jpg").path, "pic2", null, token)
        assertNull(server.getMeasurement(JSONObject(noPhoto.body).getInt("id")).photo)
    }

    @Test
    fun errorCodesAndNoReply() {
        // An unknown signup key is refused with 404.
        val unknown = http.request(app, api, "/register", HttpMethod.POST, NetworkMode.GENERIC, """{"device_id":"d_CONT","signup_key":"nope"}""", false)
        assertTrue(unknown.matchesCode(404))

        register()
        // After markUnpaid, the server answers this account's requests with 402.
        server.markUnpaid("Co")
        val unpaid = http.request(app, api, "/hello", HttpMethod.GET, NetworkMode.SYNC, null, true)
        assertTrue(unpaid.matchesCode(402))

        // With the server stopped, no reply arrives. isSuccess is false and matchesCode(0) is also
        // false, so a missing reply is not reported as code 0.
        server.stop()
        val none = http.request(app, api, "/hello", HttpMethod.GET, NetworkMode.SYNC, null, true)
        assertFalse(none.isSuccess)
        assertFalse(none.matchesCode(0))
    }

    @Test
    fun wifiOnlySettingHoldsBackSyncAndUploadOnMobileData() {
        register()
        // sync_wifi_only is written to the default preferences, not the account ones.
        SharedPrefs.getDefaultPrefs(app).edit().putBoolean("sync_wifi_only", true).commit()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))

        val body = """{"bill_of_ladings":[{"name":"B1"}]}"""
        assertFalse(http.request(app, containerApi, "/bill_of_ladings", HttpMethod.POST, NetworkMode.SYNC, body, true).isSuccess)
        // An upload with an empty photo path and no token is also held back on mobile data.
        assertFalse(http.upload(app, api, "/container_measurements", HttpMethod.POST, "{}", "", "p", null, null).isSuccess)
        // Registration-type requests go on any network; nothing was stored by the held-back ones.
        assertEquals("[]", http.request(app, containerApi, "/bill_of_ladings", HttpMethod.GET, NetworkMode.GENERIC, "", true).body)

        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Once the active network is Wi-Fi, the same SYNC POST gets through with 200.
        assertEquals(200, http.request(app, containerApi, "/bill_of_ladings", HttpMethod.POST, NetworkMode.SYNC, body, true).code)
    }
}
