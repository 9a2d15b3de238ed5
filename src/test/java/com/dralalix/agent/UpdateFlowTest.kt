package com.dralalix.agent

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import com.sun.net.httpserver.HttpServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var releases: File
    private lateinit var panel: HttpServer

    @Before fun startPanel() {
        releases = tmp.newFolder("releases")
        panel = startPanel(releases)
    }

    @After fun stopPanel() = panel.stop(0)

    private fun finished(pkg: String) =
        notification(pkg)?.let { it.flags and Notification.FLAG_ONGOING_EVENT == 0 } == true

    private fun installResult(status: Int, extras: Intent.() -> Unit = {}) {
        app().sendBroadcast(
            Intent(InstallResultReceiver.ACTION).setPackage(app().packageName)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(InstallResultReceiver.EXTRA_TARGET_PKG, MAIN_PKG)
                .putExtra(InstallResultReceiver.EXTRA_VERSION_NAME, "4.0")
                .apply(extras),
        )
        idleMain()
    }

    @Test
    fun forceUpdateInstallsNewerMainAppThroughRoot() {
        installMainApp(30)
        writeRelease(releases, "main-app", 40)
        writeApk(File(releases, "main-app.apk"), 150_000)
        app().sendBroadcast(Intent(ForceUpdateReceiver.ACTION).setPackage(app().packageName))
        idleMain()
        waitUntil { finished(MAIN_PKG) }
        assertEquals("Mobil Proxy güncellendi", notification(MAIN_PKG)!!.title())
        assertEquals("Yeni sürüm: 40.0", notification(MAIN_PKG)!!.text())
        assertTrue("no PackageInstaller session", app().packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test
    fun checkSucceedsOnlyWhenBothManifestsArrive() {
        installMainApp(40)
        writeRelease(releases, "agent", BuildConfig.VERSION_CODE)
        writeRelease(releases, "main-app", 40)
        var result: Boolean? = null
        UpdateChecker.checkAll(app()) { result = it }
        assertEquals(true, result)
        assertNull(notification(app().packageName))
        assertNull(notification(MAIN_PKG))
        assertTrue(System.currentTimeMillis() - UpdateChecker.lastCheckedAtMillis < 10_000)
        assertFalse(UpdateChecker.isAgentUpdateAvailable() || UpdateChecker.isMainAppUpdateAvailable(app()))

        // A manifest that the panel can't serve fails the whole check.
        File(releases, "agent.properties").delete()
        UpdateChecker.checkAll(app()) { result = it }
        assertEquals(false, result)
        assertFalse(UpdateChecker.lastCheckOk)
    }

    @Test
    fun eachDownloadFailureEndsInItsNotification() {
        installMainApp(30)
        val apk = File(releases, "main-app.apk")
        val cases = listOf(
            "SHA256" to { writeRelease(releases, "main-app", 40, "sha256=" + "0".repeat(64)); writeApk(apk, 150_000) },
            "çok küçük" to { writeRelease(releases, "main-app", 40); writeApk(apk, 2_000) },
            "HTTP 404" to { writeRelease(releases, "main-app", 40); apk.delete() },
            "APK URL" to { writeRelease(releases, "main-app", 40, "url="); writeApk(apk, 150_000) },
        )
        for ((reason, release) in cases) {
            release()
            UpdateChecker.checkAll(app())
            assertEquals(reason, "Mobil Proxy güncellenemedi", notification(MAIN_PKG)!!.title())
            assertTrue(notification(MAIN_PKG)!!.text(), reason in notification(MAIN_PKG)!!.text())
        }
    }

    @Test
    fun apkThatPmRefusesGoesThroughSessionToInstallResultReceiver() {
        val apk = writeApk(tmp.newFile("plain.zip"), 2_000, manifest = false)
        assertTrue(ApkInstaller.install(app(), apk, MAIN_PKG, "4.0"))
        idleMain()
        // The session answered without a status; the system's final answer comes through the same sender.
        assertEquals("Bilinmeyen kurulum hatası (1)", notification(MAIN_PKG)!!.text())
        val session = app().packageManager.packageInstaller.allSessions.single()
        val callback = Intent(app(), InstallResultReceiver::class.java).setAction(InstallResultReceiver.ACTION)
            .setPackage(app().packageName)
        PendingIntent.getBroadcast(app(), session.sessionId, callback, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(app(), 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idleMain()
        assertEquals("Mobil Proxy güncellendi", notification(MAIN_PKG)!!.title())
        assertEquals("Yeni sürüm: 4.0", notification(MAIN_PKG)!!.text())
    }

    @Test
    fun missingOrTinyApkIsRefusedBeforeInstall() {
        for (apk in listOf(File(tmp.root, "missing.apk"), tmp.newFile("tiny.apk").apply { writeBytes(ByteArray(1023)) })) {
            assertFalse(ApkInstaller.install(app(), apk, MAIN_PKG))
            assertEquals("APK bulunamadı veya bozuk", notification(MAIN_PKG)!!.text())
        }
    }

    @Test
    fun installResultSuccessAndPendingUserAction() {
        installResult(PackageInstaller.STATUS_SUCCESS)
        assertEquals("Mobil Proxy güncellendi", notification(MAIN_PKG)!!.title())

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        installResult(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals("Mobil Proxy kurulum onayı bekliyor", notification(MAIN_PKG)!!.title())
        assertEquals(confirm.action, shadowOf(app()).nextStartedActivity.action)
    }

    @Test
    fun installResultFailureReasons() {
        for ((status, reason) in listOf(
            PackageInstaller.STATUS_FAILURE_INVALID to "APK geçersiz: bad manifest",
            PackageInstaller.STATUS_FAILURE_STORAGE to "Depolama yetersiz",
            PackageInstaller.STATUS_FAILURE to "Hata: bad manifest",
            PackageInstaller.STATUS_PENDING_USER_ACTION to "Kurulum onay ekranı alınamadı",
        )) {
            installResult(status) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "bad manifest") }
            assertEquals("Mobil Proxy güncellenemedi", notification(MAIN_PKG)!!.title())
            assertEquals(reason, notification(MAIN_PKG)!!.text())
        }
    }
}
