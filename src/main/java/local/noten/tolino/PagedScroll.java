package local.noten.tolino;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A {@link ScrollView} moved by whole-page jumps from up and down buttons, with a page counter.
 */
final class PagedScroll {

    /** A page overlaps the next by this much. */
    private static final int OVERLAP_DP = 48;

    private final Context ctx;
    private final ScrollView scroll;
    private final Button up;
    private final Button down;
    private final TextView label;

    PagedScroll(Context context, View content) {
        this.ctx = context;
        scroll = new ScrollView(context);
        // An id lets the ScrollView save and restore its scroll position with the view state.
        scroll.setId(0x4e0001);
        scroll.setBackgroundColor(Color.WHITE);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setVerticalFadingEdgeEnabled(false);
        scroll.addView(content);
        up = Ui.button(context, "\u25B2", new View.OnClickListener() {
            public void onClick(View v) {
                flip(-1);
            }
        });
        down = Ui.button(context, "\u25BC", new View.OnClickListener() {
            public void onClick(View v) {
                flip(1);
            }
        });
        label = Ui.text(context, "", 14, false);
        label.setGravity(Gravity.CENTER);

        // Keep the buttons and the counter current whenever the content scrolls or is laid out.
        scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                update();
            }
        });
        scroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                update();
            }
        });
    }

    /** The scroll with the page up and down buttons and the page counter beside it. */
    View view() {
        return Tiles.besideArrows(ctx, scroll, up, label, down);
    }

    /** Moves by one page; returns whether it moved at all. */
    boolean flip(int pages) {
        int range = maxScroll();
        int before = scroll.getScrollY();
        int target = Math.max(0, Math.min(range, before + pages * step()));
        // Already at either end, so nothing scrolls.
        if (target == before) return false;
        scroll.scrollTo(0, target);
        update();
        return true;
    }

    private int step() {
        // Never below 1, so the page arithmetic in update never divides by zero, even when the
        // view is shorter than the overlap.
        return Math.max(1, scroll.getHeight() - Ui.dp(ctx, OVERLAP_DP));
    }

    private int maxScroll() {
        View child = scroll.getChildAt(0);
        if (child == null) return 0;
        int scrollable = child.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom();
        return Math.max(0, scrollable - scroll.getHeight());
    }

    private void update() {
        int range = maxScroll();
        int y = scroll.getScrollY();
        int step = step();
        // The first page plus however many steps cover the range, rounded up: a range of 1000 with
        // a step of 752 gives 2 + 1 = 3 pages.
        int pages = range == 0 ? 1 : (range + step - 1) / step + 1;
        // At the end of the scroll the last page counts as reached.
        int at = y >= range ? pages : Math.min(pages, (y + step / 2) / step + 1);

        // Only changed values are written; update runs on every layout pass, and writing the label
        // can itself request one.
        if (up.isEnabled() != y > 0) up.setEnabled(y > 0);
        if (down.isEnabled() != y < range) down.setEnabled(y < range);

        // A single page shows no counter.
        String text = pages > 1 ? at + " / " + pages : "";
        if (!text.contentEquals(label.getText())) label.setText(text);
    }
}
