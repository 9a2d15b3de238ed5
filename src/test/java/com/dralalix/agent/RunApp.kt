package com.dralalix.agent

import android.app.NotificationManager
import android.app.Service
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as the host: not a test (surefire's default names leave it out).
 * Run: mvn -B -q test -Dtest=RunApp
 * Android has created AgentApp from the manifest; this creates the services it asked for, opens
 * MainActivity from the launcher and prints the screen and the posted notifications.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun run() {
        while (true) {
            val intent = shadowOf(app()).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<Service>
            Robolectric.buildService(service, intent).create().startCommand(0, 1)
        }
        val screen = Robolectric.buildActivity(MainActivity::class.java, app().packageManager.getLaunchIntentForPackage(app().packageName))
            .setup().get()
        val probing = screen.getString(R.string.agent_label_root) + "\n" + screen.getString(R.string.agent_badge_placeholder)
        waitUntil { probing !in screenText(screen) }
        println("== ${screen.title} ==\n${screenText(screen)}\n== notifications ==")
        for (n in shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications) {
            println("[${n.channelId}] ${n.title()}: ${n.text()}")
        }
    }
}
