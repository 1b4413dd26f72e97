/*
 * Starts the app in Robolectric, its host here, as a device would, and prints what happened: run
 * with `mvn test -Dtest=StartPlaces`. It plays the host's part only: the launcher start, the boot
 * broadcast to the manifest's receivers, the start of the requested service and the passing time.
 */
package co.lorvevel.places.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartPlaces {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(app);

    @Test public void start() {
        // The launcher intent comes from the manifest, and setup() runs create, start and resume,
        // so onCreate has already called loadUrl.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ViewGroup content = Robolectric.buildActivity(MainActivity.class, launch).setup().get()
            .findViewById(android.R.id.content);
        System.out.println("Launcher started " + launch.getComponent().getShortClassName()
            + ", WebView loaded " + shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());

        System.out.println("Delivering " + Intent.ACTION_BOOT_COMPLETED);
        // Delivery is only queued here; report(0) idles the looper so the receivers run, and it
        // prints the activities they start.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        report(0);
        // Prints each alarm the boot receiver set, using the clock time it fires at and the action
        // of the intent it will send.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            System.out.println("  alarm at " + alarm.triggerAtTime + " ms: "
                + shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        // Robolectric records startService without running it, so the recorded intent is read and
        // the service is built from it by hand.
        Intent started = host.getNextStartedService();
        System.out.println("  service " + started.getComponent().getShortClassName()
            + " from_boot=" + started.getBooleanExtra("from_boot", false));
        BootLaunchService service = Robolectric.buildService(BootLaunchService.class, started)
            .create().startCommand(0, 1).get();
        report(0);
        long now = 0;
        // The times are offsets from the service start; each step idles only the difference, for
        // example 4000 − 1500 = 2500 ms.
        for (long at : new long[] {1500, 4000, 8000}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - now));
            report(now = at);
        }
        System.out.println("  +8000 ms service stopped itself: " + shadowOf(service).isStoppedBySelf());
    }

    /**
     * Runs the main looper's due work, then drains and prints every recorded activity start,
     * tagged with the given offset.
     */
    private void report(long at) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent activity; (activity = host.getNextStartedActivity()) != null; ) {
            System.out.println("  +" + at + " ms activity " + activity.getComponent().getShortClassName()
                + " " + activity.getCategories() + " from_boot=" + activity.getBooleanExtra("from_boot", false));
        }
    }
}
