package com.example.wincastore.util

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.wincastore.api.VersionApiService
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppUpdateManager(private val context: Context) {
    private val versionApiService: VersionApiService = VersionApiService.create()
    private val handler = Handler(Looper.getMainLooper())
    private var downloadCheckRunnable: Runnable? = null
    private val tag = "AppUpdateManager"

    companion object {
        private const val FLAVOR_KEY = "winca_store"
        private const val DOWNLOAD_CHECK_INTERVAL = 1000L // 1 second
        private const val APP_UPDATES_FOLDER = "winca_updates"

        // Id of the update download, shared by every instance like the path below, so that
        // MainActivity and UpdateCleanupWorker see the download that SplashActivity started
        private var downloadId: Long = -1

        // Đường dẫn file APK đang tải, dùng chung cho mọi instance
        private var apkDownloadPath: String? = null

        // Mã băm SHA-256 dự kiến của file APK đang tải
        private var apkExpectedHash: String? = null

        fun getApkDownloadPath(): String? {
            return apkDownloadPath
        }

        /**
         * The path and hash are cleared together so a stale hash is never checked against a new
         * path.
         */
        fun clearApkDownloadPath() {
            apkDownloadPath = null
            apkExpectedHash = null
        }
    }
    
    private fun checkStoragePermission(): Boolean {
        // Both this check and the storage directory choice treat anything above P (API 28) as Q or
        // later, so they agree.
        return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Android 10+ uses scoped storage, we don't need actual permission for app's own directories
            true
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
    
    @Throws(IOException::class)
    private fun getAppUpdatesDirectory(): File {
        // This throws instead of returning a flag; the callers catch it in their generic exception
        // handlers.
        if (!checkStoragePermission()) {
            throw SecurityException("Storage permission not granted")
        }
        
        // Create directory in app's specific external storage
        val dir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // For Android 10+ use app-specific storage
            File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APP_UPDATES_FOLDER)
        } else {
            // For older Android versions, try public directory (might require permission)
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), APP_UPDATES_FOLDER)
        }
        
        if (!dir.exists()) {
            val created = dir.mkdirs()
            Log.d(tag, "Created updates directory: $created - ${dir.absolutePath}")
            // mkdirs returns false if storage is unavailable; the IOException stops the download
            // before enqueueing.
            if (!created) {
                Log.e(tag, "Failed to create updates directory")
                throw IOException("Failed to create updates directory")
            }
        }
        
        return dir
    }
    
    // Kiểm tra cập nhật từ API
    suspend fun checkForUpdates(): Boolean {
        return try {
            // Sử dụng withContext để đảm bảo thực hiện network call trên IO dispatcher
            val response = withContext(Dispatchers.IO) {
                versionApiService.getLatestVersion()
            }
            if (response.isSuccessful) {
                val versionResponse = response.body()
                val flavorInfo = versionResponse?.flavors?.get(FLAVOR_KEY)
                
                if (flavorInfo != null) {
                    val currentVersionCode = getCurrentVersionCode()
                    val availableVersionCode = flavorInfo.version_code
                    
                    Log.d(tag, "Current version: $currentVersionCode, Available version: $availableVersionCode")
                    
                    // Both sides are Int version codes; if reading the installed code fails it
                    // becomes 0, so any positive available code triggers a download.
                    if (availableVersionCode > currentVersionCode) {
                        // Có phiên bản mới - tiến hành tải và tự động cài đặt
                        downloadApk(flavorInfo.apk, flavorInfo.version, flavorInfo.hash)
                        // This runs after downloadApk even when downloadApk returned early; the
                        // downloadId guard in startMonitoringDownload covers the case where
                        // nothing was enqueued, since downloadApk resets the id first.
                        startMonitoringDownload()
                        true
                    } else {
                        Log.d(tag, "App is already up to date")
                        false
                    }
                } else {
                    Log.e(tag, "Flavor info is null")
                    false
                }
            } else {
                Log.e(tag, "Failed to get version info: ${response.code()} - ${response.message()}")
                false
            }
        } catch (e: Exception) {
            Log.e(tag, "Error checking for updates: ${e.message}")
            false
        }
    }
    
    private fun startMonitoringDownload() {
        // Monitoring starts only after an enqueue has set downloadId; a failed or skipped download
        // leaves it at -1.
        if (downloadId == -1L) return
        
        // Hủy bỏ runnable cũ nếu có
        downloadCheckRunnable?.let { handler.removeCallbacks(it) }
        
        // Tạo runnable mới để kiểm tra trạng thái tải xuống
        downloadCheckRunnable = object : Runnable {
            override fun run() {
                if (downloadId != -1L) {
                    val status = getDownloadStatus(downloadId)
                    
                    Log.d(tag, "Download status: $status")
                    
                    // Only FAILED and SUCCESSFUL end polling. RUNNING, PENDING and PAUSED
                    // reschedule this runnable every DOWNLOAD_CHECK_INTERVAL, and any other value
                    // stops polling without clearing the runnable.
                    when (status) {
                        DownloadManager.STATUS_FAILED -> {
                            Log.e(tag, "Download failed")
                            handler.post {
                                Toast.makeText(context, "Tải xuống bản cập nhật thất bại", Toast.LENGTH_LONG).show()
                            }
                            downloadCheckRunnable = null
                        }
                        DownloadManager.STATUS_SUCCESSFUL -> {
                            Log.d(tag, "Download completed successfully")
                            handler.post {
                                Toast.makeText(context, "Đã tải xong, đang cài đặt bản cập nhật...", Toast.LENGTH_LONG).show()
                                // Tự động mở cài đặt mà không cần xác nhận
                                installApk(object : InstallCallback {
                                    override fun onInstallStarted() {
                                        Log.d(tag, "Auto installation started after download completed")
                                    }
                                    
                                    override fun onInstallFinished() {
                                        Log.d(tag, "Auto installation finished, app will restart")
                                    }
                                })
                            }
                            // downloadId is kept for the completion receivers;
                            // isUpdateDownloadInProgress asks DownloadManager for its status.
                            downloadCheckRunnable = null
                        }
                        // Trạng thái sau đây vẫn được tiếp tục kiểm tra
                        DownloadManager.STATUS_RUNNING, 
                        DownloadManager.STATUS_PENDING,
                        DownloadManager.STATUS_PAUSED -> {
                            // Tiếp tục kiểm tra sau một khoảng thời gian
                            handler.postDelayed(this, DOWNLOAD_CHECK_INTERVAL)
                        }
                    }
                }
            }
        }
        
        // Bắt đầu kiểm tra
        handler.post(downloadCheckRunnable!!)
    }
    
    private fun getDownloadStatus(downloadId: Long): Int {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        
        // If the id is not found or the status column is absent, the result is STATUS_FAILED,
        // which stops monitoring.
        var status = DownloadManager.STATUS_FAILED
        
        if (cursor.moveToFirst()) {
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex >= 0) {
                status = cursor.getInt(statusIndex)
            }
        }
        
        cursor.close()
        return status
    }
    
    // Lấy version code hiện tại của ứng dụng
    private fun getCurrentVersionCode(): Int {
        return try {
            // API 33 and up need the PackageInfoFlags overload; older levels use the int-flags
            // form.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // Sử dụng deprecated API để tương thích với nhiều phiên bản Android khác nhau
            @Suppress("DEPRECATION")
            packageInfo.versionCode
        } catch (e: Exception) {
            Log.e(tag, "Error getting current version code: ${e.message}")
            0
        }
    }
    
    private fun downloadApk(apkUrl: String, version: String, expectedHash: String) {
        downloadId = -1
        try {
            if (!checkStoragePermission()) {
                Log.e(tag, "Storage permission not granted")
                Toast.makeText(context, "Không có quyền lưu trữ file", Toast.LENGTH_LONG).show()
                return
            }
            
            // The file name here must match the relative path given to DownloadManager below, or
            // apkDownloadPath would point somewhere other than where the download lands.
            val apkFileName = "winca_store_v${version}.apk"
            val apkDirectory = getAppUpdatesDirectory()
            val apkFile = File(apkDirectory, apkFileName)
            // The path and hash are stored before the old file is deleted and before enqueueing,
            // so an early return or a failed enqueue can still leave them set while downloadId
            // stays -1.
            apkDownloadPath = apkFile.absolutePath
            apkExpectedHash = expectedHash
            
            // If file already exists, delete it
            if (apkFile.exists()) {
                val deleted = apkFile.delete()
                if (!deleted) {
                    Log.e(tag, "Failed to delete existing APK")
                    return
                }
                Log.d(tag, "Deleted existing APK at path: $apkDownloadPath")
            }

            // Create the request
            val uri = Uri.parse(apkUrl)
            val request = DownloadManager.Request(uri).apply {
                setTitle("Cập nhật WincaStore")
                setDescription("Đang tải xuống phiên bản mới v$version")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE) // Hiện thông báo tải
                
                // Lưu file vào thư mục cụ thể trong Downloads
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Android 10 (API 29) trở lên dùng thư mục riêng của ứng dụng
                    setDestinationInExternalFilesDir(
                        context,
                        Environment.DIRECTORY_DOWNLOADS,
                        "$APP_UPDATES_FOLDER/$apkFileName"
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        "$APP_UPDATES_FOLDER/$apkFileName"
                    )
                }
            }

            // Enqueue the download
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadId = downloadManager.enqueue(request)
            
            Log.d(tag, "Started downloading update: $downloadId, path: $apkDownloadPath")
        } catch (e: Exception) {
            Log.e(tag, "Error downloading APK: ${e.message}")
            Toast.makeText(context, "Lỗi khi tải xuống: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    fun verifyDownload(downloadId: Long): Boolean {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(downloadId)
        val cursor = downloadManager.query(query)
        
        if (cursor.moveToFirst()) {
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            if (statusIndex >= 0) {
                val status = cursor.getInt(statusIndex)
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    // Lấy đường dẫn file từ URI
                    val uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
                    if (uriIndex >= 0) {
                        val fileUri = cursor.getString(uriIndex)
                        Log.d(tag, "Downloaded file URI: $fileUri")
                        
                        // Lấy kích thước dự kiến của file
                        val totalSizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        // -1 marks an unknown size and makes the size comparison below accept any
                        // non-empty file.
                        val totalSize = if (totalSizeIndex >= 0) cursor.getLong(totalSizeIndex) else -1
                        
                        cursor.close()
                        
                        // Kiểm tra file APK
                        val file = apkDownloadPath?.let { File(it) }
                        
                        if (file != null && file.exists() && file.length() > 0) {
                            // So sánh kích thước
                            if (totalSize <= 0 || file.length() >= totalSize * 0.9) { // Cho phép sai số 10%
                                Log.d(tag, "Verified APK file exists with size: ${file.length()} bytes")
                                return true
                            }
                        }
                        
                        // The file can be null here, so missing values are logged as false and 0.
                        Log.e(tag, "APK file verification failed: exists=${file?.exists() ?: false}, size=${file?.length() ?: 0}, expected=$totalSize")
                        return false
                    }
                    // When the status is successful but the local URI column is absent, this
                    // returns true without any file check.
                    cursor.close()
                    return true
                }
            }
        }
        
        cursor.close()
        return false
    }

    // Interface để theo dõi trạng thái cài đặt
    interface InstallCallback {
        fun onInstallStarted()
        fun onInstallFinished()
    }
    
    fun installApk(callback: InstallCallback? = null) {
        if (!checkStoragePermission()) {
            Log.e(tag, "Storage permission not granted")
            Toast.makeText(context, "Không có quyền truy cập bộ nhớ", Toast.LENGTH_LONG).show()
            return
        }
        
        if (apkDownloadPath == null) {
            Log.e(tag, "APK file path is null")
            Toast.makeText(context, "Không tìm thấy file cập nhật", Toast.LENGTH_LONG).show()
            return
        }
        
        val file = File(apkDownloadPath!!)
        if (!file.exists()) {
            Log.e(tag, "APK file not found at: $apkDownloadPath")
            Toast.makeText(context, "Không tìm thấy file cập nhật", Toast.LENGTH_LONG).show()
            return
        }

        // The file is deleted on a hash mismatch so a later call cannot install the same bytes.
        if (!isApkHashValid(file)) {
            Log.e(tag, "APK hash does not match expected value, aborting install")
            Toast.makeText(context, "File cập nhật không hợp lệ", Toast.LENGTH_LONG).show()
            file.delete()
            return
        }
        
        try {
            callback?.onInstallStarted()
            
            val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Use FileProvider for Android 7.0+ (API 24+)
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
            } else {
                // For older Android versions
                Uri.fromFile(file)
            }
            
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // NEW_TASK is needed because the context may not be an Activity. The read grant
                // lets the installer open the content URI.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                flags = flags or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }
            
            context.startActivity(intent)
            
            Toast.makeText(context, "Đang cài đặt bản cập nhật...", Toast.LENGTH_LONG).show()
            
            // Chỉ gọi callback nếu cần và không thực hiện bất kỳ hành động khóa nào
            handler.postDelayed({
                callback?.onInstallFinished()
            }, 5000)
            
        } catch (e: Exception) {
            Log.e(tag, "Error installing APK: ${e.message}")
            Toast.makeText(context, "Không thể cài đặt APK: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    fun cleanupDownloadedApks() {
        try {
            // Get the app's specific update directory
            val updateDir = getAppUpdatesDirectory()
            if (updateDir.exists() && updateDir.isDirectory) {
                val files = updateDir.listFiles()
                files?.forEach { file ->
                    // Only clean up APK files
                    if (file.name.endsWith(".apk") && file.name.startsWith("winca_store_v")) {
                        // Don't delete the current APK we're trying to install
                        if (apkDownloadPath == null || file.absolutePath != apkDownloadPath) {
                            val deleted = file.delete()
                            Log.d(tag, "Deleted old APK ${file.name}: $deleted")
                        } else {
                            Log.d(tag, "Skipped deleting current APK: ${file.name}")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(tag, "Error cleaning up APKs: ${e.message}")
        }
    }
    
    private fun isApkHashValid(file: File): Boolean {
        // A missing or blank expected hash fails the check, so an install never proceeds without a
        // hash to compare against.
        val expected = apkExpectedHash?.trim()
        if (expected.isNullOrEmpty()) return false
        val actual = calculateSHA256(file)
        // An empty result means hashing threw; it must count as a mismatch rather than being
        // compared. Case is ignored because the computed hex is lowercase and the expected value
        // may not be.
        return actual.isNotEmpty() && actual.equals(expected, ignoreCase = true)
    }

    private fun calculateSHA256(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { fis ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var bytesRead: Int
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            
            val hashBytes = digest.digest()
            val hexString = StringBuilder()
            for (byte in hashBytes) {
                // Masking with 0xff turns a negative byte into 0..255, so -1 becomes "ff" instead
                // of "ffffffff".
                val hex = Integer.toHexString(0xff and byte.toInt())
                // Single-digit values get a leading zero so every byte is two characters, e.g.
                // 0x0a gives "0a", keeping the hex at 64 characters.
                if (hex.length == 1) {
                    hexString.append('0')
                }
                hexString.append(hex)
            }
            hexString.toString()
        } catch (e: Exception) {
            Log.e(tag, "Error calculating hash: ${e.message}")
            ""
        }
    }
    
    // Kiểm tra xem có đang tải file cập nhật hay không
    fun isUpdateDownloadInProgress(): Boolean {
        // An id that was assigned counts until DownloadManager reports it ended (or knows it no more)
        return downloadId != -1L && getDownloadStatus(downloadId) !in
            listOf(DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_FAILED)
    }
    
    fun getDownloadId(): Long {
        return downloadId
    }
}
