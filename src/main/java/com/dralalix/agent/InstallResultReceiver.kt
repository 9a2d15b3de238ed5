/*
 * Turns a package-installer status broadcast into one outcome notification through UpdateNotifier:
 * success, pending user approval, or failure with a readable reason. The target package comes from
 * this receiver's own EXTRA_TARGET_PKG extra, then the installer's package-name extra, then the
 * main app package as a last resort. For a pending approval, the system's confirmation intent is
 * posted as a notification and also launched directly. Every other status is mapped to a message
 * by friendlyReason.
 */
package com.dralalix.agent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/** Centralizes success/failure/user-confirm-required handling for the silent
 *  package installer. Posts a single follow-up notification per outcome so the
 *  user always sees what happened. */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        // A missing status extra defaults to STATUS_FAILURE, so a malformed broadcast falls into
        // the failure branch and is never reported as a success.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        val msg    = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""
        val targetPkg  = intent.getStringExtra(EXTRA_TARGET_PKG)
            ?: intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME)
            ?: "com.mobil.proxy"
        val versionName = intent.getStringExtra(EXTRA_VERSION_NAME) ?: ""
        Log.i(TAG, "status=$status msg='$msg' target=$targetPkg")
        when (status) {
            PackageInstaller.STATUS_SUCCESS ->
                UpdateNotifier.success(ctx, targetPkg, versionName)
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // With STATUS_PENDING_USER_ACTION the platform supplies the confirmation activity
                // intent in EXTRA_INTENT. Without it there is nothing the user can approve, so the
                // else branch reports a failure instead.
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                if (confirm != null) {
                    // The notification is posted before the launch attempt, so the user can still
                    // approve from the notification if startActivity below throws.
                    UpdateNotifier.pendingUserApproval(ctx, targetPkg, confirm)
                    // Best-effort: also auto-launch so the user sees the dialog.
                    // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                    try {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        ctx.startActivity(confirm)
                    } catch (e: Exception) {
                        Log.w(TAG, "auto-launch confirm: ${e.message}")
                    }
                } else {
                    UpdateNotifier.failed(ctx, targetPkg, "Kurulum onay ekranı alınamadı")
                }
            }
            else -> {
                val reason = friendlyReason(status, msg)
                UpdateNotifier.failed(ctx, targetPkg, reason)
            }
        }
    }

    /**
     * Known failure codes get a fixed message, and some of them append the installer's own
     * message. Any other code shows the raw message when it is non-blank, otherwise the numeric
     * status, so that unknown codes stay distinguishable.
     */
    private fun friendlyReason(status: Int, msg: String): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED       -> "Kurulum sistem tarafından engellendi: $msg"
        PackageInstaller.STATUS_FAILURE_ABORTED       -> "Kurulum iptal edildi"
        PackageInstaller.STATUS_FAILURE_INVALID       -> "APK geçersiz: $msg"
        PackageInstaller.STATUS_FAILURE_CONFLICT      -> "Sürüm çakışması — farklı bir imza/sürüm: $msg"
        PackageInstaller.STATUS_FAILURE_STORAGE       -> "Depolama yetersiz"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE  -> "Cihazınızla uyumsuz"
        else -> if (msg.isNotBlank()) "Hata: $msg" else "Bilinmeyen kurulum hatası ($status)"
    }

    companion object {
        private const val TAG = "NTA/InstallRes"
        /**
         * ACTION and the two extra keys are public so that senders can build broadcasts this
         * receiver understands.
         */
        const val ACTION = "com.dralalix.agent.INSTALL_RESULT"
        const val EXTRA_TARGET_PKG = "target_pkg"
        const val EXTRA_VERSION_NAME = "version_name"
    }
}
