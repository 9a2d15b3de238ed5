package com.dralalix.agent

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

/**
 * Bindable service for the main app. Any bind or [LocalBinder.ping] call
 * counts as a heartbeat telling the watchdog the main app is alive.
 */
class AgentBinderService : Service() {

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        /**
         * Updates the shared heartbeat and returns the current wall-clock time.
         */
        fun ping(): Long {
            // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
            // heartbeat ages stay comparable. The returned value comes from a different clock.
            lastMainHeartbeatAt = SystemClock.elapsedRealtime()
            return System.currentTimeMillis()
        }

        /** Heartbeat without a payload return. */
        fun heartbeat() {
            lastMainHeartbeatAt = SystemClock.elapsedRealtime()
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "onCreate — agent binder ready")
        // Make sure the watchdog is running whenever this service is created.
        WatchdogService.start(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        // Any bind = main is alive. Update shared heartbeat.
        lastMainHeartbeatAt = SystemClock.elapsedRealtime()
        return binder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    companion object {
        private const val TAG = "NTA/Binder"

        /** elapsedRealtime() of the last main-app heartbeat (0 = never). */
        @Volatile
        var lastMainHeartbeatAt: Long = 0L
            private set

        /** Set once main has reported Connected at least once. */
        @Volatile
        var hasBeenHealthyOnce: Boolean = false
            private set

        /** elapsedRealtime() of the last "main reports Connected" event. */
        @Volatile
        var lastHealthyAt: Long = 0L
            private set

        /** Auto-recovery config mirror, received from the main app. */
        @Volatile var arEnabled: Boolean = false
            private set
        @Volatile var arDisconnectMin: Int = 0
            private set
        @Volatile var arBatteryThreshold: Int = 0
            private set
        /**
         * These defaults stay in place until the first health broadcast arrives.
         */
        @Volatile var arScheduledHour: Int = -1
            private set
        @Volatile var arUseRoot: Boolean = false
            private set

        /**
         * Returns true if we have evidence the main app process is still
         * alive — i.e. a heartbeat arrived within the last 60s.
         */
        fun isMainAppLikelyAlive(): Boolean {
            val now = SystemClock.elapsedRealtime()
            val last = lastMainHeartbeatAt
            // Zero means no heartbeat yet. Example: last=1000, now=61000 gives a gap of 60000,
            // which is not < 60000, so exactly 60 s counts as not alive.
            return last > 0L && (now - last) < 60_000L
        }

        /** Called when a heartbeat broadcast arrives — bumps the shared
         *  heartbeat timestamp. */
        internal fun markHeartbeatFromBroadcast(elapsedMs: Long) {
            // elapsedMs must be an elapsedRealtime value from the current boot, since
            // isMainAppLikelyAlive subtracts it from now.
            lastMainHeartbeatAt = elapsedMs
        }

        /** Called alongside the heartbeat — also pulls in auto-recovery
         *  config + healthy signal. */
        internal fun markHealthFromBroadcast(
            elapsedMs: Long,
            connected: Boolean,
            enabled: Boolean,
            disconnectMin: Int,
            batteryThreshold: Int,
            scheduledHour: Int,
            useRoot: Boolean,
        ) {
            lastMainHeartbeatAt = elapsedMs
            arEnabled = enabled
            arDisconnectMin = disconnectMin
            arBatteryThreshold = batteryThreshold
            arScheduledHour = scheduledHour
            arUseRoot = useRoot
            // Config is overwritten on every broadcast, but lastHealthyAt moves only on a
            // Connected report. hasBeenHealthyOnce is never cleared in this process.
            if (connected) {
                lastHealthyAt = elapsedMs
                hasBeenHealthyOnce = true
            }
        }
    }
}
