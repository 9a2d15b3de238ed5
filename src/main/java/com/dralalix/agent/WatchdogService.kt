package com.dralalix.agent

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import java.util.Calendar

/**
 * Foreground watchdog that keeps the main app running: relaunches it when its
 * heartbeat goes quiet, applies the auto-restart settings mirrored from it, and
 * re-arms an alarm so a killed service comes back.
 */
class WatchdogService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, buildNotification())
        scheduleNextAlarm()
        checkMainApp()
        return START_STICKY
    }

    private fun buildNotification() =
        NotificationCompat.Builder(this, AgentApp.CHANNEL_ID_WATCHDOG)
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setContentTitle(AgentApp.CHANNEL_NAME_WATCHDOG)
            .setContentText("Ana uygulama çalışır durumda tutuluyor")
            .setOngoing(true)
            .build()

    private fun scheduleNextAlarm() {
        val pi = PendingIntent.getBroadcast(
            this, 0, Intent(this, WatchdogAlarmReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Inexact: the system may batch it, a minute or so later is fine for a watchdog.
        getSystemService(AlarmManager::class.java)?.set(
            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + ALARM_INTERVAL_MS, pi,
        )
    }

    private fun checkMainApp() {
        val launch = packageManager.getLaunchIntentForPackage(MAIN_PKG) ?: return
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val reason = autoRestartReason()
        if (reason != null) {
            restartMainApp(launch, reason)
        } else if (!AgentBinderService.isMainAppLikelyAlive()) {
            AgentLog.w(TAG, "Ana uygulamadan heartbeat yok — yeniden başlatılıyor")
            startActivity(launch)
        }
    }

    /** Why the auto-restart settings call for a restart now, or null. */
    private fun autoRestartReason(): String? {
        if (!AgentBinderService.arEnabled) return null
        val battery = getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
        if (battery < AgentBinderService.arBatteryThreshold) return null
        val disconnectMs = AgentBinderService.arDisconnectMin * 60_000L
        val since = maxOf(AgentBinderService.lastHealthyAt, lastRestartAt)
        if (disconnectMs > 0 && AgentBinderService.hasBeenHealthyOnce &&
            SystemClock.elapsedRealtime() - since >= disconnectMs
        ) {
            return "${AgentBinderService.arDisconnectMin} dk bağlantı yok"
        }
        val now = Calendar.getInstance()
        val today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR)
        if (now.get(Calendar.HOUR_OF_DAY) == AgentBinderService.arScheduledHour && lastScheduledDay != today) {
            lastScheduledDay = today
            return "planlı saat ${AgentBinderService.arScheduledHour}:00"
        }
        return null
    }

    private fun restartMainApp(launch: Intent, reason: String) {
        lastRestartAt = SystemClock.elapsedRealtime()
        AgentLog.w(TAG, "Otomatik yeniden başlatma: $reason")
        if (AgentBinderService.arUseRoot && ApkInstaller.isRootAvailable()) {
            try {
                ProcessBuilder("su", "-c", "am force-stop $MAIN_PKG").redirectErrorStream(true).start().waitFor()
            } catch (e: Exception) {
                Log.w(TAG, "force-stop: ${e.message}")
            }
        }
        startActivity(launch)
    }

    companion object {
        private const val TAG = "NTA/Watchdog"
        private const val MAIN_PKG = "com.mobil.proxy"
        const val NOTIFICATION_ID = 1314149680
        private const val ALARM_INTERVAL_MS = 60_000L

        /** elapsedRealtime() of the last auto-restart (0 = none in this process). */
        @Volatile private var lastRestartAt = 0L
        /** year * 1000 + day of year of the last scheduled-hour restart. */
        @Volatile private var lastScheduledDay = 0

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, WatchdogService::class.java))
        }
    }
}
