/*
 * Compares two version manifests, one for this agent and one for the main app, against the
 * installed version codes. For each target that is behind, it downloads the APK into the app
 * cache, verifies its SHA-256 when the manifest gives one, and passes the file to
 * ApkInstaller.install. Each step updates a per-package UpdateNotifier notification: checking,
 * downloading with a percentage, verifying, or failed. The latest results are kept in volatile
 * fields that any thread can read. checkAll runs both checks in sequence and blocks on network
 * I/O.
 */
package com.dralalix.agent

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/** Fetches the agent and main-app version manifests from the panel, downloads
 *  a newer APK to app-private cache, verifies its SHA256 against the manifest
 *  when one is given, and hands off to ApkInstaller for installation. */
object UpdateChecker {
    private const val TAG = "NTA/Updater"
    // Read at each check, so the JVM system property panel.base can point at another panel.
    private val PANEL_BASE get() = System.getProperty("panel.base", "https://panel.example")
    private val AGENT_VERSION_URL get() = "$PANEL_BASE/api/agent/version"
    private val MAIN_APP_VERSION_URL get() = "$PANEL_BASE/api/agent/main-app-version"

    // Generous read timeout so large APK downloads over slow links can finish.
    // The progress notification keeps showing intermediate percentages so a long
    // download doesn't look stuck.
    private const val CONN_TIMEOUT_MS       = 8_000
    private const val READ_TIMEOUT_MS       = 60_000
    private const val USER_AGENT            = "UpdateAgent/1.0"

    // Throttle progress notification updates so we don't flood NotificationManager.
    private const val PROGRESS_NOTIFY_INTERVAL_MS = 750L

    /** Cached availability info — refreshed by every check. */
    @Volatile var availableAgentVersionCode: Int = 0
        private set
    @Volatile var availableAgentVersionName: String? = null
        private set
    @Volatile var availableMainVersionCode: Int = 0
        private set
    @Volatile var availableMainVersionName: String? = null
        private set
    /**
     * lastCheckOk and lastCheckedAtMillis are written only at the end of checkAll. The version
     * fields above are written by checkOne as soon as a manifest parses, even if the download that
     * follows fails.
     */
    @Volatile var lastCheckOk: Boolean = false
        private set
    @Volatile var lastCheckedAtMillis: Long = 0L
        private set

    fun isAgentUpdateAvailable() = availableAgentVersionCode > BuildConfig.VERSION_CODE
    fun isMainAppUpdateAvailable(ctx: Context): Boolean {
        val current = mainAppVersionCode(ctx)
        // The current > 0 test means no update is offered when the main app is not installed,
        // because mainAppVersionCode then returns 0. For example, remote 10 with installed 0 gives
        // false.
        return availableMainVersionCode > current && current > 0
    }

    /** Hit both manifests (agent + main-app). Posts notifications for any
     *  step in progress; clears them on no-change. Safe to call from any
     *  thread but caller should be off the main thread (this hits the network).
     *
     *  [onComplete] kontrol bittiğinde çağrılır; iki kontrol de hatasız
     *  tamamlandıysa true alır. */
    fun checkAll(ctx: Context, onComplete: ((ok: Boolean) -> Unit)? = null) {
        // Each check has its own try block, so a failed agent check still lets the main-app check
        // run. anyError records whether either one threw.
        var anyError = false
        try {
            checkOne(ctx, AGENT_VERSION_URL, BuildConfig.VERSION_CODE, ctx.packageName)
        } catch (e: Exception) {
            Log.w(TAG, "agent update: ${e.message}")
            anyError = true
        }
        try {
            checkOne(ctx, MAIN_APP_VERSION_URL, mainAppVersionCode(ctx), "com.mobil.proxy")
        } catch (e: Exception) {
            Log.w(TAG, "main update: ${e.message}")
            anyError = true
        }
        // Hata olsa bile kontrol denendi — UI "Kontrol Ediliyor" → gerçek duruma geçsin.
        lastCheckedAtMillis = System.currentTimeMillis()
        lastCheckOk = !anyError
        // The callback runs on the caller's thread after both checks finish, with the same value
        // that was stored in lastCheckOk.
        onComplete?.invoke(!anyError)
    }

