/*
 * Keeps the device awake and, when drawing over other apps is allowed, covers the screen with a
 * dark "Starting Places…" window while it asks three times for MainActivity as a home activity.
 * onStartCommand takes a wake lock, shows the overlay and launches at once. It then posts two more
 * launches at 1.5 s and 4 s, and a cleanup at 8 s, on a main-thread Handler. finishLaunch, the
 * last posted step, removes the overlay, releases the lock and stops the service. It shares the
 * windows, overlay and wakeLock fields with the earlier steps.
 */
package co.lorvevel.places.tv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Boot-launch service.  Wakes the screen, shows a fullscreen overlay when the
 * app may draw over others, and repeats the Places launch a few times before
 * removing the overlay and stopping itself.
 */
public class BootLaunchService extends Service {
    public static final String ACTION_RETRY = "co.lorvevel.places.tv.BOOT_RETRY";
    public static final String EXTRA_ATTEMPT = "attempt";
    public static final String EXTRA_FROM_BOOT = "from_boot";
    /**
     * Bound to the main looper, so the delayed launches and finishLaunch run on the UI thread, the
     * same thread that added the overlay window.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private WindowManager windows;
    private View overlay;
    private PowerManager.WakeLock wakeLock;

    /**
     * Any exception from startService is swallowed, so callers get no signal when the service does
     * not run.
     */
    static void start(Context ctx, boolean fromBoot) {
        Intent service = new Intent(ctx, BootLaunchService.class);
        service.putExtra(EXTRA_FROM_BOOT, fromBoot);
        try { ctx.startService(service); }
        catch (Exception ignored) {}
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and a missing extra both count as a boot launch.
        boolean fromBoot = intent == null || intent.getBooleanExtra(EXTRA_FROM_BOOT, true);
        takeWakeLock();
        if (canDrawOverApps()) showBootOverlay();
        openPlaces(fromBoot);
        // Two more launch requests follow at 1500 ms and 4000 ms, each with the same fromBoot
        // value. The SINGLE_TOP and CLEAR_TOP flags in openPlaces hand a repeat to the existing
        // MainActivity instead of stacking copies.
        ui.postDelayed(() -> openPlaces(fromBoot), 1500);
        ui.postDelayed(() -> openPlaces(fromBoot), 4000);
        // Cleanup runs at 8000 ms, after the last launch. A second start command in that window
        // posts another full set of callbacks, but showBootOverlay returns early while overlay is
        // set.
        ui.postDelayed(this::finishLaunch, 8000);
        // If the process is killed, the service is not recreated and the posted callbacks are lost
        // with it.
        return START_NOT_STICKY;
    }

    private void takeWakeLock() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            // From API 24 only a partial CPU lock is taken, and turning the screen on is left to
            // the overlay's window flags when the overlay is shown. Older releases use a
            // screen-bright lock with ACQUIRE_CAUSES_WAKEUP.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? PowerManager.PARTIAL_WAKE_LOCK
                : PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            wakeLock = pm.newWakeLock(flags, "places:boot");
            // Not reference-counted, so one release fully frees it. The 20000 ms timeout, well
            // past the 8000 ms cleanup, frees it if finishLaunch never runs.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(20000);
        } catch (Exception ignored) { wakeLock = null; }
    }

    private boolean canDrawOverApps() {
        return Settings.canDrawOverlays(this);
    }

    private void showBootOverlay() {
        // Stops a repeated start command from adding a second window.
        if (overlay != null) return;
        try {
            windows = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (windows == null) return;
            FrameLayout view = new FrameLayout(this);
            view.setBackgroundColor(0xf0101527);
            TextView label = new TextView(this);
            label.setText("Starting Places…");
            label.setTextColor(Color.WHITE);
            label.setTextSize(22);
            label.setGravity(Gravity.CENTER);
            view.addView(label, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
            overlay = view;

            // API 26 and later require TYPE_APPLICATION_OVERLAY for windows drawn over other apps,
            // and older releases use TYPE_SYSTEM_ALERT.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            // The keep-on, show-when-locked and turn-on flags keep the display awake and visible
            // over the keyguard while the window is attached. The layout flags let it cover the
            // full screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.CENTER;
            // If addView throws, the catch resets overlay to null. finishLaunch then skips
            // removeView, and a later start may try again.
            windows.addView(overlay, params);
        } catch (Exception ignored) { overlay = null; }
    }

    private void openPlaces(boolean fromBoot) {
        Intent home = new Intent(this, MainActivity.class);
        // The component is explicit, so the HOME category does not change which activity starts.
        // NEW_TASK is needed because a Service has no task of its own.
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        home.putExtra(EXTRA_FROM_BOOT, fromBoot);
        // A refused start is dropped silently, and the next posted attempt tries again.
        try { startActivity(home); } catch (Exception ignored) {}
    }

    private void finishLaunch() {
        // overlay is cleared whether or not the removal ran, so a later start can show a fresh
        // window.
        if (overlay != null && windows != null) {
            try { windows.removeView(overlay); } catch (Exception ignored) {}
        }
        overlay = null;
        // After the 20 s timeout isHeld is false, and release is skipped.
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
        wakeLock = null;
        // With no start id, this stops the service however many start commands arrived.
        stopSelf();
    }
}
