package com.dralalix.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * AlarmManager-driven watchdog poke: each alarm asks
 * WatchdogService to start, so a killed service comes back.
 */
class WatchdogAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        Log.i(TAG, "alarm fired — poking watchdog")
        // Any exception from starting the service is logged and dropped, so onReceive always
        // returns normally.
        try {
            WatchdogService.start(context)
        } catch (e: Exception) {
            Log.w(TAG, "start: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "NTA/Alarm"
    }
}
