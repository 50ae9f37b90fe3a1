/*
 * Builds the home screen as one column: a title row with a button that opens another home app, a
 * search bar, a status line, a paged tile grid and a footer with Sync, Add, Settings and Rotate.
 * Items from Store are sorted by a number-padded name, filtered by the search text and split into
 * setlist and piece sections whenever the search changes, a sync finishes or the screen resumes.
 * While resumed, the activity is Sync's listener, so progress and results reach the status line.
 * It unregisters in onPause. On resume it opens Settings once if not logged in, or, back from the
 * catalog, starts a sync when some item has no sync time.
 */
package local.noten.tolino;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Home screen: the saved setlists and pieces as tiles, with search, sync
 * and settings. */
public class MainActivity extends BaseActivity implements Sync.Listener {

    private Tiles tiles;
    private EditText search;
    private TextView status;
    private Button syncButton;
    private boolean askedLogin;   // don't re-open Settings on every resume
    private boolean addedItems;   // triggers one sync when new items appear

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // launched again on top of an existing task: just close this copy
        if (!isTaskRoot() && Intent.ACTION_MAIN.equals(getIntent().getAction())) {
            finish();
            return;
        }
        // Restoring the flag keeps a rotation or process restart from opening Settings a second
        // time.
        askedLogin = saved != null && saved.getBoolean("askedLogin");

        LinearLayout root = Ui.column(this, 12);
        tiles = new Tiles(this);

