/*
 * Starts the watchdog service after the system reports boot completion, a quick power-on under
 * either of two vendor action strings, or replacement of this app's package.
 */
package com.dralalix.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Starts the watchdog after device boot (including quick-boot variants)
 * and after the agent package is replaced.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // A missing intent or action returns before anything is logged; other actions are logged,
        // then ignored.
        val action = intent.action ?: return
        Log.i(TAG, "received $action")
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                WatchdogService.start(context)
            }
            else -> return
        }
    }

    companion object {
        private const val TAG = "NTA/Boot"
    }
}
