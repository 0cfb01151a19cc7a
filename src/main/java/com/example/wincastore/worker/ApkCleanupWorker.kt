/*
 * Deletes the one file named by the "file_path" input of a WorkManager job and logs the outcome. A
 * missing key or a thrown exception gives failure. An absent file or a refused delete still gives
 * success, so WorkManager does not retry those cases.
 */
package com.example.wincastore.worker

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File

/**
 * Worker để xóa file APK có đường dẫn được truyền qua input data
 */
class ApkCleanupWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(context, workerParams) {

    override fun doWork(): Result {
        try {
            // Without a path there is nothing to delete, so the job fails at once.
            val filePath = inputData.getString("file_path") ?: return Result.failure()
            val file = File(filePath)

            Log.d("FileCleanup", "Worker đang xóa file: $filePath")
            if (file.exists()) {
                val deleted = file.delete()
                if (deleted) {
                    Log.d("FileCleanup", "Worker đã xóa file APK thành công: $filePath")
                } else {
                    Log.e("FileCleanup", "Worker không thể xóa file: $filePath")
                }
            } else {
                Log.d("FileCleanup", "Worker: File không tồn tại để xóa: $filePath")
            }

            // Reached after a deletion, a refused delete or a missing file.
            return Result.success()
        } catch (e: Exception) {
            Log.e("FileCleanup", "Worker: Lỗi khi xóa file: ${e.message}")
            return Result.failure()
        }
    }
}
