package com.dralalix.agent

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

/**
 * Centralized notification helper for the silent-update flow.
 * Posts to the nt_agent_updater channel.
 *
 * States shown:
 *  - Checking version
 *  - Downloading N% (with MB label)
 *  - Verifying SHA256
 *  - Installing
 *  - Pending user approval (tap opens the system confirm screen)
 *  - Success
 *  - Failed (with reason)
 *
 * Each notification id is stable per package so re-issuing replaces in place.
 */
object UpdateNotifier {

    /**
     * Only "com.mobil.proxy" gets its own id; every other package shares the second id, so their
     * notifications replace each other.
     */
    fun idFor(pkg: String): Int = if (pkg == "com.mobil.proxy") 1314149681 else 1314149682

    private fun base(ctx: Context): NotificationCompat.Builder {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // Request code 0 is shared by every base() call, so FLAG_UPDATE_CURRENT makes them all
        // reuse one PendingIntent for the same MainActivity tap.
        val tap = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Every state re-posts under the same id; setOnlyAlertOnce lets only the first post make a
        // sound, and later updates change the notification silently.
        return NotificationCompat.Builder(ctx, AgentApp.CHANNEL_ID_UPDATER)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(tap)
            .setOnlyAlertOnce(true)
    }

    /**
     * If this is null, every post and cancel is silently skipped.
     */
    private fun nm(ctx: Context): NotificationManager? =
        ctx.getSystemService(NotificationManager::class.java)

    fun checking(ctx: Context, pkg: String) {
        nm(ctx)?.notify(
            idFor(pkg),
            base(ctx)
                .setContentTitle(labelFor(pkg))
                .setContentText("Sunucudan sürüm bilgisi kontrol ediliyor…")
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build(),
        )
    }

    fun downloading(ctx: Context, pkg: String, percent: Int, sizeBytes: Long, remoteVc: Int) {
        // Example: 5,242,880 bytes gives "5.0". The default locale is used, so the decimal
        // separator may be a comma.
        val sizeMB = "%.1f".format(sizeBytes / (1024.0 * 1024.0))
        // A negative percent means the total is unknown. It shows an indeterminate bar, and
        // coerceAtLeast keeps the progress value at 0.
        val text = if (percent >= 0) "Yeni sürüm v$remoteVc — %$percent ($sizeMB MB)"
        else "Yeni sürüm v$remoteVc indiriliyor ($sizeMB MB)…"
        nm(ctx)?.notify(
            idFor(pkg),
            base(ctx)
                .setContentTitle(labelFor(pkg))
                .setContentText(text)
                .setProgress(100, percent.coerceAtLeast(0), percent < 0)
                .setOngoing(true)
                .build(),
        )
    }

    fun verifying(ctx: Context, pkg: String) {
        nm(ctx)?.notify(
            idFor(pkg),
            base(ctx)
                .setContentTitle(labelFor(pkg))
                .setContentText("İndirme tamam — SHA256 doğrulanıyor…")
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build(),
        )
    }

    fun installing(ctx: Context, pkg: String) {
        nm(ctx)?.notify(
            idFor(pkg),
            base(ctx)
                .setContentTitle(labelFor(pkg))
                .setContentText("Kurulum başlatıldı — sistem onayı gerekirse bildirim açılır")
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build(),
        )
    }

    /**
     * Shows a tappable notification that invokes the supplied
     * confirmIntent so the system install dialog pops up.
     * The notification stays until acknowledged (autoCancel=false),
     * so the user can come back to it even after dismissing the dialog.
     */
    fun pendingUserApproval(ctx: Context, pkg: String, confirmIntent: Intent) {
        val nid = idFor(pkg)
        // This changes the caller's Intent object in place.
        confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code nid keeps this PendingIntent apart from the code-0 tap intent built in
        // base().
        val pi = PendingIntent.getActivity(
            ctx, nid, confirmIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        nm(ctx)?.notify(
            nid,
            base(ctx)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("${labelFor(pkg)} kurulum onayı bekliyor")
                .setContentText("Yüklemek için bildirime dokunun")
                .setContentIntent(pi)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(
                            "Android güvenlik nedeniyle yeni sürümün kurulumunu " +
                                "sizin onaylamanız gerekiyor. Bildirime dokunup " +
                                "açılan ekranda \"Yükle\" düğmesine basmanız yeterli.",
                        ),
                )
                .setAutoCancel(false)
                .setOngoing(true)
                .build(),
        )
    }

    fun success(ctx: Context, pkg: String, versionName: String) {
        nm(ctx)?.notify(
            idFor(pkg),
            base(ctx)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("${labelFor(pkg)} güncellendi")
                .setContentText("Yeni sürüm: $versionName")
                .setAutoCancel(true)
                .setOngoing(false)
                .build(),
        )
    }

    fun failed(ctx: Context, pkg: String, reason: String) {
        nm(ctx)?.notify(
            idFor(pkg),
            base(ctx)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("${labelFor(pkg)} güncellenemedi")
                .setContentText(reason)
                .setStyle(NotificationCompat.BigTextStyle().bigText(reason))
                .setAutoCancel(true)
                .setOngoing(false)
                .build(),
        )
    }

    fun clear(ctx: Context, pkg: String) {
        nm(ctx)?.cancel(idFor(pkg))
    }

    private fun labelFor(pkg: String): String = when (pkg) {
        "com.mobil.proxy" -> "Mobil Proxy"
        "com.dralalix.agent" -> "Dralalix Agent"
        else -> pkg
    }
}
