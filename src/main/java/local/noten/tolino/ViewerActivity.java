/*
 * Shows a piece's pages as a sequence of steps (screenfuls), where each step places whole pages or
 * horizontal bands of pages on the stage. The steps are built by relayout once the stage has a
 * size, and rebuilt when its size or the layout changes. go moves between steps and show fetches
 * each slot's bitmap through imageKey and decode, keeps a small cache and queues neighbours for
 * decoding on one background thread. One zoom matrix is shared by the page view and the note
 * layer, and placeImage keeps them aligned. A generation counter makes background results from an
 * older layout be dropped. Time spent on each step is recorded between startView and endView, and
 * index stays -1 until the first relayout, which is why most methods check it first.
 */
package local.noten.tolino;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reader: shows the pages of a piece in one of several layouts, with page turning, zoom and a
 * note layer over the pages.
 */
public class ViewerActivity extends BaseActivity implements NotesView.Listener {

    /** One screenful: the slots shown, and which part of the page it is. */
    private static final class Step {
        /**
         * The page the step belongs to, used for the saved position and for firstStep; in the
         * half-turn layout it is the earlier page, while slot 0 holds the next page's top half.
         */
        final int page;
        /**
         * Zero-based band index within the page; 0 when the step shows whole pages.
         */
        final int part;
        /**
         * Number of bands the page is cut into; 1 for steps that show whole pages.
         */
        final int parts;
        /**
         * Drawing order; positions here match stepBitmaps and stepNotes in show.
         */
        final List<Slot> slots = new ArrayList<>();
        /** Divider between the two halves in the half-turn layout, in screen coordinates; -1: none. */
        float dividerY = -1f;

        Step(int page, int part, int parts) {
            this.page = page;
            this.part = part;
            this.parts = parts;
        }
    }

    /** One page, or a band of it (top to bottom as fractions), placed on the screen at dst. */
    private static final class Slot {
        /**
         * Index into pages.
         */
        final int page;
        /**
         * Band edges as fractions of the page height, 0 to 1; dst is in stage pixels before zoom.
         */
        final float top;
        final float bottom;
        final RectF dst;

        Slot(int page, float top, float bottom, RectF dst) {
            this.page = page;
            this.top = top;
            this.bottom = bottom;
            this.dst = dst;
        }
    }

    /** The layouts in the order they are offered. */
    static final String[] LAYOUTS = {"1", "2", "3", "halves", "landscape", "thirds"};

    /**
     * Upper clamp for pinch zoom; the lower clamp in onScale is 1.
     */
    private static final float MAX_ZOOM = 4f;
    /** From this zoom on, the images are decoded at full resolution. */
    private static final float SHARP_FROM = 1.3f;
    /**
     * Minimum fling distance and speed in dp, converted to pixels in onFling.
     */
    private static final float SWIPE_DP = 60f;
    private static final float SWIPE_SPEED_DP = 300f;
    /**
     * Fraction of the stage width on each side where a tap turns the page.
     */
    private static final float TAP_EDGE = 0.25f;
    /**
     * Tool name for panning in the draw bar; the note layer gets null instead.
     */
    private static final String MOVE = "move";
    /**
     * The digits captured here become the page id in pageId.
     */
    private static final Pattern PAGE_URL = Pattern.compile("/api/eink/pages/(\\d+)\\.png");

    /**
     * Store key of the piece, taken from the intent.
     */
    private String key;
    private JSONArray pages;
    /**
     * Optional array of wider images parallel to pages; dropped in onCreate unless both have the
     * same length.
     */
    private JSONArray widePages;
    private PagesView pagesView;
    private NotesView notesView;
    private FrameLayout stage;
    private FrameLayout menu;
    private TextView label;
    private TextView menuLabel;
    private TextView menuStatus;
    private TextView missing;
    private View flash;
    private Button prev;
    private Button next;
    private Button menuPrev;
    private Button menuNext;
    private Button undoButton;
    private LinearLayout drawBar;
    private LinearLayout layoutRows;
    private ScaleGestureDetector scaler;
    private GestureDetector gestures;
    private boolean fullScreen;

    /**
     * Layout of the current orientation, reread from Prefs in relayout.
     */
    private String layout = "1";
    private final List<Step> steps = new ArrayList<>();
    /**
     * Current step in steps; -1 until the first relayout has built the steps.
     */
    private int index = -1;
    /**
     * Down time of the long press that opened the menu, matched in onRestingTouch.
     */
    private long menuByPressAt = -1;
    private boolean drawing;
    /**
     * Set once a pinch happened in the current touch sequence and reset on ACTION_DOWN; it blocks
     * taps, flings and the long-press menu.
     */
    private boolean scaled;
    /**
     * Last pinch focus, used to move the page along with the fingers.
     */
    private float focusX;
    private float focusY;
    /**
     * True when the current drawing touch began outside any slot with notes, so the rest of it is
     * ignored.
     */
    private boolean touchOff;
    /**
     * Raised by each relayout; background decodes carry the value they started with and are
     * dropped if it changed.
     */
    private int generation;
    /**
     * Page to open at the first relayout, clamped in onCreate.
     */
    private int startPage;

    private final Map<String, Button> layoutButtons = new HashMap<>();
    private final Map<String, Button> toolButtons = new HashMap<>();

    /**
     * Posts results from the decoder thread and delayed tasks back to the main thread.
     */
    private final Handler ui = new Handler();
    /**
     * One worker, so decodes run one at a time in the order queued.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Decoded bitmaps by "file@sample" key; show trims it to the current step and its two
     * neighbours.
     */
    private final Map<String, Bitmap> decoded = new HashMap<>();
    /**
     * Keys already queued for prefetch, so each is queued once.
     */
    private final Set<String> pending = new HashSet<>();
    /** Cached pixel width per image file. */
    private final Map<String, Integer> widths = new HashMap<>();

    /** The images and notes of the step that is on the screen. */
    private Bitmap[] stepBitmaps = new Bitmap[0];
    /**
     * Null for slots whose page has no notes or no image.
     */
    private Notes[] stepNotes = new Notes[0];
    /** The image whose notes can be written on; -1: none. */
    private int editSlot = -1;
    /** Zoom factor of zoomMatrix. */
    private float zoom = 1f;
    /** The step whose view is being recorded; -1: none. */
    private int viewStep = -1;
    /** Start of the current view; 0: no view open. */
    private long viewSince;
    /** Layout and orientation with which the view started. */
    private boolean viewLandscape;
    /**
     * viewGeneration lets startView tell a relayout of the same step index apart from the same
     * view.
     */
    private String viewLayout = "1";
    private int viewGeneration;
    /**
     * viewer.open is recorded only the first time a view starts in this activity.
     */
    private boolean opened;
    private boolean resumed;
    /** Why the current view ends, as set by paging. */
    private String viewEnd;
    /** Page turns, counted for the periodic full refresh. */
    private int turns;
    /**
     * Stage wider than tall, as measured in relayout.
     */
    private boolean landscape;

