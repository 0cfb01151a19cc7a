/*
 * Checks MainActivity against the TestServer's catalogue: the grid's layout, the fallback list,
 * search, the navigation entries and permission handling. Extension helpers read the grid and its
 * card names, and search() types a query, taps the search icon and runs the looper until no layout
 * is pending. Every test except one starts MainActivity through startMain, which waits for at
 * least one card. The exception destroys the activity before the store's answer arrives. When no
 * catalogue is set, the store answers HTTP 500 and the grid holds the app's twenty sample apps,
 * which the search tests rely on.
 */
package com.example.wincastore

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.wincastore.ui.decoration.GridSpacingItemDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Lists the names of laid-out cards only, in child order.
     */
    private fun MainActivity.names() = (0 until grid().childCount).map {
        grid().getChildAt(it).findViewById<TextView>(R.id.textView).text.toString()
    }

    private fun MainActivity.search(query: String) {
        findViewById<EditText>(R.id.et_search).setText(query)
        findViewById<ImageView>(R.id.iv_search).performClick()
        // The filter changes the adapter and requests a layout; waiting until none is pending lets
        // names() see the new cards.
        waitUntil { !grid().isLayoutRequested }
    }

    @Test
    fun catalogShowsTheStoresAppsInThreeColumnsWithSpacing() {
        // Two apps, the second with no file; both still count as items.
        server.store = server.storeJson("Maps" to server.url("files/app.apk"), "Music" to null)
        val grid = startMain().grid()

        assertEquals(2, grid.adapter!!.itemCount)
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        assertTrue(grid.getItemDecorationAt(0) is GridSpacingItemDecoration)
        val card = grid.getChildAt(0)
        assertEquals("Maps", card.findViewById<TextView>(R.id.textView).text)
        assertEquals("Maps Vendor", card.findViewById<TextView>(R.id.textViewSubtitle).text)
        assertEquals("Cài đặt", card.findViewById<TextView>(R.id.textViewPrice).text)
        // TestServer answers icon.png with HTTP 500, so this proves only that the card shows some
        // drawable, not the served icon.
        assertNotNull(card.findViewById<ImageView>(R.id.imageView).drawable)
        assertEquals(View.GONE, card.findViewById<View>(R.id.downloadProgressLayout).visibility)
    }

    @Test
    fun catalogFallsBackToTheTwentySampleAppsOnAFailedOrEmptyAnswer() {
        // Three cases: HTTP 500, valid JSON with an empty data array, and a body that is not JSON.
        for (answer in listOf(null, """{"status":true,"message":"","data":[]}""", "not json")) {
            server.store = answer
            val main = startMain()
            // The answer is the assertion message, so a failure names the case.
            assertEquals(answer, 20, main.grid().adapter!!.itemCount)
            assertEquals("1. WhatsApp", main.names().first())
        }
    }

    @Test
    fun aCatalogThatArrivesAfterTheActivityIsGoneIsNotShown() {
        server.store = server.storeJson("Maps" to null)
        // Each answer is held back 500 ms, and the activity is destroyed before it arrives.
        server.delay = 500
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.pause().stop().destroy()
        val end = System.currentTimeMillis() + 1500
        // Runs the looper for 1.5 s, long enough for the delayed answer to be handled; the
        // destroyed activity must still have no adapter.
        waitUntil { System.currentTimeMillis() > end }
        assertNull(main.get().grid().adapter)
    }

    @Test
    fun gridSpacingSplitsTheGapsEquallyWithAndWithoutOuterEdges() {
        val grid = startMain().grid()
        // Builds a new decoration rather than using the grid's own, and measures the first four
        // children: row 0 and the first cell of row 1. With spacing 12 and 3 columns, and with
        // edges, column 1 gets left 12 - 1*12/3 = 8 and right 2*12/3 = 8. Column 0 gets 12 and 4,
        // and column 2 gets 4 and 12, so every cell gives up 16 and every gap is 12. Position 3 is
        // column 0 but not in the first row, so its top is 0.
        fun offsets(includeEdge: Boolean) = (0..3).map {
            Rect().also { rect ->
                GridSpacingItemDecoration(3, 12, includeEdge)
                    .getItemOffsets(rect, grid.getChildAt(it), grid, RecyclerView.State())
            }
        }
        assertEquals(
            listOf(Rect(12, 12, 4, 12), Rect(8, 12, 8, 12), Rect(4, 12, 12, 12), Rect(12, 0, 4, 12)),
            offsets(true)
        )
        // Without edges, each cell gives up 8: column 0 gets 0 and 8, column 1 gets 4 and 4,
        // column 2 gets 8 and 0. Only rows after the first get a top of 12.
        assertEquals(
            listOf(Rect(0, 0, 8, 0), Rect(4, 0, 4, 0), Rect(8, 0, 0, 0), Rect(0, 12, 8, 0)),
            offsets(false)
        )
    }

    @Test
    fun searchFiltersByNameOrVendorIgnoringCaseFromTheFullList() {
        val main = startMain()
        // The query matches the vendor, not the name, whatever its case.
        main.search("APPLE INC")
        assertEquals(listOf("3. iTunes", "9. iCloud"), main.names())
        // Zoom is found right after a narrower search, so each search starts from the full list,
        // not from the last result.
        main.search("zoom")
        assertEquals(listOf("15. Zoom"), main.names())
    }

    @Test
    fun searchRunsFromTheKeyboardAndAnEmptyOrClearedQueryShowsAll() {
        val main = startMain()
        val field = main.findViewById<EditText>(R.id.et_search)

        field.setText("netflix")
        // The keyboard's search action runs the query without a tap on the icon.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { main.grid().childCount == 1 }
        // Clearing the text alone brings back all twenty apps, with no search action.
        field.setText("")
        waitUntil { main.grid().childCount > 1 }
        assertEquals(20, main.grid().adapter!!.itemCount)

        field.setText("spotify")
        // An Enter key-down also runs the search.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitUntil { main.grid().childCount == 1 }
        main.search("")
        assertEquals(20, main.grid().adapter!!.itemCount)

        // No match leaves the adapter empty and shows a toast.
        main.search("no such app")
        assertEquals(0, main.grid().adapter!!.itemCount)
        assertTrue(ShadowToast.showedToast("Không tìm thấy ứng dụng phù hợp"))
    }

    @Test
    fun eachNavigationEntryAnswersATap() {
        val main = startMain()
        val entries = listOf(R.id.nav_home, R.id.nav_gift, R.id.nav_ai_hub, R.id.nav_whats_new, R.id.nav_downloads, R.id.nav_library)
        // performClick returns true only when a click listener ran, and each of the six entries
        // shows the same toast.
        entries.forEach { assertTrue(main.findViewById<View>(it).performClick()) }
        assertEquals(6, toasts().count { it == "Menu item clicked" })
    }

    @Test
    fun installPermissionOpensItsSettingsScreenUntilGranted() {
        val main = startMain()
        // AppTest starts every test without install permission, so MainActivity's first started
        // activity is that permission's settings screen for this package.
        val settings = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.example.wincastore"), settings.data)
        // SDK 35 needs neither storage permission.
        assertNull(shadowOf(main).lastRequestedPermission)

        // Once granted, a new MainActivity starts nothing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val next = startMain()
        assertNull(shadowOf(next).nextStartedActivity)
    }

    @Test
    fun storagePermissionResultIsToldGrantedOnlyWhenAllAreGranted() {
        val main = startMain()
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED

        // Request code 100 with both permissions granted shows the granted toast.
        main.onRequestPermissionsResult(100, storage, intArrayOf(granted, granted))
        assertEquals("Quyền truy cập bộ nhớ đã được cấp", ShadowToast.getTextOfLatestToast())
        // One denial, or an empty results array as when the request is interrupted, shows the
        // refusal toast.
        for (results in listOf(intArrayOf(granted, denied), intArrayOf())) {
            main.onRequestPermissionsResult(100, storage, results)
            assertEquals("Quyền truy cập bộ nhớ bị từ chối. Không thể tải tệp.", ShadowToast.getTextOfLatestToast())
        }
    }
}
