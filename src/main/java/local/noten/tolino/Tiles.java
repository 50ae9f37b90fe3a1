/*
 * Collects headings and rows of tiles, splits them into pages that fit the grid's measured height,
 * and renders one page at a time. Callers fill the content with clear, heading and tiles, then
 * call show or showTile. show paginates and renders, and the grid calls show again through a
 * posted task whenever its size changes. The page field holds the current page index, or a
 * negative value standing for a row whose page is still to be found. flip moves between pages that
 * already exist without paginating again, and render rebuilds the grid's views, enables or
 * disables the arrows and sets the "n / m" label.
 */
package local.noten.tolino;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Headings and rows of tiles split into pages that are turned with arrow
 * buttons. A section that runs onto a new page is repeated there under a
 * "(continued)" heading.
 */
final class Tiles {

    /** Space between tiles and rows, in dp. */
    private static final int GAP_DP = 4;

    static final class Tile {
        final String title;
        /** Optional smaller second line. */
        final String voice;
        /** Optional smaller third line. */
        final String detail;
        /**
         * thick gives the resting border 4 dp instead of 2; inverted swaps black and white between
         * the resting and pressed looks.
         */
        final boolean thick, inverted;
        /**
         * onClick is run with no null check, so each tile needs one; onLongClick may be null, and
         * then no long-click listener is set.
         */
        final Runnable onClick, onLongClick;

        Tile(String title, String voice, String detail, boolean thick, boolean inverted,
             Runnable onClick, Runnable onLongClick) {
            this.title = title;
            this.voice = voice;
            this.detail = detail;
            this.thick = thick;
            this.inverted = inverted;
            this.onClick = onClick;
            this.onLongClick = onLongClick;
        }
    }

    /** Either a String heading or a Tile[] row padded with nulls. */
    private final List<Object> rows = new ArrayList<>();
    private final Context ctx;
    private final Grid grid;
    private final Button up, down;
    private final TextView label;

    /**
     * Tiles per row; it also picks the tile height, title size and tile padding.
     */
    private int columns = 3;
    /**
     * Rebuilt from rows on each paginate; flip and render use it as it stands.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Index into pages, or -1 - row while showTile waits for a pagination to find that row's page.
     */
    private int page;

    Tiles(Context ctx) {
        this.ctx = ctx;
        grid = new Grid();
        // up turns back one page and down turns forward one; flip ignores presses past either end.
        up = Ui.button(ctx, "\u25B2", new View.OnClickListener() {
            @Override public void onClick(View v) { flip(-1); }
        });
        down = Ui.button(ctx, "\u25BC", new View.OnClickListener() {
            @Override public void onClick(View v) { flip(1); }
        });
        label = Ui.text(ctx, "", 14f, false);
        label.setGravity(Gravity.CENTER);
    }

    /** Grid beside its page arrows. */
    View withArrows() {
        return besideArrows(ctx, grid, up, label, down);
    }

