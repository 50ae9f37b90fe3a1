/*
 * Builds one long settings screen in onCreate and wraps it in a PagedScroll that the page keys
 * flip through. Most controls write their value through Prefs the moment they are clicked.
 * Language, text size and server changes then call recreate, so the screen is built again from the
 * stored values. The typed fields (refresh count and test server address) are saved in onPause,
 * and also before login and server switches. Login, logout, the update check and the storage count
 * run on background threads and hand their results back through runOnUiThread to the status views
 * kept in the fields.
 */
package local.noten.tolino;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/*
 * Settings: the login (against either server), and app-wide settings that take
 * effect immediately.
 */
public class SettingsActivity extends BaseActivity {

    private EditText email;
    private EditText password;
    private Button loginButton;
    private Button logoutButton;
    private TextView status;
    private TextView serverStatus;
    private TextView storageStatus;
    private EditText refresh;
    /**
     * Kept as a field, not a local, because the click listeners built in the column loop call
     * select on this same list to move the mark.
     */
    private final List<Button> columnButtons = new ArrayList<>();
    private TextView homeStatus;
    private TextView debugStatus;
    private Button homeButton;
    /**
     * Its checked state is set again from Prefs on every updateHomeState, not only when it is
     * clicked.
     */
    private Ui.Check floatingButton;
    private Button debugOpen;
    /**
     * Stays null on devices without a rotation sensor, since it is only assigned inside the
     * hasRotationSensor branch; the orientation listener checks for that.
     */
    private Ui.Check autoRotate;
    /**
     * Needed after onCreate so that onKeyDown can flip it.
     */
    private PagedScroll pages;