        LinearLayout top = Ui.row(this);
        top.addView(Ui.text(this, L.t("MusigMappe"), 30, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.button(this, "tolino", new View.OnClickListener() {
            @Override public void onClick(View v) { openOtherHome(); }
        }));
        root.addView(top, Ui.wrap());

        LinearLayout bar = Ui.row(this);
        search = new EditText(this);
        search.setHint(L.t("Search…"));
        search.setSingleLine(true);
        search.setTextSize(20);
        search.setTextColor(Color.BLACK);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Every edit jumps back to the first page before rebuilding, so a shorter result list
            // is never shown from a page beyond its end.
            @Override public void afterTextChanged(Editable s) {
                tiles.firstPage();
                showTiles();
            }
        });
        bar.addView(search, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(Ui.button(this, "×", new View.OnClickListener() {
            // Clearing the text fires the watcher above, which resets the page and redraws the
            // tiles.
            @Override public void onClick(View v) { search.setText(""); }
        }));
        root.addView(bar, Ui.wrap());
        root.setFocusableInTouchMode(true);   // keep keyboard off at start

        status = Ui.text(this, "", 16, false);
        status.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
        root.addView(status, Ui.wrap());
        root.addView(Ui.rule(this));
        root.addView(tiles.withArrows(), Ui.fill(1));
        root.addView(Ui.rule(this));

        LinearLayout foot = Ui.row(this);
        syncButton = Ui.button(this, L.t("Sync"), new View.OnClickListener() {
            @Override public void onClick(View v) { startSync(); }
        });
        foot.addView(syncButton, Ui.weight(this, 1));
        foot.addView(Ui.button(this, L.t("Add…"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // requireLogin has already opened Settings when this returns early, so nothing is
                // marked as added.
                if (!requireLogin()) return;
                addedItems = true;   // on return, sync if anything is not downloaded yet
                startActivity(new Intent(MainActivity.this, CatalogActivity.class));
            }
        }), Ui.weight(this, 1));
        foot.addView(Ui.button(this, L.t("Settings"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        }), Ui.weight(this, 1));
        foot.addView(Ui.button(this, L.t("Rotate"), new View.OnClickListener() {
            @Override public void onClick(View v) { chooseOrientation(); }
        }), Ui.weight(this, 1));
        root.addView(foot, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        setContentView(root);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putBoolean("askedLogin", askedLogin);
    }

    @Override protected void onResume() {
        super.onResume();
        // When languageChanged reports a change, the listener, refresh and login checks are all
        // skipped for this resume.
        if (languageChanged()) return;
        Sync.setListener(this);
        refresh();
        // The askedLogin flag makes this prompt happen once per activity state, not on every
        // return from Settings.
        if (!Prefs.loggedIn(this) && !askedLogin) {
            askedLogin = true;
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (addedItems) {
            addedItems = false;
            // A missing or zero synced_at marks an item that was never downloaded. The first such
            // item starts a single sync and ends the scan.
            for (JSONObject it : Store.items(this)) {
                if (it.optLong("synced_at") == 0) { startSync(); break; }
            }
        }
    }

    @Override protected void onPause() {
        super.onPause();
        // Without this, Sync would keep calling onProgress and onDone on a paused screen.
        Sync.setListener(null);
    }

    // Stores the usable screen size (short side, usable long side, full long
    // side) for the page images.
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) return;
        View decor = getWindow().getDecorView();
        // w is the short side, and h is the long side less the bar height, while dispH keeps the
        // full long side. For example, a 600×800 window gives w 600, dispH 800 and h 800 minus the
        // bar.
        int w = Math.min(decor.getWidth(), decor.getHeight());
        int h = Math.max(decor.getWidth(), decor.getHeight()), dispH = h;
        h -= Ui.dp(this, Ui.BAR_DP);
        // In full screen the real display size is used and no bar is subtracted, so h equals
        // dispH.
        if (Prefs.fullScreen(this)) {
            Point real = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(real);
            w = Math.min(real.x, real.y);
            h = Math.max(real.x, real.y);
            dispH = h;
        }
        // The decor view can still measure zero before layout, and storing that would break the
        // page image sizes.
        if (w <= 0 || h <= 0) return;
        int[] saved = Prefs.imageSize(this);
        // Prefs is written only when one of the three values differs from what is stored.
        if (saved[0] != w || saved[1] != h || saved[2] != dispH) {
            Prefs.setImageSize(this, w, h, dispH);
        }
    }

    // Page keys flip the tiles.
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // pageKey gives a nonzero direction only for page keys, and those key events are consumed
        // here.
        int dir = Ui.pageKey(keyCode);
        if (dir != 0) { tiles.flip(dir); return true; }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onHomePressed() {
        // When the search is not empty, clearing it lets the text watcher redraw. Otherwise the
        // tiles are shown directly at the first page.
        tiles.firstPage();
        if (search.getText().length() > 0) search.setText("");
        else tiles.show();
    }

    @Override public void onBackPressed() {
        // As the default home screen, Back has nowhere to go.
        if (!isDefaultHome(this)) super.onBackPressed();
    }

    private void refresh() {
        showTiles();
        syncButton.setEnabled(!Sync.isRunning());
        // While a sync runs, the status line is left to onProgress so its progress text is not
        // overwritten.
        if (!Sync.isRunning()) {
            status.setText(Prefs.loggedIn(this)
                    ? withUpdateHint(Prefs.lastSync(this))
                    : L.t("Not logged in — open Settings"));
        }
    }

    private void showTiles() {
        List<JSONObject> all = Store.items(this);
        final Collator coll = Collator.getInstance(new Locale(L.lang()));
        // SECONDARY strength still tells accented letters apart, so only case differences are
        // ignored.
        coll.setStrength(Collator.SECONDARY);   // case-insensitive
        Collections.sort(all, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                return coll.compare(sortKey(a.optString("name")),
                                    sortKey(b.optString("name")));
            }
        });
        String query = search.getText().toString();

        List<Tiles.Tile> sets = new ArrayList<Tiles.Tile>();
        List<Tiles.Tile> pieces = new ArrayList<Tiles.Tile>();
        for (JSONObject it : all) {
            // An item is skipped unless its folded name matches the raw query text.
            if (!Ui.matches(Ui.fold(it.optString("name")), query)) continue;
            if ("setlist".equals(it.optString("kind"))) sets.add(tile(it, true));
            else pieces.add(tile(it, false));
        }

        tiles.clear(Prefs.columns(this));
        // The empty message depends on whether nothing is stored at all or only nothing matches
        // the search.
        if (sets.isEmpty() && pieces.isEmpty()) {
            tiles.heading(all.isEmpty()
                    ? L.t("Nothing saved yet — press «Add…»")
                    : L.t("Nothing on this device matches «{search}»",
                          "search", query.trim()));
        }
        if (!sets.isEmpty()) {
            tiles.heading(L.t("Setlists"));
            tiles.tiles(sets);
        }
        if (!pieces.isEmpty()) {
            tiles.heading(L.t("Pieces"));
            tiles.tiles(pieces);
        }
        tiles.show();
    }

    /** Pads every number in the name to eight digits, so that "2" sorts
     * before "10". */
    private static final Pattern NUMBER =
            Pattern.compile("\\d+");
    /**
     * Digits are padded, and the text between and after them is copied unchanged. For example,
     * "Op. 2 Nr. 10" becomes "Op. 00000002 Nr. 00000010". A run of eight or more digits is
     * appended without padding.
     */
    private static String sortKey(String name) {
        StringBuilder k = new StringBuilder();
        Matcher m = NUMBER.matcher(name);
        int at = 0;
        while (m.find()) {
            k.append(name, at, m.start());
            for (int z = m.group().length(); z < 8; z++) k.append('0');
            k.append(m.group());
            at = m.end();
        }
        return k.append(name.substring(at)).toString();
    }

    private Tiles.Tile tile(final JSONObject item, boolean setlist) {
        // Setlists show their name whole; piece names are split for display.
        String[] parts = setlist
                ? new String[] { item.optString("name"), null }
                : Tiles.splitVoice(item.optString("name"));
        JSONArray pgs = item.optJSONArray("pages");
        JSONArray ents = item.optJSONArray("entries");
        String sub;
        // The subtitle shows a stored error first, then the not-downloaded hint, and otherwise a
        // piece or page count. A missing array counts as zero.
        if (!item.optString("error").isEmpty()) {
            sub = item.optString("error");
        } else if (item.optLong("synced_at") == 0) {
            sub = L.t("Not downloaded yet — press Sync");
        } else {
            sub = setlist
                    ? L.tn(ents == null ? 0 : ents.length(), "{n} piece", "{n} pieces")
                    : L.tn(pgs == null ? 0 : pgs.length(), "{n} page", "{n} pages");
        }
        // The first callback opens the item and the second asks before removing it.
        return new Tiles.Tile(parts[0], parts[1], sub, setlist, false,
                new Runnable() { @Override public void run() { open(item); } },
                new Runnable() { @Override public void run() { confirmRemove(item); } });
    }

    private void open(JSONObject item) {
        JSONArray pgs = item.optJSONArray("pages");
        // Both setlists and pieces are judged by their pages array. An empty or missing one means
        // nothing can be shown yet.
        if (pgs == null || pgs.length() == 0) {
            Toast.makeText(this, L.t("Not downloaded yet — press Sync"), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the key is passed, so the target screen looks the item up again in Store.
        Class<?> target = "setlist".equals(item.optString("kind"))
                ? SetlistActivity.class : ViewerActivity.class;
        startActivity(new Intent(this, target)
                .putExtra("key", item.optString("key")));
    }

    private void confirmRemove(final JSONObject item) {
        new AlertDialog.Builder(this)
                .setMessage(L.t("Remove «{name}» from this device?", "name", item.optString("name")))
                .setPositiveButton(L.t("Remove"), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // refresh rebuilds the tiles from Store, so the removed item disappears at
                        // once.
                        Store.remove(MainActivity.this, item.optString("key"));
                        refresh();
                    }
                })
                .setNegativeButton(L.t("Cancel"), null)
                .show();
    }

    private boolean requireLogin() {
        if (Prefs.loggedIn(this)) return true;
        startActivity(new Intent(this, SettingsActivity.class));
        return false;
    }

    private void startSync() {
        // The sync is not started when the user is not logged in or a sync is already running. The
        // button stays disabled until refresh runs after onDone.
        if (!requireLogin() || Sync.isRunning()) return;
        syncButton.setEnabled(false);
        status.setText(L.t("Syncing…"));
        Sync.start(getApplicationContext());
    }

    @Override public void onProgress(String message) {
        // The message from Sync is inserted into the translated template as {what}.
        status.setText(L.t("Syncing {what}", "what", message));
    }

    @Override public void onDone(boolean success, String summary) {
        // Headings and buttons are built once, so a language change recreates
        // the screen.
        if (languageChanged()) { recreate(); return; }
        // refresh sets the status from the last sync time, and the next line replaces it with this
        // run's summary.
        refresh();
        status.setText(withUpdateHint(summary));
    }

    /** Appends a hint to the status text when an app update is available. */
    private String withUpdateHint(String summary) {
        // A null result means no update is known, and the summary is returned unchanged.
        String remote = Updater.available(this);
        if (remote == null) return summary;
        return summary + "\n" + L.t("App update {version} available — see Settings",
                "version", remote);
    }

    /** True when HOME resolves to this package without asking the user. */
    static boolean isDefaultHome(Context context) {
        // With MATCH_DEFAULT_ONLY, an unset default resolves to the system chooser, whose package
        // differs from ours, so the result is false.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo r = context.getPackageManager().resolveActivity(
                home, PackageManager.MATCH_DEFAULT_ONLY);
        return r != null && r.activityInfo != null
                && context.getPackageName().equals(r.activityInfo.packageName);
    }

    private void openOtherHome() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // The first home activity in query order is launched, apart from this app, the Settings
        // app and the system chooser. If there is none, a toast says so.
        for (ResolveInfo r : getPackageManager().queryIntentActivities(home, 0)) {
            ActivityInfo a = r.activityInfo;
            if (a == null || getPackageName().equals(a.packageName)) continue;
            if ("com.android.settings".equals(a.packageName)) continue;
            if ("android".equals(a.packageName)) continue;                // the chooser itself
            // The explicit component avoids the chooser. NEW_TASK starts that home app in its own
            // task.
            startActivity(new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                    .setComponent(new ComponentName(a.packageName, a.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return;
        }
        Toast.makeText(this, L.t("No other home screen found"), Toast.LENGTH_SHORT).show();
    }
}
