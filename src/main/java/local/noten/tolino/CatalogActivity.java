/*
 * Loads the server catalog on a worker thread, lets the user narrow it with four filters and a
 * free-text search, and marks entries to be kept on the device through Store. Once load() hands
 * its list over, every change (typing, choosing a filter value, a tap, Save all) calls render().
 * render() rebuilds the tiles either as the chooser for one filter, when choosing is 0 to 3, or as
 * the matching entries. Each filter value is saved in Prefs under its index, and an empty value
 * means no restriction. While message is non-null, only that text is shown.
 */
package local.noten.tolino;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Browses the whole catalog by kind, voice, composer or genre. A tap
 *  keeps an item on the device or removes it.
 */
public class CatalogActivity extends BaseActivity {
	/**
	 * FILTER_NAMES, ANY and CHOOSE are indexed by the SHOW, VOICE, COMPOSER and GENRE constants
	 * below, as are filters and filterButtons, so all of them must keep this order and four slots.
	 */
	private static final String FILTER_NAMES[] =
		{ "Show", "Voice", "Composer", "Genre" };
	private static final String ANY[] =
		{ "All", "Any voice", "Any composer", "Any genre" };
	private static final String CHOOSE[] =
		{ "Choose what to show", "Choose a voice", "Choose a composer", "Choose a genre" };
	/**
	 * These exact strings are stored as the Show filter value and translated only for display, so
	 * passes() compares the stored value against them.
	 */
	private static final String SHOW_OPTIONS[] =
		{ "Setlists", "Pieces", "On this device", "Not on this device" };
	private static final int SHOW = 0, VOICE = 1, COMPOSER = 2, GENRE = 3;

	/**
	 * One catalog row: a setlist, or one voice of a piece. key names it in Store, e.g. "setlist:7"
	 * or "piece:3:12".
	 */
	private static final class Entry {
		final String key, kind, path, title, voice, name, detail, haystack;
		final List<String> voices, composers, genres;

		Entry(String key, String kind, String path, String title, String voice,
			String detail, List<String> voices,
			List<String> composers, List<String> genres) {
			this.key = key; this.kind = kind; this.path = path;
			this.title = title; this.voice = voice;
			// For example, title "Ave Maria" and voice "Alto" give "Ave Maria — Alto", the label
			// handed to Store.
			this.name = voice == null ? title : title + " — " + voice;
			this.detail = detail;
			this.voices = voices; this.composers = composers; this.genres = genres;
			// Search runs against this folded text of name, composers, genres and voices, joined
			// by spaces.
			haystack = Ui.fold(name + " " + TextUtils.join(" ", composers) + " "
				+ TextUtils.join(" ", genres) + " " + TextUtils.join(" ", voices));
		}

		/**
		 * Any filter other than VOICE or COMPOSER falls through to genres, so SHOW must never be
		 * passed here.
		 */
		List<String> values(int filter) {
			return filter == VOICE ? voices : filter == COMPOSER ? composers : genres;
		}
	}

	private final List<Entry> entries = new ArrayList<Entry>();
	/**
	 * An empty string means the filter at that index is off.
	 */
	private final String filters[] = new String[4];
	private final Button filterButtons[] = new Button[4];
	/**
	 * Index of the filter whose chooser is open, or -1 while entries are listed.
	 */
	private int choosing = -1;
	private EditText search;
	private Tiles tiles;
	private TextView count;
	private Button saveAll;
	/**
	 * Shown instead of the tiles: "Loading…" until load() finishes, then null on success or the
	 * error text on failure.
	 */
	private String message;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		message = L.t("Loading…");

		LinearLayout root = Ui.column(this, 12);
		tiles = new Tiles(this);
		// Stored filters are read before the buttons exist, so updateFilterButtons() and the first
		// render() already see them.
		for (int filter = 0; filter < filters.length; filter++)
			filters[filter] = Prefs.catalogFilter(this, filter);

