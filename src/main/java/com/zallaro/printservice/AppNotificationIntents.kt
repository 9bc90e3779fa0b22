package com.zallaro.printservice

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Notification taps and actions: MainActivity opens with EXTRA_ACTION (such as
 * "verify_connection", also set as the intent's action) and EXTRA_REASON; PrinterSetupActivity
 * opens with EXTRA_TRIGGER (an automation such as "udp_discover") and EXTRA_REASON.
 */
object AppNotificationIntents {
    /**
     * MainActivity reads the action from the intent's action. PrinterSetupActivity reads the
     * trigger and reason under these keys.
     */
    const val EXTRA_ACTION = "action"
    const val EXTRA_TRIGGER = "trigger"
    const val EXTRA_REASON = "reason"

    /**
     * The action is also set as the intent's action, which MainActivity.handleIntent checks. With
     * a null action the intent has none and the extra holds null.
     */
    fun mainPendingIntent(context: Context, action: String? = null, reason: String): PendingIntent =
        activityPendingIntent(
            context,
            Intent(context, MainActivity::class.java)
                .setAction(action)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_REASON, reason)
        )

    /**
     * Icon 0 gives the action no icon.
     */
    fun mainAction(context: Context, title: String, action: String, reason: String): NotificationCompat.Action =
        NotificationCompat.Action(0, title, mainPendingIntent(context, action, reason))

    fun printerSetupPendingIntent(context: Context, trigger: String, reason: String): PendingIntent =
        activityPendingIntent(
            context,
            Intent(context, PrinterSetupActivity::class.java)
                .putExtra(EXTRA_TRIGGER, trigger)
                .putExtra(EXTRA_REASON, reason)
        )

    /** The printer setup screen (the app's printer settings) with no automation. */
    fun settingsPendingIntent(context: Context, reason: String): PendingIntent =
        activityPendingIntent(
            context,
            Intent(context, PrinterSetupActivity::class.java)
                .putExtra(EXTRA_REASON, reason)
        )

    fun printerSetupAction(context: Context, title: String, trigger: String, reason: String): NotificationCompat.Action =
        NotificationCompat.Action(0, title, printerSetupPendingIntent(context, trigger, reason))

    /**
     * The request code follows the target and extras, so intents that differ only in their
     * extras keep separate PendingIntents instead of overwriting each other.
     */
    private fun activityPendingIntent(context: Context, intent: Intent): PendingIntent {
        // CLEAR_TOP finishes any activities above an existing instance of the target.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // A missing extra joins as "null", so the setup screen with and without a trigger gets
        // different request codes.
        val requestCode = listOf(
            intent.component?.className,
            intent.getStringExtra(EXTRA_ACTION),
            intent.getStringExtra(EXTRA_TRIGGER),
            intent.getStringExtra(EXTRA_REASON)
        ).joinToString("|").hashCode()
        // FLAG_IMMUTABLE sets the explicit mutability flag that Android 12 and later require.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
