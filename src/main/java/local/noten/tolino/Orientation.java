package local.noten.tolino;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The three angles a sheet can be set to, shown as the tablet held in that position. */
final class Orientation {

    static final int[] CHOICES = {90, 0, 270};

    private Orientation() {}

    /** The label shown under each diagram. */
    static String name(int degrees) {
        if (degrees == 90) return L.t("Turned left\n(buttons on the right)");
        if (degrees == 270) return L.t("Turned right\n(buttons on the left)");
        return L.t("Upright");
    }

    /**
     * One selectable diagram per angle, in a row; the chosen one is framed heavily and a click reports
     * the new angle to {@code listener}.
     */
    static LinearLayout choices(Context context, int degrees, Listener listener) {
        LinearLayout row = Ui.row(context);
        // Kept so any cell's click can reframe all of its siblings.
        final List<View> cells = new ArrayList<>();
        for (final int choice : CHOICES) {
            LinearLayout cell = Ui.column(context, 6);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setClickable(true);
            Diagram diagram = new Diagram(context, choice);
            // Full width, zero height with weight 1: the diagram takes whatever height the label
            // leaves.
            cell.addView(diagram, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            TextView label = Ui.text(context, name(choice), 15, true);
            label.setGravity(Gravity.CENTER);
            cell.addView(label, Ui.wrap());
            cell.setTag(choice);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mark(v.getContext(), cells, choice);
                    listener.chosen(choice);
                }
            });
            cells.add(cell);
            row.addView(cell, Ui.weight(context, 1));
        }
        mark(context, cells, degrees);
        return row;
    }

    static void mark(Context context, List<View> cells, int degrees) {
        for (View cell : cells) {
            // The tag is the boxed angle, so the comparison is by value.
            boolean chosen = Integer.valueOf(degrees).equals(cell.getTag());
            cell.setBackgroundDrawable(Ui.box(context, Color.WHITE, chosen ? Color.BLACK : Color.LTGRAY, chosen ? 4 : 1));
        }
    }

    interface Listener {
        void chosen(int degrees);
    }

    /** The tablet outline with its screen, button bar, a heading and groups of five lines, drawn as held
     * at the given angle. */
    static final class Diagram extends View {

        private final int degrees;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

        Diagram(Context context, int degrees) {
            super(context);
            this.degrees = degrees;
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
            line.setColor(Color.BLACK);
            fill.setStyle(Paint.Style.FILL);
            setMinimumHeight(Ui.dp(context, 120));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            // True for both turned angles, which draw the tablet wide.
            boolean turned = degrees != 0;

            // The tablet's sides are 1 : 0.7; a turned tablet is wide, an upright one tall.
            float shortSide = Math.min(w, h) * 0.9f;
            float tw, th;
            if (turned) {
                tw = shortSide;
                th = shortSide * 0.7f;
            } else {
                tw = shortSide * 0.7f;
                th = shortSide;
            }

            // Centred in the view, with the short side filling 90% of the smaller dimension.
            RectF outline = new RectF((w - tw) / 2, (h - th) / 2, (w + tw) / 2, (h + th) / 2);
            float corner = shortSide * 0.06f;

            // The screen sits inside the housing, leaving a wider border on the button side.
            float inset = shortSide * 0.15f;
            // First the screen is inset by the corner radius on every side; one side is then moved
            // in further by the button border.
            RectF screen = new RectF(outline.left + corner, outline.top + corner, outline.right - corner, outline.bottom - corner);

            // One bar in the middle of the button border.
            RectF button;
            float longButton = shortSide * 0.2f;
            float thin = shortSide * 0.045f;
            if (degrees == 90) {
                // Buttons on the right.
                screen.right = outline.right - inset;
                // The bar is centred across the button border, half the inset in from the outer
                // edge.
                button = new RectF(outline.right - inset / 2 - thin / 2, outline.centerY() - longButton / 2, outline.right - inset / 2 + thin / 2, outline.centerY() + longButton / 2);
            } else if (degrees == 270) {
                // Buttons on the left.
                screen.left = outline.left + inset;
                button = new RectF(outline.left + inset / 2 - thin / 2, outline.centerY() - longButton / 2, outline.left + inset / 2 + thin / 2, outline.centerY() + longButton / 2);
            } else {
                screen.bottom = outline.bottom - inset;
                button = new RectF(outline.centerX() - longButton / 2, outline.bottom - inset / 2 - thin / 2, outline.centerX() + longButton / 2, outline.bottom - inset / 2 + thin / 2);
            }

            fill.setColor(Color.WHITE);
            canvas.drawRoundRect(outline, corner, corner, fill);
            line.setStrokeWidth(Ui.dp(getContext(), 3));
            canvas.drawRoundRect(outline, corner, corner, line);
            line.setStrokeWidth(Ui.dp(getContext(), 1.5f));
            canvas.drawRect(screen, line);

            fill.setColor(Color.BLACK);
            canvas.drawRoundRect(button, thin / 2, thin / 2, fill);

            // On the screen: a centred heading line, then groups of five thin lines down to near the
            // bottom, so which way up it is stays legible at this size.
            float glyphLeft = screen.left + screen.width() * 0.12f;
            float glyphRight = screen.right - screen.width() * 0.12f;
            float y = screen.top + screen.height() * 0.12f;
            // At least 2 pixels, so the heading stays visible on a small diagram.
            line.setStrokeWidth(Math.max(2, shortSide * 0.025f));
            canvas.drawLine(screen.centerX() - screen.width() * 0.2f, y, screen.centerX() + screen.width() * 0.2f, y, line);
            line.setStrokeWidth(1);
            float dot = Math.max(2, shortSide * 0.012f);
            // Each group of five lines spans 4 dots, and the next group starts 7.6 dots lower:
            // with a 2-pixel dot, groups are 8 pixels tall and start 15.2 pixels apart.
            float lineGap = dot * 4 + dot * 4 * 0.9f;
            float y2 = y + screen.height() * 0.10f;
            // A group is drawn only if all five lines end above the bottom margin of 6% of the
            // screen height.
            while (y2 + dot * 4 <= screen.bottom - screen.height() * 0.06f) {
                for (int l = 0; l < 5; l++) {
                    canvas.drawLine(glyphLeft, y2 + l * dot, glyphRight, y2 + l * dot, line);
                }
                y2 += lineGap;
            }
        }
    }
}
