package com.dralalix.agent

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WatchdogTest {
    private val watchdog = WatchdogService::class.java.name

    private fun later(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    private fun runWatchdog() = Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1).get()

    @Test
    fun appStartRegistersChannelsAndStartsWatchdog() {
        val nm = app().getSystemService(NotificationManager::class.java)!!
        val watchdogChannel = nm.getNotificationChannel(AgentApp.CHANNEL_ID_WATCHDOG)
        assertEquals(NotificationManager.IMPORTANCE_LOW, watchdogChannel.importance)
        assertFalse(watchdogChannel.canShowBadge())
        val updaterChannel = nm.getNotificationChannel(AgentApp.CHANNEL_ID_UPDATER)
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, updaterChannel.importance)
        assertTrue(updaterChannel.canShowBadge())
        assertEquals(watchdog, nextStartedService())
    }

    @Test
    fun watchdogRunsInForegroundSetsAlarmAndRelaunchesDeadMainApp() {
        installMainApp(30)
        later(Duration.ofDays(1)) // no heartbeat from the main app for a day
        val service = runWatchdog()
        assertEquals(AgentApp.CHANNEL_ID_WATCHDOG, shadowOf(service).lastForegroundNotification.channelId)
        val alarm = shadowOf(app().getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(WatchdogAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertEquals(MAIN_PKG, shadowOf(app()).nextStartedActivity.component!!.packageName)

        Robolectric.buildService(AgentBinderService::class.java).create().get().onBind(Intent())
        runWatchdog()
        assertNull("an alive main app is left alone", shadowOf(app()).nextStartedActivity)
    }

    @Test
    fun bootActionsStartWatchdogAndOthersDoNot() {
        for (action in listOf(
            Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED,
        )) {
            shadowOf(app()).clearStartedServices()
            app().sendBroadcast(Intent(action).setPackage(app().packageName))
            idleMain()
            assertEquals(action, watchdog, nextStartedService())
        }
        shadowOf(app()).clearStartedServices()
        BootReceiver().onReceive(app(), Intent(Intent.ACTION_SCREEN_ON))
        assertNull(nextStartedService())
    }

    @Test
    fun alarmBringsWatchdogBack() {
        runWatchdog()
        shadowOf(app()).clearStartedServices()
        val alarms = shadowOf(app().getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        idleMain()
        assertEquals(watchdog, nextStartedService())
    }

    @Test
    fun bindingMarksMainAppAliveForUnderSixtySeconds() {
        shadowOf(app()).clearStartedServices()
        val service = Robolectric.buildService(AgentBinderService::class.java).create().get()
        assertEquals("creating the binder service starts the watchdog", watchdog, nextStartedService())
        val binder = service.onBind(Intent()) as AgentBinderService.LocalBinder
        later(Duration.ofMillis(59_999))
        assertTrue(AgentBinderService.isMainAppLikelyAlive())
        later(Duration.ofMillis(1))
        assertFalse("exactly 60 s without a heartbeat is not alive", AgentBinderService.isMainAppLikelyAlive())

        val before = System.currentTimeMillis()
        assertTrue(binder.ping() in before..System.currentTimeMillis())
        assertTrue(AgentBinderService.isMainAppLikelyAlive())
        later(Duration.ofMinutes(1))
        binder.heartbeat()
        assertTrue(AgentBinderService.isMainAppLikelyAlive())
    }
}
