/*
 * Covers SplashActivity and the AppUpdateManager it uses. The version service's answer decides
 * whether a higher version_code is downloaded through DownloadManager, checked by size and SHA-256
 * and passed to the package installer, or whether the splash moves on to MainActivity. Tests
 * either build SplashActivity and watch which activity it starts, or call checkForUpdates through
 * check() and drive the download with completeDownload and completeBroadcast. versionOf(code)
 * serves the server's APK URL with, by default, the SHA-256 of TestServer.apk.
 */
package com.example.wincastore

import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.example.wincastore.util.AppUpdateManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : AppTest() {
    @Before
    fun setUp() {
        // Granted so no settings screen is started before the activities these tests wait for.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    private fun nextStarted(): Intent {
        var next: Intent? = null
        // Reads activities started anywhere in the app, not from one activity, and consumes them,
        // so each call returns the next one.
        waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
        return next!!
    }

    private fun assertInstallerFor(intent: Intent, apk: String) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // Update APKs sit in winca_updates below the provider's app_downloads root.
        assertEquals("content://com.example.wincastore.fileprovider/app_downloads/winca_updates/$apk", intent.data.toString())
    }

    /** Asks the version service through a new AppUpdateManager, as SplashActivity does. */
    private fun check(): Pair<AppUpdateManager, Boolean> = AppUpdateManager(app).let { it to runBlocking { it.checkForUpdates() } }

    @Test
    fun splashMovesOnToMainActivityWhenUpToDateOrWhenTheCheckFails() {
        // Code 1 is not treated as newer, so no download starts; codes 2 and 3 are.
        server.versionOf(1)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(splash.findViewById<ImageView>(R.id.logo).drawable)
        val spin = splash.findViewById<ImageView>(R.id.loading_spinner).animation as RotateAnimation
        // The spinner turns for as long as the splash is shown.
        assertEquals(Animation.INFINITE, spin.repeatCount)
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(splash.isFinishing)

        // A 500 from the version service also leads on to MainActivity.
        server.version = null
        val failed = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(failed.isFinishing)
    }

    @Test
    fun newerVersionIsDownloadedVerifiedAndInstalled() {
        server.versionOf(2)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { ShadowToast.showedToast("Đang tải xuống phiên bản mới, vui lòng chờ...") }

        // The broadcast reaches the splash only if its receiver is exported, as completeBroadcast
        // delivers to nothing else.
        completeDownload(0, server.apk)
        completeBroadcast(0)
        assertInstallerFor(nextStarted(), "winca_store_v2.0.apk")
        assertTrue(ShadowToast.showedToast("Cài đặt bản cập nhật..."))
        waitUntil { splash.isFinishing }
    }

    @Test
    fun updateCheckDownloadsOnlyAHigherVersionCode() {
        server.versionOf(1)
        // Four cases with no update: the same code, only a flavor other than winca_store, HTTP
        // 500, and a URL on port 9 where nothing listens.
        assertFalse(check().second)
        server.version = """{"flavors":{"other":{"apk":"","hash":"","hash_type":"","version":"9","version_code":9}}}"""
        assertFalse(check().second)
        server.version = null
        assertFalse(check().second)
        System.setProperty("wincastore.version.url", "http://127.0.0.1:9/")
        assertFalse(check().second)
        // None of them enqueued a download.
        assertEquals(0, downloads.getRequestCount())

        server.versionOf(3)
        // The system property stays set for the rest of the test, so the version URL is pointed
        // back at the server.
        System.setProperty("wincastore.version.url", server.url(""))
        val (manager, hasUpdate) = check()
        assertTrue(hasUpdate)
        // getDownloadId is the id of the request checkForUpdates enqueued.
        val request = shadowOf(downloads.getRequest(manager.getDownloadId()))
        assertEquals(server.url("files/app.apk"), request.uri.toString())
        val updates = File(app.getExternalFilesDir("Download"), "winca_updates")
        // The file name is built from the version string "3.0", and the same path is kept
        // statically for getApkDownloadPath.
        assertEquals(File(updates, "winca_store_v3.0.apk").path, request.destination.path)
        assertEquals(request.destination.path, AppUpdateManager.getApkDownloadPath())
    }

    @Test
    fun verifiedDownloadIsSuccessfulAndAtLeastNineTenthsOfItsSize() {
        server.versionOf(2)
        val (manager, _) = check()
        val id = manager.getDownloadId()
        // A download is verified when its status is successful and its bytes reach 90% of the
        // total: 90 of 100 passes and 89 fails. An unknown total of -1 passes with 5 bytes, and a
        // running download fails even when complete.
        for ((bytes, total, status, verified) in listOf(
            Quad(90, 100L, DownloadManager.STATUS_SUCCESSFUL, true),
            Quad(89, 100L, DownloadManager.STATUS_SUCCESSFUL, false),
            Quad(5, -1L, DownloadManager.STATUS_SUCCESSFUL, true),
            Quad(100, 100L, DownloadManager.STATUS_RUNNING, false)
        )) {
            completeDownload(id, ByteArray(bytes), status, total)
            // The message names the row that failed.
            assertEquals("$bytes of $total", verified, manager.verifyDownload(id))
        }
        // A successful status with no file on disk is not verified.
        File(AppUpdateManager.getApkDownloadPath()!!).delete()
        completeDownload(id, null)
        assertFalse(manager.verifyDownload(id))
    }

    @Test
    fun installerOpensOnlyWhenTheSha256Matches() {
        // The server's hash in upper case still matches, so case is ignored; another file's hash
        // and an empty hash do not.
        for ((hash, opens) in listOf(sha256(server.apk).uppercase() to true, sha256(byteArrayOf(1)) to false, "" to false)) {
            server.versionOf(2, hash)
            val (manager, _) = check()
            completeDownload(manager.getDownloadId(), server.apk)
            manager.installApk()
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(hash, opens, installer != null)
            // The APK is kept only when the installer opens; otherwise it is deleted before the
            // error toast.
            assertEquals(hash, opens, File(AppUpdateManager.getApkDownloadPath()!!).exists())
            if (opens) assertInstallerFor(installer, "winca_store_v2.0.apk")
            else assertEquals("File cập nhật không hợp lệ", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun failedUpdateDownloadIsToldAndSplashMovesOn() {
        server.versionOf(2)
        val (manager, _) = check()
        // No broadcast is sent; running the main looper's pending tasks is enough to show the
        // failure toast.
        completeDownload(manager.getDownloadId(), null, DownloadManager.STATUS_FAILED)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.showedToast("Tải xuống bản cập nhật thất bại"))

        // A new splash checks again and enqueues the next request id.
        val retry = manager.getDownloadId() + 1
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitUntil { downloads.getRequest(retry) != null }
        completeDownload(retry, null, DownloadManager.STATUS_FAILED)
        completeBroadcast(retry)
        // A failed update still lets the splash move on.
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainActivityInstallsAnUpdateThatCompletesWhileItIsOpen() {
        server.versionOf(2)
        val (manager, _) = check()
        // MainActivity has its own exported receiver for the update download and installs it too.
        startMain()
        completeDownload(manager.getDownloadId(), server.apk)
        completeBroadcast(manager.getDownloadId())
        assertInstallerFor(nextStarted(), "winca_store_v2.0.apk")
        assertTrue(ShadowToast.showedToast("Đã tải xong, cài đặt bản cập nhật..."))

        // The same id now holds 1 byte of 100, which fails verification and shows a retry toast.
        completeDownload(manager.getDownloadId(), ByteArray(1), total = 100)
        completeBroadcast(manager.getDownloadId())
        waitUntil { ShadowToast.showedToast("Không thể xác minh file tải xuống, vui lòng thử lại") }
    }

    /**
     * One row of the verification table, destructured in field order.
     */
    private data class Quad(val bytes: Int, val total: Long, val status: Int, val verified: Boolean)
}
