// Stand-in for the app's servers: one TLS mockwebserver on this machine answering every host that stubs/data/hosts maps here.
package com.velbelix.stubserver

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.nio.file.Files
import java.security.Security
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

/**
 * Start with [start] (from a test or the README's start command) or [main]; stop with [stop].
 * The hosts fixed by the code or its resources reach it through the run's `-Djdk.net.hosts.file=stubs/data/hosts`
 * on port 443; the hosts that come from Remote Config are pointed here by the values file written at start
 * (system property `firebase.remoteconfig.values`).
 */
object StubServers {
    const val DEFAULT_PORT = 443

    private var server: MockWebServer? = null
    private val mockLogger = java.util.logging.Logger.getLogger(MockWebServer::class.java.name)
    internal lateinit var data: StubData
    lateinit var live: LiveApi
        private set
    lateinit var schedule: ScheduleApi
        private set
    lateinit var vod: VodApi
        private set
    lateinit var concurrency: ConcurrencyApi
        private set
    lateinit var quantum: QuantumApi
        private set
    lateinit var modem: ModemApi
        private set
    lateinit var media: MediaApi
        private set

    /** The port the server listens on. */
    val port: Int get() = server!!.port

    /** The mapped host names (stubs/data/hosts). */
    lateinit var hosts: List<String>
        private set

    /** Where the Remote Config values file of this run is. */
    lateinit var remoteConfigValues: File
        private set

    /** https://<host>[:port] for a mapped host; the port is left out when it is 443. */
    fun baseUrl(host: String = hosts.first()): String = if (port == 443) "https://$host" else "https://$host:$port"

    /**
     * Starts the server on [port] (0 = any free port; then only the Remote Config hosts reach it), makes this JVM
     * trust its certificate and writes the Remote Config values for it. Data files come from [dataDir].
     */
    @JvmStatic
    @JvmOverloads
    @Synchronized
    fun start(port: Int = DEFAULT_PORT, dataDir: File = defaultDataDir()): StubServers {
        if (server != null) return this
        data = StubData(dataDir)
        hosts = data.mappedHosts()
        if (System.getProperty("jdk.net.hosts.file") == null) {
            println("stubserver: jdk.net.hosts.file is not set: the hosts fixed by the code won't reach this server")
        }
        readyJdkTls()
        val tls = Tls(hosts + "localhost")
        val work = Files.createTempDirectory("stubserver").toFile().apply { deleteOnExit() }
        tls.trustInThisJvm(work)

        live = LiveApi(data)
        schedule = ScheduleApi(data)
        vod = VodApi(data)
        concurrency = ConcurrencyApi(data)
        quantum = QuantumApi(data)
        modem = ModemApi(data)
        media = MediaApi(data)

        // one line per request is too much for the start command's output: the server prints its own summaries
        mockLogger.level = java.util.logging.Level.WARNING
        val mock = MockWebServer()
        mock.useHttps(tls.serverContext.socketFactory, false)
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request)
        }
        try {
            mock.start(InetAddress.getByName("127.0.0.1"), port)
        } catch (e: BindException) {
            println("stubserver: port $port is taken (${e.message}); using a free port: only Remote Config hosts reach it")
            mock.start(InetAddress.getByName("127.0.0.1"), 0)
        }
        server = mock
        remoteConfigValues = writeRemoteConfig(work)
        System.setProperty("firebase.remoteconfig.values", remoteConfigValues.absolutePath)
        println("stubserver: listening on ${mock.hostName}:${mock.port} for ${hosts.joinToString()}")
        return this
    }

    /**
     * Under Robolectric, Android's security providers come first, and the JDK's TLS classes can't read their EC
     * curves while they initialise: they are made ready once with the JDK's own providers first.
     */
    private fun readyJdkTls() {
        val android = Security.getProviders().withIndex()
            .filter { (_, p) -> p.javaClass.name.let { it.startsWith("org.bouncycastle") || it.startsWith("org.conscrypt") || it.startsWith("com.android") } }
        android.forEach { Security.removeProvider(it.value.name) }
        try {
            SSLContext.getDefault().createSSLEngine().session
        } finally {
            android.forEach { (index, provider) -> Security.insertProviderAt(provider, index + 1) }
        }
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.shutdown()
        server = null
    }

    /** Runs the servers alone until the process is ended: `java ... com.velbelix.stubserver.StubServers [port] [dataDir]`. */
    @JvmStatic
    fun main(args: Array<String>) {
        start(args.getOrNull(0)?.toInt() ?: DEFAULT_PORT, args.getOrNull(1)?.let(::File) ?: defaultDataDir())
        println("stubserver: Remote Config values in $remoteConfigValues")
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        Thread.currentThread().join()
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl.encodedPath()
        return try {
            when {
                path.startsWith("/api/public/adp/") -> live.session(request)
                path.startsWith("/licenseServer/") -> live.license(request)
                path.startsWith("/v1/epgs/") -> schedule.answer(request)
                path.startsWith("/services/") -> vod.answer(request)
                path.startsWith("/s/") -> vod.playback(request)
                path.startsWith("/v2/sessions/") -> concurrency.answer(request)
                path == "/v1/on-plant" -> modem.answer(request)
                path.endsWith("/collector") -> quantum.collect(request)
                path.endsWith(".json") && request.host().startsWith("cdn.") -> quantum.cdn(request)
                path.startsWith("/dash/") -> media.dash(request)
                path.startsWith("/content/dam/") || path.startsWith("/images/") -> media.image(request)
                path.startsWith("/track/") -> media.track(request)
                else -> notFound(request)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            MockResponse().setResponseCode(500).setBody(e.toString())
        }
    }

    internal fun notFound(request: RecordedRequest) =
        MockResponse().setResponseCode(404).setBody("no such resource: ${request.method} ${request.path}")

    /** The values file with each mapped https URL given this server's port. */
    private fun writeRemoteConfig(dir: File): File {
        val mapped = Regex("https://(${hosts.joinToString("|") { Regex.escape(it) }})(?=[/?]|$)")
        val values = data.jsonObject("remote-config.json").mapValues { (_, v) ->
            if (port == 443) v.toString() else mapped.replace(v.toString()) { "${it.value}:$port" }
        }
        return File(dir, "remote-config.json").apply { writeText(Json.write(values)) }
    }

    private fun defaultDataDir(): File {
        System.getProperty("stubserver.data")?.let { return File(it) }
        var dir: File? = File("").absoluteFile
        while (dir != null) {
            File(dir, "stubs/data").takeIf { it.isDirectory }?.let { return it }
            dir = dir.parentFile
        }
        return File("stubs/data")
    }
}

