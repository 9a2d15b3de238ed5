/*
 * Handles the force-update broadcast by logging it and running UpdateChecker.checkAll on a fresh
 * daemon thread, which keeps the check off the main thread; other actions are ignored.
 */
package com.dralalix.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Receives the FORCE_UPDATE broadcast sent by the panel and runs
 * UpdateChecker.checkAll on a background thread.
 */
class ForceUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION) return
        // The thread can outlive onReceive, so it holds the application context, not the
        // receiver's.
        val ctx = context.applicationContext
        AgentLog.i(TAG, "Panel güncelleme komutu alındı — checkAll zorlanıyor")
        Thread {
            try {
                UpdateChecker.checkAll(ctx)
            } catch (e: Exception) {
                Log.w(TAG, "force update check: ${e.message}")
            }
        }.apply {
            name = "NTAgent-ForceUpdate"
            isDaemon = true
        }.start()
    }

    companion object {
        const val ACTION = "com.dralalix.agent.FORCE_UPDATE"
        private const val TAG = "NTA/ForceUpd"
    }
}
