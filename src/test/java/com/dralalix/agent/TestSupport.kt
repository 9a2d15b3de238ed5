package com.dralalix.agent

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import panel.PanelStub

const val MAIN_PKG = "com.mobil.proxy"

fun app(): Application = RuntimeEnvironment.getApplication()

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until [done] holds, for work that ends on another thread. */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
        idleMain()
    }
}

/** The next service that was asked to start, by class name, or null. */
fun nextStartedService(): String? = shadowOf(app()).nextStartedService?.component?.className

/** Installs the main app with a launcher activity. */
fun installMainApp(versionCode: Int) {
    shadowOf(app().packageManager).installPackage(PackageInfo().apply {
        packageName = MAIN_PKG
        versionName = "$versionCode.0"
        longVersionCode = versionCode.toLong()
    })
    val launcher = ComponentName(MAIN_PKG, "$MAIN_PKG.MainActivity")
    shadowOf(app().packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app().packageManager).addIntentFilterForActivity(
        launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
    )
}

fun notification(pkg: String): Notification? =
    shadowOf(app().getSystemService(NotificationManager::class.java)).getNotification(UpdateNotifier.idFor(pkg))

fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/** An APK-shaped zip of about [size] bytes (random, so it does not compress); [manifest] false makes a plain zip. */
fun writeApk(file: File, size: Int, manifest: Boolean = true): File {
    ZipOutputStream(file.outputStream()).use { zip ->
        if (manifest) zip.putNextEntry(ZipEntry("AndroidManifest.xml")).also { zip.write(ByteArray(16)) }
        zip.putNextEntry(ZipEntry("classes.dex"))
        zip.write(ByteArray(size).also(Random(1)::nextBytes))
    }
    return file
}

/** The panel stand-in serving [dir], with panel.base pointed at it. */
fun startPanel(dir: File): HttpServer =
    PanelStub.start(dir, 0).also { System.setProperty("panel.base", "http://127.0.0.1:${it.address.port}") }

/** Writes [app]'s release record ("agent" or "main-app") with [extra] lines. */
fun writeRelease(dir: File, app: String, versionCode: Int, vararg extra: String) {
    File(dir, "$app.properties").writeText(
        (listOf("versionCode=$versionCode", "versionName=$versionCode.0") + extra).joinToString("\n"),
    )
}

/** Every text that [activity] shows, a line each, in screen order. */
fun screenText(activity: Activity): String {
    val lines = mutableListOf<String>()
    fun walk(view: View) {
        if (view is TextView && view.visibility == View.VISIBLE) lines += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return lines.joinToString("\n")
}