/** JSON in and out as plain maps and lists. */
internal object Json {
    private val moshi = Moshi.Builder().build()
    private val adapter = moshi.adapter<Any>(Any::class.java)
    private val mapType = Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java)
    private val mapAdapter = moshi.adapter<Map<String, Any?>>(mapType)

    fun read(text: String): Any? = adapter.lenient().fromJson(text)
    @Suppress("UNCHECKED_CAST")
    fun readObject(text: String): Map<String, Any?> = mapAdapter.lenient().fromJson(text) ?: emptyMap()
    fun write(value: Any?): String = adapter.serializeNulls().toJson(value)
}

/** The data files under stubs/data, read at each use so that edits apply at once. */
internal class StubData(val dir: File) {
    fun file(name: String) = File(dir, name)
    fun jsonObject(name: String): Map<String, Any?> = Json.readObject(file(name).readText())

    fun mappedHosts(): List<String> = file("hosts").readLines()
        .map { it.substringBefore('#').trim() }
        .filter { it.isNotEmpty() }
        .flatMap { it.split(Regex("\\s+")).drop(1) }
        .filter { it != "localhost" }
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): Map<String, Any?> = this as? Map<String, Any?> ?: emptyMap()
@Suppress("UNCHECKED_CAST")
internal fun Any?.list(): List<Any?> = this as? List<Any?> ?: emptyList()
internal fun Map<String, Any?>.str(key: String): String? = this[key]?.toString()
internal fun Map<String, Any?>.num(key: String): Double? = (this[key] as? Number)?.toDouble() ?: (this[key] as? String)?.toDoubleOrNull()

/** https://<the Host the client asked for>: the base of the links this server hands out. */
internal fun RecordedRequest.origin(): String = "https://" + host()

/** The host (and port) the client asked for: Host, or :authority over HTTP/2. */
internal fun RecordedRequest.host(): String = getHeader("Host") ?: getHeader(":authority") ?: "localhost"

internal fun jsonResponse(code: Int, body: Any?) =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(Json.write(body))
