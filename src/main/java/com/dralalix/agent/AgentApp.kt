package com.dralalix.agent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Process-wide setup: registers the notification channels and starts the
 * watchdog service.
 */
class AgentApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channels are registered before the watchdog starts so its foreground notification has a
        // channel to post to.
        registerNotificationChannels()
        // Start the watchdog as soon as the agent process comes up.
        WatchdogService.start(this)
    }

    /**
     * Creating a channel that already exists keeps the user's own settings for it, so this is safe
     * to run on every process start.
     */
    private fun registerNotificationChannels() {
        // Without a NotificationManager no channel is created, but startup still goes on.
        val nm = getSystemService(NotificationManager::class.java) ?: return

        // Watchdog foreground service notification.
        NotificationChannel(
            CHANNEL_ID_WATCHDOG,
            CHANNEL_NAME_WATCHDOG,
            NotificationManager.IMPORTANCE_LOW // no sound; just keep the service foreground
        ).apply {
            description = CHANNEL_DESC_WATCHDOG
            setShowBadge(false)
        }.let(nm::createNotificationChannel)

        // OTA updater flow — default importance so install notifications are visible.
        NotificationChannel(
            CHANNEL_ID_UPDATER,
            CHANNEL_NAME_UPDATER,
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = CHANNEL_DESC_UPDATER
            setShowBadge(true)
        }.let(nm::createNotificationChannel)
    }

    companion object {
        const val CHANNEL_ID_WATCHDOG = "nt_agent_watchdog"
        const val CHANNEL_NAME_WATCHDOG = "Dralalix Agent"
        const val CHANNEL_DESC_WATCHDOG =
            "Keeps the main Dralalix app running. Stopping this notification will let Android kill the watchdog — the main proxy will stop too."

        const val CHANNEL_ID_UPDATER = "nt_agent_updater"
        const val CHANNEL_NAME_UPDATER = "Güncellemeler"
        const val CHANNEL_DESC_UPDATER =
            "İndirme, doğrulama, kurulum durumu — yeni bir Dralalix sürümü yayınlandığında bildirim verir."
    }
}
