/*
 * Shows a spinning splash screen while a background check asks AppUpdateManager whether a newer
 * build exists, then either moves on to MainActivity or waits for the update download and installs
 * it. onCreate registers the download-complete receiver before starting the check, so the finished
 * download can be matched against the ID that AppUpdateManager holds. A one-shot flag makes sure
 * MainActivity is posted at most once across the check and receiver paths. onDestroy cancels the
 * coroutine scope and unregisters the receiver.
 */
package com.example.wincastore

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.example.wincastore.util.AppUpdateManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : AppCompatActivity() {

    private val tag = "SplashActivity"
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Set by the first navigateToMainActivity call; any later call returns early, so the
     * no-update, error and failed-verification paths cannot start MainActivity twice.
     */
    private var hasNavigatedToMainActivity = false
    /**
     * MainScope runs launched coroutines on the main thread, so code that runs after withContext
     * returns can show toasts and start activities.
     */
    private val scope = MainScope()

    // For handling download completion
    private var downloadCompleteReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Start loading spinner animation
        val spinner = findViewById<ImageView>(R.id.loading_spinner)
        val rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)
        spinner.startAnimation(rotateAnimation)

        // Initialize the app update manager
        appUpdateManager = AppUpdateManager(this)

        // Register download complete receiver
        registerDownloadReceiver()

        // Check for updates
        checkForUpdates()
    }

    private fun registerDownloadReceiver() {
        // ACTION_DOWNLOAD_COMPLETE fires for every DownloadManager download, so this receiver acts
        // only when the ID matches the one AppUpdateManager reports.
        downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    Log.d(tag, "Download complete notification received: $id")

                    // A mismatched ID is ignored and the splash keeps waiting.
                    if (appUpdateManager.getDownloadId() == id) {
                        Log.d(tag, "Confirmed our download ID: $id, verifying download...")

                        if (appUpdateManager.verifyDownload(id)) {
                            Log.d(tag, "Download verified successfully, initiating installation")
                            Toast.makeText(context, "Cài đặt bản cập nhật...", Toast.LENGTH_SHORT).show()
                            appUpdateManager.installApk(object : AppUpdateManager.InstallCallback {
                                override fun onInstallStarted() {
                                    Log.d(tag, "Installation started by broadcast receiver")
                                }

                                override fun onInstallFinished() {
                                    Log.d(tag, "Installation complete, closing app")
                                    // finishAffinity closes this activity and those below it in
                                    // the same task.
                                    finishAffinity()
                                }
                            })
                        } else {
                            Log.e(tag, "Download verification failed for ID: $id")
                            // A failed verification drops the update and navigates immediately
                            // with no delay.
                            navigateToMainActivity(0)
                        }
                    }
                }
            }
        }

        val intentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        // Register receiver with appropriate flags
        ContextCompat.registerReceiver(
            this,
            downloadCompleteReceiver!!,
            intentFilter,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    private fun checkForUpdates() {
        // Start a coroutine to perform the update check in the background, cancelled in onDestroy
        scope.launch {
            try {
                // Perform version check in IO thread to avoid blocking UI
                val hasUpdate = withContext(Dispatchers.IO) {
                    appUpdateManager.checkForUpdates()
                }

                // When an update exists, nothing navigates here, so only the receiver moves the
                // flow on.
                if (hasUpdate) {
                    // We'll wait for the download broadcast to proceed
                    Log.d(tag, "Update available, waiting for download to complete")
                    Toast.makeText(this@SplashActivity, "Đang tải xuống phiên bản mới, vui lòng chờ...", Toast.LENGTH_LONG).show()
                } else {
                    // No update available, proceed to MainActivity after a delay
                    navigateToMainActivity(1500) // Show splash for at least 1.5 seconds
                }
            } catch (e: Exception) {
                // Cancellation arrives in this catch as an exception, and ensureActive rethrows it
                // when the job was cancelled. Any other failure is logged and still navigates
                // after 1500 ms.
                ensureActive() // a check cancelled by onDestroy moves nowhere
                Log.e(tag, "Error checking for updates: ${e.message}")
                navigateToMainActivity(1500)
            }
        }
    }

    private fun navigateToMainActivity(delayMillis: Long) {
        if (hasNavigatedToMainActivity) return
        hasNavigatedToMainActivity = true

        // The runnable is posted to the main looper, so a delay of 0 still runs it on a later loop
        // pass and not inline.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.d(tag, "Navigating to MainActivity")
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing removes the splash from the back stack, so pressing Back in MainActivity
            // does not return here.
            finish()
        }, delayMillis)
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        // Unregister the receiver when the activity is destroyed
        downloadCompleteReceiver?.let {
            unregisterReceiver(it)
            downloadCompleteReceiver = null
        }
    }
}