    /** Grid with a column of page arrows beside it on the right. */
    static View besideArrows(Context ctx, View grid, Button up, TextView label, Button down) {
        LinearLayout row = Ui.row(ctx);
        // Keeps the grid and arrow column from being shifted to line up text baselines.
        row.setBaselineAligned(false);
        row.setBackgroundColor(Color.WHITE);

        // Zero width with weight 1 gives the grid all the width left after the 64 dp arrow column.
        row.addView(grid, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int gap = Ui.dp(ctx, GAP_DP);
        LinearLayout.LayoutParams p =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        p.setMargins(gap, gap, 0, gap);
        col.addView(up, p);
        label.setPadding(gap, gap, 0, gap);
        col.addView(label, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A copy of p, so down gets the same weight and margins without sharing one params object
        // with up.
        col.addView(down, new LinearLayout.LayoutParams(p));
        row.addView(col, new LinearLayout.LayoutParams(Ui.dp(ctx, 64),
                LinearLayout.LayoutParams.MATCH_PARENT));
        return row;
    }

    TextView pageLabel() {
        return label;
    }

    /**
     * Set columns before calling tiles, which groups by the current value. pages and page are kept
     * until the next show paginates again.
     */
    void clear(int columns) {
        this.columns = columns;
        rows.clear();
    }

    void heading(String text) {
        rows.add(text);
    }

    /**
     * Groups tiles by columns and pads the last row with nulls: 7 tiles at 3 columns give
     * [t0,t1,t2], [t3,t4,t5], [t6,null,null]. An empty list adds no row.
     */
    void tiles(List<Tile> tiles) {
        for (int i = 0; i < tiles.size(); i += columns) {
            Tile[] row = new Tile[columns];
            for (int col = 0; col < columns && i + col < tiles.size(); col++)
                row[col] = tiles.get(i + col);
            rows.add(row);
        }
    }

    /** The next show starts on the first page. */
    void firstPage() {
        page = 0;
    }

    /** Show the page holding this tile. */
    void showTile(Tile tile) {
        // Row 5 is stored as -6 and show decodes it as -1 - (-6) = 5. A tile that is not found
        // gives row 0, the first page.
        page = -1 - rowOf(tile);
        show();
    }

    /** Turn to the next/previous page. True if there was one. */
    boolean flip(int direction) {
        int next = page + direction;
        if (next < 0 || next >= pages.size())
            return false;
        page = next;
        render();
        return true;
    }

    /** Paginate for the current size and render; a negative page stands
     * for the row -1 - page whose page is to be shown. */
    void show() {
        int height = grid.getHeight() - grid.getPaddingTop() - grid.getPaddingBottom();
        // Before the grid is laid out, nothing happens and page, even a negative one, is kept
        // until the posted show from onSizeChanged runs.
        if (grid.getWidth() == 0 || height <= 0)
            return;
        paginate(height);
        if (page < 0) {
            int target = -1 - page;
            page = 0;
            // Picks the page whose [start, end) holds the target row, and falls back to 0 if none
            // does.
            for (int i = 0; i < pages.size(); i++)
                if (target >= pages.get(i).start && target < pages.get(i).end)
                    page = i;
        }
        // With no pages, min gives -1 and max raises it back to 0.
        page = Math.max(0, Math.min(page, pages.size() - 1));
        render();
    }

    private int rowOf(Tile tile) {
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i) instanceof Tile[])
                for (Tile t : (Tile[]) rows.get(i))
                    if (t == tile)
                        return i;
        return 0;
    }

    /** Fill pages top to bottom; a heading never sits at the bottom of
     * a page without at least one row beneath it. */
    private void paginate(int height) {
        pages.clear();
        // Pixel height of one tile row, tile plus gap: 116 dp at 3 columns, matching the height
        // render gives each row.
        int rowHeight = Ui.dp(ctx, tileHeight() + GAP_DP);
        String running = null;
        int start = 0;
        while (start < rows.size()) {
            String carry = null;
            // A page that opens on a tile row after an earlier heading repeats that heading with
            // the translated "(continued)" appended, and its height counts against the page.
            if (!(rows.get(start) instanceof String) && running != null)
                carry = running + " " + L.t("(continued)");
            int used = carry != null ? headingHeight(carry, true) : 0;
            int end = start;
            while (end < rows.size()) {
                Object row = rows.get(end);
                boolean heading = row instanceof String;
                int need = heading ? headingHeight((String) row, end == start) : rowHeight;
                boolean needsRow = heading && end + 1 < rows.size()
                        && rows.get(end + 1) instanceof Tile[]; // heading needs room for its first row
                // end > start puts at least one row on every page even when it overflows, so the
                // outer loop always moves on. A heading followed by a tile row must fit together
                // with that row: with height 500, used 380, heading 60 and row 116, 556 > 500
                // moves the heading to the next page.
                if (end > start && used + need + (needsRow ? rowHeight : 0) > height)
                    break;
                if (heading)
                    running = (String) row;
                used += need;
                end++;
            }
            pages.add(new Page(start, end, carry));
            start = end;
        }
    }

    /**
     * Measures a throwaway heading, rule included, at the grid's inner width with unbounded
     * height, so a heading that wraps is counted at its real height.
     */
    private int headingHeight(String text, boolean first) {
        View view = headingView(text, first);
        int width = grid.getWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    private void render() {
        grid.removeAllViews();
        if (!pages.isEmpty()) {
            // page is in range here: show clamps it and flip checks it.
            Page p = pages.get(page);
            if (p.continued != null)
                grid.addView(headingView(p.continued, true));
            for (int i = p.start; i < p.end; i++) {
                Object row = rows.get(i);
                if (row instanceof String)
                    grid.addView(headingView((String) row, i == p.start));
                else
                    grid.addView(rowView((Tile[]) row), new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Ui.dp(ctx, tileHeight() + GAP_DP)));
            }
        }
        up.setEnabled(page > 0);
        down.setEnabled(page < pages.size() - 1);
        // A single page or none leaves the label empty.
        label.setText(pages.size() > 1 ? (page + 1) + " / " + pages.size() : "");
    }

