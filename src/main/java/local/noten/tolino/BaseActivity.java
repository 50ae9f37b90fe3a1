package local.noten.tolino;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Base for the activities: language and text size, the turned content
 *  frame, which way up the device is held, the home button and resting
 *  touches. */
public class BaseActivity extends Activity implements RestingTouches.Listener {
	/**
	 * Presses of the home button closer together than this count as one.
	 */
	private static final long HOME_REPEAT_MS = 1000L;

	private String builtIn;
	private int builtScale;
	private boolean ignoreResting;
	private RestingTouches resting;

	// The turned content frame, the way-up chooser, and the home button.
	private TurnedLayout turned;
	private View chooser;
	/**
	 * Static, so the one-second window spans activities: a second press that reaches the start
	 * screen just after the first is ignored there too.
	 */
	private static long lastHome;

	@Override
	protected void onCreate(Bundle state) {
		// The language and text scale this instance is built with are recorded here; onResume
		// compares them against the settings and rebuilds on a change.
		L.init(this);
		builtIn = L.lang();
		builtScale = applyTextScale(this);
		super.onCreate(state);
		resting = new RestingTouches(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed and removed again in onPause, so only the activity in
		// front reacts to the home button.
		registerReceiver(home, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		ignoreResting = Prefs.ignoreResting(this);
		FloatingButton.notenVisible(true);
		FloatingButton.apply(getApplicationContext());
		// After recreate() the new instance applies the rotation in setContentView, so it is
		// skipped here.
		if (languageChanged() || builtScale != Prefs.textScale(this))
			recreate();
		else
			applyRotation();
	}

	@Override
	public void setContentView(View view) {
		// Every content view is wrapped in a fresh turned frame, so the chooser and the rotation
		// always apply to the current content.
		turned = new TurnedLayout(this);
		turned.setBackgroundColor(Color.WHITE);
		turned.addView(view);
		super.setContentView(turned);
		applyRotation();
	}

	/** The screen orientation and the turned frame follow the settings. */
	protected void applyRotation() {
		boolean auto = Prefs.autoRotate(this);
		int lock = auto ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
			: ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
		// The call is skipped when the requested orientation is already in place.
		if (getRequestedOrientation() != lock) setRequestedOrientation(lock);
		// With auto-rotate the system turns the screen, so the frame must stay at 0 degrees;
		// otherwise both would turn it.
		if (turned != null) turned.setDegrees(auto ? 0 : Prefs.rotation(this));
	}

	/** Show the way-up chooser over the whole activity. */
	protected void chooseOrientation() {
		// Needs content to lay over, and only one chooser can be open at a time.
		if (turned == null || chooser != null) return;
		LinearLayout panel = Ui.column(this, 16);
		panel.setClickable(true); // swallow taps on parts without their own button

		TextView heading = Ui.text(this,
			L.t("Which way do you hold the device?"), 22, true);
		heading.setGravity(Gravity.CENTER);
		panel.addView(heading, Ui.wrap());
		panel.addView(Orientation.choices(this,
			Prefs.autoRotate(this) ? -1 : Prefs.rotation(this), new Orientation.Listener() {
			@Override public void chosen(int degrees) {
				closeOrientation();
				orientationChosen(degrees);
			}
		}), Ui.fill(1));
		if (Prefs.hasRotationSensor(this)) {
			TextView note = Ui.text(this, L.t("Choosing one switches off turning"
				+ " with the device (Settings → Rotation)."), 15, false);
			note.setGravity(Gravity.CENTER);
			panel.addView(note, Ui.wrap());
		}
		LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 64));
		cancelLp.topMargin = Ui.dp(this, 12);
		panel.addView(Ui.button(this, L.t("Close"), new View.OnClickListener() {
			@Override public void onClick(View v) { closeOrientation(); }
		}), cancelLp);

		chooser = panel;
		turned.addView(panel);
	}

	/**
	 * Returns whether a chooser was open, so the home button can spend a press on closing it.
	 */
	private boolean closeOrientation() {
		if (chooser == null) return false;
		turned.removeView(chooser);
		chooser = null;
		return true;
	}

	/** The user picked a way up. */
	protected void orientationChosen(int degrees) {
		Prefs.setAutoRotate(this, false);
		Prefs.setRotation(this, degrees);
		applyRotation();
	}

	/** While the chooser is open only the volume keys pass on;
	 *  everything else belongs to the chooser. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (chooser == null) return super.dispatchKeyEvent(event);
		int key = event.getKeyCode();
		if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN)
			return super.dispatchKeyEvent(event);
		if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			closeOrientation(); // Back leaves the chooser, not the screen
		// Every other key is swallowed, including the down half of Back.
		return true;
	}

	// ---- The device's own home button returns to the start screen ----

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(home);
		FloatingButton.notenVisible(false);
	}

	/** Home presses arrive as a system-dialog broadcast with reason "homekey". */
	private final BroadcastReceiver home = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String reason = intent.getStringExtra("reason");
			if ("homekey".equals(reason)) homeButton();
		}
	};

	/** Home first closes an open chooser; otherwise repeated presses within
	 *  a second count once. */
	protected final void homeButton() {
		if (closeOrientation()) return;
		// With lastHome starting at 0, the first press passes once uptime reaches one second.
		long time = SystemClock.uptimeMillis();
		if (time - lastHome >= HOME_REPEAT_MS) {
			lastHome = time;
			onHomePressed();
		}
	}

	protected void onHomePressed() {
		toStartScreen();
	}

	protected void toStartScreen() {
		startActivity(new Intent(this, MainActivity.class).addFlags(
			Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	// ---- Resting touches ----

	/** Where resting touches are to be ignored, events pass through the
	 *  filter first; a null result drops the event. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!ignoreResting) return super.dispatchTouchEvent(event);
		MotionEvent cleaned = resting.filter(event);
		// Returning true marks the dropped event as handled, so no view sees it.
		if (cleaned == null) return true;
		try {
			return super.dispatchTouchEvent(cleaned);
		} finally {
			// Only a copy made by the filter is recycled; the original event belongs to the
			// caller.
			if (cleaned != event) cleaned.recycle();
		}
	}

	@Override
	public void onResting(long since) {
		// super skips the filter, so the cancel reaches the views and ends any gesture they have
		// already started.
		MotionEvent cancel = resting.cancel();
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
		onRestingTouch(since);
	}

	// ---- Text size is a property of the context, never of the widget ----

	/** Applies the preferred text scale to the context's resources and
	 *  returns it in percent. */
	static int applyTextScale(Context context) {
		int textScale = Prefs.textScale(context);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		// Percent to factor, e.g. 130 gives 1.3.
		float scale = textScale / 100.0f;
		// The tolerance avoids rewriting the configuration over float rounding when the scale is
		// unchanged.
		if (Math.abs(configuration.fontScale - scale) > 0.001f) {
			Configuration updated = new Configuration(configuration);
			updated.fontScale = scale;
			resources.updateConfiguration(updated, resources.getDisplayMetrics());
		}
		return textScale;
	}

	protected boolean languageChanged() {
		return !L.lang().equals(builtIn);
	}

	/** Override to take a resting touch in hand. */
	protected void onRestingTouch(long restedSinceMillis) {
	}
}
