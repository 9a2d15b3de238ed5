package com.dralalix.agent

import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.button(label: Int): Button {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, getString(label), View.FIND_VIEWS_WITH_TEXT)
        return found.single() as Button
    }

    private fun MainActivity.shows(vararg texts: String) {
        val screen = screenText(this)
        for (text in texts) assertTrue("'$text' in:\n$screen", text in screen)
    }

    @Test
    fun statusScreenShowsStateAndCheckNowShowsBadges() {
        installMainApp(30)
        val releases = tmp.newFolder()
        writeRelease(releases, "agent", BuildConfig.VERSION_CODE)
        writeRelease(releases, "main-app", 40)
        writeApk(File(releases, "main-app.apk"), 150_000)
        val panel = startPanel(releases)
        try {
            val screen = open()
            waitUntil { "Root\nVar" in screenText(screen) }
            screen.shows(
                "Agent v2.7", "Proxy v30.0", "2.7 (build 22)  ·  Kontrol edilmedi", "30.0 (build 30)  ·  Kontrol edilmedi",
                "${Build.MANUFACTURER} ${Build.MODEL}", "Pil optimizasyonu açık", "Hiç kontrol edilmedi", "Durum ekranı açıldı",
            )
            val check = screen.button(R.string.agent_btn_check_update)
            check.performClick()
            assertEquals("Kontrol ediliyor…", check.text.toString())
            assertFalse(check.isEnabled)
            waitUntil { check.isEnabled }
            screen.shows("2.7 (build 22)  ·  Güncel", "30.0 (build 30)  ·  Güncelleme var: v40.0", "Son kontrol\nAz önce")
        } finally {
            panel.stop(0)
        }
    }

    @Test
    fun batteryAndClearLogButtons() {
        val screen = open()
        screen.button(R.string.agent_btn_disable_battery_opt).performClick()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app()).nextStartedActivity.action)
        shadowOf(app().getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app().packageName, true)
        Robolectric.buildActivity(MainActivity::class.java).setup().get().shows("Pil optimizasyonu kapalı")

        screen.button(R.string.agent_btn_clear_log).performClick()
        screen.shows("Günlük\nHenüz kayıt yok")
    }

    @Test
    fun timeAgoEdges() {
        val res = app().resources
        assertEquals(
            listOf("Az önce", "10 sn önce", "59 sn önce", "1 dk önce", "59 dk önce", "1 saat önce", "23 saat önce", "1 gün önce"),
            listOf(9_999L, 10_000L, 59_999L, 60_000L, 3_599_999L, 3_600_000L, 86_399_999L, 86_400_000L)
                .map { MainActivity.timeAgo(res, it) },
        )
    }
}
