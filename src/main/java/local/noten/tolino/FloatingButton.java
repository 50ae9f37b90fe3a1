package local.noten.tolino;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * A little button that hovers above other apps and returns to Notenmappe.
 *
 * Needs the permission to draw over other apps; without it the service
 * stops itself. Tapping it opens Notenmappe, dragging moves it.
 */
public class FloatingButton extends Service {

    /** The one running instance, so the UI can show or hide it. */
    private static FloatingButton running;

    /** How many of our own screens are shown; the button hides while any is.
     *  See {@link #notenVisible} */
    private static int notenScreens;

    /**
     * Main-looper handler, so UPDATE always touches the view on the UI thread.
     */
    private static final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Reads the static state when it runs. It does nothing while no service runs or the button
     * never attached.
     */
    private static final Runnable UPDATE = new Runnable() {
        public void run() {
            if (running != null && running.button != null) {
                running.button.setVisibility(notenScreens > 0 ? View.GONE : View.VISIBLE);
            }
        }
    };

    private WindowManager windowManager;
    private TextView button;
    private WindowManager.LayoutParams params;

    /** Starts or stops the button to match the setting. */
    static void apply(Context context) {
        // Exceptions from starting or stopping the service are swallowed; the setting stays as it
        // is.
        Intent intent = new Intent(context, FloatingButton.class);
        try {
            if (Prefs.floatingButton(context)) {
                context.startService(intent);
            } else {
                context.stopService(intent);
            }
        } catch (RuntimeException e) {
            // not allowed to start or stop in this state
        }
    }

    /**
     * Called when one of our own screens becomes visible or hidden. The
     * button is hidden at once while any of them is shown, and shown again
     * only after a short delay.
     */
    static void notenVisible(boolean visible) {
        // Clamped at 0, so a hide without a matching show cannot leave the count negative.
        // Otherwise the next show would not hide the button.
        notenScreens = Math.max(0, notenScreens + (visible ? 1 : -1));
        // the delay keeps the button from flickering while one screen replaces another
        ui.removeCallbacks(UPDATE);
        // A show hides the button at once. A hide waits 400 ms, and a show within that time
        // cancels the pending update through removeCallbacks.
        if (visible) {
            UPDATE.run();
        } else {
            ui.postDelayed(UPDATE, 400);
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        L.init(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        button = new TextView(this);
        button.setText("MusigMappe");
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundDrawable(background(Color.BLACK));
        // Applies screens counted before this service was created.
        button.setVisibility(notenScreens > 0 ? View.GONE : View.VISIBLE);

        button.setOnTouchListener(new DragOrTap());

        // 76×44 dp. API 26 and later require TYPE_APPLICATION_OVERLAY for windows over other apps.
        params = new WindowManager.LayoutParams(
                Ui.dp(this, 76), Ui.dp(this, 44),
                Build.VERSION.SDK_INT >= 26
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                // drawn over other apps, but never taking focus
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // TOP|LEFT makes x and y offsets from the top-left corner, which the saved position and
        // dragging rely on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        int[] saved = Prefs.floatingPosition(this);
        if (saved != null) {
            params.x = saved[0];
            params.y = saved[1];
        } else {
            // default: near the bottom right corner
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // With a 1080 px wide screen, a 76 px button and an 8 px margin, x = 1080 - 76 - 8 =
            // 996.
            params.x = metrics.widthPixels - params.width - Ui.dp(this, 8);
            params.y = metrics.heightPixels - params.height - Ui.dp(this, 72);
        }

        try {
            windowManager.addView(button, params);
        } catch (RuntimeException e) {
            // not allowed to draw over other apps
            button = null;
            stopSelf();
            return;
        }
        // Set only after the view is attached.
        running = this;

        // below Android 8 the service runs in the foreground with a notification
        if (Build.VERSION.SDK_INT < 26) {
            // The notification id must be non-zero for startForeground.
            startForeground(1, new Notification.Builder(this)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(L.t("MusigMappe button"))
                    .build());
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after being killed. onCreate then reads the saved position
        // again.
        return START_STICKY;
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points at this instance, so a newer instance stays registered.
        if (running == this) {
            running = null;
        }
        if (button != null) {
            try {
                windowManager.removeView(button);
            } catch (RuntimeException e) {
                // not attached — nothing to remove
            }
        }
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    private GradientDrawable background(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setStroke(Ui.dp(this, 2), Color.WHITE);
        shape.setCornerRadius(Ui.dp(this, 8));
        return shape;
    }

    /** Brings Notenmappe to the front. */
    private void openNoten() {
        // Null when the package has no launcher activity; the tap then does nothing.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            return;
        }
        // NEW_TASK is required to start an activity from a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    /** Drag to reposition, tap to open. */
    private final class DragOrTap implements View.OnTouchListener {

        private float downX;
        private float downY;
        private int startX;
        private int startY;
        private boolean dragging;

        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                // Returning true on DOWN is what delivers the MOVE and UP events of the gesture.
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates do not shift as the window moves, so offsets from
                    // here stay consistent while dragging.
                    downX = event.getRawX();
                    downY = event.getRawY();
                    startX = params.x;
                    startY = params.y;
                    dragging = false;
                    button.setBackgroundDrawable(background(Color.DKGRAY)); // grey while pressed
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    // A 12 dp slop lets a shaky tap still open the app. Once crossed, dragging
                    // stays on for the rest of the gesture.
                    if (!dragging && Math.hypot(dx, dy) > Ui.dp(FloatingButton.this, 12)) {
                        dragging = true;
                    }
                    if (dragging) {
                        params.x = startX + Math.round(dx);
                        params.y = startY + Math.round(dy);
                        windowManager.updateViewLayout(button, params);
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    button.setBackgroundDrawable(background(Color.BLACK));
                    if (dragging) {
                        // The position is saved once at the end of a drag, not on every move.
                        Prefs.setFloatingPosition(FloatingButton.this, params.x, params.y);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        openNoten();
                    }
                    return true;
            }
            return false;
        }
    }

    /** Raises the button after the device has booted, if that is what the user wants. */
    public static final class Boot extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Passed the application context, since the receiver's context lives only for this
            // call.
            apply(context.getApplicationContext());
        }
    }
}
