/*
 * Shows the pieces of one stored setlist as tiles and opens the viewer on the chosen one. onCreate
 * builds the header and tile grid once, and onResume refills them from Store each time the screen
 * returns, finishing the activity when the setlist, its entries or its pages are missing. The
 * current piece is the last entry starting at or before the stored last page. Its tile opens that
 * page, while every other tile opens its piece's start page.
 */
package local.noten.tolino;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The pieces of one setlist; the current piece goes on at the page left last. */
public class SetlistActivity extends BaseActivity {

    private String key;
    private TextView title;
    private Tiles tiles;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // May be null, in which case onResume finds nothing and finishes.
        key = getIntent().getStringExtra("key");

        final LinearLayout screen = Ui.column(this, 12);

        final LinearLayout top = Ui.row(this);
        top.addView(Ui.icon(this, Ui.ICON_BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        }), new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 52)));
        title = Ui.text(this, "", 26, true);
        title.setPadding(Ui.dp(this, 12), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        screen.addView(top, Ui.wrap());

        final View rule = Ui.rule(this);
        screen.addView(rule);
        ((LinearLayout.LayoutParams) rule.getLayoutParams()).topMargin = Ui.dp(this, 8);

        tiles = new Tiles(this);
        screen.addView(tiles.withArrows(), Ui.fill(1));

        setContentView(screen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (languageChanged()) return;

        // Refilled on every resume, so a last page stored for this key since the previous visit
        // moves the current piece.
        final JSONObject root = key == null ? null : Store.find(this, key);
        final JSONArray entries = root == null ? null : root.optJSONArray("entries");
        final JSONArray pages = root == null ? null : root.optJSONArray("pages");
        if (entries == null || pages == null || pages.length() == 0) {
            // Nothing to show.
            finish();
            return;
        }

        title.setText(root.optString("name"));
        // A stored page past the end is clamped. For example, 12 with 10 pages gives 9, and no
        // stored page gives 0.
        final int last = Math.min(Prefs.lastPage(this, key), pages.length() - 1);
        int now = 0; // the last piece that starts at or before the last page
        // This keeps the highest index whose start is at or before last. Starts 0, 4 and 9 with
        // last 6 give now 1, and if no start qualifies, now stays 0.
        for (int i = 0; i < entries.length(); i++) {
            if (entries.optJSONObject(i).optInt("start") <= last) now = i;
        }

        tiles.clear(Prefs.columns(this));
        final List<Tiles.Tile> list = new ArrayList<>();
        Tiles.Tile focus = null;
        for (int i = 0; i < entries.length(); i++) {
            final JSONObject entry = entries.optJSONObject(i);
            final int start = entry.optInt("start");
            final boolean here = i == now;
            final String[] parts = Tiles.splitVoice(entry.optString("name"));
            final Tiles.Tile tile = new Tiles.Tile(
                    (i + 1) + ". " + parts[0],
                    parts[1],
                    here ? L.t("Go on at page {n}", "n", last + 1) : null, false, here,
                    new Runnable() {
                        @Override
                        public void run() { open(here ? last : start); }
                    }, null);
            if (here) focus = tile;
            list.add(tile);
        }
        if (list.isEmpty()) tiles.heading(L.t("This setlist has no pieces."));
        tiles.tiles(list);
        // Without a current tile the grid is shown as is, without scrolling to one.
        if (focus != null) tiles.showTile(focus); else tiles.show();
    }

    private void open(int page) {
        startActivity(new Intent(this, ViewerActivity.class)
                .putExtra("key", key)
                .putExtra("page", page)
                .putExtra("from_setlist", true));
    }

    @Override
    public boolean onKeyDown(int code, KeyEvent event) {
        // A non-zero direction from a page key flips the tile pages. Any other key goes to the
        // default handling.
        final int dir = Ui.pageKey(code);
        if (dir != 0) {
            tiles.flip(dir);
            return true;
        }
        return super.onKeyDown(code, event);
    }
}
