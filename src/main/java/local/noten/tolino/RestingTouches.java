package local.noten.tolino;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

/** Keeps a hand that is resting on the screen from reaching the page.
 *
 *  A touch that stays still for RESTING_MS becomes resting; its place is
 *  remembered, and later touches that start there count as resting right away. */
final class RestingTouches {

    interface Listener {
        void onResting(long downTime);
    }

    private static final float STILL_DP = 10f;     // moving farther means: not resting
    private static final long RESTING_MS = 1500;   // still this long means: resting
    private static final float SPOT_DP = 20f;      // radius of a remembered spot
    private static final int MAX_SPOTS = 4;        // remembered spots
    private static final long TAP_MS = 800;        // shorter counts as a tap onto the resting spot

    /**
     * Created without a looper argument, so it uses the looper of the constructing thread. That
     * thread must have one, and the delayed checks run on it.
     */
    private final Handler handler = new Handler();
    private final Context ctx;
    private final Listener listener;
    private final float still;
    private final float spot;
    private final SparseArray<Touch> touches = new SparseArray<>();
    /**
     * The down time of the stream as forwarded. It can be later than the original down time when
     * the first live pointer joins after a resting one.
     */
    private long streamDown;

    RestingTouches(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
        // Converted from dp to pixels: 10 dp at density 2 is 20 px.
        final float scale = ctx.getResources().getDisplayMetrics().density;
        this.still = STILL_DP * scale;
        this.spot = SPOT_DP * scale;
    }

    private static final class Touch {
        float x0, y0;
        long t0;          // time put down
        boolean fromSpot; // put down onto a resting spot — tapping it clears it
        boolean moved;
        boolean live;     // still forwarded
        boolean pin;      // resting
    }

    /** Returns the event with resting pointers taken out, or null when nothing
     *  is left to deliver. */
    MotionEvent filter(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancel is forwarded only while something is being delivered. The state is dropped
            // either way.
            final boolean busy = liveCount() > 0;
            touches.clear();
            return busy ? ev : null;
        }

