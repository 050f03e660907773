/*
 * Runs HelixRepository three times against one MockWebServer. Every run shares a single
 * Room-backed LocalStorage held in memory, so each run can see what the earlier ones saved. The
 * first run gets the config and requirements from the server, the second gets only 503 responses,
 * and the third follows an emptied stored file. Each phase checks the requirementsSource the
 * repository reports and a marker event key that shows where the data came from.
 */
package com.torlelor.asset.quantum.repository

import androidx.room.Room
import com.torlelor.asset.quantum.constants.RequirementsSource
import com.torlelor.asset.quantum.core.services.ServiceController
import com.torlelor.asset.quantum.os.db.BulksDB
import com.torlelor.asset.quantum.os.imp.LocalStorage
import io.reactivex.subjects.PublishSubject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.app.Application
import org.robolectric.RuntimeEnvironment

/** Requirements from the CDN, then the stored copy when the CDN fails, else the embedded asset. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, instrumentedPackages = ["com.torlelor.asset.quantum.sandbox"]) // a sandbox of its own: Quantum starts once per class loader
class HelixRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storage = LocalStorage(context, Room.inMemoryDatabaseBuilder(context, BulksDB::class.java).build())
    /**
     * The bundled asset text is reused as the CDN body with one event key renamed, so results that
     * came through the server can be told apart.
     */
    private val asset = context.assets.open("RegionalSportsNetwork_1.214.json").bufferedReader().readText()
    private val errors = PublishSubject.create<Map<String, Any?>>()

    /**
     * A new repository is built for each phase, so no in-memory state carries over between phases
     * and only the storage is shared.
     */
    private fun repository(server: MockWebServer, version: String) = HelixRepository(
        ServiceController.createCdnService(server.url("/").toString()), storage, "1.214", version, errors, "RegionalSportsNetwork", "Android")

    @Test
    fun requirementsComeFromCdnThenStoredCopyThenAsset() {
        val cdnUp = object : Dispatcher() {
            // Paths are built from the app name and platform passed to repository and the version
            // "2.0". Any other path returns 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/RegionalSportsNetwork/Android/cfg_2.0.json" -> MockResponse().setBody("""{"config":{"configCheckHeartbeatSeconds":60},"specsHash":"h2"}""")
                "/RegionalSportsNetwork/Android/2.0.json" -> MockResponse().setBody(asset.replace("generic_error_video", "generic_error_cdn"))
                else -> MockResponse().setResponseCode(404)
            }
        }
        val server = MockWebServer().apply { setDispatcher(cdnUp); start() }
        val remote = repository(server, "2.0").getSpecs().blockingGet()
        assertEquals(RequirementsSource.REMOTE, remote.requirements.requirementsSource)
        // generic_error_cdn exists only in the server's copy of the asset, so finding it proves
        // the requirements were fetched remotely.
        assertEquals("error", remote.requirements.eventCases["generic_error_cdn"]?.eventType)
        assertEquals(60L, remote.config.configCheckHeartbeatSeconds())

        server.setDispatcher(object : Dispatcher() { override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503) })
        // Every request now fails with 503, so the repository has to fall back to what the first
        // run stored.
        val stored = repository(server, "2.0").getSpecs().blockingGet()
        assertEquals(RequirementsSource.LOCAL, stored.requirements.requirementsSource)
        assertEquals("2.0", stored.requirements.requirementsVersion)
        // The CDN-only key is still present, which shows this is the copy saved in the remote
        // phase and not the asset.
        assertTrue(stored.requirements.eventCases.containsKey("generic_error_cdn"))

        // The stored file is replaced with zero bytes while the server still returns 503. That
        // leaves only the embedded asset, as the next assertions check.
        storage.saveFile("RegionalSportsNetworkviper_local_configuration", ByteArray(0))
        val embedded = repository(server, "2.0").getSpecs().blockingGet()
        assertEquals(RequirementsSource.EMBEDDED, embedded.requirements.requirementsSource)
        // This key is in the original asset, so it is present only when the unmodified bundled
        // file was loaded.
        assertEquals("pageView", embedded.requirements.eventCases["RegionalSportsNetwork_pageView_settings"]?.eventType)
        server.shutdown()
    }
}
