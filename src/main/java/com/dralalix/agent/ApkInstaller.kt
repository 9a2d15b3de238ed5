package com.dralalix.agent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Installs an APK in the background.
 *
 * Two paths:
 *  1. **Root**: feed `pm install -r <apk>` to `su`. Silent on rooted devices.
 *     We probe `su` once and cache the result.
 *  2. **PackageInstaller session**: used when root is unavailable or the
 *     root install fails; the user is asked to confirm the install.
 *
 * The root path counts as successful only when `pm` exits with 0 and its
 * output contains `Success`.
 */
object ApkInstaller {
    private const val TAG = "NTA/Installer"

    @Volatile
    private var rootCheckCached: Boolean? = null

    /** True iff `su` is available and grants UID 0. Result is cached. */
    fun isRootAvailable(): Boolean {
        // Both true and false are cached, so a root grant made later is not seen until the process
        // restarts. The probe blocks until su exits.
        rootCheckCached?.let { return it }
        val ok = try {
            val proc = ProcessBuilder("su", "-c", "id")
                .redirectErrorStream(true)
                .start()
            val out = BufferedReader(InputStreamReader(proc.inputStream)).readText()
            val rc = proc.waitFor()
            // Both checks are needed: su must exit with 0 and actually report uid=0.
            val result = rc == 0 && out.contains("uid=0")
            Log.i(TAG, "root probe: $result ($out)")
            result
        } catch (e: Exception) {
            Log.d(TAG, "root probe failed: ${e.message}")
            false
        }
        rootCheckCached = ok
        return ok
    }

    /**
     * Install [apk]. Tries root first if granted, otherwise a
     * PackageInstaller session (shows a confirmation prompt).
     */
    fun install(ctx: Context, apk: File, targetPkg: String, versionName: String = ""): Boolean {
        // Files under 1024 bytes are treated as broken and rejected before the "installing"
        // notification.
        if (!apk.exists() || apk.length() < 1024L) {
            Log.w(TAG, "install: bogus file ${apk.absolutePath} (size ${apk.length()})")
            UpdateNotifier.failed(ctx, targetPkg, "APK bulunamadı veya bozuk")
            return false
        }
        UpdateNotifier.installing(ctx, targetPkg)

        // ── 1. Try root path first ──────────────────────────────────────
        if (isRootAvailable() && installViaRoot(apk)) {
            UpdateNotifier.success(ctx, targetPkg, versionName.ifBlank { "yeni" })
            return true
        }

        // ── 2. Fall back to PackageInstaller session ────────────────────
        return installViaPackageInstaller(ctx, apk, targetPkg, versionName)
    }

    /**
     * Runs `pm install -r <path>` in a `su` shell. Returns true iff the
     * exit code is 0 and the output contains "Success".
     */
    private fun installViaRoot(apk: File): Boolean {
        return try {
            val proc = Runtime.getRuntime().exec(
                arrayOf("su")
            )
            // Closing the stream after "exit" ends su's input so it terminates and waitFor
            // returns. Single quotes keep a path with spaces as one argument.
            DataOutputStream(proc.outputStream).use { os ->
                os.writeBytes("pm install -r '${apk.absolutePath}'\n")
                os.writeBytes("exit\n")
                os.flush()
            }
            val out = BufferedReader(InputStreamReader(proc.inputStream)).readText()
            val rc = proc.waitFor()
            // The "success" match ignores case. A zero exit code without it still counts as
            // failure.
            val ok = rc == 0 && out.lowercase().contains("success")
            Log.i(TAG, "root install rc=$rc success=$ok output='${out.take(200)}'")
            ok
        } catch (e: Exception) {
            Log.w(TAG, "installViaRoot: ${e.message}")
            false
        }
    }

    /**
     * Fallback PackageInstaller session. The outcome is delivered to
     * [InstallResultReceiver].
     */
    private fun installViaPackageInstaller(
        ctx: Context,
        apk: File,
        targetPkg: String,
        versionName: String,
    ): Boolean {
        return try {
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
            ).apply {
                setAppPackageName(targetPkg)
                setSize(apk.length())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On API 31+ this forces the confirmation prompt instead of letting the system
                    // skip it.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
                }
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            session.use {
                // The declared length lets the installer reserve space before the copy.
                val pi = it.openWrite("base.apk", 0, apk.length()).use { out ->
                    FileInputStream(apk).use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream. A 0 also stops the loop.
                            if (n <= 0) break
                            out.write(buf, 0, n)
                        }
                    }
                    // Bytes must be flushed to disk before commit, or the session may see a
                    // truncated APK.
                    it.fsync(out)
                    val callbackIntent = Intent(ctx, InstallResultReceiver::class.java)
                        .apply {
                            action = InstallResultReceiver.ACTION
                            `package` = ctx.packageName
                            putExtra(InstallResultReceiver.EXTRA_TARGET_PKG, targetPkg)
                            putExtra(InstallResultReceiver.EXTRA_VERSION_NAME, versionName)
                        }
                    // API 31+ requires a PendingIntent to declare mutability. Mutable lets the
                    // system add the session status extras.
                    val flags = PendingIntent.FLAG_UPDATE_CURRENT.let { base ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            base or PendingIntent.FLAG_MUTABLE
                        } else base
                    }
                    // sessionId as request code gives each session its own PendingIntent, so
                    // FLAG_UPDATE_CURRENT cannot overwrite another pending session's extras.
                    PendingIntent.getBroadcast(ctx, sessionId, callbackIntent, flags)
                }
                // The write stream is closed here, as commit requires. From here true means only
                // that the session was committed, not that the install succeeded.
                it.commit(pi.intentSender)
            }
            // InstallResultReceiver reports the final outcome once the
            // system finishes the session.
            true
        } catch (e: Exception) {
            Log.w(TAG, "installViaPackageInstaller: ${e.message}")
            UpdateNotifier.failed(
                ctx, targetPkg,
                "Kurulum başlatılamadı: ${e.message ?: "bilinmeyen hata"}",
            )
            false
        }
    }
}