    /**
     * Applied on top of slot placement; identity at zoom 1.
     */
    private final Matrix zoomMatrix = new Matrix();
    /**
     * Reset by show, so sharpen runs at most once per step.
     */
    private boolean sharpAsked;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Without a key or a matching store entry the activity closes at once.
        key = getIntent().getStringExtra("key");
        JSONObject item = key == null ? null : Store.find(this, key);
        if (item == null) {
            // The piece is not in the store.
            finish();
            return;
        }
        // A piece without pages also closes the reader.
        pages = item.optJSONArray("pages");
        widePages = item.optJSONArray("wide_pages");
        if (pages == null || pages.length() == 0) {
            finish();
            return;
        }
        // Page i and wide page i must describe the same page, so a length mismatch drops the wide
        // copies entirely.
        if (widePages != null && widePages.length() != pages.length()) {
            widePages = null;
        }

        // Zero marks an aspect that has not been read yet.
        aspects = new float[pages.length()];
        fullScreen = Prefs.fullScreen(this);
        // Decides whether the Pieces buttons in the bar and menu are shown.
        boolean fromSetlist = getIntent().getBooleanExtra("from_setlist", false);

        LinearLayout root = Ui.column(this, 0);

        LinearLayout bar = Ui.row(this);
        bar.setBackgroundColor(Color.WHITE);