        // Counted before a new pointer is added; passOn relies on this.
        final int livesBefore = liveCount();
        final int index = ev.getActionIndex();
        final int id = ev.getPointerId(index);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            if (action == MotionEvent.ACTION_DOWN) touches.clear();
            final Touch t = new Touch();
            t.x0 = ev.getX(index);
            t.y0 = ev.getY(index);
            t.t0 = ev.getEventTime();
            t.fromSpot = nearSpot(t.x0, t.y0);
            // A touch that starts on a spot rests at once, is never forwarded and never watched.
            t.pin = t.fromSpot;
            t.live = !t.pin;
            touches.put(id, t);
            if (t.live) watch(id, t);
        }

        // Mark the touches that moved beyond the still distance.
        for (int i = 0; i < ev.getPointerCount(); i++) {
            final Touch t = touches.get(ev.getPointerId(i));
            if (t == null || t.moved) continue;
            // Measured from the start point and sticky: a touch that once moved never becomes
            // resting.
            if (Math.hypot(ev.getX(i) - t.x0, ev.getY(i) - t.y0) > still) t.moved = true;
        }

        final Touch t = touches.get(id);
        final boolean gone = action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP;
        // A short tap on a remembered spot forgets it.
        if (gone && t != null && t.fromSpot && ev.getEventTime() - t.t0 < TAP_MS) {
            forgetSpot(t.x0, t.y0);
        }
        final MotionEvent out = passOn(ev, action, index, t, livesBefore);
        // Removed only after passOn, which still has to see the lifting pointer.
        if (gone) touches.remove(id);
        return out;
    }

    private MotionEvent passOn(MotionEvent ev, int action, int index, Touch t, int livesBefore) {
        // The common case: nothing rests, everything passes through as it came.
        boolean allLive = true;
        for (int i = 0; i < ev.getPointerCount(); i++) {
            final Touch x = touches.get(ev.getPointerId(i));
            if (x == null || !x.live) allLive = false;
        }
        if (allLive) {
            if (action == MotionEvent.ACTION_DOWN) streamDown = ev.getDownTime();
            return ev;
        }

        final boolean isUpDown = action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP;
        final boolean live = t != null && t.live;
        final List<Integer> liveIndexes = new ArrayList<>();
        for (int i = 0; i < ev.getPointerCount(); i++) {
            final Touch x = touches.get(ev.getPointerId(i));
            if (x != null && x.live) liveIndexes.add(i);
        }
        if (liveIndexes.isEmpty()) return null;

        final int out;
        if (isUpDown && live) {
            // The action is rewritten as if only the live pointers existed.
            final boolean down = action == MotionEvent.ACTION_DOWN
                    || action == MotionEvent.ACTION_POINTER_DOWN;
            // The number of live pointers including this one. A live finger going down next to a
            // resting one gives 0 + 1 = 1, so ACTION_DOWN. That finger lifting gives 1, so
            // ACTION_UP.
            final int before = livesBefore + (down ? 1 : 0);
            if (down && before == 1) {
                out = MotionEvent.ACTION_DOWN;
                streamDown = ev.getEventTime();
            } else if (!down && before == 1) {
                out = MotionEvent.ACTION_UP;
            } else {
                // The pointer index in the new event is its position among the live pointers.
                // Pointers [resting, A, B] with B at index 2 going down give liveIndexes [1, 2], so
                // index 1.
                out = (down ? MotionEvent.ACTION_POINTER_DOWN : MotionEvent.ACTION_POINTER_UP)
                        | liveIndexes.indexOf(index) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            }
        } else {
            // Downs and ups of resting pointers are dropped; only moves still carry the live
            // pointers.
            if (action != MotionEvent.ACTION_MOVE) return null;
            out = MotionEvent.ACTION_MOVE;
        }

        final int n = liveIndexes.size();
        final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            coords[i] = new MotionEvent.PointerCoords();
            ev.getPointerProperties(liveIndexes.get(i), props[i]);
            ev.getPointerCoords(liveIndexes.get(i), coords[i]);
        }
        // The result is either ev itself or an event newly obtained here.
        return MotionEvent.obtain(streamDown, ev.getEventTime(), out, n, props, coords,
                ev.getMetaState(), ev.getButtonState(), ev.getXPrecision(), ev.getYPrecision(),
                ev.getDeviceId(), ev.getEdgeFlags(), ev.getSource(), ev.getFlags());
    }

    private int liveCount() {
        int n = 0;
        for (int i = 0; i < touches.size(); i++) if (touches.valueAt(i).live) n++;
        return n;
    }

    /** Makes the touch resting when it is still down and unmoved after RESTING_MS. */
    private void watch(final int id, final Touch t) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same Touch object must still be registered, so a pointer id reused by a
                // later stream is not pinned by an old callback.
                if (touches.get(id) != t || t.moved || !t.live) return;
                t.pin = true;
                rememberSpot(t.x0, t.y0);
                // No touch of this stream is forwarded any more.
                for (int i = 0; i < touches.size(); i++) touches.valueAt(i).live = false;
                // Gets the forwarded stream's down time, the same one cancel() uses.
                listener.onResting(streamDown);
            }
        }, RESTING_MS);
    }

    /** A cancel event for the current stream. */
    MotionEvent cancel() {
        final long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(streamDown, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
    }

    private boolean nearSpot(float x, float y) {
        for (float[] s : Prefs.pinSpots(ctx)) {
            if (Math.hypot(s[0] - x, s[1] - y) <= spot) return true;
        }
        return false;
    }

    private void rememberSpot(float x, float y) {
        final List<float[]> spots = Prefs.pinSpots(ctx);
        // No new spot within the radius of an existing one.
        for (float[] s : spots) if (Math.hypot(s[0] - x, s[1] - y) <= spot) return;
        spots.add(new float[] {x, y});
        while (spots.size() > MAX_SPOTS) spots.remove(0);
        Prefs.setPinSpots(ctx, spots);
    }

    private void forgetSpot(float x, float y) {
        final List<float[]> spots = Prefs.pinSpots(ctx);
        final List<float[]> keep = new ArrayList<>();
        for (float[] s : spots) {
            // Removes every spot within the radius, not only the nearest.
            if (Math.hypot(s[0] - x, s[1] - y) > spot) keep.add(s);
        }
        // Writes only when something was removed.
        if (keep.size() != spots.size()) Prefs.setPinSpots(ctx, keep);
    }
}
