package com.example.wincastore

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.wincastore.util.AppUpdateManager
import com.squareup.picasso.PicassoProvider
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** The store's and the version service's stand-in on 127.0.0.1, reached through the app's settings. */
class TestServer {
    /** Body of api/store; null answers HTTP 500. */
    var store: String? = null
    /** Body of the version service; null answers HTTP 500. */
    var version: String? = null
    /** Milliseconds before each answer. */
    var delay = 0L
    /**
     * Served at files/app.apk; versionOf's default hash is their SHA-256.
     */
    val apk = "placeholder apk bytes".toByteArray()
    private val web = MockWebServer()

    init {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val body = when (request.path) {
                    "/api/store" -> store
                    "/api/apks/version/winca_store" -> version
                    "/files/app.apk" -> return MockResponse().setBody(Buffer().write(apk))
                    else -> null
                }
                // Only store and version answers wait for [delay]; the APK is served at once.
                return (if (body == null) MockResponse().setResponseCode(500) else MockResponse().setBody(body))
                    .setHeadersDelay(delay, TimeUnit.MILLISECONDS)
            }
        }
        web.start()
        // Each test's server has a new port, so both settings are rewritten per test.
        System.setProperty("wincastore.store.url", url("api/store"))
        System.setProperty("wincastore.version.url", url(""))
    }

    fun url(path: String) = web.url("/$path").toString()

    /**
     * The default hash matches [apk], so verification passes unless a hash is given.
     */
    fun versionOf(code: Int, hash: String = sha256(apk)) {
        version = """{"flavors":{"winca_store":{"apk":"${url("files/app.apk")}","hash":"$hash",""" +
            """"hash_type":"sha256","version":"$code.0","version_code":$code}}}"""
    }

    /** A store answer (DataResponse) of the given apps; an app with a null URL has no file. */
    fun storeJson(vararg apps: Pair<String, String?>) = """{"status":true,"message":"ok","data":[""" +
        apps.joinToString(",") { (name, file) ->
            """{"name":"$name","subtitle":"$name Vendor","img":"${url("icon.png")}",""" +
                """"files":[${file?.let { """{"url":"$it"}""" } ?: ""}]}"""
        } + "]}"

    fun shutdown() = web.shutdown()
}

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Each test starts from a fresh install, with the providers that a device would create from the
 * manifest, and the app's settings pointing at a [TestServer].
 */
abstract class AppTest {
    lateinit var server: TestServer

    @Before
    fun startApp() {
        server = TestServer()
        // Every test starts with install permission denied; tests that need it grant it.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.example.wincastore.com.squareup.picasso")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // AppUpdateManager keeps its download id and APK path in static state, which outlives a
        // test in the same process.
        AppUpdateManager::class.java.getDeclaredField("downloadId").apply { isAccessible = true }.setLong(null, -1)
        AppUpdateManager.clearApkDownloadPath()
        // FileProvider keeps its roots for the life of the process, and each test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopApp() {
        server.shutdown()
        // Closes the test work database so the next test's WorkManager starts empty.
        WorkManagerTestInitHelper.closeWorkDatabase()
    }
}

/** Runs the main looper, as the device would, until [done] holds (work on other threads goes on meanwhile). */
fun waitUntil(done: () -> Boolean) {
    // Gives up after 10 s of real time with "timed out".
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // Each round moves the looper clock 100 ms but sleeps only 20 ms, so app time runs about
        // five times faster than real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/**
 * Toast text is read from the toast's shadow.
 */
fun toasts(): List<String> = shadowOf(app).shownToasts.map { ReflectionHelpers.getField<String>(Shadow.extract(it), "text") }

val downloads: ShadowDownloadManager
    get() = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

/** What the device's DownloadManager does when request [id] ends: the file at its destination, its sizes and status. */
fun completeDownload(id: Long, bytes: ByteArray?, status: Int = DownloadManager.STATUS_SUCCESSFUL, total: Long = bytes?.size?.toLong() ?: 0) {
    val request = shadowOf(downloads.getRequest(id))
    // Null bytes leave whatever file is already at the destination.
    bytes?.let { java.io.File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(it) }
    request.totalSize = total
    request.bytesSoFar = bytes?.size?.toLong() ?: 0
    request.status = status
}

/** DownloadManager's completion as the device sends it: from the download provider, another app, so only exported receivers get it. */
fun completeBroadcast(id: Long) {
    val intent = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
    shadowOf(app).registeredReceivers
        .filter { (it.flags and Context.RECEIVER_EXPORTED) != 0 && it.intentFilter.matchAction(intent.action) }
        .forEach { it.broadcastReceiver.onReceive(it.context, intent) }
}

/**
 * Lowercase hex with two digits per byte, so 64 characters.
 */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** MainActivity as the app starts it, once its grid shows the catalogue. */
fun startMain(): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val grid = activity.findViewById<RecyclerView>(R.id.recyclerView)
    // Waits for the adapter and at least one laid-out card.
    waitUntil { grid.adapter != null && grid.childCount > 0 }
    return activity
}
