/*
 * Binds a list of DataItem entries to grid cells and, when a cell's install label is tapped,
 * downloads the item's last file through the system DownloadManager. Each enqueued download is
 * tracked by its id in three concurrent maps: its adapter position, its expected file path and its
 * polling coroutine. That coroutine polls the download every 500 ms on the IO dispatcher and
 * switches to the main thread to update whichever cell the RecyclerView currently shows at that
 * position. On success it opens the package installer on the APK and schedules ApkCleanupWorker to
 * delete the file; if installing fails it tries to open the Downloads folder. Polling coroutines
 * are not tied to a lifecycle, so they run until they finish or onDestroy cancels them.
 */
package com.example.wincastore.adapter

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.example.wincastore.MainActivity
import com.example.wincastore.R
import com.example.wincastore.model.DataItem
import com.example.wincastore.worker.ApkCleanupWorker
import com.squareup.picasso.Picasso

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * For progress to reach a cell, context must be the activity hosting a RecyclerView with id
 * recyclerView. Storage permission is only requested when context is an AppCompatActivity.
 */
class GridAdapter(private val data: List<DataItem>, private val context: Context) :
    RecyclerView.Adapter<GridAdapter.ViewHolder>() {

    /**
     * The presence of a download id here is what keeps its monitorDownload loop running. Cancel
     * and completion remove the entry. Lookups by position scan the values and take the first
     * match, so two downloads started from the same position are told apart only by map order.
     */
    private val activeDownloads = ConcurrentHashMap<Long, Int>() // Lưu trữ downloadId -> position
    /**
     * Filled in startDownload before monitoring starts and read on success to find the APK to
     * install.
     */
    private val downloadFilePaths = ConcurrentHashMap<Long, String>() // Lưu trữ downloadId -> filePath
    /**
     * monitorDownload removes its own entry in its finally block, and onDestroy cancels whatever
     * remains.
     */
    private val downloadJobs = ConcurrentHashMap<Long, Job>() // Lưu trữ các coroutine job

    init {
        // Đăng ký bộ lọc DOWNLOAD_COMPLETE, hiện chưa gắn receiver
        ContextCompat.registerReceiver(
            context,
            null, // Bạn có thể thay đổi để thêm receiver khi cần
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * grid_item must contain every one of these ids. A missing id yields null, and assigning it to
     * these non-null properties throws when the holder is built.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.imageView)
        val textView: TextView = itemView.findViewById(R.id.textView)
        val textViewSubtitle: TextView = itemView.findViewById(R.id.textViewSubtitle)
        val textViewPrice: TextView = itemView.findViewById(R.id.textViewPrice)
        val downloadProgressLayout: LinearLayout = itemView.findViewById(R.id.downloadProgressLayout)
        val downloadProgressBar: ProgressBar = itemView.findViewById(R.id.downloadProgressBar)
        val cancelDownloadButton: ImageView = itemView.findViewById(R.id.cancelDownloadButton)
        val downloadStatusText: TextView = itemView.findViewById(R.id.downloadStatusText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.grid_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Holders are recycled, so every bind hides the progress row again before the listeners are
     * attached. This stops a reused holder from showing another item's download state.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.textView.text = item.name
        holder.textViewSubtitle.text = item.subtitle
        holder.textViewPrice.text = "Cài đặt"

        // Reset trạng thái của UI tải xuống để tránh lỗi khi cuộn
        resetDownloadUI(holder)

        // Xử lý sự kiện nhấn nút tải xuống
        holder.textViewPrice.setOnClickListener {
            // The position captured at bind time is the key the download is tracked under.
            startDownload(item, holder, position)
        }

        // Xử lý sự kiện nhấn nút hủy tải xuống
        holder.cancelDownloadButton.setOnClickListener {
            // Cancelling looks up the download by the same bind-time position.
            cancelActiveDownload(holder, position)
        }

        // Tải hình ảnh bằng Picasso
        Picasso.get()
            .load(item.img)
            .placeholder(R.drawable.ic_launcher_background)
            .error(R.drawable.ic_launcher_background)
            .resize(200, 200)
            .centerInside()
            .into(holder.imageView)
    }

    /**
     * The guards run in a fixed order: storage permission below Android 10, then a non-empty file
     * list, a non-blank URL and the download service. After that the request is enqueued, the maps
     * are filled, the cell switches to progress mode and polling starts. A denied permission ends
     * the tap, and the user must tap again after granting it.
     */
    private fun startDownload(item: DataItem, holder: ViewHolder, position: Int) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below Android 10 the file goes to the public Downloads folder, which needs
                // WRITE_EXTERNAL_STORAGE. From Android 10 on, the app-specific directory needs no
                // permission.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                    if (context is AppCompatActivity) {
                        ActivityCompat.requestPermissions(
                            context,
                            arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            MainActivity.STORAGE_PERMISSION_CODE
                        )
                    }
                    // The toast appears whether or not a permission dialog was raised, and nothing
                    // retries the download after a grant.
                    Toast.makeText(context, "Cần cấp quyền truy cập bộ nhớ để tải xuống", Toast.LENGTH_SHORT).show()
                    return
                }
            }
            if (item.files.isEmpty()) {
                Toast.makeText(context, "Không có file để tải xuống cho ${item.name}", Toast.LENGTH_SHORT).show()
                return
            }
            // Only the last entry of files is downloaded, and earlier entries are ignored.
            val file = item.files.last()
            if (file.url.isBlank()) {
                Toast.makeText(context, "URL không hợp lệ cho ${item.name}", Toast.LENGTH_SHORT).show()
                return
            }
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (downloadManager == null) {
                Log.e("DownloadManager", "Dịch vụ tải xuống không khả dụng")
                Toast.makeText(context, "Dịch vụ tải xuống không khả dụng", Toast.LENGTH_SHORT).show()
                return
            }
            try {
                val uri = Uri.parse(file.url)
                // The regex keeps word characters, whitespace, dots and hyphens. For example,
                // "Foo: Bar/2" becomes "Foo Bar2" and then "Foo Bar2.apk". Items whose names
                // reduce to the same string share one file name.
                val safeName = item.name.replace("[^\\w\\s.-]".toRegex(), "") // Loại bỏ ký tự đặc biệt
                val fileName = "$safeName.apk"

                // Tạo đường dẫn tạm để lưu file
                val tempFilePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Sử dụng app-specific directory
                    val dirPath = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    "$dirPath/$fileName"
                } else {
                    // Sử dụng public directory cho các phiên bản cũ hơn
                    val publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    "$publicDownloadsDir/$fileName"
                }

                val request = DownloadManager.Request(uri)
                    .setTitle(item.name)
                    .setDescription("Đang tải xuống...")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                // Thiết lập nơi lưu trữ
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // This pairs with the Android 10+ branch of tempFilePath, which uses the
                    // app-specific Downloads directory.
                    request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName)
                } else {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                }

                // enqueue returns an id at once, and the transfer itself runs in the system
                // service.
                val downloadId = downloadManager.enqueue(request)
                // This entry must exist before the monitor starts, because the monitor's loop
                // exits as soon as the key is missing.
                activeDownloads[downloadId] = position
                downloadFilePaths[downloadId] = tempFilePath
                showDownloadUI(holder, "Đang tải xuống...")

                // Hủy job cũ nếu tồn tại, sau đó tạo job mới
                downloadJobs[downloadId]?.cancel()
                // This is a fresh scope owned by nothing else. Only completion, failure or
                // onDestroy ends the job.
                val monitorJob = CoroutineScope(Dispatchers.IO).launch {
                    monitorDownload(downloadId, position, downloadManager)
                }
                downloadJobs[downloadId] = monitorJob

            } catch (e: Exception) {
                // This handler covers URI parsing, request building and enqueue errors. The maps
                // are written only after enqueue returns, so a failure here leaves no tracking
                // entries.
                Log.e("DownloadError", "Lỗi khi tải xuống: ${e.message}")
                Toast.makeText(context, "Không thể tải xuống ${item.name}: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("GeneralError", "Lỗi: ${e.message}")
            Toast.makeText(context, "Đã xảy ra lỗi: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the first download found for this position from DownloadManager and drops its
     * tracking entry. The monitor sees the missing key on its next pass, within about 500 ms, and
     * exits without further UI updates. If no download matches the position, nothing happens.
     */
    private fun cancelActiveDownload(holder: ViewHolder, position: Int) {
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager ?: return
        val entry = activeDownloads.entries.find { it.value == position }
        entry?.key?.let { downloadId ->
            downloadManager.remove(downloadId)
            activeDownloads.remove(downloadId)
            resetDownloadUI(holder)
            Toast.makeText(context, "Đã hủy tải xuống", Toast.LENGTH_SHORT).show()
        }
    }

    private suspend fun monitorDownload(downloadId: Long, position: Int, downloadManager: DownloadManager) {
        var isDownloading = true
        var lastProgress = -1
        var cursor: Cursor? = null
        try {
            while (isDownloading) {
                // The loop stops when cancelActiveDownload or notifyDownloadComplete removes the
                // key, independent of isDownloading.
                if (!activeDownloads.containsKey(downloadId)) {
                    break
                }
                val query = DownloadManager.Query().setFilterById(downloadId)
                cursor = downloadManager.query(query)
                // If the query returns no row, the loop keeps polling until the key is removed.
                if (cursor.moveToFirst()) {
                    val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
                    val bytesDownloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                    val bytesTotalIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                    // getColumnIndex returns -1 for a missing column, and such a row is skipped
                    // for this pass.
                    if (statusIndex != -1 && bytesDownloadedIndex != -1 && bytesTotalIndex != -1) {
                        val status = cursor.getInt(statusIndex)
                        val bytesDownloaded = cursor.getLong(bytesDownloadedIndex)
                        val bytesTotal = cursor.getLong(bytesTotalIndex)
                        when (status) {
                            // Setting isDownloading to false ends the loop after this pass.
                            // notifyDownloadComplete also removes the tracking entry.
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                isDownloading = false
                                withContext(Dispatchers.Main) {
                                    notifyDownloadComplete(position, true)
                                    // This is the path computed in startDownload, not one reported
                                    // by DownloadManager.
                                    val filePath = downloadFilePaths[downloadId]
                                    if (filePath != null) {
                                        Log.d("DownloadMonitor", "Tải xuống hoàn tất, bắt đầu cài đặt APK: $filePath")
                                        installApk(filePath)
                                    }
                                }
                            }
                            DownloadManager.STATUS_FAILED -> {
                                isDownloading = false
                                withContext(Dispatchers.Main) {
                                    notifyDownloadComplete(position, false)
                                }
                            }
                            // A paused download keeps being polled. Only the status text changes,
                            // and the progress bar stays where it was.
                            DownloadManager.STATUS_PAUSED -> {
                                withContext(Dispatchers.Main) {
                                    val holder = getViewHolderForPosition(position)
                                    holder?.let {
                                        it.downloadStatusText.text = "Tạm dừng"
                                        it.downloadStatusText.visibility = View.VISIBLE
                                    }
                                }
                            }
                            DownloadManager.STATUS_RUNNING -> {
                                // For example, 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                                // 10,000,000 = 25. The product is computed as a Long before
                                // truncation. An unknown total, reported as 0 or less, shows 0.
                                val progress = if (bytesTotal > 0) ((bytesDownloaded * 100 / bytesTotal).toInt()) else 0
                                // The loop switches to the main thread only when the whole
                                // percentage changes, so a download causes at most about 101
                                // progress updates.
                                if (progress != lastProgress) {
                                    lastProgress = progress
                                    withContext(Dispatchers.Main) {
                                        val holder = getViewHolderForPosition(position)
                                        holder?.let {
                                            it.downloadProgressBar.progress = progress
                                            it.downloadStatusText.text = "Đang tải xuống... $progress%"
                                            it.downloadStatusText.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The cursor is closed on every pass. The finally block covers a pass that throws
                // before reaching this line.
                cursor?.close()
                // delay is a cancellation point, so cancelling the job from onDestroy ends the
                // loop here. The resulting CancellationException is caught and logged below, and
                // then the finally block runs.
                delay(500)
            }
        } catch (e: Exception) {
            Log.e("DownloadMonitor", "Lỗi khi theo dõi tải xuống: ${e.message}")
        } finally {
            cursor?.close()
            // The job entry is removed whatever way the loop ended.
            downloadJobs.remove(downloadId)
        }
    }

    /**
     * Drops the first tracking entry for this position, then updates the cell if it is on screen.
     * On success the text shows 100%, and after 3 seconds the cell is reset unless a new download
     * has claimed the same position. On failure the progress row is left visible with the failure
     * text.
     */
    private fun notifyDownloadComplete(position: Int, isSuccess: Boolean) {
        try {
            val downloadId = activeDownloads.entries.find { it.value == position }?.key
            downloadId?.let { activeDownloads.remove(it) }
            // If the cell is off screen, no UI changes, but the tracking entry is already gone.
            val holder = getViewHolderForPosition(position) ?: return
            if (isSuccess) {
                updateProgressUI(position, 100, "Tải xuống hoàn tất")
                Handler(Looper.getMainLooper()).postDelayed({
                    val activeDownload = activeDownloads.values.contains(position)
                    if (!activeDownload) {
                        resetDownloadUI(holder)
                    }
                }, 3000)
            } else {
                // -1 skips the progress-bar update, so the bar keeps its last value next to the
                // failure text.
                updateProgressUI(position, -1, "Tải xuống thất bại")
            }
        } catch (e: Exception) {
            Log.e("NotifyComplete", "Lỗi: ${e.message}")
        }
    }

    /**
     * A null statusText is built from the percentage, so 40 gives "Đang tải xuống... 40%". A
     * negative progress changes only the text.
     */
    private fun updateProgressUI(position: Int, progress: Int, statusText: String? = null) {
        try {
            val holder = getViewHolderForPosition(position) ?: return
            val text = statusText ?: "Đang tải xuống... $progress%"
            holder.downloadStatusText.text = text
            holder.downloadStatusText.visibility = View.VISIBLE
            if (progress >= 0) {
                holder.downloadProgressBar.progress = progress
            }
        } catch (e: Exception) {
            Log.e("UpdateProgressUI", "Lỗi: ${e.message}")
        }
    }

    /**
     * Returns null when context is not an AppCompatActivity, when no recyclerView is found, or
     * when that position is not currently laid out. It touches views, so every caller here runs it
     * on the main thread.
     */
    private fun getViewHolderForPosition(position: Int): ViewHolder? {
        try {
            val activity = context as? AppCompatActivity
            val recyclerView = activity?.findViewById<RecyclerView>(R.id.recyclerView) ?: return null
            return recyclerView.findViewHolderForAdapterPosition(position) as? ViewHolder
        } catch (e: Exception) {
            Log.e("GetViewHolder", "Lỗi: ${e.message}")
            return null
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the label's space, so the cell does not change size while
     * downloading.
     */
    private fun showDownloadUI(holder: ViewHolder, statusText: String) {
        holder.downloadProgressLayout.visibility = View.VISIBLE
        holder.downloadStatusText.visibility = View.VISIBLE
        holder.downloadStatusText.text = statusText
        holder.downloadProgressBar.progress = 0
        holder.textViewPrice.visibility = View.INVISIBLE
    }

    /**
     * The progress value is not cleared here, because showDownloadUI sets it to 0 on the next
     * start.
     */
    private fun resetDownloadUI(holder: ViewHolder) {
        holder.downloadProgressLayout.visibility = View.GONE
        holder.downloadStatusText.visibility = View.GONE
        holder.textViewPrice.visibility = View.VISIBLE
    }

    /**
     * A missing file triggers one more attempt with the same name in the public Downloads folder.
     * The recursion only happens when that file exists, so it goes at most one level deep. The
     * install intent uses a FileProvider content URI from Android 7 on and a file URI before that.
     */
    private fun installApk(filePath: String) {
        try {
            val file = File(filePath)
            Log.d("InstallAPK", "Kiểm tra file: ${file.absolutePath}")
            Log.d("InstallAPK", "File tồn tại: ${file.exists()}, Kích thước: ${file.length()} bytes")
            if (!file.exists()) {
                Log.e("InstallAPK", "File không tồn tại: $filePath")
                // For example, if the app-specific copy of "App.apk" is missing, the method looks
                // for "App.apk" directly under the public Downloads folder.
                val publicDownloadsPath = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), file.name)
                if (publicDownloadsPath.exists()) {
                    Log.d("InstallAPK", "Đã tìm thấy file tại đường dẫn public: ${publicDownloadsPath.absolutePath}")
                    installApk(publicDownloadsPath.absolutePath)
                    return
                }
                // When neither location holds the file, the method returns without any message to
                // the user.
                return
            }
            val intent = Intent(Intent.ACTION_VIEW)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This authority must match a FileProvider declared for the app. getUriForFile
                // throws when the file lies outside the provider's configured paths, which leads
                // to the fallback below.
                val authority = "${context.packageName}.fileprovider"
                Log.d("InstallAPK", "Sử dụng FileProvider với authority: $authority")
                try {
                    val contentUri = FileProvider.getUriForFile(context, authority, file)
                    Log.d("InstallAPK", "URI được tạo: $contentUri")
                    contentUri
                } catch (e: Exception) {
                    Log.e("InstallAPK", "Lỗi tạo URI với FileProvider: ${e.message}")
                    Toast.makeText(context, "Không thể cài đặt tự động. Vui lòng cài đặt thủ công từ thư mục Downloads", Toast.LENGTH_LONG).show()
                    openDownloadsFolder()
                    return
                }
            } else {
                val fileUri = Uri.fromFile(file)
                Log.d("InstallAPK", "URI từ File: $fileUri")
                fileUri
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This grants the installer read access to the content URI. File URIs before
                // Android 7 need no such grant.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                context.startActivity(intent)
                Log.d("InstallAPK", "Intent cài đặt APK đã được gọi")
                Toast.makeText(context, "Đang cài đặt ứng dụng...", Toast.LENGTH_SHORT).show()
                // Deletion is scheduled only after the installer was launched. startActivity
                // returns without waiting for the install to finish, so the delayed deletion
                // leaves the user time to complete it.
                scheduleReliableApkDeletion(filePath)
            } catch (e: Exception) {
                Log.e("InstallAPK", "Lỗi khi gọi Intent cài đặt: ${e.message}")
                Toast.makeText(context, "Không thể mở trình cài đặt. Vui lòng cài đặt thủ công.", Toast.LENGTH_LONG).show()
                openDownloadsFolder()
            }
        } catch (e: Exception) {
            Log.e("InstallAPK", "Lỗi khi cài đặt APK: ${e.message}", e)
            Toast.makeText(context, "Không thể cài đặt ứng dụng: ${e.message}", Toast.LENGTH_LONG).show()
            openDownloadsFolder()
        }
    }

    // Lên lịch xóa file bằng WorkManager cho độ tin cậy cao
    private fun scheduleReliableApkDeletion(filePath: String) {
        // The path is passed under the key file_path, which the worker has to read with the same
        // key.
        Log.d("FileCleanup", "Lên lịch xóa file (WorkManager) sau 1 phút: $filePath")

        // Tạo một chuỗi dữ liệu đơn giản chứa đường dẫn file
        val data = Data.Builder()
            .putString("file_path", filePath)
            .build()

        // Tạo một yêu cầu công việc
        val cleanupRequest = OneTimeWorkRequest.Builder(ApkCleanupWorker::class.java)
            .setInputData(data)
            .setInitialDelay(5, TimeUnit.MINUTES) // Đặt độ trễ 5 phút
            .build()

        // Đưa yêu cầu vào hàng đợi
        WorkManager.getInstance(context).enqueue(cleanupRequest)

        // The request id exists once the request is built, so it can be logged even though enqueue
        // runs asynchronously.
        Log.d("FileCleanup", "WorkManager đã được lên lịch với ID: ${cleanupRequest.id}")
    }

    /**
     * Tries, in order, the Downloads content URI on Android 10+, then the public Downloads
     * directory with any MIME type, then the system documents UI's Files screen. When all of these
     * fail it shows a toast.
     */
    private fun openDownloadsFolder() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.data = Uri.parse("content://downloads/my_downloads")
                try {
                    context.startActivity(intent)
                    return
                } catch (e: Exception) {
                    Log.e("OpenDownloads", "Không thể mở Downloads với MediaStore: ${e.message}")
                }
            }
            val intent = Intent(Intent.ACTION_VIEW)
            val path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // If the FileProvider does not cover the public Downloads directory, this call
                // throws and the outer catch shows the toast.
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", path)
            } else {
                Uri.fromFile(path)
            }
            intent.setDataAndType(uri, "*/*")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                Log.e("OpenDownloads", "Không thể mở thư mục Downloads: ${e.message}")
                try {
                    val fileManagerIntent = Intent(Intent.ACTION_VIEW)
                    fileManagerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // The component is named explicitly, so devices without it throw and fall
                    // through to the toast.
                    fileManagerIntent.setClassName("com.android.documentsui", "com.android.documentsui.files.FilesActivity")
                    context.startActivity(fileManagerIntent)
                } catch (e: Exception) {
                    Toast.makeText(context, "Tệp đã được tải về thư mục Downloads. Vui lòng tự cài đặt.", Toast.LENGTH_LONG).show()
                }
            }
        } catch (e: Exception) {
            Log.e("OpenDownloads", "Lỗi: ${e.message}")
            Toast.makeText(context, "Tệp đã được tải về thư mục Downloads. Vui lòng tự cài đặt.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The list is fixed at construction, so the count never changes for this adapter.
     */
    override fun getItemCount(): Int = data.size

    /**
     * This only stops polling. Downloads already enqueued keep running in DownloadManager, and
     * activeDownloads keeps its entries.
     */
    fun onDestroy() {
        downloadJobs.forEach { (_, job) -> job.cancel() }
        downloadJobs.clear()
    }
}
