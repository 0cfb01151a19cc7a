/*
 * Drives the grid's install button through a download from tap to cleanup. Each test grants
 * install permission, serves a three-app catalogue from the TestServer and starts MainActivity
 * until its grid shows cards. A tap on a card's price label enqueues a DownloadManager request.
 * The tests then set that request's shadow state, with completeDownload or direct field writes,
 * and run the main looper with waitUntil until the card's views follow. Only the first card has a
 * file URL, so every download happens on card(0), and the request the tests look up is id 0.
 */
package com.example.wincastore

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.wincastore.worker.ApkCleanupWorker
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GridAdapterTest : AppTest() {
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Granted before startMain, so MainActivity does not open the install-settings screen
        // first; otherwise that intent would come before the installer in nextStartedActivity.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Card order follows this list: position 0 downloads from the server, 1 has an empty files
        // array, and 2 has a URL of one space.
        server.store = server.storeJson("Maps" to server.url("files/app.apk"), "Empty" to null, "Blank" to " ")
        main = startMain()
    }

    /**
     * Indexes the grid's laid-out children, not adapter positions; with three apps in one row of
     * the three-column grid the two agree.
     */
    private fun card(position: Int) = main.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position)

    /**
     * Looked up again on every call, so the polls in waitUntil see the text as it changes.
     */
    private fun status() = card(0).findViewById<TextView>(R.id.downloadStatusText).text.toString()

    @Test
    fun installDownloadsTheAppOpensTheInstallerAndSchedulesTheFilesCleanup() {
        card(0).findViewById<TextView>(R.id.textViewPrice).performClick()
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(server.url("files/app.apk"), request.uri.toString())
        // The request's destination is the app's external Download folder plus the app name and
        // ".apk"; the FileProvider URI further down maps this same file.
        val file = File(request.destination.path!!)
        assertEquals(File(app.getExternalFilesDir("Download"), "Maps.apk"), file)
        // While downloading, the progress layout takes the card's place and the price label is
        // hidden but keeps its space.
        assertEquals(View.VISIBLE, card(0).findViewById<View>(R.id.downloadProgressLayout).visibility)
        assertEquals(View.INVISIBLE, card(0).findViewById<View>(R.id.textViewPrice).visibility)
        assertEquals("Đang tải xuống...", status())

        // Writes the file and marks request 0 successful with a total equal to its byte count; no
        // completion broadcast is sent, so the installer below comes from the app reading the
        // request's status while the looper runs.
        completeDownload(0, server.apk)
        var installer: Intent? = null
        // nextStartedActivity consumes each intent it returns, so the loop keeps the first one
        // that is not null.
        waitUntil { installer = shadowOf(main).nextStartedActivity; installer != null }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertEquals("application/vnd.android.package-archive", installer!!.type)
        // A content URI from the app's FileProvider, not a file path; AppTest clears the
        // provider's cached roots so this test's folder resolves.
        assertEquals("content://com.example.wincastore.fileprovider/app_downloads/Maps.apk", installer!!.data.toString())
        assertEquals("Tải xuống hoàn tất", status())
        assertTrue(ShadowToast.showedToast("Đang cài đặt ứng dụng..."))

        // ApkCleanupWorker deletes the file once its delay has passed.
        val cleanup = WorkManager.getInstance(app).getWorkInfosByTag(ApkCleanupWorker::class.java.name).get().single()
        // The cleanup is queued with an initial delay, so the APK is still on disk at this point.
        assertEquals(WorkInfo.State.ENQUEUED, cleanup.state)
        assertTrue(file.exists())
        // The test WorkManager runs the worker at once when its delay is marked as met, which is
        // why the file is gone on the next line.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(cleanup.id)
        assertFalse(file.exists())
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(cleanup.id).get()!!.state)
    }

    @Test
    fun cancelRemovesTheDownloadAndResetsTheCard() {
        card(0).findViewById<TextView>(R.id.textViewPrice).performClick()
        // Cancelled right after the tap, before the request reports any status.
        card(0).findViewById<ImageView>(R.id.cancelDownloadButton).performClick()

        // The request is removed from DownloadManager, not only hidden on the card.
        assertNull(downloads.getRequest(0))
        assertEquals(View.GONE, card(0).findViewById<View>(R.id.downloadProgressLayout).visibility)
        assertEquals(View.VISIBLE, card(0).findViewById<View>(R.id.textViewPrice).visibility)
        assertEquals("Đã hủy tải xuống", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun downloadProgressFollowsRunningPausedAndFailed() {
        card(0).findViewById<TextView>(R.id.textViewPrice).performClick()
        val request = shadowOf(downloads.getRequest(0))
        // Half of 200 bytes while running: the status text shows 50% and the progress bar reads
        // 50.
        request.totalSize = 200
        request.bytesSoFar = 100
        request.status = DownloadManager.STATUS_RUNNING
        waitUntil { status() == "Đang tải xuống... 50%" }
        assertEquals(50, card(0).findViewById<ProgressBar>(R.id.downloadProgressBar).progress)

        // Each new status reaches the card only through the app's polling, hence a waitUntil per
        // state.
        request.status = DownloadManager.STATUS_PAUSED
        waitUntil { status() == "Tạm dừng" }
        request.status = DownloadManager.STATUS_FAILED
        waitUntil { status() == "Tải xuống thất bại" }
        // A failed download opens no installer.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun anAppWithoutAFileOrWithABlankUrlIsNotDownloaded() {
        // Card 1 has no files at all, and the toast names the app.
        card(1).findViewById<TextView>(R.id.textViewPrice).performClick()
        assertEquals("Không có file để tải xuống cho Empty", ShadowToast.getTextOfLatestToast())
        // Card 2's URL is a single space, which draws a different toast.
        card(2).findViewById<TextView>(R.id.textViewPrice).performClick()
        assertEquals("URL không hợp lệ cho Blank", ShadowToast.getTextOfLatestToast())
        // Neither tap reaches DownloadManager.
        assertEquals(0, downloads.getRequestCount())
    }
}