    /**
     * Read by switchServer, login and onPause, and each of them passes its text through normalized
     * before storing it.
     */
    private EditText testServer;
    private TextView updateStatus;
    private Button updateButton;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);

        LinearLayout content = Ui.column(this, 16);

        LinearLayout header = Ui.row(this);
        // Back simply finishes this activity; anything typed in the fields is still saved by
        // onPause.
        header.addView(Ui.button(this, L.t("Back"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        }));
        header.addView(Ui.text(this, "  " + L.t("Settings"), 24, true));
        content.addView(header, Ui.wrap());

        content.addView(label(L.t("Email")));
        email = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(Prefs.email(this));
        content.addView(email, Ui.wrap());

        content.addView(label(L.t("Password")));
        // The password field is never filled from stored values, and login clears it again once
        // the login attempt returns.
        password = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        content.addView(password, Ui.wrap());

        LinearLayout auth = Ui.row(this);
        loginButton = Ui.button(this, L.t("Log in"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                login();
            }
        });
        auth.addView(loginButton, Ui.weight(this, 1));
        logoutButton = Ui.button(this, L.t("Log out"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                logout();
            }
        });
        auth.addView(logoutButton, Ui.weight(this, 1));
        content.addView(auth, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 64)));

        status = Ui.text(this, "", 16, false);
        content.addView(status, Ui.wrap());

        // The language: it is the account's one, the website and every app then
        // follow. The whole app is rebuilt in the new language at once (recreate),
        // and it reaches the account with the next sync.
        content.addView(label(L.t("Language")));
        content.addView(Ui.text(this, L.t("The account's language: the website and the "
                        + "apps follow it too. Chosen here, it goes to the account with "
                        + "the next sync."), 16, false), Ui.wrap());
        // The buttons are collected in list order, so indexOf on the same list gives the index of
        // the button to mark.
        final List<String> langs = L.languages();
        final List<Button> langButtons = new ArrayList<>();
        LinearLayout languageRow = Ui.row(this);
        for (int i = 0; i < langs.size(); i++) {
            final String code = langs.get(i);
            Button b = Ui.button(this, L.name(code), new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clicking the language already in use does nothing, which avoids a needless
                    // recreate.
                    if (code.equals(L.lang())) return;
                    Prefs.setLanguage(SettingsActivity.this, code);
                    // The unsent flag is raised together with the language itself, so the change
                    // is remembered as not yet sent even if no connection follows.
                    Prefs.setLanguageUnsent(SettingsActivity.this, true);
                    L.reset();
                    // recreate rebuilds this activity, so every label built above is made again in
                    // the new language.
                    recreate();
                }
            });
            langButtons.add(b);
            languageRow.addView(b, Ui.weight(this, 1));
        }
        // If the current language is not in the list, indexOf gives -1 and select leaves every
        // button unmarked.
        select(langButtons, langs.indexOf(L.lang()));
        content.addView(languageRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        // The text size: applied the way the language is, by rebuilding the whole
        // app (recreate), so every view is built anew from the new scale.
        content.addView(label(L.t("Text size")));
        content.addView(Ui.text(this, L.t("The letters on every screen of this app: the "
                        + "buttons, the tiles, the menus and Settings. The pages of music "
                        + "stay as they are."), 16, false), Ui.wrap());
        final List<Button> scaleButtons = new ArrayList<>();
        LinearLayout scaleRow = Ui.row(this);
        // Stays 0 when the stored scale matches none of TEXT_SCALES, so the first button is marked
        // in that case.
        int scaleSelected = 0;
        for (int i = 0; i < Prefs.TEXT_SCALES.length; i++) {
            final int percent = Prefs.TEXT_SCALES[i];
            if (percent == Prefs.textScale(this)) scaleSelected = i;
            Button b = Ui.button(this, percent + " %", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Clicking the scale already in use does nothing; otherwise the new percent is
                    // stored and the screen rebuilt from it.
                    if (percent == Prefs.textScale(SettingsActivity.this)) return;
                    Prefs.setTextScale(SettingsActivity.this, percent);
                    recreate();
                }
            });
            // Each button's own text grows with its position as a preview of the step: the first
            // is 14 dp, the third (i = 2) is 18 dp.
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 + i * 2);
            scaleButtons.add(b);
            scaleRow.addView(b, Ui.weight(this, 1));
        }
        select(scaleButtons, scaleSelected);
        content.addView(scaleRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        content.addView(label(L.t("Storage")));
        storageStatus = Ui.text(this, L.t("Counting…"), 16, false);
        content.addView(storageStatus, Ui.wrap());

        feature(content, L.t("Keep the whole library on this device"),
                L.t("Every sync saves what's new in the library (each setlist, each piece in "
                        + "every voice) and removes what's gone from it. The first sync after "
                        + "switching it on downloads all of it: press Sync on the start screen."),
                new Toggle() {
                    @Override public boolean get() {
                        return Prefs.saveAll(SettingsActivity.this);
                    }
                    @Override public void set(boolean on) {
                        Prefs.setSaveAll(SettingsActivity.this, on);
                    }
                });

        content.addView(label(L.t("Full screen refresh every … page turns "
                + "(against ghosting, 0 = never)")));
        refresh = field(InputType.TYPE_CLASS_NUMBER);
        // Shows the stored count; the edited value is only read back and stored in onPause.
        refresh.setText(String.valueOf(Prefs.refreshEvery(this)));
        content.addView(refresh, Ui.wrap());

        // The number of tiles per row, 2 to 5; the chosen one is marked.
        content.addView(label(L.t("Tiles per row (start screen, «Add…», a setlist's pieces)")));
        LinearLayout columns = Ui.row(this);
        // Four buttons for 2 to 5 columns. A column count n sits at index n - 2, so 4 columns
        // marks the third button (index 2).
        for (int count = 2; count <= 5; count++) {
            final int n = count;
            Button b = Ui.button(this, n + "×", new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Stores the count and moves the mark at once, without a recreate.
                    Prefs.setColumns(SettingsActivity.this, n);
                    select(columnButtons, n - 2);
                }
            });
            columnButtons.add(b);
            columns.addView(b, Ui.weight(this, 1));
        }
        // A stored count outside 2 to 5 gives an index outside 0 to 3, and then no button is
        // marked.
        select(columnButtons, Prefs.columns(this) - 2);
        content.addView(columns, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        content.addView(label(L.t("Features")));
        content.addView(Ui.text(this, L.t("Each one on or off, for this device. Some are too "
                        + "slow for the Tolino's e-ink screen and off at first: they're for "
                        + "faster devices running this app."), 16, false), Ui.wrap());
        feature(content, L.t("Full screen viewer"),
                L.t("The page fills the whole screen. Only Back and the menu button stay, "
                        + "small, in its top corners; the other buttons are in the menu "
                        + "(also a long press on the page). Off: the button bar above the "
                        + "page. The pages fit the new size from the next sync."),
                new Toggle() {
                    @Override public boolean get() { return Prefs.fullScreen(SettingsActivity.this); }
                    @Override public void set(boolean on) {
                        Prefs.setFullScreen(SettingsActivity.this, on); }
                });
        feature(content, L.t("Tap to turn pages"),
                L.t("A tap on the page's left quarter turns back, on its right quarter on."),
                new Toggle() {
                    @Override public boolean get() { return Prefs.tapTurns(SettingsActivity.this); }
                    @Override public void set(boolean on) {
                        Prefs.setTapTurns(SettingsActivity.this, on); }
                });
        feature(content, L.t("Swipe to turn pages"),
                L.t("Swiping the page left or right turns it."),
                new Toggle() {
                    @Override public boolean get() { return Prefs.swipeTurns(SettingsActivity.this); }
                    @Override public void set(boolean on) {
                        Prefs.setSwipeTurns(SettingsActivity.this, on); }
                });
        feature(content, L.t("Pinch to zoom"),
                L.t("Two fingers zoom into the page and move it, zoomed in one finger does "
                        + "too. A double tap zooms out."),
                new Toggle() {
                    @Override public boolean get() { return Prefs.pinchZoom(SettingsActivity.this); }
                    @Override public void set(boolean on) {
                        Prefs.setPinchZoom(SettingsActivity.this, on); }
                });
        feature(content, L.t("Sharp pages"),
                L.t("Pages in twice the resolution, so they stay sharp zoomed in. They need "
                        + "about four times the space. From the next sync, which downloads "
                        + "every page again."),
                new Toggle() {
                    @Override public boolean get() { return Prefs.sharpPages(SettingsActivity.this); }
                    @Override public void set(boolean on) {
                        Prefs.setSharpPages(SettingsActivity.this, on); }
                });
        feature(content, L.t("Draw notes"),
                L.t("Pen, highlighter and eraser, in the viewer's menu. The notes are kept "
                        + "on the device and go to your account with the next sync. From the "
                        + "next sync, which downloads every page again."),
                new Toggle() {
                    @Override public boolean get() { return Prefs.drawing(SettingsActivity.this); }
                    @Override public void set(boolean on) {
                        Prefs.setDrawing(SettingsActivity.this, on); }
                });
        feature(content, L.t("Ignore resting touches"),
                L.t("For a music stand whose pins touch the screen: a touch that stays put "
                        + "for a second and a half counts as a pin and is left out, and so are "
                        + "touches where pins were before. The touch test shows whether the "
                        + "screen still notices a finger next to the pins."),
                new Toggle() {
                    @Override public boolean get() { return Prefs.ignoreResting(SettingsActivity.this); }
                    @Override public void set(boolean on) {
                        Prefs.setIgnoreResting(SettingsActivity.this, on); }
                });
        LinearLayout.LayoutParams touchLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 60));
        // The extra top margin separates the Touch test button from the last feature's note above
        // it.
        touchLp.topMargin = Ui.dp(this, 6);
        content.addView(Ui.button(this, L.t("Touch test"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                TouchTest.show(SettingsActivity.this);
            }
        }), touchLp);

        content.addView(label(L.t("Rotation")));
        content.addView(Ui.text(this, L.t("Which way you hold the device. The whole app turns "
                + "with it, buttons and menus too. The Rotate buttons on the start screen "
                + "and in the viewer choose it as well."), 16, false), Ui.wrap());
        final List<View> orientationButtons = new ArrayList<>();
        LinearLayout orientationChoices = Orientation.choices(this,
                Prefs.autoRotate(this) ? -1 : Prefs.rotation(this), new Orientation.Listener() {
            @Override public void chosen(int way) {
                // Choosing a way switches turning with the device off.
                if (autoRotate != null) autoRotate.setChecked(false);
                orientationChosen(way);
            }
        });
        // The choice views are copied into a list so the auto-rotate toggle can later mark one of
        // them through Orientation.mark.
        for (int i = 0; i < orientationChoices.getChildCount(); i++)
            orientationButtons.add(orientationChoices.getChildAt(i));
        content.addView(orientationChoices, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 190)));
        // Only where a rotation sensor exists: turning the device turns the
        // screen, as other apps do.
        if (Prefs.hasRotationSensor(this)) {
            autoRotate = feature(content, L.t("Turn with the device"),
                    L.t("The screen turns by itself when you turn the device, as other "
                            + "apps do. Choosing a way above or with Rotate switches this off."),
                    new Toggle() {
                        @Override public boolean get() { return Prefs.autoRotate(SettingsActivity.this); }
                        @Override public void set(boolean on) {
                            Prefs.setAutoRotate(SettingsActivity.this, on);
                            // Turning auto-rotate on marks no way (-1); turning it off marks the
                            // stored rotation again. applyRotation then applies the new setting to
                            // this screen.
                            Orientation.mark(SettingsActivity.this, orientationButtons,
                                    on ? -1 : Prefs.rotation(SettingsActivity.this));
                            applyRotation();
                        }
                    });
        }

        // The viewer's layout, upright and turned sideways apart, the way the
        // viewer's own menu sets it too.
        content.addView(label(L.t("Page layout")));
        content.addView(Ui.text(this, L.t("How the viewer shows the pages, upright and "
                + "turned sideways. Its menu's Layout changes it too. Several pages "
                + "side by side are for larger screens."), 16, false), Ui.wrap());
        // One block for upright and one for sideways. Each block has its own button list, and each
        // click stores the layout for that orientation only.
        for (final boolean sideways : new boolean[]{ false, true }) {
            content.addView(Ui.text(this, sideways ? L.t("Sideways (landscape)")
                    : L.t("Upright (portrait)"), 18, true), Ui.wrap());
            final List<Button> buttons = new ArrayList<>();
            for (int row = 0; row < 2; row++) {
                LinearLayout r = Ui.row(this);
                // Two rows of three buttons: row 0 uses LAYOUTS indices 0 to 2 and row 1 uses 3 to
                // 5, so six entries of LAYOUTS are read per block.
                for (int i = row * 3; i < row * 3 + 3; i++) {
                    final int choice = i;
                    Button b = Ui.button(this, ViewerActivity.layoutName(ViewerActivity.LAYOUTS[i]),
                            new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    Prefs.setLayout(SettingsActivity.this, sideways,
                                            ViewerActivity.LAYOUTS[choice]);
                                    // Only the clicked block's list is re-marked; the other
                                    // orientation's mark stays as it was.
                                    select(buttons, choice);
                                }
                            });
                    b.setTextSize(16);
                    buttons.add(b);
                    r.addView(b, Ui.weight(this, 1));
                }
                content.addView(r, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 60)));
            }
            // Marks the stored layout for this orientation; a stored value not found in LAYOUTS
            // gives -1, and no button is marked.
            select(buttons, Arrays.asList(ViewerActivity.LAYOUTS).indexOf(Prefs.layout(this, sideways)));
        }

        content.addView(label(L.t("Start app")));
        homeStatus = Ui.text(this, "", 16, false);
        content.addView(homeStatus, Ui.wrap());
        homeButton = Ui.button(this, L.t("Stop being the start app"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // clearPackagePreferredActivities removes the defaults this package was chosen
                // for, such as being picked as the Home app; the status and button are then read
                // again.
                getPackageManager().clearPackagePreferredActivities(getPackageName());
                updateHomeState();
            }
        });
        content.addView(homeButton, Ui.wrap());

        // From here down, the remaining sections are the start-app status, the floating button,
        // the debug menu, the app update and the server choice.
        content.addView(label(L.t("MusigMappe button over other apps")));
        content.addView(Ui.text(this, L.t("Shown in the Tolino reader (which keeps the Home "
                        + "button to itself) to get back here; hidden inside this app. "
                        + "Drag it to move it."), 16, false), Ui.wrap());
        floatingButton = new Ui.Check(this, L.t("Show the button"));
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The setting is flipped and the floating button shown or hidden to match.
                Prefs.setFloatingButton(SettingsActivity.this, !Prefs.floatingButton(SettingsActivity.this));
                // The application context is handed over because the floating button lives outside
                // this activity.
                FloatingButton.apply(getApplicationContext());
                // Also refreshes the check from Prefs, which gives it its new ticked state.
                updateHomeState();
            }
        });
        content.addView(floatingButton, Ui.wrap());

        // The device's hidden debug menu; the entry that works is remembered.
        content.addView(label(L.t("Tolino debug menu")));
        content.addView(Ui.text(this, L.t("The menu the search code {code} opens (e.g. to "
                + "install an update). «Choose…» lists what might be it; the one that works "
                + "is remembered.", "code", DebugMenu.CODE), 16, false), Ui.wrap());
        debugStatus = Ui.text(this, "", 16, false);
        content.addView(debugStatus, Ui.wrap());
        LinearLayout debugButtons = Ui.row(this);
        debugOpen = Ui.button(this, L.t("Open"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only reachable while a menu is remembered, because updateDebugState disables
                // this button when there is none.
                DebugMenu.open(SettingsActivity.this, Prefs.debugMenu(SettingsActivity.this));
            }
        });
        debugButtons.addView(debugOpen, Ui.weight(this, 1));
        debugButtons.addView(Ui.button(this, L.t("Choose…"), new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The Runnable is passed so the status line and the Open button can be refreshed
                // once a menu has been chosen.
                DebugMenu.choose(SettingsActivity.this, new Runnable() {
                    @Override public void run() {
                        updateDebugState();
                    }
                });
            }
        }), Ui.weight(this, 1));
        content.addView(debugButtons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 64)));

        content.addView(label(L.t("App update")));
        updateStatus = Ui.text(this, "", 16, false);
        content.addView(updateStatus, Ui.wrap());
        updateButton = Ui.button(this, L.t("Check for an update and install it"),
                new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        update();
                    }
                });
        content.addView(updateButton, Ui.wrap());
        // Only reads what Updater already knows, with no network call; the check itself runs when
        // the button is pressed.
        showUpdateState();

        content.addView(label(L.t("Server")));
        content.addView(Ui.text(this, L.t("The main server, or a test server (e.g. a development "
                        + "server on the home network). Each has its own login and its "
                        + "own saved pieces."), 16, false), Ui.wrap());
        LinearLayout serverButtons = Ui.row(this);
        final Button mainButton = Ui.button(this, L.t("Main server") + "\n"
                + Prefs.DEFAULT_SERVER.replace("https://", ""), null);
        final Button testButton = Ui.button(this, L.t("Test server"), null);
        for (Button b : new Button[]{ mainButton, testButton }) {
            b.setTextSize(16);
            serverButtons.addView(b, Ui.weight(this, 1));
        }
        content.addView(serverButtons, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 76)));

        content.addView(label(L.t("Test server address")));
        testServer = field(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        testServer.setHint("http://192.168.1.10:8080");
        testServer.setText(Prefs.testServer(this));
        content.addView(testServer, Ui.wrap());

        serverStatus = Ui.text(this, "", 16, false);
        content.addView(serverStatus, Ui.wrap());

        // Exactly one of the two buttons is marked, taken from the stored server choice; the
        // listeners are set below once testServer exists.
        mainButton.setSelected(!Prefs.customServer(this));
        testButton.setSelected(Prefs.customServer(this));
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                switchServer(false);
            }
        });
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                switchServer(true);
            }
        });

        // The image size is shown as width × height from the two array entries, e.g. 600 and 800
        // give "600×800".
        TextView about = Ui.text(this, "\n" + L.t("MusigMappe for Tolino {version}",
                "version", Updater.installedVersion(this)) + "\n"
                + L.t("Pages are rendered for {size} px.", "size",
                Prefs.imageSize(this)[0] + "×" + Prefs.imageSize(this)[1]), 14, false);
        content.addView(about, Ui.wrap());

        pages = new PagedScroll(this, content);
        // The PagedScroll's view, not content itself, becomes the screen, so the page keys can
        // flip through content.
        setContentView(pages.view());

        // These four calls fill the status views that were created empty or with a placeholder
        // above.
        updateState();
        updateHomeState();
        updateDebugState();
        showStorage();
    }

    // The page keys flip through the settings, unless a text field has the focus.
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A non-zero direction means a page key was pressed. Inside an EditText the key is left to
        // the normal handling, so typing is not turned into page flips.
        int direction = Ui.pageKey(keyCode);
        if (direction != 0 && !(getCurrentFocus() instanceof EditText)) {
            pages.flip(direction);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows how much the saved pages take on this device and, once a sync has
     * told it, how much the whole library takes.
     */
    private void showStorage() {
        // The application context is used in the worker thread for Store and Prefs; the result is
        // shown on storageStatus through runOnUiThread.
        final Context ctx = getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                // Counting the saved files and reading free space runs off the UI thread, and
                // "Counting…" shows until it finishes.
                final long used = Store.usedBytes(ctx);
                final int pages = Store.pageCount(ctx);
                final long free = ctx.getFilesDir().getUsableSpace();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        StringBuilder text = new StringBuilder(L.t(
                                "On this device: {size} ({pages}), {free} free",
                                "size", L.bytes(used), "pages", L.tn(pages,
                                        "{n} page", "{n} pages"),
                                "free", L.bytes(free)));
                        // Null until a sync has stored a library size, which picks the "known
                        // after the next sync" text below.
                        JSONObject stored = Prefs.librarySize(ctx);
                        text.append('\n');
                        if (stored == null) {
                            text.append(L.t("How much the whole library takes is known "
                                    + "after the next sync."));
                        } else {
                            // The time is written as day.month. hour:minute without a year.
                            // optLong gives 0 when "at" is missing, which shows as the start of
                            // the epoch.
                            String when = new SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY)
                                    .format(new Date(stored.optLong("at")));
                            text.append(L.t("The whole library: about {size} ({pages}), "
                                            + "as of {when}",
                                    "size", L.bytes(stored.optLong("bytes")),
                                    "pages", L.tn(stored.optInt("pages"),
                                            "{n} page", "{n} pages"),
                                    "when", when));
                        }
                        storageStatus.setText(text);
                    }
                });
            }
        }).start();
    }

    /** A setting that is on or off. */
    private interface Toggle {
        /**
         * Both methods read and write the stored setting itself, so the check always shows what
         * Prefs holds.
         */
        boolean get();
        void set(boolean on);
    }

    /** On or off, said plainly, with a few lines of what it does. */
    private Ui.Check feature(LinearLayout content, String title, String about, final Toggle toggle) {
        // Builds the check box and its note below it, and returns the check so a caller can change
        // it later, as the auto-rotate one is.
        final Ui.Check check = new Ui.Check(this, title);
        check.setChecked(toggle.get());
        check.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Flips the stored value, then reads it back for the check, so the box shows what
                // was actually stored rather than just the inverse of its old look.
                toggle.set(!toggle.get());
                check.setChecked(toggle.get());
            }
        });
        LinearLayout.LayoutParams lp = Ui.wrap();
        lp.topMargin = Ui.dp(this, 8);
        content.addView(check, lp);
        TextView note = Ui.text(this, about, 15, false);
        // The note is indented by the check's indent, so it lines up under the title rather than
        // under the box.
        note.setPadding(Ui.Check.indent(this), 0, 0, 0);
        content.addView(note, Ui.wrap());
        return check;
    }

    /** Switches between the main and the test server. */
    private void switchServer(boolean toTest) {
        // The server is not switched during a sync, so that a running sync keeps the server it
        // started with.
        if (Sync.isRunning()) {
            serverStatus.setText(L.t("A sync is running — try again when it's done."));
            return;
        }
        /* The address is saved first, so that it is the one the button goes with. */
        String address = normalized(testServer.getText().toString());
        // An empty address is refused only when switching to the test server; switching to the
        // main server works with the field empty.
        if (toTest && address.isEmpty()) {
            serverStatus.setText(L.t("Enter the test server's address first."));
            return;
        }
        // The address is stored even when the chosen server is already the active one, and then
        // the method stops here without a rebuild.
        Prefs.setTestServer(this, address);
        if (toTest == Prefs.customServer(this)) return;
        /* The screen is rebuilt so that everything reads the new server. */
        Prefs.setUseTestServer(this, toTest);
        // recreate rebuilds the screen, and the status and the marked button are then read from
        // the new choice.
        recreate();
    }

    private void showUpdateState() {
        // A null result means no newer version is known, and only the installed one is shown.
        String newer = Updater.available(this);
        updateStatus.setText(newer == null
                ? L.t("Installed: {version}", "version", Updater.installedVersion(this))
                : L.t("Installed: {version}. Version {newer} is on the server.", "version",
                Updater.installedVersion(this), "newer", newer));
    }

    /** Check, download, and hand the download to the system installer. */
    private void update() {
        // Both checks run before the button is disabled, so a refused attempt leaves it usable.
        if (!Prefs.loggedIn(this)) {
            updateStatus.setText(L.t("Log in first (above)."));
            return;
        }
        if (Sync.isRunning()) {
            updateStatus.setText(L.t("A sync is running — try again when it's done."));
            return;
        }
        updateButton.setEnabled(false);
        updateStatus.setText(L.t("Checking…"));
        final Context ctx = getApplicationContext();
        final String installed = Updater.installedVersion(this);
        new Thread(new Runnable() {
            @Override public void run() {
                /* Wifi switched on for the check and the download is switched
                   off again afterwards. */
                boolean wokeUp = false;
                File apk = null;
                String message = null;
                try {
                    // wokeUp is true only when this thread turned wifi on, so the finally block
                    // turns off only wifi that it turned on itself.
                    if (Sync.wifiOff(ctx)) {
                        showStatus(L.t("Switching wifi on…"));
                        wokeUp = Sync.switchWifiOn(ctx);
                    }
                    String newer = Updater.check(ctx);
                    // An empty version from check means the server offers no app. Otherwise
                    // Updater.newer compares it with the installed one, and only a newer one is
                    // downloaded.
                    if (newer.isEmpty()) {
                        message = L.t("There's no Tolino app on the server.");
                    } else if (Updater.newer(newer, installed)) {
                        showStatus(L.t("Downloading version {version}…", "version", newer));
                        apk = Updater.download(ctx, newer);
                    } else {
                        message = L.t("Up to date: {version} is the newest version.",
                                "version", installed);
                    }
                } catch (Api.Error error) {
                    message = L.t("Update failed: {error}", "error", error.getMessage());
                    /* The server no longer accepts the token. */
                    if (error.status == 401) Prefs.clearToken(ctx);
                } finally {
                    if (wokeUp) Sync.switchWifiOff(ctx);
                }
                // Copied into final locals so the UI-thread Runnable can read the results.
                final File file = apk;
                final String result = message;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The button is enabled again in every outcome. A null file means there
                        // was no download, and the message is shown instead.
                        updateButton.setEnabled(true);
                        if (file == null) {
                            updateStatus.setText(result);
                            return;
                        }
                        // The result tells whether an installer could be opened, and that chooses
                        // between the two texts below.
                        boolean opened = Updater.install(SettingsActivity.this, file);
                        /* Before Android 7, the debug menu offers a way to
                           install the downloaded file by hand. */
                        String hint = "";
                        // The extra hint about the debug menu is added only below Android 7 (API
                        // 24).
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            hint = " " + L.t("Should that fail: open the debug menu "
                                    + "(above), go to {file} with Next and tap Install.",
                                    "file", file.getName());
                        }
                        updateStatus.setText(opened
                                ? L.t("Downloaded {file}. Confirm with «Install».", "file",
                                file.getName()) + hint
                                : L.t("Downloaded {file}, but there's no installer to open.",
                                "file", file.getName()) + hint);
                    }
                });
            }
        }).start();
    }

    /**
     * Called from the update worker thread for progress texts; posting to the UI thread is
     * required because views may only be changed there.
     */
    private void showStatus(final String text) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                updateStatus.setText(text);
            }
        });
    }

    private void updateDebugState() {
        String remembered = Prefs.debugMenu(this);
        // The Open button is only enabled while a menu is remembered, and the status says which
        // one it is.
        debugOpen.setEnabled(remembered != null);
        debugStatus.setText(remembered == null ? L.t("Not chosen yet.")
                : L.t("Opens {what}.", "what", DebugMenu.describe(this, remembered)));
    }

    /**
     * Marks only the button at index and unmarks the rest; an index of -1 or past the end leaves
     * all of them unmarked.
     */
    private static void select(List<Button> buttons, int index) {
        for (int i = 0; i < buttons.size(); i++) buttons.get(i).setSelected(i == index);
    }

    private void updateHomeState() {
        boolean isHome = MainActivity.isDefaultHome(this);
        // Stopping being the start app only makes sense while it is the start app, so the button
        // is disabled otherwise.
        homeButton.setEnabled(isHome);
        floatingButton.setChecked(Prefs.floatingButton(this));
        homeStatus.setText(isHome
                ? L.t("MusigMappe is the start app (picked with «Immer»): Home "
                + "always opens it.")
                : L.t("MusigMappe isn't the start app. To make it one, press Home "
                + "here and pick MusigMappe with «Immer».")
        );
    }

    @Override protected void onPause() {
        super.onPause();
        /* The typed fields are saved when leaving the screen. */
        try {
            // The text is trimmed before parsing, so " 12 " gives 12; "-3" is stored as 0 through
            // Math.max; text that is not a number leaves the stored value unchanged.
            int turns = Integer.parseInt(refresh.getText().toString().trim());
            Prefs.setRefreshEvery(this, Math.max(0, turns));
        } catch (NumberFormatException e) { /* not a number: not changed */ }
        Prefs.setTestServer(this, normalized(testServer.getText().toString()));
    }

    private TextView label(String text) {
        TextView view = Ui.text(this, text, 16, true);
        // The top padding puts space between each section label and the controls above it.
        view.setPadding(0, Ui.dp(this, 14), 0, 0);
        return view;
    }

    private EditText field(int inputType) {
        EditText field = new EditText(this);
        field.setInputType(inputType);
        // Single-line with black text at size 20 for every typed field; only the input type
        // differs between them.
        field.setSingleLine(true);
        field.setTextSize(20);
        field.setTextColor(Color.BLACK);
        return field;
    }

    private void updateState() {
        boolean loggedIn = Prefs.loggedIn(this);
        logoutButton.setEnabled(loggedIn);
        // The status is overwritten only when it is still empty or the user is logged in, so a
        // login error message stays visible while logged out.
        if (status.getText().length() == 0 || loggedIn)
            status.setText(loggedIn ? L.t("Logged in to {server}", "server",
                    Prefs.server(this)) : L.t("Not logged in"));
    }

    /** The address trimmed, without trailing slashes and with a scheme; empty stays empty. */
    private static String normalized(String address) {
        // Trailing slashes are removed before the empty check, so "///" ends up empty and is
        // returned empty, without a scheme.
        address = address.trim();
        while (address.endsWith("/")) address = address.substring(0, address.length() - 1);
        if (address.isEmpty()) return address;
        if (address.startsWith("http://") || address.startsWith("https://")) return address;
        /* Without a scheme: an IP address, a host with a port or localhost gets
           http, anything else https. */
        boolean local = address.matches("[0-9.]+(:[0-9]+)?(/.*)?")
                || address.matches("[^/]*:[0-9]+(/.*)?") || address.startsWith("localhost");
        return (local ? "http://" : "https://") + address;
    }

    private void login() {
        // The typed address is stored first, so Prefs.server returns the address the user sees
        // when the test server is in use.
        Prefs.setTestServer(this, normalized(testServer.getText().toString()));
        final String server = Prefs.server(this);
        final String user = email.getText().toString().trim();
        final String pass = password.getText().toString();
        // Empty fields are refused before anything is stored, and the email is only stored once
        // both are present.
        if (user.isEmpty() || pass.isEmpty()) {
            status.setText(L.t("Enter your email and the password."));
            return;
        }
        Prefs.setEmail(this, user);
        loginButton.setEnabled(false);
        status.setText(L.t("Logging in…"));
        new Thread(new Runnable() {
            @Override public void run() {
                String current = server;
                String error = null;
                try {
                    String token;
                    try {
                        // If this first attempt fails with a movedTo address while the test server
                        // is in use, the catch stores that address and tries once more. A second
                        // failure goes to the outer catch as the error.
                        token = Api.login(SettingsActivity.this, current, user, pass);
                    } catch (Api.Error moved) {
                        /* Taken over to another server: follow, once. */
                        if (moved.movedTo == null
                                || !Prefs.useTestServer(SettingsActivity.this)) throw moved;
                        Prefs.setTestServer(SettingsActivity.this, moved.movedTo);
                        current = Prefs.server(SettingsActivity.this);
                        token = Api.login(SettingsActivity.this, current, user, pass);
                    }
                    // The login is stored with the server that finally answered, which after a
                    // move is the new test server address.
                    Prefs.setLogin(SettingsActivity.this, current, token);
                    /* The language is synced while there is a connection. */
                    try {
                        // Only runs after a successful login; a failure here is ignored and does
                        // not turn the login into an error.
                        Api.syncLanguage(SettingsActivity.this);
                    } catch (Api.Error ignored) { /* the next sync will fix it */ }
                } catch (Api.Error login) {
                    error = login.getMessage();
                }
                final String fServer = current;
                final String fError = error;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        loginButton.setEnabled(true);
                        password.setText("");
                        // The field is refilled from Prefs because a move can have changed the
                        // stored test server address.
                        testServer.setText(Prefs.testServer(SettingsActivity.this));
                        status.setText(fError == null
                                ? L.t("Logged in to {server}", "server", fServer) : fError);
                        updateState();
                        // On success the screen closes; on failure it stays open with the error
                        // shown in status.
                        if (fError == null) finish();
                    }
                });
            }
        }).start();
    }

    private void logout() {
        // The button stays disabled until updateState runs after the logout, and updateState
        // leaves it disabled because the user is then logged out.
        logoutButton.setEnabled(false);
        new Thread(new Runnable() {
            @Override public void run() {
                Api.logout(SettingsActivity.this);
                // The token is cleared after Api.logout returns, whatever the server answered, so
                // the device counts as logged out either way.
                Prefs.clearToken(SettingsActivity.this);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        status.setText(L.t("Logged out (saved pieces stay on the device)"));
                        updateState();
                    }
                });
            }
        }).start();
    }
}
