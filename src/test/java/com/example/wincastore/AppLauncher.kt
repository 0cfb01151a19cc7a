package com.example.wincastore

import android.app.Activity
import android.app.DownloadManager
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in its host, Robolectric, from its launcher activity, and does the device's part
 * and no more: the manifest's providers, the main looper in real time, each activity that the app
 * starts, each DownloadManager request carried out; prints each toast and each intent the app
 * starts, and saves a PNG of each screen under target/screens. Run by the README's start command
 * (not by its test command), with the settings pointing at stubs/StoreStub.java.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp")
class AppLauncher {
    /**
     * Controllers of activities that are still open. The run stops early once this list is empty.
     */
    private val running = mutableListOf<ActivityController<out Activity>>()
    /**
     * Activities waiting for their settled screenshot; each entry is removed once it has been
     * taken.
     */
    private val startedAt = mutableMapOf<Activity, Long>()
    private var shots = 0

    @Test
    fun start() {
        // Creates every provider the manifest declares before the launcher activity, as the device
        // does.
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(info.name) as Class<ContentProvider>).create(info)
        }
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        var toastsSeen = 0
        var nextDownload = 0L
        var last = System.currentTimeMillis()
        // Run length comes from wincastore.run.seconds, default 15, so 15000 ms.
        val end = last + 1000L * (System.getProperty("wincastore.run.seconds") ?: "15").toInt()
        while (System.currentTimeMillis() < end && running.isNotEmpty()) {
            Thread.sleep(20)
            val now = System.currentTimeMillis()
            // Advances the looper clock by the real time that has passed, so posted delays and
            // animations run at wall-clock pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            last = now

            // shownToasts only grows, so skipping the count already printed prints each toast
            // once.
            toasts().drop(toastsSeen).forEach { println("[app] toast: $it"); toastsSeen++ }
            while (true) {
                val intent = shadowOf(app).nextStartedActivity ?: break
                println("[app] starts: $intent data=${intent.data}")
                // Intents for other packages, such as the installer or a settings screen, are
                // printed but not started.
                if (intent.component?.packageName == app.packageName) start(intent)
            }
            // Request ids run 0, 1, 2 in order, so each new request is carried out once, in turn.
            while (downloads.getRequest(nextDownload) != null) carryOut(nextDownload++)
            // A screen once it has settled, and again as it goes.
            startedAt.filterValues { now - it > 1500 }.keys.forEach { screenshot(it); startedAt.remove(it) }
            // Finishing activities are captured one last time, then taken through the rest of
            // their lifecycle and dropped.
            running.filter { it.get().isFinishing }.forEach {
                screenshot(it.get())
                it.pause().stop().destroy()
                running.remove(it)
            }
        }
        // Activities still open when time runs out get a final screenshot.
        running.forEach { screenshot(it.get()) }
    }

    private fun start(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        running += Robolectric.buildActivity(type, intent).setup()
        startedAt[running.last().get()] = System.currentTimeMillis()
    }

    /** What the device's DownloadManager does: fetches the URI to the destination, then says it is complete. */
    private fun carryOut(id: Long) {
        val request = shadowOf(downloads.getRequest(id))
        println("[app] download $id: ${request.uri} -> ${request.destination}")
        try {
            val bytes = URL(request.uri.toString()).readBytes()
            completeDownload(id, bytes)
        } catch (e: Exception) {
            println("[app] download $id failed: $e")
            completeDownload(id, null, DownloadManager.STATUS_FAILED)
        }
        // The completion broadcast is sent on failure as well as on success.
        completeBroadcast(id)
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        // Not laid out yet, and a bitmap cannot have a zero width.
        if (view.width == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The running counter keeps file names unique and sorted in the order the shots were
        // taken.
        val file = File("target/screens/${++shots}-${activity.javaClass.simpleName}.png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[app] screen: $file")
    }
}