    /** Split at the last " — ": {before, after}, with after null when
     * there is no separator. */
    static String[] splitVoice(String voice) {
        // Splits at the last three-character separator, hence i + 3: "A — B — C" gives {"A — B",
        // "C"}.
        int i = voice.lastIndexOf(" — ");
        return i < 0 ? new String[]{voice, null}
                : new String[]{voice.substring(0, i), voice.substring(i + 3)};
    }

    private View headingView(String text, boolean first) {
        LinearLayout view = Ui.column(ctx, 0);
        TextView heading = Ui.text(ctx, text, 22, true);
        // 4 dp above a heading that opens the page, 18 dp above one that follows tiles, then 4 dp
        // below and a rule.
        heading.setPadding(0, Ui.dp(ctx, first ? 4 : 18), 0, Ui.dp(ctx, 4));
        view.addView(heading);
        view.addView(Ui.rule(ctx));
        return view;
    }

    private View rowView(Tile[] row) {
        LinearLayout view = Ui.row(ctx);
        view.setBaselineAligned(false);
        int gap = Ui.dp(ctx, GAP_DP);
        // The gap on top plus the tile height equals the row height paginate counts.
        view.setPadding(0, gap, 0, 0);
        for (Tile tile : row) {
            LinearLayout.LayoutParams p =
                    new LinearLayout.LayoutParams(0, Ui.dp(ctx, tileHeight()), 1);
            p.setMargins(gap, 0, gap, 0);
            // Null slots get an empty view with the same weight, so tiles in a short last row keep
            // the width of one column.
            view.addView(tile == null ? new View(ctx) : tileView(tile), p);
        }
        return view;
    }

    /**
     * Heights in dp, lower as columns grow; any count other than 2, 3 or 4 gets 100.
     */
    private int tileHeight() {
        switch (columns) {
            case 2:
                return 120;
            case 3:
                return 112;
            case 4:
                return 104;
            default:
                return 100;
        }
    }

    private float titleSize() {
        switch (columns) {
            case 2:
                return 20f;
            case 3:
                return 17f;
            case 4:
                return 15f;
            default:
                return 13f;
        }
    }

    private View tileView(final Tile tile) {
        LinearLayout view = Ui.column(ctx, 0);
        int pad = Ui.dp(ctx, columns >= 4 ? 5 : 8);
        view.setPadding(pad, pad, pad, pad);
        view.setGravity(Gravity.CENTER_VERTICAL);
        // A normal tile rests white and turns black when pressed; an inverted one does the
        // opposite. The resting border is always black.
        int press = tile.inverted ? Color.WHITE : Color.BLACK;
        int rest = tile.inverted ? Color.BLACK : Color.WHITE;
        final StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed},
                Ui.box(ctx, press, press, 2));
        drawable.addState(new int[]{},
                Ui.box(ctx, rest, Color.BLACK, tile.thick ? 4 : 2));
        view.setBackgroundDrawable(drawable);
        // Text takes the color the background does not have in each state, so it stays readable
        // pressed and at rest.
        ColorStateList colors = new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{rest, press});
        float size = titleSize();
        TextView title = Ui.text(ctx, tile.title, size, true);
        // The title gets 4 lines alone, or 3 when a voice or detail line may follow.
        title.setMaxLines(tile.voice != null || tile.detail != null ? 3 : 4);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setTextColor(colors);
        // Lets the text follow the tile's pressed state and change color with it.
        title.setDuplicateParentStateEnabled(true);
        view.addView(title);
        for (String line : new String[]{tile.voice, tile.detail}) {
            if (line == null || line.isEmpty())
                continue;
            // 70% of the title size but at least 10: 13 gives 10 rather than 9.1, and 20 gives 14.
            TextView sub = Ui.text(ctx, line, Math.max(10f, size * 0.7f), false);
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            sub.setTextColor(colors);
            sub.setDuplicateParentStateEnabled(true);
            view.addView(sub);
        }
        view.setClickable(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { tile.onClick.run(); }
        });
        if (tile.onLongClick != null)
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    tile.onLongClick.run();
                    // Returning true consumes the long press, so the click listener does not also
                    // run.
                    return true;
                }
            });
        return view;
    }

    private static final class Page {
        /**
         * Rows from start inclusive to end exclusive, plus the heading to repeat on top, or null.
         */
        final int start, end;
        final String continued;

        Page(int start, int end, String continued) {
            this.start = start;
            this.end = end;
            this.continued = continued;
        }
    }

    private final class Grid extends LinearLayout {
        Grid() {
            super(ctx);
            setOrientation(VERTICAL);
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Defers show until the current layout pass is over, so the new size can be read and
            // views are not added during layout.
            post(new Runnable() {
                @Override public void run() {
                    show();
                }
            });
        }
    }
}