		LinearLayout top = Ui.row(this);
		top.addView(Ui.button(this, L.t("Back"), new View.OnClickListener() {
			@Override public void onClick(View v) { finish(); }
		}));
		search = new EditText(this);
		search.setHint(L.t("Search…"));
		search.setSingleLine(true);
		search.setTextSize(20);
		search.setTextColor(Color.BLACK);
		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			// Each keystroke returns to the first page and rebuilds, whether the chooser or the
			// entry list is showing.
			@Override public void afterTextChanged(Editable s) {
				tiles.firstPage(); render();
			}
		});
		top.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		top.addView(Ui.button(this, "×", new View.OnClickListener() {
			@Override public void onClick(View v) { search.setText(""); }
		}));
		root.addView(top, Ui.wrap());

		LinearLayout row = Ui.row(this);
		for (int filter = 0; filter < filters.length; filter++) {
			final int chosen = filter;
			Button button = Ui.button(this, "", new View.OnClickListener() {
				@Override public void onClick(View v) {
					// Tapping the button of the open chooser closes it; tapping another button
					// switches to that filter's chooser.
					choose(choosing == chosen ? -1 : chosen);
				}
			});
			button.setTextSize(15);
			button.setMaxLines(2);
			button.setEllipsize(TextUtils.TruncateAt.END);
			filterButtons[filter] = button;
			row.addView(button, Ui.weight(this, 1));
		}
		root.addView(row, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

		root.addView(tiles.withArrows(), Ui.fill(1));
		root.addView(Ui.rule(this));
		LinearLayout bar = Ui.row(this);
		count = Ui.text(this, "", 16, false);
		count.setGravity(Gravity.CENTER);
		bar.addView(count, Ui.weight(this, 2));
		saveAll = Ui.button(this, L.t("Save all"), new View.OnClickListener() {
			@Override public void onClick(View v) { confirmSaveAll(); }
		});
		bar.addView(saveAll, Ui.weight(this, 1));
		root.addView(bar, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

		setContentView(root);
		updateFilterButtons();
		// render() runs before load() so "Loading…" appears at once, while the fetch runs in the
		// background.
		render();
		load();
	}

	@Override public boolean onKeyDown(int code, KeyEvent event) {
		// A non-zero result marks a page-turn key; it flips the tile pages and is consumed.
		int page = Ui.pageKey(code);
		if (page != 0) { tiles.flip(page); return true; }
		return super.onKeyDown(code, event);
	}

	@Override public void onBackPressed() {
		if (choosing >= 0) { choose(-1); return; } // the first Back closes the chooser
		super.onBackPressed();
	}

	private void load() {
		// The list is built in a local variable on the worker thread and only moved into entries
		// on the UI thread, so entries is read and written only there.
		new Thread(new Runnable() {
			@Override public void run() {
				final List<Entry> loaded = new ArrayList<Entry>();
				String error = null;
				try {
					JSONObject catalog = Api.get(CatalogActivity.this, "/api/catalog");
					JSONArray setlists = catalog.optJSONArray("setlists");
					// A missing "setlists" or "pieces" array simply adds no entries.
					for (int i = 0; setlists != null && i < setlists.length(); i++) {
						JSONObject setlist = setlists.optJSONObject(i);
						int id = setlist.optInt("id");
						loaded.add(new Entry("setlist:" + id, "setlist", "/api/eink/setlists/" + id,
							setlist.optString("name"), null,
							L.tn(setlist.optInt("item_count"), "{n} piece", "{n} pieces"),
							strings(setlist.optJSONArray("voices")),
							strings(setlist.optJSONArray("composers")),
							strings(setlist.optJSONArray("genres"))));
					}
					JSONArray pieces = catalog.optJSONArray("pieces");
					for (int i = 0; pieces != null && i < pieces.length(); i++) {
						JSONObject piece = pieces.optJSONObject(i);
						List<String> composers = strings(piece.optJSONArray("composers"));
						List<String> genres = strings(piece.optJSONArray("genres"));
						JSONArray voices = piece.optJSONArray("voices");
						// Each voice of a piece becomes its own entry, and a piece without voices
						// adds nothing. The detail shows the composers, or the page count when
						// none are listed.
						for (int j = 0; voices != null && j < voices.length(); j++) {
							JSONObject voice = voices.optJSONObject(j);
							int pieceId = piece.optInt("id");
							int voiceId = voice.optInt("id");
							loaded.add(new Entry("piece:" + pieceId + ":" + voiceId, "piece",
								"/api/eink/pieces/" + pieceId + "/voices/" + voiceId,
								piece.optString("title"), voice.optString("name"),
								composers.isEmpty()
									? L.tn(voice.optInt("page_count"), "{n} page", "{n} pages")
									: TextUtils.join(", ", composers),
								Collections.singletonList(voice.optString("name")),
								composers, genres));
						}
					}
				} catch (Api.Error e) {
					// Entries built before the error are still handed over, but the non-null
					// message hides them. A 401 also drops the stored token.
					error = e.getMessage();
					if (e.status == 401) Prefs.clearToken(CatalogActivity.this);
				}
				final String failure = error;
				runOnUiThread(new Runnable() {
					@Override public void run() {
						message = failure;
						entries.clear();
						entries.addAll(loaded);
						render();
					}
				});
			}
		}).start();
	}

	/**
	 * A null array gives an empty list, and empty strings are skipped.
	 */
	private static List<String> strings(JSONArray array) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			String value = array.optString(i);
			if (!value.isEmpty()) out.add(value);
		}
		return out;
	}

	/**
	 * except leaves one filter out, so a chooser counts its values over the entries that pass
	 * every other filter. -1 applies all of them, and the search always applies.
	 */
	private boolean matches(Entry entry, int except) {
		for (int filter = 0; filter < filters.length; filter++) {
			if (filter != except && !filters[filter].isEmpty() && !passes(entry, filter, filters[filter]))
				return false;
		}
		return Ui.matches(entry.haystack, search.getText().toString());
	}

	private boolean passes(Entry entry, int filter, String value) {
		if (filter != SHOW) {
			// Case-insensitive, as the chooser merges spellings that differ only in case.
			for (String each : entry.values(filter)) if (each.equalsIgnoreCase(value)) return true;
			return false;
		}
		// An unknown stored Show value lets every entry pass. Store is looked up only for the two
		// storage options.
		if (value.equals(SHOW_OPTIONS[0])) return "setlist".equals(entry.kind);
		if (value.equals(SHOW_OPTIONS[1])) return "piece".equals(entry.kind);
		boolean stored = Store.find(this, entry.key) != null;
		if (value.equals(SHOW_OPTIONS[2])) return stored;
		if (value.equals(SHOW_OPTIONS[3])) return !stored;
		return true;
	}

	private void choose(int filter) {
		choosing = filter;
		tiles.firstPage();
		updateFilterButtons();
		render();
	}

	/**
	 * Saves the value, persists it and closes the chooser, which also resets the page and
	 * re-renders.
	 */
	private void setFilter(int filter, String value) {
		filters[filter] = value;
		Prefs.setCatalogFilter(this, filter, value);
		choose(-1);
	}

	private void updateFilterButtons() {
		for (int filter = 0; filter < filters.length; filter++) {
			// The Show button translates its value; the other buttons show the value as stored.
			String value = filters[filter].isEmpty() ? (filter == SHOW ? L.t("All") : L.t("any"))
				: (filter == SHOW ? L.t(filters[filter]) : filters[filter]);
			filterButtons[filter].setText(L.t(FILTER_NAMES[filter]) + "\n" + value);
			// A button is highlighted while its filter is set or its chooser is open.
			filterButtons[filter].setSelected(!filters[filter].isEmpty() || choosing == filter);
		}
	}

	private void render() {
		// The column count is read on every render, so a changed setting takes effect the next
		// time.
		tiles.clear(Prefs.columns(this));
		if (message != null) {
			tiles.heading(message);
			count.setText("");
		} else if (choosing >= 0) {
			renderChooser(choosing);
		} else {
			renderEntries();
		}
		tiles.show();
		// unsaved() is empty while loading, after a failure or in a chooser, so Save all is
		// disabled then.
		saveAll.setEnabled(!unsaved().isEmpty());
	}

	/**
	 * Collects the entries that are currently shown and not yet in Store; it is empty unless the
	 * entry list is on screen.
	 */
	private List<Entry> unsaved() {
		List<Entry> out = new ArrayList<Entry>();
		if (message != null || choosing >= 0) return out;
		for (Entry entry : entries) {
			if (matches(entry, -1) && Store.find(this, entry.key) == null)
				out.add(entry);
		}
		return out;
	}

	/** Asks before keeping every shown item that isn't on the device yet.
	 */
	private void confirmSaveAll() {
		// The list is fixed when the dialog opens and is added as-is on confirmation.
		final List<Entry> todo = unsaved();
		if (todo.isEmpty()) return;
		new AlertDialog.Builder(this)
			.setMessage(L.tn(todo.size(),
				"Keep {n} more item on this device? It's downloaded when you go back.",
				"Keep {n} more items on this device? They're downloaded when you go back."))
			.setPositiveButton(L.t("Save all"), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					for (Entry entry : todo) {
						Store.add(CatalogActivity.this, entry.key, entry.kind,
							entry.path, entry.name);
					}
					render();
				}
			})
			.setNegativeButton(L.t("Cancel"), null)
			.show();
	}

	private void renderEntries() {
		List<Tiles.Tile> setlists = new ArrayList<Tiles.Tile>();
		List<Tiles.Tile> pieces = new ArrayList<Tiles.Tile>();
		for (final Entry entry : entries) {
			if (!matches(entry, -1)) continue;
			boolean stored = Store.find(this, entry.key) != null;
			boolean setlist = "setlist".equals(entry.kind);
			(setlist ? setlists : pieces).add(new Tiles.Tile(entry.title, entry.voice,
				entry.detail + (stored ? " · " + L.t("on device") : ""), setlist,
				stored, new Runnable() { @Override public void run() { toggle(entry); } }, null));
		}
		if (!setlists.isEmpty()) {
			tiles.heading(L.t("Setlists"));
			tiles.tiles(setlists);
		}
		if (!pieces.isEmpty()) {
			tiles.heading(L.t("Pieces"));
			tiles.tiles(pieces);
		}
		int shown = setlists.size() + pieces.size();
		// With nothing shown, the heading tells an empty catalog apart from filters that hide
		// everything.
		if (shown == 0) tiles.heading(entries.isEmpty()
			? L.t("Nothing on the server yet")
			: L.t("Nothing matches — change the filters"));
		count.setText(L.t("{n} shown · tap to keep / remove", "n", shown));
	}

	private void renderChooser(int filter) {
		// CASE_INSENSITIVE_ORDER merges spellings such as "Bach" and "bach" into one sorted key,
		// keeping the spelling met first.
		Map<String, Integer> counts = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
		int matching = 0;
		for (Entry entry : entries) {
			if (!matches(entry, filter)) continue;
			matching++;
			// Under Show, an entry counts for every option it passes; a stored setlist counts
			// under both "Setlists" and "On this device".
			if (filter == SHOW) {
				for (String option : SHOW_OPTIONS)
					if (passes(entry, SHOW, option)) increment(counts, option);
			} else {
				for (String value : entry.values(filter)) increment(counts, value);
			}
		}
		List<Tiles.Tile> options = new ArrayList<Tiles.Tile>();
		// The first tile clears the filter. Its count is every entry that passes the other
		// filters.
		options.add(option(filter, "", L.t(ANY[filter]), matching));
		if (filter == SHOW) {
			for (final String option : SHOW_OPTIONS)
				options.add(option(filter, option, L.t(option),
					counts.containsKey(option) ? counts.get(option) : 0));
		} else {
			// the current choice appears even after other filters hide it
			if (!filters[filter].isEmpty() && !counts.containsKey(filters[filter]))
				counts.put(filters[filter], 0);
			// Values come from counts, so they are listed in case-insensitive order.
			for (Map.Entry<String, Integer> counted : counts.entrySet())
				options.add(option(filter, counted.getKey(), counted.getKey(), counted.getValue()));
		}
		tiles.heading(L.t(CHOOSE[filter]));
		tiles.tiles(options);
		// One is subtracted so the clearing tile is not counted.
		count.setText(L.t("{n} to choose from · Back: cancel",
			"n", options.size() - 1));
	}

	/**
	 * A tile is marked when the stored value equals its value ignoring case, so the clearing tile
	 * with "" is marked while the filter is off.
	 */
	private Tiles.Tile option(final int filter, final String value, String title, int matching) {
		return new Tiles.Tile(title, null, L.tn(matching, "{n} match", "{n} matches"),
			false, filters[filter].equalsIgnoreCase(value),
			new Runnable() { @Override public void run() { setFilter(filter, value); } }, null);
	}

	/**
	 * Starts a value at 1 on first sight and otherwise adds one to its count.
	 */
	private static void increment(Map<String, Integer> map, String value) {
		Integer existing = map.get(value);
		map.put(value, existing == null ? 1 : existing + 1);
	}

	/**
	 * Removes a stored entry or adds a missing one, then re-renders so the "on device" mark and
	 * Save all update.
	 */
	private void toggle(Entry entry) {
		if (Store.find(this, entry.key) != null) Store.remove(this, entry.key);
		else Store.add(this, entry.key, entry.kind, entry.path, entry.name);
		render();
	}
}
