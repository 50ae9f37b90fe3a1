/*
 * Static building blocks for the app's screens: a density conversion, layout and text factories,
 * and buttons whose colours invert while pressed or selected. Icon buttons draw their symbol in
 * the button's current text colour, so they share the inversion with word buttons. Check pairs the
 * private CheckBox view with a label in one clickable row, and the owner turns it on or off
 * through setChecked. fold and matches handle accent- and case-blind search. pageKey maps hardware
 * keys to page steps.
 */
package local.noten.tolino;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.Locale;

// The e-ink look of the app: hard black edges on a white page and big black type. Every screen
// is built from the few widgets here. Sizes are in dp so they mean the same on all panel densities.
final class Ui {
    private Ui() {}

    /**
     * Also sets the Check row height: 44 + 12 = 56 dp.
     */
    static final int BAR_DP = 44;

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the \p{M} pass
     * removes the marks; for example "Über" becomes "uber". Locale.ROOT keeps the lowercasing the
     * same whatever the device language is.
     */
    static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
    }

    // Every word of the query must occur in the haystack, in any order.
    static boolean matches(String haystack, String query) {
        // Only the query is folded here, so the haystack must already be folded by the caller. A
        // blank query leaves one empty token, which is skipped, so it matches everything; "Bach
        // Fuge" checks "bach" and "fuge".
        for (String t : fold(query).trim().split("\\s+")) {
            if (!t.isEmpty() && !haystack.contains(t)) return false;
        }
        return true;
    }

    /**
     * Multiplies by the display density and rounds to the nearest pixel; 44 dp at density 1.5
     * gives 66 px.
     */
    static int dp(Context c, float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                c.getResources().getDisplayMetrics()));
    }

    static LinearLayout column(Context c, int pad) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(Color.WHITE);
        int p = dp(c, pad);
        l.setPadding(p, p, p, p);
        return l;
    }

    static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /**
     * The size is in sp, so it follows the system font scale as well as the density.
     */
    static TextView text(Context c, String s, float sp, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(Color.BLACK);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    static Button button(Context c, String label, View.OnClickListener onTap) {
        Button b = new Button(c);
        b.setText(label);
        styleButton(c, b, onTap);
        return b;
    }

    /**
     * In both state lists the first matching entry wins, so the empty set that matches every state
     * must stay last. Pressed and selected share the inverted look, and disabled draws grey.
     */
    private static void styleButton(Context c, Button b, View.OnClickListener onTap) {
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        // On tap the colours invert (black fill, white text).
        b.setTextColor(new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {android.R.attr.state_selected},
                        {-android.R.attr.state_enabled}, {}},
                new int[]{Color.WHITE, Color.WHITE, Color.LTGRAY, Color.BLACK}));
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_pressed},
                box(c, Color.BLACK, Color.BLACK, 2));
        d.addState(new int[]{android.R.attr.state_selected},
                box(c, Color.BLACK, Color.BLACK, 2));
        d.addState(new int[]{-android.R.attr.state_enabled},
                box(c, Color.WHITE, Color.LTGRAY, 2));
        d.addState(new int[]{}, box(c, Color.WHITE, Color.BLACK, 2));
        // Replacing the background also removes the theme's own padding, which is why the padding
        // is set again below.
        b.setBackgroundDrawable(d);
        b.setMinHeight(dp(c, 52));
        int pad = dp(c, 10);
        // Vertical padding is zero, so the 52 dp minimum alone decides the height.
        b.setPadding(pad, 0, pad, 0);
        b.setOnClickListener(onTap);
    }

    // Bar button drawn as an icon, no words. The stroke paints in the button's text colour:
    // black at rest, white while pressed -- the press inversion still comes from the background.
    static final int ICON_MENU = 0;
    static final int ICON_CLOSE = 1;
    static final int ICON_BACK = 2;

    /**
     * One Paint is built per button and captured by the subclass, so nothing is allocated in
     * onDraw.
     */
    static Button icon(Context c, final int icon, View.OnClickListener onTap) {
        final Paint g = new Paint(Paint.ANTI_ALIAS_FLAG);
        g.setStyle(Paint.Style.STROKE);
        g.setStrokeCap(Paint.Cap.ROUND);
        g.setStrokeJoin(Paint.Join.ROUND);
        g.setStrokeWidth(dp(c, 3));
        final float wanted = dp(c, 22);
        Button b = new Button(c) {
            @Override
            protected void onDraw(Canvas canvas) {
                // super.onDraw keeps the normal TextView drawing; the symbol is painted over it.
                super.onDraw(canvas);
                g.setColor(getCurrentTextColor());
                // The square is 22 dp but never more than 60% of the smaller side; a 30 px tall
                // button gets 18 px.
                float side = Math.min(wanted, Math.min(getWidth(), getHeight()) * 0.6f);
                float l = (getWidth() - side) / 2, t = (getHeight() - side) / 2;
                if (icon == ICON_MENU) {          // three bars
                    for (int i = 0; i < 3; i++) {
                        // The bars sit at 15%, 50% and 85% of the square's height.
                        float y = t + side * (0.15f + 0.35f * i);
                        canvas.drawLine(l, y, l + side, y, g);
                    }
                } else if (icon == ICON_CLOSE) {   // cross
                    // Both diagonals are pulled in by 12% at each end.
                    float m = side * 0.12f;
                    canvas.drawLine(l + m, t + m, l + side - m, t + side - m, g);
                    canvas.drawLine(l + side - m, t + m, l + m, t + side - m, g);
                } else {                           // arrow pointing left
                    float mid = t + side / 2;
                    canvas.drawLine(l, mid, l + side, mid, g);
                    // The two head strokes run from the tip at 45 degrees, each 42% of the side
                    // long.
                    float head = side * 0.42f;
                    canvas.drawLine(l, mid, l + head, mid - head, g);
                    canvas.drawLine(l, mid, l + head, mid + head, g);
                }
            }
        };
        // Without this shared styling getCurrentTextColor would not turn white on press and the
        // symbol would disappear into the black fill.
        styleButton(c, b, onTap);
        return b;
    }

    /**
     * The corner radius is always 6 dp; only the fill, the outline colour and the outline width
     * vary.
     */
    static GradientDrawable box(Context c, int fill, int stroke, float dpStroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(dp(c, dpStroke), stroke);
        d.setCornerRadius(dp(c, 6));
        return d;
    }

    /**
     * A zero width plus a weight makes the children share the row's width in proportion to w, each
     * with a 3 dp margin.
     */
    static LinearLayout.LayoutParams weight(Context c, float w) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, w);
        int m = dp(c, 3);
        lp.setMargins(m, m, m, m);
        return lp;
    }

    // A checkbox drawn as a hard vector box: an outline when free and a black square with a
    // white tick when set, so it reads on the e-ink panel at a glance. The whole row -- box,
    // label, hit area -- is the single toggle.
    static final class Check extends LinearLayout {
        static final int BOX_DP = 30;
        static final int GAP_DP = 14;
        private final CheckBox box;

        /**
         * The row only becomes clickable here; the checked state changes only through setChecked,
         * so the owner's click listener has to call it.
         */
        Check(Context c, String label) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(c, BAR_DP + 12));   // 56: the row hit area
            setClickable(true);   // the whole row is the toggle
            StateListDrawable press = new StateListDrawable();   // tap flashes like a button
            press.addState(new int[]{android.R.attr.state_pressed}, box(c, Color.LTGRAY, Color.LTGRAY, 0));
            press.addState(new int[]{}, box(c, Color.WHITE, Color.WHITE, 0));
            setBackgroundDrawable(press);
            this.box = new CheckBox(c);
            LayoutParams bp = new LayoutParams(dp(c, BOX_DP), dp(c, BOX_DP));
            bp.rightMargin = dp(c, GAP_DP);
            addView(this.box, bp);
            // Weight 1 gives the label all the width left after the box and the gap.
            addView(text(c, label, 18, true), new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        void setChecked(boolean on) {
            box.on = on;
            // on is a plain field, so the view has to be invalidated for the new state to be
            // drawn.
            box.invalidate();
        }

        static int indent(Context c) {   // where the label starts: lines up under itself
            // 30 + 14 = 44 dp, the x position where the label text begins.
            return dp(c, BOX_DP + GAP_DP);
        }
    }

    private static final class CheckBox extends View {
        boolean on;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        private final Path tick = new Path();

        CheckBox(Context c) {
            super(c);
            p.setStrokeWidth(dp(c, 3));
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float x = getWidth(), y = getHeight(), stroke = p.getStrokeWidth();
            // The rect is inset by half the stroke so the outline is not clipped; a 30 px box with
            // a 3 px stroke spans 1.5 to 28.5.
            r.set(stroke / 2, stroke / 2, x - stroke / 2, y - stroke / 2);
            float round = x * 0.12f;
            p.setColor(Color.BLACK);
            // When set, FILL_AND_STROKE makes the rounded box a solid black square.
            p.setStyle(on ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawRoundRect(r, round, round, p);
            if (!on) return;
            tick.reset();
            // The tick's three points are fractions of the size, so it scales with the box.
            tick.moveTo(x * 0.22f, y * 0.52f);
            tick.lineTo(x * 0.42f, y * 0.72f);
            tick.lineTo(x * 0.78f, y * 0.30f);
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawPath(tick, p);
        }
    }

    /**
     * A zero height plus a weight shares a vertical column's height in proportion to w.
     */
    static LinearLayout.LayoutParams fill(float w) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, w);
    }

    static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static View rule(Context c) {
        View v = new View(c);
        v.setBackgroundColor(Color.BLACK);
        // A black line the full width and 1 dp high.
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 1)));
        return v;
    }

    // Hardware keys that mean "page forward/back": -1/0/+1, 0 = not a page key.
    static int pageKey(int keyCode) {
        switch (keyCode) {
            // Volume up pages back and volume down pages forward, like the up and down keys below.
            case KeyEvent.KEYCODE_VOLUME_UP:
                return -1;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 1;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return -1;
            default:
                return 0;
        }
    }
}
