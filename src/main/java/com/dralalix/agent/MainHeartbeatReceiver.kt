/*
 * Forwards each heartbeat broadcast to AgentBinderService.markHealthFromBroadcast, stamped with
 * its elapsedRealtime receipt time and carrying the reported connection flag and auto-restart
 * settings. Broadcasts with any other action are ignored.
 */
package com.dralalix.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log

/** Receives heartbeats from the main app and forwards its reported connection
 *  state and auto-restart settings to [AgentBinderService]. */
class MainHeartbeatReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // Monotonic time since boot, so receipt times stay comparable even if the wall clock is
        // changed.
        val now = SystemClock.elapsedRealtime()
        // Defaults when an extra is absent: connected counts as true, auto-restart and root use as
        // false, the disconnect and battery values as 0, and the scheduled hour as -1.
        val connected = intent.getBooleanExtra("connected", true)
        val arEnabled = intent.getBooleanExtra("arEnabled", false)
        val arDisconnectMin = intent.getIntExtra("arDisconnectMin", 0)
        val arBatteryThreshold = intent.getIntExtra("arBatteryThreshold", 0)
        val arScheduledHour = intent.getIntExtra("arScheduledHour", -1)
        val arUseRoot = intent.getBooleanExtra("arUseRoot", false)
        AgentBinderService.markHealthFromBroadcast(
            now, connected, arEnabled, arDisconnectMin, arBatteryThreshold,
            arScheduledHour, arUseRoot
        )
        // The isLoggable check skips building the log string on every heartbeat unless verbose
        // logging is enabled for this tag.
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "heartbeat connected=$connected enabled=$arEnabled dm=$arDisconnectMin")
        }
    }

    companion object {
        private const val TAG = "NTA/Heartbeat"
        const val ACTION = "com.dralalix.agent.MAIN_HEARTBEAT"
    }
}
