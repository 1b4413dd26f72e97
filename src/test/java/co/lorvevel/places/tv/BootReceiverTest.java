/*
 * Tests BootReceiver through real broadcasts to the manifest's receiver. A boot launches
 * MainActivity with from_boot set, schedules three alarms 5, 15 and 30 seconds later and starts
 * BootLaunchService. A second boot must still leave three alarms, not six. A fired alarm only
 * relaunches the activity. An unknown action does nothing. cancelRetries must remove both the
 * receiver's alarms and older alarms aimed at the service.
 */
package co.lorvevel.places.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final ShadowAlarmManager alarms =
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        // sendBroadcast only queues delivery; idling the main looper runs the receiver before the
        // asserts read the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void bootStartsActivityAlarmsAndService() {
        // idle() runs due tasks without moving the clock, so the trigger times can be matched
        // exactly against now plus 5000, 15000 and 30000 ms.
        long now = SystemClock.elapsedRealtime();
        broadcast(Intent.ACTION_BOOT_COMPLETED);

        Intent launch = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.getBooleanExtra("from_boot", false));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(3, scheduled.size());
        long[] expected = {now + 5000, now + 15000, now + 30000};
        // Alarms are compared in list order, so the shortest delay must come first.
        for (int i = 0; i < 3; i++) assertEquals(expected[i], scheduled.get(i).getTriggerAtMs());
        assertEquals(BootLaunchService.class.getName(),
            shadowApp.getNextStartedService().getComponent().getClassName());

        // A repeated boot keeps the count at 3, so scheduling must replace the earlier alarms
        // rather than add to them.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(3, alarms.getScheduledAlarms().size());
    }

    @Test public void retryOnlyLaunchesAndUnknownActionDoesNothing() throws Exception {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        shadowApp.clearNextStartedActivities();
        shadowApp.clearStartedServices();
        // Fires the first alarm's PendingIntent by hand, as the alarm manager would when it falls
        // due.
        alarms.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(MainActivity.class.getName(),
            shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
        // The count is unchanged, so handling a retry schedules no further alarms.
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Calls onReceive directly, so the receiver's own action check is tested and not the
        // manifest filter.
        new BootReceiver().onReceive(app, new Intent("co.lorvevel.places.tv.UNKNOWN"));
        assertNull(shadowApp.getNextStartedActivity());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test public void cancelRetriesRemovesReceiverAndLegacyServiceAlarms() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Codes 700 to 704 add five service alarms with ACTION_RETRY, addressed by class name;
        // with the three from boot that makes 8.
        for (int code = 700; code <= 704; code++) {
            Intent legacy = new Intent().setClassName(app, "co.lorvevel.places.tv.BootLaunchService")
                .setAction(BootLaunchService.ACTION_RETRY);
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 60000,
                PendingIntent.getService(app, code, legacy, PendingIntent.FLAG_IMMUTABLE));
        }
        assertEquals(8, alarms.getScheduledAlarms().size());

        // Both kinds must go, so cancelRetries has to match the receiver's intents and these
        // service intents with their request codes.
        BootReceiver.cancelRetries(app);
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
