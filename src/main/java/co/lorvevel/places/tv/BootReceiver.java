/*
 * Answers boot-type broadcasts and package replacement in three steps. It cancels earlier retry
 * alarms, schedules three wake-up alarms at 5, 15 and 30 s that come back to this receiver with
 * the retry action, and starts MainActivity at once, with BootLaunchService beside it for the wake
 * lock, the overlay and its own repeated launches. A retry broadcast only repeats the launch.
 * retry builds each PendingIntent with a request code from 1700 upward, and cancelRetries looks up
 * the same codes with FLAG_NO_CREATE so it can remove them without creating new ones.
 */
package co.lorvevel.places.tv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "PlacesBoot";
    /**
     * Same string as BootLaunchService.ACTION_RETRY. The alarms deliver it back to this receiver.
     */
    private static final String RETRY = BootLaunchService.ACTION_RETRY;
    /* Delays after boot at which the launch is requested again. */
    private static final long[] DELAYS = {5000, 15000, 30000};

    @Override public void onReceive(Context ctx, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Retry broadcasts never reschedule, so each boot event yields at most DELAYS.length
        // alarms and never an endless chain.
        if (RETRY.equals(action)) {
            launch(ctx);
            return;
        }
        // Only the four listed actions go on to schedule alarms; any other action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
            && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
            && !"android.intent.action.QUICKBOOT_POWERON".equals(action)
            && !"com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) return;
        // Cancelling first means a repeated boot or replace broadcast replaces the pending alarms
        // instead of adding to them.
        cancelRetries(ctx);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            for (int i = 0; i < DELAYS.length; i++) {
                try {
                    // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, and
                    // setAndAllowWhileIdle can fire during Doze at an inexact time. A failure on
                    // one alarm is logged, and the loop moves on.
                    am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + DELAYS[i],
                        retry(ctx, i, PendingIntent.FLAG_UPDATE_CURRENT));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Could not schedule boot retry " + i, e);
                }
            }
        }
        BootLaunchService.start(ctx, true);
        launch(ctx);
    }

    /**
     * Request code 1700 + i keeps each delay's PendingIntent distinct, because the intents are
     * otherwise identical; for example, i = 2 gives 1702. flag is FLAG_UPDATE_CURRENT to create
     * one or FLAG_NO_CREATE to look one up.
     */
    private static PendingIntent retry(Context ctx, int i, int flag) {
        Intent r = new Intent(ctx, BootReceiver.class).setAction(RETRY);
        return PendingIntent.getBroadcast(ctx, 1700 + i,
            r, PendingIntent.FLAG_IMMUTABLE | flag);
    }

    /** Remove every retry owned by this exact package, including ones created
     *  by builds that used the earlier service implementation. */
    public static void cancelRetries(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < DELAYS.length; i++) {
            // FLAG_NO_CREATE returns null when no match exists, so nothing is made just to cancel
            // it.
            PendingIntent existing = retry(ctx, i, PendingIntent.FLAG_NO_CREATE);
            if (existing != null) {
                if (am != null) am.cancel(existing);
                existing.cancel();
            }
            Intent legacy = new Intent().setClassName(ctx,
                "co.lorvevel.places.tv.BootLaunchService")
                .setAction(RETRY);
            // Also cancels service PendingIntents aimed at BootLaunchService with the retry
            // action, at request code 700 + i.
            PendingIntent old = PendingIntent.getService(ctx, 700 + i, legacy,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_NO_CREATE);
            if (old != null) {
                if (am != null) am.cancel(old);
                old.cancel();
            }
        }
        // Starting at DELAYS.length (3), this covers codes 703 and 704, so codes 700 through 704
        // are all checked.
        for (int i = DELAYS.length; i < 5; i++) {
            Intent legacy = new Intent().setClassName(ctx,
                "co.lorvevel.places.tv.BootLaunchService")
                .setAction(RETRY);
            PendingIntent old = PendingIntent.getService(ctx, 700 + i, legacy,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_NO_CREATE);
            if (old != null) {
                if (am != null) am.cancel(old);
                old.cancel();
            }
        }
    }

    private static void launch(Context ctx) {
        // from_boot is always true here, even after a package replacement.
        Intent launch = new Intent(ctx, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(BootLaunchService.EXTRA_FROM_BOOT, true);
        // A failure is only logged, and any remaining retry alarm repeats the attempt.
        try {
            ctx.startActivity(launch);
            Log.i(TAG, "Requested Places launch; TV firmware may restrict background starts");
        } catch (RuntimeException e) {
            Log.w(TAG, "Boot launch failed", e);
        }
    }
}
