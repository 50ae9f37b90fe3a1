/*
 * Opens a full-screen white dialog in which a touch view fills the screen, instructions and a live
 * count of touches sit over its top, and two buttons sit at its bottom. On each touch event the
 * touch view collects the pointers that are down, redraws a ring at each and writes their number
 * into the count text it shares with the dialog. The forget button empties the stored pin spots
 * through Prefs, and its label uses the count read when the dialog opened.
 */
package local.noten.tolino;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A full-screen dialog that draws a ring at every touch the screen
 * reports, to check whether the pins of a music stand register as touches.
 */
final class TouchTest {

    private TouchTest() {}

    static void show(final Activity activity) {
        final Dialog d = new Dialog(activity, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);

        TextView count = Ui.text(activity, "", 20, true);
        count.setGravity(Gravity.CENTER);
        // Added first, so the text and buttons drawn after it lie on top of it and keep touches
        // that land on them.
        root.addView(new Touches(activity, count));

        LinearLayout top = Ui.column(activity, 12);
        // Transparent so rings under the instructions stay visible.
        top.setBackgroundColor(Color.TRANSPARENT);
        top.addView(Ui.text(activity, L.t("Touch the screen: every touch it reports gets a ring. "
                + "Put the device on the music stand now: do the pins get rings? "
                + "Then touch elsewhere with a finger: does it get one too? "
                + "If not, the screen can't tell it apart from the pins."), 16, false), Ui.wrap());
        top.addView(count, Ui.wrap());
        root.addView(top, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = Ui.row(activity);
        int pad = Ui.dp(activity, 8);
        bottom.setPadding(pad, pad, pad, pad);
        // Read once: the label keeps this number after forgetting, and the button is only
        // disabled.
        final int spots = Prefs.pinSpots(activity).size();
        Button forget = Ui.button(activity,
                L.tn(spots, "Forget {n} pin spot", "Forget {n} pin spots"),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // Stores an empty list, and disabling the button stops a second press.
                        Prefs.setPinSpots(activity, new ArrayList<>());
                        v.setEnabled(false);
                    }
                });
        forget.setEnabled(spots > 0);
        bottom.addView(forget, Ui.weight(activity, 1));
        bottom.addView(Ui.button(activity, L.t("Close"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                d.dismiss();
            }
        }), Ui.weight(activity, 1));
        root.addView(bottom, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(activity, 76), Gravity.BOTTOM));

        d.setContentView(root);
        d.show();
    }

    /** Draws a ring at every pointer that is down and shows their count. */
    private static final class Touches extends View {
        private final Paint ring;
        private final TextView count;
        private final List<float[]> points = new ArrayList<>();

        Touches(Context ctx, TextView count) {
            super(ctx);
            this.count = count;
            ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(Color.BLACK);
            ring.setStrokeWidth(Ui.dp(ctx, 4));
            // Starts the count at zero before any touch.
            show(0);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Rebuilt from scratch on each event, so only pointers down right now get rings.
            points.clear();
            int action = e.getActionMasked();
            for (int i = 0; i < e.getPointerCount(); i++) {
                // a pointer that is going up no longer counts as down
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                        || (action == MotionEvent.ACTION_POINTER_UP && i == e.getActionIndex()))
                    continue;
                points.add(new float[]{e.getX(i), e.getY(i)});
            }
            show(points.size());
            invalidate();
            // Returning true keeps the rest of the gesture's events coming to this view.
            return true;
        }

        private void show(int n) {
            count.setText(L.tn(n, "{n} touch now", "{n} touches now"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float r = Ui.dp(getContext(), 28);
            for (float[] point : points)
                canvas.drawCircle(point[0], point[1], r, ring);
        }
    }
}
