/*
 * Runs the store's main screen. It loads a list of apps from a JSON endpoint into a three-column
 * grid, lets the user filter that list by text, and hands a finished download to AppUpdateManager
 * for checking and installing. onCreate wires these pieces in a fixed order. The load runs on a
 * coroutine scope whose job is cancelled in onDestroy, and the download receiver is unregistered
 * there too. originalAppsList holds the full loaded or sample list and currentDisplayedApps the
 * subset shown; every change to that subset builds a new GridAdapter and attaches it. On start it
 * also queues a cleanup worker and asks for the storage and install-from-unknown-sources
 * permissions that the Android version needs.
 */
package com.example.wincastore

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.example.wincastore.adapter.GridAdapter
import com.example.wincastore.model.DataItem
import com.example.wincastore.model.DataResponse
import com.example.wincastore.model.FileItem
import com.example.wincastore.ui.decoration.GridSpacingItemDecoration
import com.example.wincastore.util.AppUpdateManager
import com.example.wincastore.worker.UpdateCleanupWorker
import com.google.gson.Gson
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var searchEditText: EditText
    private lateinit var searchButton: ImageView
    /**
     * Full list from the last load, or the sample list. It stays empty until the background load
     * finishes, so a search typed before then matches nothing and shows the no-match toast.
     */
    private var originalAppsList = listOf<DataItem>()
    /**
     * Subset now shown in the grid. It equals originalAppsList after a load or reset, and holds a
     * filtered copy after performSearch.
     */
    private var currentDisplayedApps = listOf<DataItem>()
    private lateinit var recyclerView: RecyclerView
    /**
     * Replaced by a new GridAdapter on each load, search and reset rather than updated in place.
     */
    private lateinit var adapter: GridAdapter
    private lateinit var appUpdateManager: AppUpdateManager
    /**
     * Kept so onDestroy can unregister the same instance. It is null before registration and after
     * unregistering.
     */
    private var downloadCompleteReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Khởi tạo AppUpdateManager
        appUpdateManager = AppUpdateManager(this)

        // Lên lịch dọn dẹp sau khi cập nhật
        scheduleCleanup()

        // Đăng ký receiver cho việc phát hiện khi tải xuống hoàn tất
        registerDownloadReceiver()

        // Kiểm tra quyền truy cập bộ nhớ
        checkPermissions()

        // Thiết lập chức năng tìm kiếm
        setupSearch()

        setupNavigationDrawer()
        setupRecyclerView()
    }

    // Lên lịch dọn dẹp
    private fun scheduleCleanup() {
        // This is a plain enqueue with no unique name, so each onCreate queues another run of
        // UpdateCleanupWorker, including a recreation after a configuration change.
        val cleanupWorkRequest = OneTimeWorkRequestBuilder<UpdateCleanupWorker>()
            .build()

        WorkManager.getInstance(this)
            .enqueue(cleanupWorkRequest)
    }

    private fun setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView)

        val spanCount = 3 // Hiển thị 3 cột trên một hàng
        val spacing = dpToPx(12) // Đổi 12dp thành pixel
        val includeEdge = true

        recyclerView.addItemDecoration(
            GridSpacingItemDecoration(spanCount, spacing, includeEdge)
        )

        // Captured so the adapters built inside the coroutine get the activity as their context;
        // inside the launch block, this refers to the coroutine scope.
        val context = this
        // The scope's job is cancelled in onDestroy, so a load that ends later sets nothing on the
        // dead views. The UI writes happen on Main after withContext, and recyclerView is set
        // before launch, so it is initialised when the results arrive.
        scope.launch(Dispatchers.IO) {
            try {
                // The endpoint can be overridden through the wincastore.store.url system property;
                // otherwise the built-in address is used.
                val apiUrl = System.getProperty("wincastore.store.url", "https://appstore.example/api/store")
                val jsonData = fetchDataFromApi(apiUrl)
                // parseJson returns null instead of throwing when Gson cannot parse the text, and
                // a null result takes the else branch below.
                val dataResponse = parseJson(jsonData)

                withContext(Dispatchers.Main) {
                    // Both a null response and empty data fall back to the sample list. Any
                    // exception thrown inside this Main block is caught by the outer catch and
                    // also ends in the sample list.
                    if (dataResponse != null && dataResponse.data.isNotEmpty()) {
                        originalAppsList = dataResponse.data
                        currentDisplayedApps = originalAppsList
                        adapter = GridAdapter(currentDisplayedApps, context)
                        recyclerView.adapter = adapter
                    } else {
                        // Điều hướng sang mặc định nếu API thất bại
                        originalAppsList = getSampleApps()
                        currentDisplayedApps = originalAppsList
                        adapter = GridAdapter(currentDisplayedApps, context)
                        recyclerView.adapter = adapter
                    }
                }
            } catch (e: Exception) {
                // Failures from fetchDataFromApi, such as a bad URL or a failed connection, land
                // here. The view writes still switch back to Main before touching views.
                Log.e("Network Error", e.toString())
                withContext(Dispatchers.Main) {
                    originalAppsList = getSampleApps()
                    currentDisplayedApps = originalAppsList
                    adapter = GridAdapter(currentDisplayedApps, context)
                    recyclerView.adapter = adapter
                }
            }
        }
    }

    // Đăng ký BroadcastReceiver để nhận thông báo khi tải xuống hoàn tất
    private fun registerDownloadReceiver() {
        // Created once per activity and registered for every download-complete broadcast. It acts
        // only on the id that AppUpdateManager reports as its own.
        downloadCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                    // -1 is used when the extra is missing, so a broadcast without an id is
                    // compared as -1.
                    val completeId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    Log.d("MainActivity", "Download complete in MainActivity: $completeId")

                    // Kiểm tra xem ID tải xuống có phải của ứng dụng không
                    if (appUpdateManager.getDownloadId() == completeId) {
                        Log.d("MainActivity", "Our download ID matched: $completeId, verifying...")
                        // Kiểm tra xem file có hợp lệ không
                        if (appUpdateManager.verifyDownload(completeId)) {
                            Log.d("MainActivity", "Download verified in MainActivity, installing APK")
                            Toast.makeText(context, "Đã tải xong, cài đặt bản cập nhật...", Toast.LENGTH_SHORT).show()
                            appUpdateManager.installApk(object : AppUpdateManager.InstallCallback {
                                override fun onInstallStarted() {
                                    Log.d("MainActivity", "Installation started in MainActivity")
                                }

                                override fun onInstallFinished() {
                                    Log.d("MainActivity", "Installation complete, closing app")
                                    // finishAffinity closes this activity and every activity below
                                    // it in the task, so the app ends once AppUpdateManager
                                    // reports that the install finished.
                                    finishAffinity() // Đóng tất cả hoạt động
                                }
                            })
                        } else {
                            Log.e("MainActivity", "Download verification failed in MainActivity")
                            Toast.makeText(context, "Không thể xác minh file tải xuống, vui lòng thử lại", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // RECEIVER_EXPORTED, because DownloadManager sends the completion from its own process. A
        // completion that another app fakes is checked against the download id and verified.
        ContextCompat.registerReceiver(
            this,
            downloadCompleteReceiver!!,
            filter,
            ContextCompat.RECEIVER_EXPORTED
        )
    }

    /**
     * Three paths reach the filter: the search icon, the keyboard search action or Enter, and
     * clearing the box. Clearing the box resets the list without a button press.
     */
    private fun setupSearch() {
        searchEditText = findViewById(R.id.et_search)
        searchButton = findViewById(R.id.iv_search)

        // Xử lý sự kiện click nút tìm kiếm
        searchButton.setOnClickListener {
            performSearch(searchEditText.text.toString())
        }

        // Xử lý sự kiện khi nhấn Enter trong EditText
        searchEditText.setOnEditorActionListener { _, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)) {
                // Runs on the search IME action or on the down press of Enter, so one key press
                // searches once. hideKeyboard then dismisses the soft keyboard, and returning true
                // consumes the event.
                performSearch(searchEditText.text.toString())
                hideKeyboard()
                true
            } else {
                // Any other action or key event, including the release of Enter, returns false so
                // the EditText handles it as usual.
                false
            }
        }

        // Tự động hiện lại tất cả ứng dụng khi ô tìm kiếm trống
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Only an empty box resets. Typing does not filter live, so the grid keeps the
                // last search until the user searches again or clears the text.
                if (s.toString().isEmpty()) {
                    resetSearch()
                }
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    // Phương thức thực hiện tìm kiếm
    private fun performSearch(query: String) {
        // An empty query shows the full list. A query of spaces is not empty and is matched as
        // text, so a single space matches every sample name, because each name has a space after
        // its number.
        if (query.isEmpty()) {
            resetSearch()
            return
        }

        // Both the query and the fields are lowercased with Locale.ROOT, so matching ignores case
        // and does not depend on the device language; for example "EDIT" becomes "edit" and
        // matches a name "Photo Editor".
        val searchQuery = query.lowercase(Locale.ROOT)
        // Plain substring match on name or subtitle. With the sample list, the query "1" matches
        // the eleven names numbered 1 and 10 to 19.
        val filteredApps = originalAppsList.filter { app ->
            app.name.lowercase(Locale.ROOT).contains(searchQuery) ||
                    app.subtitle.lowercase(Locale.ROOT).contains(searchQuery)
        }

        // The filter always starts from originalAppsList, so successive searches do not narrow
        // each other.
        currentDisplayedApps = filteredApps
        updateRecyclerView()

        // An empty result still replaces the grid with an empty adapter before the toast appears.
        if (filteredApps.isEmpty()) {
            Toast.makeText(this, "Không tìm thấy ứng dụng phù hợp", Toast.LENGTH_SHORT).show()
        }
    }

    // Reset tìm kiếm
    private fun resetSearch() {
        // Restores the last loaded list without fetching again.
        currentDisplayedApps = originalAppsList
        updateRecyclerView()
    }

    // Cập nhật RecyclerView
    private fun updateRecyclerView() {
        // Builds a new adapter from currentDisplayedApps and attaches it, replacing the previous
        // one.
        adapter = GridAdapter(currentDisplayedApps, this)
        recyclerView.adapter = adapter
    }

    // Ẩn bàn phím
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the search field's window token to hide the soft keyboard that was opened for that
        // window.
        imm.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    // Dữ liệu mẫu dùng khi không lấy được dữ liệu từ API
    private fun getSampleApps(): List<DataItem> {
        // Fallback entries used when the load fails or returns no data. There are twenty entries,
        // and each has exactly one FileItem.
        val fileItem1 = FileItem(url = "https://whatsapp.com/download")
        val fileItem2 = FileItem(url = "https://appstore.example/storage/files/sampletube_160125.apk")
        val fileItem3 = FileItem(url = "https://apple.com/itunes")
        val fileItem4 = FileItem(url = "https://microsoft.com")
        val fileItem5 = FileItem(url = "https://discord.com")
        val fileItem6 = FileItem(url = "https://spotify.com")
        val fileItem7 = FileItem(url = "https://education.minecraft.net")
        val fileItem8 = FileItem(url = "https://chat.openai.com")
        val fileItem9 = FileItem(url = "https://icloud.com")
        val fileItem10 = FileItem(url = "https://adobe.com/photoshop")
        val fileItem11 = FileItem(url = "https://netflix.com")
        val fileItem12 = FileItem(url = "https://office.com")
        val fileItem13 = FileItem(url = "https://adobe.com/acrobat")
        val fileItem14 = FileItem(url = "https://drive.google.com")
        val fileItem15 = FileItem(url = "https://zoom.us")
        val fileItem16 = FileItem(url = "https://youtube.com")
        val fileItem17 = FileItem(url = "https://adobe.com/illustrator")
        val fileItem18 = FileItem(url = "https://videolan.org")
        val fileItem19 = FileItem(url = "https://teams.microsoft.com")
        val fileItem20 = FileItem(url = "https://disneyplus.com")

        // Each name carries its number prefix, which is part of the searchable text.
        return listOf(
            DataItem(
                name = "1. WhatsApp",
                img = "https://play-lh.googleusercontent.com/bYtqbOcTYOlgc6gqZ2rwb8lptHuwlNE75zYJu6Bn076-hTmvd96HH-6v7S0YUAAJXoJN=w240-h480-rw",
                subtitle = "Meta",
                files = listOf(fileItem1)
            ),
            DataItem(
                name = "2. Sample Tube",
                img = "https://play-lh.googleusercontent.com/0oO5sAneb9lJP6l8c6DH4aj6f85qNpplQVHmPmbbBxAukDnlO7DarDW0b-kEIHa8SQ=w240-h480-rw",
                subtitle = "Sample Inc.",
                files = listOf(fileItem2)
            ),
            DataItem(
                name = "3. iTunes",
                img = "https://developer.apple.com/assets/elements/icons/itunes/itunes-128x128.png",
                subtitle = "Apple Inc.",
                files = listOf(fileItem3)
            ),
            DataItem(
                name = "4. Windows Scan",
                img = "https://www.svgrepo.com/show/19537/scan.svg",
                subtitle = "Microsoft Corporation",
                files = listOf(fileItem4)
            ),
            DataItem(
                name = "5. Discord",
                img = "https://play-lh.googleusercontent.com/0oO5sAneb9lJP6l8c6DH4aj6f85qNpplQVHmPmbbBxAukDnlO7DarDW0b-kEIHa8SQ=w240-h480-rw",
                subtitle = "Discord Inc.",
                files = listOf(fileItem5)
            ),
            DataItem(
                name = "6. Spotify",
                img = "https://play-lh.googleusercontent.com/cShys-AmJ93dB0SV8kE6Fl5eSaf4-qMMZdwEDKI5VEmKAXfzOqbiaeAsqqrEBCTdIEs=w240-h480-rw",
                subtitle = "Spotify AB",
                files = listOf(fileItem6)
            ),
            DataItem(
                name = "7. Minecraft",
                img = "https://play-lh.googleusercontent.com/yXkmPA4m9BBtzEzFLFcVGPuMP_LRiQvXlJlmveXWUJQu8t5rrEJjsVsSTGJbzZIa3A=w240-h480-rw",
                subtitle = "Mojang",
                files = listOf(fileItem7)
            ),
            DataItem(
                name = "8. ChatGPT",
                img = "https://play-lh.googleusercontent.com/v2KAYlng7KZ9dJl6WJpy-PGCmCkqCavWQO-EmEKNgFU3tTcKjlJwGkVh56Y-T-Sc-Lr8=w240-h480-rw",
                subtitle = "OpenAI",
                files = listOf(fileItem8)
            ),
            DataItem(
                name = "9. iCloud",
                img = "https://help.apple.com/img/retail/applecare/globalheader/AC-GLOBAL-HEADER-ICON-ICLOUD.png",
                subtitle = "Apple Inc.",
                files = listOf(fileItem9)
            ),
            DataItem(
                name = "10. Photoshop",
                img = "https://play-lh.googleusercontent.com/TdM1HpnaHHO57lZKZYWH-XDm8o6xvarnqDz_jV1Qp6IuXF00c5xbRpaYjYmUCWF9dg=w240-h480-rw",
                subtitle = "Adobe Inc.",
                files = listOf(fileItem10)
            ),
            DataItem(
                name = "11. Netflix",
                img = "https://play-lh.googleusercontent.com/TBRwjS_qfJCSj1m7zZB93FnpJM5fSpMA_wUlFDLxWAb45T9RmwBvQd5cWR5viJJOhkI=w240-h480-rw",
                subtitle = "Netflix, Inc.",
                files = listOf(fileItem11)
            ),
            DataItem(
                name = "12. Microsoft Office",
                img = "https://play-lh.googleusercontent.com/t63Flsj1Oa18R8hQGW1Exzl6Vl_pdcbRmJEGD9P4Y-t3-ZCyRRHAcBbRzL4-w5uRt_s=w240-h480-rw",
                subtitle = "Microsoft Corporation",
                files = listOf(fileItem12)
            ),
            DataItem(
                name = "13. Acrobat Reader",
                img = "https://play-lh.googleusercontent.com/BkRfMCIXAJQRzRVP7nLOjfZ-aXUK4gTf5CILsT3FTl3JPDLrOAEUbjREvRCmc9vC2KY=w240-h480-rw",
                subtitle = "Adobe Inc.",
                files = listOf(fileItem13)
            ),
            DataItem(
                name = "14. Google Drive",
                img = "https://play-lh.googleusercontent.com/t-juVwXA8lDAk8uQ2L6d6K83jpgQoqmK1icB_l9yvhIAQ2QT_1XbRwg5IpY08906qEw=w240-h480-rw",
                subtitle = "Google LLC",
                files = listOf(fileItem14)
            ),
            DataItem(
                name = "15. Zoom",
                img = "https://play-lh.googleusercontent.com/yZiRcd5OPjAIPN5T0adamjUw55ZgWlGZZ57A0zk3Vmvdj3JtPBxcfjVBYYgNsUGP3J4=w240-h480-rw",
                subtitle = "Zoom Video Communications",
                files = listOf(fileItem15)
            ),
            DataItem(
                name = "16. YouTube",
                img = "https://play-lh.googleusercontent.com/lMoItBgdPPVDJsNOVtP26EKHePkwBg-PkuY9NOrc-fumRtTFP4XhpUNk_22syN4Datc=w240-h480-rw",
                subtitle = "Google LLC",
                files = listOf(fileItem16)
            ),
            DataItem(
                name = "17. Illustrator",
                img = "https://play-lh.googleusercontent.com/lu60VrDQfQEm_EsnHLCZEkelt_0o4am90PEpBjTqYxHSCbVURIrHKcLXMgvlPIGtMQE=w240-h480-rw",
                subtitle = "Adobe Inc.",
                files = listOf(fileItem17)
            ),
            DataItem(
                name = "18. VLC Player",
                img = "https://play-lh.googleusercontent.com/W-wMRtfRr8sMptGP0jl3EZQZNb7pqYbKXZPfaLZ-oKv9bDTJDvDjvgS0-qoaW4WPTbI=w240-h480-rw",
                subtitle = "VideoLAN",
                files = listOf(fileItem18)
            ),
            DataItem(
                name = "19. Microsoft Teams",
                img = "https://play-lh.googleusercontent.com/48rwUGN47eoJP0wOTYPivzWlPKdYLiLQBRiPHQdMhKdCQv-Y2RTkhpq3rIpzLTZ3Kbc=w240-h480-rw",
                subtitle = "Microsoft Corporation",
                files = listOf(fileItem19)
            ),
            DataItem(
                name = "20. Disney+",
                img = "https://play-lh.googleusercontent.com/xoGGYH2LgLibLDBoxMg-ZE12qPYPf-Zzuh1-C4hGkRsYO-SXaVZiQL9p3DmUCwpa7p9p=w240-h480-rw",
                subtitle = "Disney",
                files = listOf(fileItem20)
            )
        )
    }

    private fun setupNavigationDrawer() {
        // The list is typed to the common View supertype, so it can mix LinearLayout and View
        // lookups; each item only needs a click listener.
        val navigationItems = listOf(
            findViewById<LinearLayout>(R.id.nav_home),
            findViewById<View>(R.id.nav_gift),
            findViewById<LinearLayout>(R.id.nav_ai_hub),
            findViewById<LinearLayout>(R.id.nav_whats_new),
            findViewById<LinearLayout>(R.id.nav_downloads),
            findViewById<LinearLayout>(R.id.nav_library)
        )

        // Every item shows the same toast, and none of them navigates.
        navigationItems.forEach { item ->
            item.setOnClickListener {
                // Handle menu item click
                Toast.makeText(this, "Menu item clicked", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Reads the whole response body into memory and decodes it with the platform default charset,
     * which is UTF-8 on Android. It switches to IO itself, so any dispatcher can call it. Errors
     * such as a malformed URL or a failed connection propagate to the caller.
     */
    private suspend fun fetchDataFromApi(apiUrl: String): String {
        return withContext(Dispatchers.IO) {
            val url = URL(apiUrl)
            val data = url.readBytes()
            String(data)
        }
    }

    private fun parseJson(jsonData: String): DataResponse? {
        return try {
            val gson = Gson()
            // fromJson maps the JSON fields onto DataResponse by name. A syntax or type mismatch
            // throws and is turned into null below.
            gson.fromJson(jsonData, DataResponse::class.java)
        } catch (e: Exception) {
            Log.e("JSON Parsing", "Error parsing JSON: ${e.message}")
            null
        }
    }

    /**
     * Divides the horizontal physical dpi by the 160 dpi baseline and rounds. With xdpi 320, 12 dp
     * gives 12 × 2 = 24 px; with xdpi 420 it gives 12 × 2.625 = 31.5, which rounds to 32.
     */
    private fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
        return Math.round(dp * density)
    }

    /**
     * Property initializers run when the activity is constructed, so job and scope exist before
     * onCreate launches the load, even though they are declared here. SupervisorJob keeps one
     * failed child from cancelling the whole scope.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job stops a pending load so it writes nothing after the views are gone.
        // GridAdapter.onDestroy is then called on whichever adapter is attached at that moment.
        job.cancel()
        (recyclerView.adapter as? GridAdapter)?.onDestroy()

        // Hủy đăng ký BroadcastReceiver
        downloadCompleteReceiver?.let {
            // Pairs with the registration in registerDownloadReceiver. Setting the field to null
            // keeps a second pass from unregistering it again.
            unregisterReceiver(it)
            downloadCompleteReceiver = null
        }
    }

    companion object {
        private const val TAG = "MainActivity"
        /**
         * Request code shared by requestPermissions in checkPermissions and the check in
         * onRequestPermissionsResult; it only has to match between the two.
         */
        const val STORAGE_PERMISSION_CODE = 100
    }

    /**
     * Collects only the missing permissions, so a single dialog covers them and nothing is asked
     * when all are held. This runs on every onCreate, so the unknown-sources settings screen opens
     * again at each launch until the user allows installs.
     */
    private fun checkPermissions() {
        val permissionsToRequest = mutableListOf<String>()

        // Cho Android 10 (API 29) trở lên, không cần quyền ghi bộ nhớ trực tiếp
        // Cho Android 9 trở xuống, cần quyền ghi bộ nhớ
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }

        // Quyền đọc bộ nhớ
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Combined with the check above: Android 9 and lower may request both permissions,
            // Android 10 to 12 only the read permission, and Android 13 and higher neither.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(
                this,
                permissionsToRequest.toTypedArray(),
                STORAGE_PERMISSION_CODE
            )
        }

        // Nếu là Android 8 (API 26) trở lên, có thể cần quyền cài đặt ứng dụng
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // canRequestPackageInstalls stays false until the user allows this app to install
            // packages. The intent opens that setting for this package through its package: URI.
            if (!packageManager.canRequestPackageInstalls()) {
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                intent.data = Uri.parse("package:$packageName")
                try {
                    // If no activity handles the intent, the catch tells the user where to grant
                    // the permission by hand.
                    startActivity(intent)
                } catch (e: Exception) {
                    Log.e("Permission", "Không thể mở màn hình cấp quyền: ${e.message}")
                    Toast.makeText(
                        this,
                        "Vui lòng cấp quyền cài đặt ứng dụng từ Cài đặt > Bảo mật > Cài đặt từ nguồn không xác định",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    // Xử lý kết quả yêu cầu quyền
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results for any other request code are ignored.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty grantResults counts as denied, and Android delivers one when the request is
            // interrupted. A single denial among several results also counts as denied.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                Toast.makeText(this, "Quyền truy cập bộ nhớ đã được cấp", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    this,
                    "Quyền truy cập bộ nhớ bị từ chối. Không thể tải tệp.",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