    internal fun mainAppVersionCode(ctx: Context): Int = try {
        val pi = ctx.packageManager.getPackageInfo("com.mobil.proxy", 0)
        // On P and later the long version code is narrowed to Int. Earlier releases use the
        // deprecated int field. Any exception, such as the package not being found, yields 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Exception) { 0 }

    /** Generic single-target update check. [versionUrl] is either AGENT_VERSION_URL
     *  or MAIN_APP_VERSION_URL — both share the same JSON shape. */
    private fun checkOne(ctx: Context, versionUrl: String, currentVersionCode: Int, targetPkg: String) {
        // Every path below replaces this checking notification. It is cleared when the manifest is
        // missing or the app is up to date. It becomes a failure when the URL is missing, the
        // download fails or the hash does not match. Otherwise it becomes download progress.
        UpdateNotifier.checking(ctx, targetPkg)
        val meta = fetchJson(versionUrl)
        if (meta == null) {
            UpdateNotifier.clear(ctx, targetPkg)
            // The method throws here so that checkAll counts a missing manifest as an error. The
            // up-to-date path returns normally instead.
            throw IOException("no manifest from $versionUrl")
        }
        val remoteVc = meta.optInt("versionCode", 0)
        val remoteVn = meta.optString("versionName", "")
        val sizeBytes = meta.optLong("sizeBytes", 0L)
        // Cache for UI surfacing regardless of whether we update right now.
        if (targetPkg == "com.mobil.proxy") {
            availableMainVersionCode = remoteVc
            availableMainVersionName = remoteVn
        } else {
            availableAgentVersionCode = remoteVc
            availableAgentVersionName = remoteVn
        }
        // An equal code counts as current. With installed 41, a remote 41 returns here, while a
        // remote 42 goes on to download.
        if (remoteVc <= currentVersionCode) {
            AgentLog.d(TAG, "$targetPkg güncel (yüklü=$currentVersionCode sunucu=$remoteVc)")
            UpdateNotifier.clear(ctx, targetPkg)
            return
        }
        val apkUrl = meta.optString("url") ?: ""
        if (apkUrl.isBlank()) {
            Log.w(TAG, "[$targetPkg] update available but no apk url")
            UpdateNotifier.failed(ctx, targetPkg, "Sunucu APK URL'si göndermedi")
            return
        }
        // The expected hash is lowercased because sha256Hex produces lowercase hex. A blank value
        // skips verification entirely.
        val expectedSha = meta.optString("sha256", "").lowercase()
        AgentLog.i(TAG, "Yeni sürüm bulundu: $targetPkg v$remoteVn (build $remoteVc) — indiriliyor")
        // downloadApk has already posted its own failure notification. Throwing here only makes
        // checkAll report ok=false.
        val apk = downloadApk(ctx, apkUrl, targetPkg, sizeBytes, remoteVc) ?: throw IOException("APK download failed")

        if (expectedSha.isNotBlank()) {
            UpdateNotifier.verifying(ctx, targetPkg)
            val actual = sha256Hex(apk)
            // sha256Hex returns an empty string on a read error, which never equals a non-blank
            // expected hash, so an unreadable file is rejected as well.
            if (actual != expectedSha) {
                AgentLog.e(TAG, "$targetPkg SHA256 uyumsuz — indirme reddedildi")
                apk.delete()
                UpdateNotifier.failed(ctx, targetPkg, "İndirilen dosyanın SHA256'sı manifest ile uyuşmuyor — kurulum iptal edildi")
                return
            }
        }
        ApkInstaller.install(ctx, apk, targetPkg, remoteVn)
    }

    private fun fetchJson(url: String): JSONObject? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONN_TIMEOUT_MS
            conn.readTimeout    = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", USER_AGENT)
            conn.setRequestProperty("Accept", "application/json")
            // A non-2xx status returns null, which checkOne treats as a missing manifest.
            // Exceptions, including a body that is not valid JSON, also give null.
            if (conn.responseCode !in 200..299) {
                Log.d(TAG, "fetchJson($url): HTTP ${conn.responseCode}"); null
            } else {
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                JSONObject(body)
            }
        } catch (e: Exception) {
            // Logged at debug level only.
            Log.d(TAG, "fetchJson($url): ${e.message}")
            null
        }
    }

    private fun downloadApk(
        ctx: Context, url: String, label: String, manifestSize: Long, remoteVc: Int
    ): File? {
        return try {
            // There is one fixed file name per target in the cache directory. For example, a
            // target of a.b becomes update-a_b.apk. Any earlier download for that target is
            // removed first.
            val out = File(ctx.cacheDir, "update-${label.replace('.', '_')}.apk")
            out.delete()
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONN_TIMEOUT_MS
            conn.readTimeout    = READ_TIMEOUT_MS
            conn.setRequestProperty("User-Agent", USER_AGENT)
            if (conn.responseCode !in 200..299) {
                Log.w(TAG, "downloadApk: HTTP ${conn.responseCode}")
                UpdateNotifier.failed(ctx, label, "Sunucudan indirme HTTP ${conn.responseCode}")
                return null
            }
            // Content-Length yoksa (chunked) manifest'teki sizeBytes'a düş — ikisi de
            // yoksa yüzde yerine -1 gönderilir.
            val contentLength = conn.contentLengthLong
            // For a chunked response with no Content-Length and a manifest sizeBytes of 5,000,000,
            // total becomes 5,000,000. If both are missing, total is 0 and progress is sent as -1
            // (no percentage).
            val total = if (contentLength > 0) contentLength else manifestSize
            // İlk progress'i hemen yap — kullanıcı 0% takılı görmesin.
            UpdateNotifier.downloading(ctx, label, if (total > 0) 0 else -1, total, remoteVc)
            var copied = 0L
            var lastNotifyAt = System.currentTimeMillis()
            conn.inputStream.use { input ->
                out.outputStream().use { os ->
                    val buf = ByteArray(64 * 1024)  // 64 KiB chunks — balance throughput vs notification cadence
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        os.write(buf, 0, n); copied += n
                        val now = System.currentTimeMillis()
                        // However fast the reads arrive, at most one progress update is posted per
                        // 750 ms window.
                        if (now - lastNotifyAt >= PROGRESS_NOTIFY_INTERVAL_MS) {
                            lastNotifyAt = now
                            // Example: 2,500,000 bytes copied of a 5,000,000 total gives
                            // (250,000,000 / 5,000,000) = 50.
                            val pct = if (total > 0) ((copied * 100) / total).toInt() else -1
                            UpdateNotifier.downloading(ctx, label, pct, total, remoteVc)
                        }
                    }
                }
            }
            // Anything under 100 KiB (102,400 bytes), such as a 40,000-byte response, is deleted
            // and reported as a failure rather than installed.
            if (out.length() < 100 * 1024) {
                Log.w(TAG, "downloadApk: file too small (${out.length()} bytes) — likely error page")
                out.delete()
                UpdateNotifier.failed(ctx, label, "İndirilen dosya beklenenden çok küçük (hata sayfası?)")
                null
            } else {
                // Final 100% — indirme bitti.
                UpdateNotifier.downloading(ctx, label, 100, total, remoteVc)
                out
            }
        } catch (e: Exception) {
            // Log the full cause chain so the root cause isn't hidden behind a
            // wrapping exception.
            val chain = generateSequence(e as Throwable?) { it.cause }
                .joinToString("  ← ") { "${it.javaClass.simpleName}: ${it.message}" }
            // The chain runs from the outer exception inward through each cause, joined with
            // arrows. The same text also goes into the user-facing failure message below.
            Log.w(TAG, "downloadApk failed: $chain", e)
            UpdateNotifier.failed(ctx, label, "İndirme hatası: $chain")
            null
        }
    }

    private fun sha256Hex(file: File): String = try {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(8 * 1024)
            while (true) { val n = ins.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Each digest byte is formatted as two lowercase hex digits, so the 32-byte SHA-256
        // becomes 64 characters. Any exception returns an empty string.
        md.digest().joinToString("") { b -> "%02x".format(b) }
    } catch (e: Exception) { "" }
}
