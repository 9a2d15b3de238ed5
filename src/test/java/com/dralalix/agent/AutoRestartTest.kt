package com.dralalix.agent

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoRestartTest {

    private fun later(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))

    /** The main app's MAIN_HEARTBEAT broadcast with its auto-restart settings. */
    private fun heartbeat(
        connected: Boolean, enabled: Boolean = true, disconnectMin: Int = 5,
        battery: Int = 50, hour: Int = -1, useRoot: Boolean = false,
    ) {
        app().sendBroadcast(
            Intent(MainHeartbeatReceiver.ACTION).setPackage(app().packageName)
                .putExtra("connected", connected).putExtra("arEnabled", enabled)
                .putExtra("arDisconnectMin", disconnectMin).putExtra("arBatteryThreshold", battery)
                .putExtra("arScheduledHour", hour).putExtra("arUseRoot", useRoot),
        )
        idleMain()
    }

    /** Runs the watchdog once; true when it (re)started the main app. */
    private fun restarted(): Boolean {
        Robolectric.buildService(WatchdogService::class.java).create().startCommand(0, 1)
        return shadowOf(app()).nextStartedActivity?.component?.packageName == MAIN_PKG
    }

    @Test
    fun heartbeatBroadcastRecordsStateAndSettings() {
        later(24 * 60)
        assertFalse(AgentBinderService.isMainAppLikelyAlive())
        heartbeat(connected = false, disconnectMin = 7, battery = 30, hour = 4, useRoot = true)
        assertTrue(AgentBinderService.isMainAppLikelyAlive())
        assertNotEquals(SystemClock.elapsedRealtime(), AgentBinderService.lastHealthyAt)
        assertEquals(listOf(true, 7, 30, 4, true), with(AgentBinderService) {
            listOf(arEnabled, arDisconnectMin, arBatteryThreshold, arScheduledHour, arUseRoot)
        })
        later(1)
        heartbeat(connected = true)
        assertEquals(SystemClock.elapsedRealtime(), AgentBinderService.lastHealthyAt)
        assertTrue(AgentBinderService.hasBeenHealthyOnce)
    }

    @Test
    fun autoRestartRules() {
        installMainApp(30)
        val battery = shadowOf(app().getSystemService(BatteryManager::class.java))
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)

        // Disconnect timeout: restarted once the last Connected report is 5 minutes old.
        heartbeat(connected = true)
        later(4); heartbeat(connected = false)
        assertFalse(restarted())
        later(1); heartbeat(connected = false)
        assertTrue(restarted())
        // After a restart the next one waits another arDisconnectMin.
        later(4); heartbeat(connected = false)
        assertFalse(restarted())
        later(1); heartbeat(connected = false)

        // Battery floor.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 49)
        assertFalse(restarted())
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50)
        assertTrue(restarted())

        // Scheduled hour: once a day.
        heartbeat(connected = false, disconnectMin = 0, hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY))
        assertTrue(restarted())
        assertFalse(restarted())

        // Settings off.
        heartbeat(connected = false, enabled = false)
        later(10); heartbeat(connected = false, enabled = false)
        assertFalse(restarted())
    }
}
