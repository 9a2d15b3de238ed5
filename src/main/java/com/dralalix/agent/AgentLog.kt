package com.dralalix.agent

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * In-memory ring-buffer log. Entries are also forwarded to logcat;
 * listeners are notified whenever the buffer changes.
 */
object AgentLog {
    private const val MAX_LINES = 200

    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    private val entries = ConcurrentLinkedDeque<String>()

    // Guarded by listenersLock.
    private val listeners: MutableList<() -> Unit> = mutableListOf()
    private val listenersLock = Any()

    /** Snapshot of the current buffer. */
    fun snapshot(): List<String> = entries.toList()

    fun addListener(listener: () -> Unit) {
        synchronized(listenersLock) { listeners.add(listener) }
    }

    fun removeListener(listener: () -> Unit) {
        synchronized(listenersLock) { listeners.remove(listener) }
    }

    fun i(tag: String, msg: String) {
        append("ℹ", tag, msg)
        Log.i(tag, msg)
    }

    fun w(tag: String, msg: String) {
        append("⚠", tag, msg)
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        append("✗", tag, msg)
        Log.e(tag, msg)
    }

    fun d(tag: String, msg: String) {
        append("·", tag, msg)
        Log.d(tag, msg)
    }

    private fun append(prefix: String, tag: String, msg: String) {
        // Produces lines like "12:34:56  ℹ  TAG: msg". SimpleDateFormat isn't thread-safe, so
        // one thread formats at a time.
        val line = "${synchronized(timeFmt) { timeFmt.format(Date()) }}  $prefix  $tag: $msg"
        entries.addLast(line)
        // Trimming after every add keeps at most MAX_LINES (200) lines, dropping the oldest first.
        while (entries.size > MAX_LINES) entries.pollFirst()
        notifyListeners()
    }

    private fun notifyListeners() {
        // Listeners run on a copy, outside the lock, so one can add or remove itself mid-notify. A
        // throwing listener is ignored, so the others still run and logging never throws.
        val copy: List<() -> Unit> = synchronized(listenersLock) { listeners.toList() }
        for (l in copy) {
            try { l() } catch (_: Throwable) {}
        }
    }

    fun clear() {
        entries.clear()
        notifyListeners()
    }
}
