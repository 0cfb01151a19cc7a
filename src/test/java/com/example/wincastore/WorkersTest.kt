/*
 * Checks the two WorkManager workers against files in the update folder, using the test
 * WorkManager that AppTest sets up. files() writes each name into winca_updates as its own
 * content. run() enqueues a one-time request and reads its state back, which is final on return
 * because the test WorkManager runs work synchronously. UpdateCleanupWorker deletes older
 * winca_store APKs unless an update download is under way. ApkCleanupWorker deletes the one file
 * named by its file_path input.
 */
package com.example.wincastore

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.wincastore.util.AppUpdateManager
import com.example.wincastore.worker.ApkCleanupWorker
import com.example.wincastore.worker.UpdateCleanupWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkersTest : AppTest() {
    /**
     * A getter, so each access builds the folder again and makes sure it exists.
     */
    private val updates get() = File(app.getExternalFilesDir("Download"), "winca_updates").apply { mkdirs() }

    private fun files(vararg names: String) = names.map { File(updates, it).apply { writeText(it) } }

    private fun run(request: OneTimeWorkRequest): WorkInfo.State {
        WorkManager.getInstance(app).enqueue(request).result.get()
        return WorkManager.getInstance(app).getWorkInfoById(request.id).get()!!.state
    }

    @Test
    fun mainActivitysCleanupRemovesOldUpdateApksOnly() {
        // Starting MainActivity is enough to run the cleanup: the old APK goes and the file that
        // is not an APK stays.
        val (old, other) = files("winca_store_v0.9.apk", "notes.txt")
        startMain()
        assertFalse(old.exists())
        assertTrue(other.exists())
    }

    @Test
    fun cleanupSkipsWhileAnUpdateDownloads() {
        server.versionOf(2)
        // A real download is enqueued here, so the worker succeeds without deleting anything and
        // leaves the saved path.
        assertTrue(runBlocking { AppUpdateManager(app).checkForUpdates() })
        val (old) = files("winca_store_v1.5.apk")

        assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequest.from(UpdateCleanupWorker::class.java)))
        assertTrue(old.exists())
        assertNotNull(AppUpdateManager.getApkDownloadPath())
    }

    @Test
    fun cleanupKeepsTheCurrentApkAndClearsItsPathWhenNoUpdateDownloads() {
        // An APK URL that DownloadManager refuses: the path is saved, but nothing is enqueued.
        server.version = """{"flavors":{"winca_store":{"apk":"ftp://127.0.0.1/a.apk","hash":"","hash_type":"sha256","version":"2.0","version_code":2}}}"""
        // Only the path is saved, so the worker sees no download under way.
        runBlocking { AppUpdateManager(app).checkForUpdates() }
        val (old, current) = files("winca_store_v1.5.apk", "winca_store_v2.0.apk")
        assertEquals(current.path, AppUpdateManager.getApkDownloadPath())

        assertEquals(WorkInfo.State.SUCCEEDED, run(OneTimeWorkRequest.from(UpdateCleanupWorker::class.java)))
        // The old APK is deleted, the APK at the saved path is kept, and the path is cleared.
        assertFalse(old.exists())
        assertTrue(current.exists())
        assertNull(AppUpdateManager.getApkDownloadPath())
    }

    @Test
    fun apkCleanupWithoutAPathFailsAndAMissingFileSucceeds() {
        // With no file_path input the worker fails.
        assertEquals(WorkInfo.State.FAILED, run(OneTimeWorkRequest.from(ApkCleanupWorker::class.java)))
        // A path to a file that does not exist still counts as success.
        val missing = Data.Builder().putString("file_path", File(updates, "gone.apk").path).build()
        assertEquals(
            WorkInfo.State.SUCCEEDED,
            run(OneTimeWorkRequest.Builder(ApkCleanupWorker::class.java).setInputData(missing).build())
        )
    }
}
