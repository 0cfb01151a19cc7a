/*
 * Runs as a WorkManager job that deletes downloaded APKs through AppUpdateManager and then clears
 * the stored download path, but only when no update download is in progress. Skipping the cleanup
 * still returns success. Only an exception thrown by these manager calls makes the job fail.
 */
package com.example.wincastore.worker

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.example.wincastore.util.AppUpdateManager

class UpdateCleanupWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    companion object {
        private const val TAG = "UpdateCleanupWorker"
    }

    override fun doWork(): Result {
        Log.d(TAG, "Starting cleanup of old APKs")
        
        return try {
            val context = applicationContext
            val updateManager = AppUpdateManager(context)
            
            // Chỉ dọn dẹp nếu không có bản cập nhật nào đang được tải về
            if (!updateManager.isUpdateDownloadInProgress()) {
                // The files are deleted before the saved path is cleared. clearApkDownloadPath is
                // called on the class itself, not on the instance built above.
                updateManager.cleanupDownloadedApks()
                // Xóa đường dẫn APK đã lưu
                AppUpdateManager.clearApkDownloadPath()
                
                Log.d(TAG, "Cleanup completed successfully")
            } else {
                Log.d(TAG, "Update in progress, skipping cleanup")
            }
            
            Result.success()
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up old APKs: ${e.message}")
            Result.failure()
        }
    }
}