        bar.addView(Ui.icon(this, Ui.ICON_BACK, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }), Ui.weight(this, 0.8f));
        // Previous and next steps in the bar; show enables or disables them together with the
        // menu's pair.
        prev = Ui.button(this, "‹", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(index - 1);
            }
        });
        bar.addView(compact(prev, 30), Ui.weight(this, 1.2f));

        label = Ui.text(this, "", 12, false);
        // Small text over up to two lines, ellipsized at the end.
        label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setIncludeFontPadding(false);
        bar.addView(label, Ui.weight(this, 1.5f));

        // Back to the setlist; only visible when the piece was opened from the setlist.
        Button setlist = Ui.button(this, L.t("Pieces"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.addView(compact(setlist, 16), Ui.weight(this, 0.9f));
        // INVISIBLE, not GONE, so the button keeps its weighted space and the other controls don't
        // move.
        if (!fromSetlist) setlist.setVisibility(View.INVISIBLE);

        bar.addView(compact(Ui.button(this, L.t("Rotate"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rotateScreen();
            }
        }), 16), Ui.weight(this, 0.8f));

        next = Ui.button(this, "›", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(index + 1);
            }
        });
        bar.addView(compact(next, 30), Ui.weight(this, 1.2f));
        bar.addView(Ui.icon(this, Ui.ICON_MENU, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        }), Ui.weight(this, 0.8f));

        // Bar height is fixed at Ui.BAR_DP.
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, Ui.BAR_DP)));

        // Children stack in the order added: pages, then notes, then the missing text, then the
        // flash on top.
        stage = new FrameLayout(this);
        stage.setBackgroundColor(Color.WHITE);
        pagesView = new PagesView(this);
        stage.addView(pagesView);
        notesView = new NotesView(this, this);
        stage.addView(notesView);

        missing = Ui.text(this, L.t("This page isn't downloaded yet.\nSync on the start screen."), 22, true);
        missing.setGravity(Gravity.CENTER);
        missing.setVisibility(View.GONE);
        stage.addView(missing);

        // Black screen for a full e-ink refresh.
        flash = new View(this);
        flash.setBackgroundColor(Color.BLACK);
        flash.setVisibility(View.GONE);
        stage.addView(flash);

        // The stage takes all height below the bar.
        root.addView(stage, Ui.fill(1f));

        // Full screen: the top bar is hidden, and its back and menu icons float in the stage corners.
        if (fullScreen) {
            bar.setVisibility(View.GONE);
            int m = Ui.dp(this, 4);
            FrameLayout.LayoutParams back = new FrameLayout.LayoutParams(
                    Ui.dp(this, 48), Ui.dp(this, 40), Gravity.TOP | Gravity.LEFT);
            back.setMargins(m, m, m, m);
            stage.addView(Ui.icon(this, Ui.ICON_BACK, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            }), back);
            FrameLayout.LayoutParams menuIcon = new FrameLayout.LayoutParams(
                    Ui.dp(this, 48), Ui.dp(this, 40), Gravity.TOP | Gravity.RIGHT);
            menuIcon.setMargins(m, m, m, m);
            stage.addView(Ui.icon(this, Ui.ICON_MENU, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenu();
                }
            }), menuIcon);
        }

        // Both add themselves to the stage after the flash, so they sit above the pages.
        buildDrawBar();
        buildMenu(fromSetlist);

        root.setBackgroundColor(Color.WHITE);
        setContentView(root);
        // Needs the stage, which gets the touch listener.
        setupGestures();

        // An explicit page extra wins over the saved last page; e.g. page 12 of a 10-page piece
        // becomes 9.
        startPage = Math.max(0, Math.min(
                getIntent().getIntExtra("page", Prefs.lastPage(this, key)),
                pages.length() - 1));

        // Lay the pages out once the stage has a size, and again whenever its size changes.
        stage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Once steps exist, layout passes that keep the size change nothing; before that,
                // every pass tries a relayout.
                if ((right - left) == (oldRight - oldLeft) && (bottom - top) == (oldBottom - oldTop)
                        && index >= 0) return;
                // Keeps the same page across a resize, such as after rotation.
                final int page = index >= 0 ? currentPage() : startPage;
                // Deferred so relayout runs outside the layout pass that reported the change.
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        relayout(page);
                    }
                });
            }
        });
    }

    /** A button in the control bar: small text, no vertical padding. */
    private static Button compact(Button b, float size) {
        // Both minimum heights are cleared so the button can shrink to the bar height.
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setPadding(b.getPaddingLeft(), 0, b.getPaddingRight(), 0);
        b.setIncludeFontPadding(false);
        return b;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on each resume so setting changes made elsewhere take effect.
        pinchZoom = Prefs.pinchZoom(this);
        swipeTurns = Prefs.swipeTurns(this);
        tapTurns = Prefs.tapTurns(this);
        resumed = true;
        // Restarts view timing stopped by onPause, once steps exist.
        if (index >= 0) startView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive sticky: hide status and navigation bars.
        if (hasFocus && fullScreen) getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the page for the next open, which uses it when no page extra is given.
        if (key != null && index >= 0) {
            Prefs.setLastPage(this, key, currentPage());
        }
        resumed = false;
        // The reason separates leaving the reader from sending it to the background.
        endView(isFinishing() ? "close" : "hidden");
        Usage.save(this);
    }

    /** Starts recording a view of the current step, unless that one is already being recorded. */
    private void startView() {
        // Nothing is timed before the first relayout or while paused.
        if (index < 0 || !resumed) return;
        // Same step, same layout generation and a view still open: keep timing it.
        if (viewSince > 0 && viewStep == index && viewGeneration == generation) return;
        // End the previous view, with the reason paging gave if there is one.
        endView(viewEnd != null ? viewEnd : "other");
        // Consumed here, so later views without a turn end as "other".
        viewEnd = null;
        viewSince = System.currentTimeMillis();
        viewStep = index;
        viewLandscape = landscape;
        viewLayout = layout;
        viewGeneration = generation;
        // Recorded once, with the page where reading began.
        if (!opened) {
            opened = true;
            JSONObject detail = new JSONObject();
            try {
                detail.put("item", key);
                detail.put("pages", pages.length());
                detail.put("start", currentPage());
                detail.put("layout", layout);
                detail.put("orientation", landscape ? "landscape" : "portrait");
                detail.put("online", false);
            } catch (JSONException ignored) {
                return;
            }
            Usage.record(this, "viewer.open", detail);
        }
    }

    /** Ends the open view and records it with the given reason. */
    private void endView(String how) {
        // viewSince of 0 means no view is open, so repeated calls record nothing.
        if (viewSince <= 0) return;
        long ms = System.currentTimeMillis() - viewSince;
        viewSince = 0;
        // The view is closed even when nothing is recorded, such as after the steps were rebuilt.
        if (viewStep < 0 || viewStep >= steps.size() || ms <= 0) return;
        Step s = steps.get(viewStep);
        JSONObject detail = new JSONObject();
        try {
            JSONArray pageIds = new JSONArray();
            // Every page on screen, so a step with two or three pages lists all of them.
            for (Slot o : s.slots) pageIds.put(pageId(o.page));
            detail.put("item", key);
            // The first slot's page; in the half-turn layout that is the upper, later page.
            detail.put("index", s.slots.get(0).page);
            detail.put("seiten", pageIds);
            // Part is only meaningful for steps that show a band of a page.
            detail.put("part", s.parts > 1 ? s.part : JSONObject.NULL);
            detail.put("layout", viewLayout);
            detail.put("orientation", viewLandscape ? "landscape" : "portrait");
            detail.put("fullscreen", fullScreen);
            detail.put("ms", ms);
            detail.put("end", how);
            detail.put("zoom", 1);
        } catch (JSONException ignored) {
            return;
        }
        Usage.record(this, "viewer.view", detail);
    }

    /** The server's page id, taken from the page url; NULL if there is none. */
    private Object pageId(int page) {
        // E.g. a url ending in "/api/eink/pages/42.png" gives 42; a file without such a url gives
        // NULL.
        Matcher m = PAGE_URL.matcher(pages.optJSONObject(page).optString("url"));
        return m.find() ? Long.valueOf(m.group(1)) : JSONObject.NULL;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the status clock and the decoder; shutdownNow drops queued decodes and interrupts
        // the running one.
        ui.removeCallbacks(statusTick);
        decoder.shutdownNow();
    }

    @Override
    public void onBackPressed() {
        // While drawing with the menu closed, back only leaves drawing mode.
        if (drawing && menu.getVisibility() != View.VISIBLE) {
            setTool(null);
        } else {
            homeButton();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key always toggles the menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggleMenu();
            return true;
        }
        // Page-turn keys give a step of -1 or +1; other keys go on as usual.
        int delta = Ui.pageKey(keyCode);
        // Any key that isn't a page key keeps its default handling.
        if (delta == 0) return super.onKeyDown(keyCode, event);
        go(index + delta);
        return true;
    }

    /** Home opens the menu; pressed again while the menu is open, it leaves the reader. */
    @Override
    protected void onHomePressed() {
        // Home opens the menu first; a second Home closes it and leaves.
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
            finish();
        } else {
            toggleMenu();
        }
    }

    /** Closes the menu if it was opened by the long press with this down time. */
    @Override
    protected void onRestingTouch(long downTime) {
        // Only a menu opened by that same long press closes; one opened by a button or key stays.
        if (menu != null && menu.getVisibility() == View.VISIBLE && menuByPressAt == downTime) {
            menu.setVisibility(View.GONE);
        }
    }

    private int currentPage() {
        // Requires index >= 0.
        return steps.get(index).page;
    }

    // ---------------------------------------------------------------- layout

    static String layoutName(String layout) {
        // Unknown layout values fall back to the single-page name, as relayout falls back to one
        // page per step.
        if ("2".equals(layout)) return L.t("2 pages");
        if ("3".equals(layout)) return L.t("3 pages");
        if ("halves".equals(layout)) return L.t("Half-turn");
        if ("landscape".equals(layout)) return L.t("Halves");
        if ("thirds".equals(layout)) return L.t("Thirds");
        return L.t("1 page");
    }

    /** (Re)build the steps from the screen size and the layout and switch to a page. */
    private void relayout(final int page) {
        // A stage without a size cannot be laid out; the layout listener calls again later.
        int w = stage.getWidth();
        int h = stage.getHeight();
        if (w == 0 || h == 0) return;
        // The open view belongs to the old steps, so it ends before they are rebuilt.
        endView("layout");
        landscape = w > h;
        // Each orientation keeps its own layout choice.
        layout = Prefs.layout(this, landscape);

        // Old images belong to the old layout: drop the caches.
        generation++;
        // Together with the generation bump, results of prefetches queued for the old layout are
        // ignored when they arrive.
        decoded.clear();
        pending.clear();

        steps.clear();
        int n = pages.length();
        RectF area = new RectF(0, 0, w, h);

        // Steps slide one page at a time: with 5 pages and layout 2, steps start at pages 0 to 3,
        // giving (1,2), (2,3), (3,4), (4,5) in page numbers.
        if ("2".equals(layout) || "3".equals(layout)) {
            // With fewer pages than columns, all pages share one step.
            int count = Math.min(Integer.parseInt(layout), n);
            float part = w / (float) count;
            for (int i = 0; i + count <= n; i++) {
                Step step = new Step(i, 0, 1);
                for (int j = 0; j < count; j++) {
                    step.slots.add(whole(i + j, new RectF(part * j, 0, part * (j + 1), h)));
                }
                steps.add(step);
            }
        } else if ("halves".equals(layout)) {
            // Alternates between a whole page and the next page's top half above this page's bottom half.
            for (int i = 0; i <= (n - 1) * 2; i++) {
                // i runs to 2(n-1), giving 2n-1 steps; for 3 pages, left is 0,0,1,1,2 and right is
                // 0,1,1,2,2, so odd steps are the transitions.
                int left = i / 2;
                int right = left + i % 2;
                Step step = new Step(left, 0, 1);
                if (right == left) {
                    // a single page on the whole screen
                    step.slots.add(whole(left, area));
                } else {
                    // the next page's top half above the current page's bottom half
                    RectF newP = fit(right, 0, 1, area);
                    RectF old = fit(left, 0, 1, area);
                    float middle = (old.top + old.bottom) / 2;
                    step.slots.add(new Slot(right, 0, 0.5f,
                            new RectF(newP.left, newP.top, newP.right, middle)));
                    step.slots.add(new Slot(left, 0.5f, 1,
                            new RectF(old.left, middle, old.right, old.bottom)));
                    step.dividerY = middle;
                }
                steps.add(step);
            }
        } else if ("landscape".equals(layout) || "thirds".equals(layout)) {
            // Each page in overlapping horizontal bands, one band per step.
            int parts = "thirds".equals(layout) ? 3 : 2;
            // Each band shows a bit more than its share so neighbouring bands overlap: 0.56 of the
            // page for two bands, about 0.373 for three.
            float visible = 1f / parts + (parts == 3 ? 0.04f : 0.06f);
            // Caps the band at the whole page.
            if (visible > 1f) visible = 1f;
            for (int i = 0; i < n; i++) {
                JSONObject p = pages.optJSONObject(i);
                // A placeholder page is not split into bands; it gets one whole step.
                if (Store.isPlaceholder(p.optString("file"))) {
                    Step step = new Step(i, 0, 1);
                    step.slots.add(whole(i, area));
                    steps.add(step);
                    continue;
                }
                for (int part = 0; part < parts; part++) {
                    // bands spread evenly: the last one ends at the bottom edge
                    float top = (1f - visible) * part / (parts - 1);
                    // For two bands the tops are 0 and 0.44; for three about 0, 0.313 and 0.627,
                    // so the last band ends at 1.
                    Step step = new Step(i, part, parts);
                    step.slots.add(new Slot(i, top, top + visible, fit(i, top, top + visible, area)));
                    steps.add(step);
                }
            }
        } else {
            // Layout "1" and any unknown value: one whole page per step.
            for (int i = 0; i < n; i++) {
                Step step = new Step(i, 0, 1);
                step.slots.add(whole(i, area));
                steps.add(step);
            }
        }

        // A first step whose page is at or after the wanted one keeps the reading position across
        // layouts.
        index = firstStep(page);
        show();
    }

    private Slot whole(int page, RectF area) {
        // The whole page, fitted and centred in the area.
        return new Slot(page, 0, 1, fit(page, 0, 1, area));
    }

    /** Fit a band of a page into an area, centred. */
    private RectF fit(int page, float top, float bottom, RectF area) {
        // The band is fitted by width and height at once; in a 1000x800 area a whole page of
        // aspect 1.414 gets scale min(1000, 565.8), so 565.8x800 with left 217.1, while a 0.56
        // band gets 1000x791.8.
        float a = aspect(page) * (bottom - top);           // height/width of the visible part
        float scale = Math.min(area.width(), area.height() / a);
        // The rect width is the page width in pixels; its height is only the band's height.
        float w = scale;
        float h = scale * a;
        float left = area.left + (area.width() - w) / 2;
        float topPx = area.top + (area.height() - h) / 2;
        return new RectF(left, topPx, left + w, topPx + h);
    }

    private float[] aspects;

    /** Height/width of a page, read from the image bounds; 1.414 if unknown. */
    private float aspect(int page) {
        // Read once per page, from the image header only.
        if (aspects[page] == 0) {
            BitmapFactory.Options o = bounds(Store.image(this, pages.optJSONObject(page).optString("file")));
            if (o.outWidth <= 0 || o.outHeight <= 0) {
                // fall back on the wide copy
                if (widePages != null) o = bounds(Store.image(this, widePages.optJSONObject(page).optString("file")));
            }
            // A page with no readable image in either copy falls back to 1.414.
            aspects[page] = o.outWidth > 0 && o.outHeight > 0 ? o.outHeight / (float) o.outWidth : 1.414f;
        }
        return aspects[page];
    }

    private static BitmapFactory.Options bounds(File file) {
        // inJustDecodeBounds reads only the size; no pixels are allocated and the sizes are not
        // positive when the file can't be read.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o;
    }

    private int firstStep(int page) {
        // With 5 pages in the two-page layout, page 4 starts no step, so none matches and the last
        // step, pages 3 and 4 by index, is used.
        for (int i = 0; i < steps.size(); i++) {
            if (steps.get(i).page >= page) return i;
        }
        return steps.size() - 1;
    }

    // ---------------------------------------------------------------- orientation

    @Override
    protected void orientationChosen(int rotation) {
        // Captured before the superclass applies the new rotation, to tell whether a relayout will
        // follow.
        boolean before = sideways();
        // If the orientation stays the same, the view is restarted once the new rotation is
        // applied.
        endView("rotate");
        super.orientationChosen(rotation);
        // If the orientation stays the same, no relayout follows: the view continues.
        if (sideways() == before) startView();
    }

    private void rotateScreen() {
        chooseOrientation();
    }

    /** Whether the chosen rotation is sideways; auto rotate counts as upright. */
    private boolean sideways() {
        // Auto rotate counts as 0, so it is never sideways here.
        int rotation = Prefs.autoRotate(this) ? 0 : Prefs.rotation(this);
        return rotation == 90 || rotation == 270;
    }

    // ---------------------------------------------------------------- paging

    private void chooseLayout(String chosen) {
        // Saved for the current orientation only; the other keeps its own layout.
        Prefs.setLayout(this, landscape, chosen);
        if (index >= 0) relayout(currentPage());
    }

    private void go(int to) {
        // Out-of-range or same-step requests do nothing, so buttons, keys and swipes need no range
        // checks.
        if (index < 0 || to < 0 || to >= steps.size() || to == index) return;
        // Read by startView, which show calls, as the reason the previous view ended.
        viewEnd = to > index ? "next" : "prev";
        index = to;
        turns++;
        // A value of 0 or less never flashes; with 5, the flash follows turns 5, 10, 15 and so on,
        // after the new step is drawn.
        int every = Prefs.refreshEvery(this);
        show();
        if (every > 0 && turns % every == 0) flashScreen();
    }

    /** A short black flash for a full refresh (after every nth turn). */
    private void flashScreen() {
        // The black view covers the stage for 150 ms.
        flash.setVisibility(View.VISIBLE);
        ui.postDelayed(new Runnable() {
            @Override
            public void run() {
                flash.setVisibility(View.GONE);
            }
        }, 150);
    }

    private void show() {
        // Rebuilds the per-slot arrays for the new step; the edit slot is chosen again below.
        Step step = steps.get(index);
        stepBitmaps = new Bitmap[step.slots.size()];
        stepNotes = new Notes[step.slots.size()];
        editSlot = -1;
        boolean anything = false;
        for (int i = 0; i < stepBitmaps.length; i++) {
            Slot slot = step.slots.get(i);
            // The reduced-size key; the sharp one is only used by sharpen.
            String k = imageKey(slot, false);
            Bitmap bitmap = decoded.get(k);
            if (bitmap == null) {
                // A cache miss is decoded here, on the main thread.
                bitmap = decode(k);
                if (bitmap != null) decoded.put(k, bitmap);
            }
            stepBitmaps[i] = bitmap;
            anything |= bitmap != null;
            // Notes only for pages that have notes and whose image is there.
            JSONObject page = pages.optJSONObject(slot.page);
            stepNotes[i] = page.optString("notes").isEmpty() || bitmap == null
                    ? null : Store.notes(this, page.optString("notes"));
            // Editing starts on the first slot that has notes.
            if (editSlot < 0 && stepNotes[i] != null) editSlot = i;
        }
        // A new step starts unzoomed and may be sharpened again.
        sharpAsked = false;
        zoom = 1f;
        zoomMatrix.reset();
        // Drawing mode ends when the new step has nothing to draw on.
        if (editSlot < 0 && drawing) setTool(null);

        drawStep();
        missing.setVisibility(anything ? View.GONE : View.VISIBLE);

        // The page range over all slots, since the half-turn order puts the later page first.
        int first = step.slots.get(0).page;
        int last = first;
        for (Slot slot : step.slots) {
            first = Math.min(first, slot.page);
            last = Math.max(last, slot.page);
        }
        // Two bands are labelled top and bottom; three or more get "part n/total".
        String part = step.parts == 1
                ? ""
                : step.parts == 2
                ? " · " + (step.part == 0 ? L.t("top") : L.t("bottom"))
                : " · " + L.t("part {n}/{total}", "n", step.part + 1, "total", step.parts);
        // E.g. slots on page indexes 2 and 3 give "3–4".
        String range = first == last ? String.valueOf(first + 1) : (first + 1) + "–" + (last + 1);
        // The label of the step's own page, then the range, the page count and the part.
        String text = pages.optJSONObject(step.page).optString("label")
                + "\n" + range + " / " + pages.length() + part;
        label.setText(text);
        menuLabel.setText(text);
        // Both pairs of turn buttons follow the step position.
        for (Button b : new Button[]{prev, menuPrev}) b.setEnabled(index > 0);
        for (Button b : new Button[]{next, menuNext}) b.setEnabled(index < steps.size() - 1);

        // Keep only the images of this step and its neighbours cached, and decode the neighbours ahead.
        Set<String> wanted = new HashSet<>();
        // The window is the current step plus one on each side, clipped at the ends.
        for (int i = Math.max(0, index - 1); i <= Math.min(steps.size() - 1, index + 1); i++) {
            for (Slot slot : steps.get(i).slots) wanted.add(imageKey(slot, false));
        }
        // Anything outside the window is removed from the cache.
        decoded.keySet().retainAll(wanted);
        // The next step is queued first, so the single worker decodes forward pages before
        // backward ones.
        prefetch(index + 1);
        prefetch(index - 1);

        // Starts timing the new step, ending the previous view with the reason go set.
        startView();
    }

    /** Hand the step to the view; the notes being edited go to the note layer instead. */
    private void drawStep() {
        Step step = steps.get(index);
        List<PagesView.Shown> shown = new ArrayList<>();
        for (int i = 0; i < step.slots.size(); i++) {
            Slot slot = step.slots.get(i);
            // The slot being edited is drawn without notes here; its notes are drawn by the note
            // layer.
            shown.add(new PagesView.Shown(stepBitmaps[i], slot.top, slot.bottom, slot.dst,
                    i == editSlot ? null : stepNotes[i]));
        }
        pagesView.set(shown, step.dividerY);
        notesView.setNotes(editSlot < 0 ? null : stepNotes[editSlot]);
        // The note layer needs the new slot's placement.
        placeImage();
    }

    /** The notes are in image coordinates: follow the displayed image and the zoom. */
    private void placeImage() {
        // Nothing is placed before the first relayout.
        if (index < 0) return;
        // The page view follows the zoom even when no slot is editable.
        pagesView.setZoom(zoomMatrix);
        if (editSlot < 0 || stepBitmaps[editSlot] == null) return;
        Bitmap b = stepBitmaps[editSlot];
        // Notes coordinates are mapped to bitmap pixels, then to the slot on screen, then through
        // the zoom; postConcat keeps that order.
        Matrix m = stepNotes[editSlot].toImage(b.getWidth(), b.getHeight());
        m.postConcat(pagesView.shown().get(editSlot).matrix());
        m.postConcat(zoomMatrix);
        notesView.setMatrix(m);
        // With several images, drawing stays inside the edited one.
        Step s = steps.get(index);
        // With one slot the whole layer is usable; with several, the clip is the edited slot's
        // rect after zoom.
        if (s.slots.size() > 1) {
            RectF allowed = new RectF(s.slots.get(editSlot).dst);
            zoomMatrix.mapRect(allowed);
            notesView.setClip(allowed);
        } else {
            notesView.setClip(null);
        }
    }

    /** Switch the editing to the image under the pen, if it has notes. */
    private boolean pickEditSlot(float x, float y) {
        Step step = steps.get(index);
        // Slot rects are unzoomed, so the touch point is mapped back through the inverse zoom
        // first.
        Matrix inverse = new Matrix();
        zoomMatrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        for (int i = 0; i < step.slots.size(); i++) {
            // Only slots with notes can take the pen.
            if (stepNotes[i] != null && step.slots.get(i).dst.contains(point[0], point[1])) {
                if (i != editSlot) {
                    editSlot = i;
                    drawStep();
                }
                return true;
            }
        }
        // False makes the stage listener ignore the rest of this touch.
        return false;
    }

    /** Which image file and sample size to use for a slot: "file@sample". */
    private String imageKey(Slot slot, boolean sharp) {
        // Sizes are checked against the slot's unzoomed width on screen.
        String standard = pages.optJSONObject(slot.page).optString("file");
        String file = standard;
        float targetW = slot.dst.width();
        // The wide copy is chosen only when the standard one is under 90% of the target width and
        // the wide one is really wider.
        if (widePages != null && width(standard) < 0.9f * targetW) {
            String wide = widePages.optJSONObject(slot.page).optString("file");
            if (width(wide) > width(standard)) file = wide;
        }
        int sample = 1;
        if (!sharp) {
            int w = width(file);
            // Halves the sample while the half-size image still covers 95% of the target: a 2400
            // px image in a 560 px slot gets sample 4 (600 px), since 300 px would be too small.
            while (w > 0 && (w / (float) (sample * 2)) >= targetW * 0.95f) {
                sample *= 2;
            }
        }
        // The sample is a power of two, as inSampleSize uses it; a sharp key always ends in "@1".
        return file + "@" + sample;
    }

    private int width(String file) {
        // Widths are cached per file name; an unreadable file is stored as 0.
        Integer known = widths.get(file);
        if (known == null) {
            known = Math.max(0, bounds(Store.image(this, file)).outWidth);
            widths.put(file, known);
        }
        return known;
    }

    /** Decode the images of a neighbouring step into the cache, in the background. */
    private void prefetch(int wanted) {
        // Steps past either end are skipped.
        if (wanted < 0 || wanted >= steps.size()) return;
        // Captured so results from before a relayout can be recognised.
        final int gen = generation;
        for (Slot slot : steps.get(wanted).slots) {
            final String key = imageKey(slot, false);
            // Skips keys already decoded, and Set.add returns false for keys already queued.
            if (decoded.containsKey(key) || !pending.add(key)) continue;
            decoder.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the decoder thread; the cache and pending set are only touched back
                    // on the main thread.
                    final Bitmap bitmap = decode(key);
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            // A stale result is dropped; its pending entry was already cleared by
                            // relayout.
                            if (gen != generation || index < 0) return;
                            pending.remove(key);
                            // A bitmap show decoded in the meantime is kept.
                            if (bitmap != null && !decoded.containsKey(key)) {
                                decoded.put(key, bitmap);
                            }
                        }
                    });
                }
            });
        }
    }

    /** key: "file@sample". */
    private Bitmap decode(String key) {
        // The last '@' splits the key, so a file name containing '@' still works.
        int at = key.lastIndexOf('@');
        File file = Store.image(this, key.substring(0, at));
        // A file not downloaded yet gives null, which shows the missing-page text if no slot has
        // an image.
        if (!file.isFile()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel and has no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = Integer.parseInt(key.substring(at + 1));
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /** Zoomed in: decode the current step's images at full resolution, once per step. */
    private void sharpen() {
        // At most once per step, however long the pinch continues.
        if (sharpAsked || index < 0) return;
        sharpAsked = true;
        // Results are applied only if the step and layout are still the same when they arrive.
        final int at = index;
        final int gen = generation;
        List<Slot> slots = steps.get(at).slots;
        for (int i = 0; i < slots.size(); i++) {
            final int slotIndex = i;
            // The sharp key uses sample 1 and may pick the wide copy.
            final String sharpKey = imageKey(slots.get(i), true);
            Bitmap shown = stepBitmaps[i];
            // Skips empty slots and slots already showing the full width of their best file.
            if (shown == null || width(sharpKey.substring(0, sharpKey.lastIndexOf('@'))) <= shown.getWidth()) {
                continue;       // there is no sharper one
            }
            decoder.execute(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = decode(sharpKey);
                    // A failed decode keeps the reduced image.
                    if (bitmap == null) return;
                    ui.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != generation || index != at) return;
                            // The sharp bitmap replaces only the step's array, not the cache, so
                            // coming back to the step shows the reduced image until zoomed again.
                            stepBitmaps[slotIndex] = bitmap;
                            drawStep();
                        }
                    });
                }
            });
        }
    }

    // ---------------------------------------------------------------- menu

    private LinearLayout.LayoutParams menuRow() {
        // Menu rows are 60 dp high.
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 60));
    }

    private void buildMenu(boolean fromSetlist) {
        // The menu fills the stage, and a tap outside the box closes it.
        menu = new FrameLayout(this);
        menu.setClickable(true);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
            }
        });

        LinearLayout box = Ui.column(this, 8);
        // Clickable so taps on the box itself don't reach the menu's closing listener.
        box.setClickable(true);
        box.setBackgroundDrawable(Ui.box(this, Color.WHITE, Color.BLACK, 3));

        // Time and battery, then piece and page.
        LinearLayout head = Ui.row(this);
        LinearLayout texts = Ui.column(this, 0);
        // Filled by statusTick while the menu is open.
        menuStatus = Ui.text(this, "", 20, true);
        texts.addView(menuStatus, Ui.wrap());
        menuLabel = Ui.text(this, "", 16, true);
        menuLabel.setMaxLines(3);
        menuLabel.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(menuLabel, Ui.wrap());
        // The texts take the remaining width beside the close icon.
        head.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        head.addView(Ui.icon(this, Ui.ICON_CLOSE, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
            }
        }), new LinearLayout.LayoutParams(Ui.dp(this, 64), Ui.dp(this, 52)));
        box.addView(head, Ui.wrap());

        LinearLayout pager = Ui.row(this);
        // Same actions as the bar's arrows; show enables them together.
        menuPrev = Ui.button(this, "‹ " + L.t("Previous"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(index - 1);
            }
        });
        menuNext = Ui.button(this, L.t("Next") + " ›", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(index + 1);
            }
        });
        pager.addView(menuPrev, Ui.weight(this, 1f));
        pager.addView(menuNext, Ui.weight(this, 1f));
        box.addView(pager, menuRow());

        LinearLayout actions = Ui.row(this);
        // Leaving to the setlist is offered only when the piece came from it.
        if (fromSetlist) {
            actions.addView(menuButton(L.t("Pieces"), new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }), Ui.weight(this, 1f));
        }
        actions.addView(menuButton(L.t("Rotate"), new Runnable() {
            @Override
            public void run() {
                rotateScreen();
            }
        }), Ui.weight(this, 1f));

        // Shows or hides the layout choices for this orientation.
        Button view = Ui.button(this, L.t("Layout"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the active layout each time the choices are shown.
                boolean showIt = layoutRows.getVisibility() != View.VISIBLE;
                for (Map.Entry<String, Button> e : layoutButtons.entrySet())
                    e.getValue().setSelected(e.getKey().equals(layout));
                layoutRows.setVisibility(showIt ? View.VISIBLE : View.GONE);
            }
        });
        view.setTextSize(18);
        actions.addView(view, Ui.weight(this, 1f));

        // The draw action exists only when drawing is enabled in the settings.
        if (Prefs.drawing(this)) {
            actions.addView(menuButton(L.t("Draw notes"), new Runnable() {
                @Override
                public void run() {
                    startDrawing();
                }
            }), Ui.weight(this, 1f));
        }
        box.addView(actions, menuRow());

        // The layout choices, two rows of three, hidden until asked for.
        layoutRows = Ui.column(this, 0);
        // LAYOUTS has six entries, filled as two rows of three in order.
        for (int r = 0; r < 2; r++) {
            LinearLayout line = Ui.row(this);
            for (int i = r * 3; i < r * 3 + 3; i++) {
                final String choice = LAYOUTS[i];
                Button b = menuButton(layoutName(choice), new Runnable() {
                    @Override
                    public void run() {
                        chooseLayout(choice);
                    }
                });
                b.setTextSize(16);
                // Kept so the Layout button can mark the active choice.
                layoutButtons.put(choice, b);
                line.addView(b, Ui.weight(this, 1f));
            }
            layoutRows.addView(line, menuRow());
        }
        layoutRows.setVisibility(View.GONE);
        box.addView(layoutRows, Ui.wrap());

        box.addView(menuButton(L.t("Back to the start screen"), new Runnable() {
            @Override
            public void run() {
                toStartScreen();
            }
        }), menuRow());

        // The box sits at the top of the stage, as wide as the stage.
        menu.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        menu.setVisibility(View.GONE);
        // Added after the draw bar, and brought to the front on each open.
        stage.addView(menu);
    }

    private Button menuButton(String text, final Runnable action) {
        // Each menu action first closes the menu.
        Button b = Ui.button(this, text, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(View.GONE);
                action.run();
            }
        });
        b.setTextSize(18);
        return b;
    }

    private void toggleMenu() {
        // A second toggle closes the menu.
        if (menu.getVisibility() == View.VISIBLE) {
            menu.setVisibility(View.GONE);
            return;
        }
        // Raised above the draw bar, which setTool may also bring forward.
        menu.bringToFront();
        // Layout choices start collapsed on every open.
        layoutRows.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
        // Restart the clock updates.
        ui.removeCallbacks(statusTick);
        // Any earlier tick is removed first so only one chain of updates runs, then the status is
        // filled at once.
        statusTick.run();
    }

    /** While the menu is open: update the status line just after each minute boundary. */
    private final Runnable statusTick = new Runnable() {
        @Override
        public void run() {
            // The chain stops by itself once the menu is closed or the activity is finishing.
            if (menu.getVisibility() != View.VISIBLE || isFinishing()) return;
            menuStatus.setText(statusText());
            // Waits until 0.2 s past the next full minute: at 45.000 s into a minute the delay is
            // 60200 - 45000 = 15200 ms.
            ui.postDelayed(this, 60200 - System.currentTimeMillis() % 60000);
        }
    };

    private String statusText() {
        // Time in the device's 12 or 24 hour format.
        String text = DateFormat.getTimeFormat(this).format(new Date());
        // A null receiver only returns the last battery broadcast, so nothing stays registered.
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                // Level over scale as a percent, e.g. 45 of 50 gives 90.
                int percent = Math.round(100f * level / scale);
                int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery on the charger also counts as charging.
                boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                text += "   ·   " + (charging
                        ? L.t("Battery {percent} %, charging", "percent", percent)
                        : L.t("Battery {percent} %", "percent", percent));
            }
        }
        return text;
    }

    // ---------------------------------------------------------------- drawing

    private void buildDrawBar() {
        // The draw bar lies over the top of the stage, shown only while drawing.
        drawBar = Ui.row(this);
        drawBar.setBackgroundColor(Color.WHITE);
        drawBar.setClickable(true);            // touches must not reach the pages
        int pad = Ui.dp(this, 2);
        drawBar.setPadding(pad, pad, pad, pad);

        // Page turning stays available while drawing.
        drawBar.addView(compact(Ui.button(this, "‹", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(index - 1);
            }
        }), 26), Ui.weight(this, 0.6f));
        // Tools and names are parallel arrays.
        String[] tools = {MOVE, Notes.PEN, Notes.HIGHLIGHT, NotesView.ERASER};
        String[] names = {L.t("Move"), L.t("Pen"), L.t("Highlight"), L.t("Eraser")};
        for (int i = 0; i < tools.length; i++) {
            final String tool = tools[i];
            Button b = compact(Ui.button(this, names[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setTool(tool);
                }
            }), 14);
            // Narrower side padding so four tool names fit in the row.
            b.setPadding(Ui.dp(this, 3), 0, Ui.dp(this, 3), 0);
            toolButtons.put(tool, b);
            drawBar.addView(b, Ui.weight(this, 1f));
        }
        undoButton = compact(Ui.button(this, L.t("Undo"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesView.undo();
                // The undo button is enabled only while there is something to undo.
                undoButton.setEnabled(notesView.canUndo());
            }
        }), 14);
        drawBar.addView(undoButton, Ui.weight(this, 1f));
        drawBar.addView(compact(Ui.button(this, L.t("Done"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTool(null);
            }
        }), 14), Ui.weight(this, 1f));
        drawBar.addView(compact(Ui.button(this, "›", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(index + 1);
            }
        }), 26), Ui.weight(this, 0.6f));
        drawBar.setVisibility(View.GONE);
        // 48 dp high at the top of the stage.
        stage.addView(drawBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 48), Gravity.TOP));
    }

    private void startDrawing() {
        // The note layer has no notes when the current step has no slot with notes.
        if (notesView.notes() == null) {
            Toast.makeText(this, L.t("Press Sync on the start screen first: then you can draw on this page."),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Drawing always starts with the pen.
        setTool(Notes.PEN);
    }

    private void setTool(String tool) {
        boolean wasDrawing = drawing;
        drawing = tool != null;
        // MOVE keeps drawing mode and the bar but gives the note layer no tool.
        notesView.setTool(MOVE.equals(tool) ? null : tool);
        drawBar.setVisibility(drawing ? View.VISIBLE : View.GONE);
        // The bar is raised above the pages and the note layer.
        if (drawing) drawBar.bringToFront();
        // Without pinch zoom, leaving drawing mode also resets the zoom.
        if (wasDrawing && !drawing && !pinchZoom && zoom != 1f) {
            zoom = 1f;
            zoomMatrix.reset();
            placeImage();
        }
        // Highlights the active tool; with null, none is selected.
        for (Map.Entry<String, Button> e : toolButtons.entrySet()) {
            e.getValue().setSelected(e.getKey().equals(tool));
        }
        undoButton.setEnabled(notesView.canUndo());
    }

    @Override
    public void onChanged(Notes notes) {
        // Marked dirty and counted, then written to the store on each change.
        notes.dirty = true;
        notes.edits++;
        Store.saveNotes(this, notes);
        // Every change can enable undo.
        undoButton.setEnabled(notesView.canUndo());
    }

    // ---------------------------------------------------------------- gestures

    private boolean pinchZoom;
    /**
     * Both read from Prefs in onResume.
     */
    private boolean swipeTurns;
    /** A tap in the outer quarter of the screen turns the page. */
    private boolean tapTurns;

    @SuppressWarnings("deprecation")
    private void setupGestures() {
        // The scale detector only sees events while zoomable, as filtered in the stage listener.
        scaler = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                // Starting focus for following the fingers.
                focusX = d.getFocusX();
                focusY = d.getFocusY();
                // Declining here ignores the rest of the pinch.
                return zoomable() && index >= 0;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                if (!zoomable() || index < 0) return false;
                // Marks this touch as a pinch so it can't also end as a tap, fling or long press.
                scaled = true;
                // The product is clamped to 1 to 4: at zoom 3.8 a factor of 1.2 gives 4.56, so 4.
                float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * d.getScaleFactor()));
                // Zoom about the fingers, and follow their movement in one go.
                if (next == 1f) {
                    // Reaching 1 also drops any pan, so the pages return to their place.
                    zoomMatrix.reset();
                } else {
                    // Scaling by the ratio next/zoom keeps the matrix at the new total zoom.
                    zoomMatrix.postScale(next / zoom, next / zoom, d.getFocusX(), d.getFocusY());
                    // Moves the pages by how far the focus moved since the last event.
                    zoomMatrix.postTranslate(d.getFocusX() - focusX, d.getFocusY() - focusY);
                }
                focusX = d.getFocusX();
                focusY = d.getFocusY();
                zoom = next;
                // Pan limits are applied before the note layer copies the matrix.
                keepOnStage();
                placeImage();
                if (zoom >= SHARP_FROM) sharpen();
                return true;
            }
        });

        gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down is needed for the detector to report taps, scrolls and
                // flings.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // When zoomable, wait for the confirmed tap so a double tap can reset the zoom.
                if (!zoomable()) tap(e);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (zoomable()) tap(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap at zoom 1 does nothing.
                if (zoom == 1f) return false;
                zoom = 1f;
                zoomMatrix.reset();
                placeImage();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // The menu opens on a long press only when no pinch happened and drawing is off.
                if (!scaled && !drawing) {
                    toggleMenu();
                    // Recorded only when this press opened the menu, not when it closed it.
                    if (menu.getVisibility() == View.VISIBLE) menuByPressAt = e.getDownTime();
                }
            }

            @Override
            public boolean onScroll(MotionEvent from, MotionEvent to, float dx, float dy) {
                // Pan only when zoomed in, with one finger.
                if (zoom == 1f || scaler.isInProgress() || to.getPointerCount() > 1) return false;
                // Scroll distances are from the previous event, so the pages move opposite to
                // them.
                zoomMatrix.postTranslate(-dx, -dy);
                keepOnStage();
                placeImage();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy) {
                // Swipes never turn pages while zoomed, drawing or after a pinch.
                if (!swipeTurns || drawing || scaled || zoom != 1f || down == null) return false;
                float dx = up.getX() - down.getX();
                float dy = up.getY() - down.getY();
                float threshold = Ui.dp(ViewerActivity.this, SWIPE_DP);       // at least this far …
                float speed = Ui.dp(ViewerActivity.this, SWIPE_SPEED_DP);     // … and this fast per second
                // A swipe is horizontal when dx is at least 1.5 times dy: dx -200, dy 100 counts,
                // and leftward goes to the next step.
                if (Math.abs(dx) >= Math.abs(dy) * 1.5f) {
                    if (Math.abs(dx) < threshold || Math.abs(vx) < speed) return false;
                    go(index + (dx < 0 ? 1 : -1));
                } else if (verticalTurns() && Math.abs(dy) >= Math.abs(dx) * 1.5f) {
                    if (Math.abs(dy) < threshold || Math.abs(vy) < speed) return false;
                    go(index + (dy < 0 ? 1 : -1));
                } else {
                    // Diagonal swipes turn nothing.
                    return false;
                }
                return true;
            }
        });

        stage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // A new touch sequence clears the pinch mark.
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) scaled = false;
                // Pinches are seen even while drawing, so the page can be zoomed with two fingers.
                if (zoomable()) scaler.onTouchEvent(e);
                // With a drawing tool active, touches go to the note layer, not to the gesture
                // detector.
                if (notesView.tool() != null) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // The slot is chosen once, on the first finger.
                        touchOff = !pickEditSlot(e.getX(), e.getY());
                    }
                    // A second finger while drawing scales and moves the page; the stroke already
                    // begun is dropped.
                    if (e.getPointerCount() > 1 || scaled) {
                        notesView.cancelStroke();
                    } else if (!touchOff) {
                        notesView.touch(e);
                    }
                    return true;
                }
                // Without a tool, including the MOVE tool, touches drive taps, pans, flings and
                // long presses.
                gestures.onTouchEvent(e);
                // All stage touches are consumed here.
                return true;
            }
        });
    }

    /** Pinch zoom is on in the settings, or drawing is active. */
    private boolean zoomable() {
        // Drawing enables zoom even when pinch zoom is off in the settings.
        return pinchZoom || drawing;
    }

    /** Vertical swipes turn the page only in the half-turn and band layouts. */
    private boolean verticalTurns() {
        // Only layouts that step through a page vertically.
        return "halves".equals(layout) || "landscape".equals(layout) || "thirds".equals(layout);
    }

    private void tap(MotionEvent e) {
        // Left quarter turns back, right quarter turns forward.
        if (!tapTurns || scaled || drawing) return;
        // A fraction of the stage width: on a 1000 px stage, x up to 250 goes back, from 750
        // forward, and the middle does nothing.
        float x = e.getX() / stage.getWidth();
        if (x <= TAP_EDGE) {
            go(index - 1);
        } else if (x >= 1 - TAP_EDGE) {
            go(index + 1);
        }
    }

    /** Keeps the zoomed pages on the stage: centred where smaller, no gaps at the edges otherwise. */
    private void keepOnStage() {
        // At zoom 1 the layout already fits, so nothing is moved.
        if (zoom == 1f || index < 0) return;
        // The union of all slots is kept on the stage, not each slot alone.
        RectF all = null;
        for (Slot slot : steps.get(index).slots) {
            if (all == null) all = new RectF(slot.dst);
            else all.union(slot.dst);
        }
        // The union is mapped to zoomed screen coordinates before the limits are checked.
        zoomMatrix.mapRect(all);
        // Each axis is corrected on its own; the correction is added to the zoom matrix.
        zoomMatrix.postTranslate(shift(all.left, all.right, stage.getWidth()),
                shift(all.top, all.bottom, stage.getHeight()));
    }

    private static float shift(float from, float to, float size) {
        // Content 200..900 on a 1000 px axis is centred by -50, giving 150..850.
        if (to - from <= size) return size / 2 - (from + to) / 2;   // smaller than the screen: centre
        // A gap at the start: content 100..1300 moves by -100 to 0..1200.
        if (from > 0) return -from;
        // A gap at the end: content -300..800 moves by 200 to -100..1000.
        if (to < size) return size - to;
        return 0;
    }

}
