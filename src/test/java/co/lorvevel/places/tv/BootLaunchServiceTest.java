/*
 * Drives BootLaunchService in Robolectric from a real boot broadcast and checks what it does over
 * time, with and without permission to draw overlays. startFromBoot delivers the broadcast, takes
 * the service intent the receiver requested and starts the service from it. The tests then move
 * the main looper's clock forward and expect a home-category MainActivity launch at 0, 1500 and
 * 4000 ms. With overlay permission, by 8000 ms the overlay view is expected gone, the wake lock
 * released and the service stopped by itself.
 */
package co.lorvevel.places.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BootLaunchServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    /** Starts the service with the intent that a boot broadcast hands to it. */
    private BootLaunchService startFromBoot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService, so the requested intent is taken here to build
        // the service from it.
        Intent intent = shadowApp.getNextStartedService();
        // Drops the receiver's own MainActivity launch, so that assertHomeLaunch sees only the
        // launches the service makes.
        shadowApp.clearNextStartedActivities();
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(BootLaunchService.class, intent).create().startCommand(0, 1).get();
    }

    private int views(BootLaunchService service) {
        // The shadow window manager lists every view added to it, so the count is the number of
        // overlay views showing.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().size();
    }

    /**
     * Expects exactly one activity start since the last check: MainActivity with CATEGORY_HOME,
     * and nothing queued after it.
     */
    private void assertHomeLaunch() {
        Intent home = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertNull(shadowApp.getNextStartedActivity());
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that fall due; calls add up,
     * so 1500, then 2500, then 4000 reach 8000 ms.
     */
    private void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test public void overlayLaunchesThenCleansUp() {
        ShadowSettings.setCanDrawOverlays(true);
        BootLaunchService service = startFromBoot();
        // The latest wake lock created is taken to be the service's, and it must be held right
        // after start.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(1, views(service));
        assertHomeLaunch();

        after(1500);
        assertHomeLaunch();
        after(2500);
        assertHomeLaunch();
        after(4000);
        assertEquals(0, views(service));
        assertFalse(lock.isHeld());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /**
     * Even without overlay permission, the three timed home launches are still expected, only
     * without a window.
     */
    @Test public void withoutOverlayPermissionLaunchesStillHappen() {
        ShadowSettings.setCanDrawOverlays(false);
        BootLaunchService service = startFromBoot();
        assertEquals(0, views(service));
        assertHomeLaunch();
        after(1500);
        assertHomeLaunch();
        after(2500);
        assertHomeLaunch();
    }
}
