package com.example.wincastore

import android.app.DownloadManager
import android.content.Intent
import android.widget.ImageView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private lateinit var server: TestServer

    @Before
    fun setUp() {
        server = TestServer()
        startProviders()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun upToDateSplashMovesOnToMainActivity() {
        server.versionOf(1)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertNotNull(splash.findViewById<ImageView>(R.id.loading_spinner).animation)

        var next: Intent? = null
        waitUntil { next = shadowOf(splash).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
