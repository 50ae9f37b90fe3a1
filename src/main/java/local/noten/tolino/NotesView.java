package local.noten.tolino;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import local.noten.tolino.Notes.Stroke;

/**
 * The pen canvas drawn over one sheet: finished strokes, the stroke currently being written, and an
 * eraser that removes every stroke it touches.
 * <p>
 * Strokes are kept in page coordinates and the view maps them onto the screen through its own matrix.
 */
final class NotesView extends View {

    /** The only place a touch changes the notes. */
    interface Listener {
        void onChanged(Notes notes);
    }

    /** The eraser is a fingertip, not a pinpoint: everything this close to the rubber is taken with it. */
    static final String ERASER = "eraser";
    private static final float ERASER_DP = 12;
    /** How many earlier states of the strokes list are kept for undo. */
    private static final int UNDO_STEPS = 30;

    private final Listener listener;

    private Notes notes;
    private String tool;
    /** The part of the surface drawn into. Null draws everywhere. */
    private RectF clip;
    /** The stroke being written, as page coordinates, in a growing array of which only the first
     * {@code currentLength} values are used. */
    private float[] current;
    private int currentLength;
    /** Set when the finger lands on the rubber, cleared on lifting: one touch is one undo step, no
     * matter how many strokes its drags pass through. */
    private boolean erasedThisTouch;

    private final Matrix toScreen = new Matrix();
    private final Matrix toPage = new Matrix();
    private final float[] point = new float[2];
    /** Snapshots of the strokes list, newest last. */
    private final List<List<Stroke>> undo = new ArrayList<>();

    private final Paint pen = penPaint();
    private final Paint highlight = highlightPaint();

    NotesView(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    /** Black ink, two units wide. */
    static Paint penPaint() {
        Paint paint = strokePaint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        return paint;
    }

    /** Dark but translucent, so under-stroked text still reads through it as it does under a real pen. */
    static Paint highlightPaint() {
        Paint paint = strokePaint();
        paint.setColor(0x66000000);
        paint.setStrokeWidth(10);
        return paint;
    }

    private static Paint strokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }

    /**
     * Draws strokes into {@code canvas} using whatever it already maps them through, highlighter strokes
     * first so the pen lies on top of them. Called with the canvas already positioned in whatever
     * coordinates the strokes are stored in.
     */
    static void drawStrokes(Canvas canvas, List<Stroke> strokes, Paint pen, Paint highlight) {
        for (Stroke stroke : strokes) {
            if (Notes.HIGHLIGHT.equals(stroke.tool)) {
                canvas.drawPath(stroke.path(), highlight);
            }
        }
        for (Stroke stroke : strokes) {
            if (!Notes.HIGHLIGHT.equals(stroke.tool)) {
                canvas.drawPath(stroke.path(), pen);
            }
        }
    }

    /** Restricts drawing to this rectangle of the surface. */
    void setClip(RectF clip) {
        this.clip = clip;
        invalidate();
    }

    /** Whether a point lies inside the clip. True when there is no clip. */
    boolean covers(float x, float y) {
        return clip == null || clip.contains(x, y);
    }

    void setNotes(Notes notes) {
        if (notes != this.notes) {
            // Snapshots belong to the notes they were taken from; switching notes drops them and
            // any half-written stroke, while setting the same notes again keeps them.
            cancelStroke();
            undo.clear();
        }
        this.notes = notes;
        invalidate();
    }

    Notes notes() {
        return notes;
    }

    /** Where the strokes sit on the screen. */
    void setMatrix(Matrix screen) {
        toScreen.set(screen);
        toScreen.invert(toPage);
        invalidate();
    }

    void setTool(String tool) {
        // A stroke is stored with the tool current when the finger lifts, so a tool change first
        // drops the stroke in progress.
        cancelStroke();
        this.tool = tool;
    }

    String tool() {
        return tool;
    }

    boolean canUndo() {
        return !undo.isEmpty();
    }

    void undo() {
        if (notes == null || undo.isEmpty()) return;
        notes.strokes = undo.remove(undo.size() - 1);
        listener.onChanged(notes);
        invalidate();
    }

    /** Drops a stroke that is still being written. */
    void cancelStroke() {
        if (current == null) return;
        current = null;
        invalidate();
    }

    /** Event coordinates arrive in screen space and are only useful in page space, so the inverse of the
     * draw matrix carries the map the other way. */
    void touch(MotionEvent event) {
        if (notes == null || tool == null) return;

        point[0] = event.getX();
        point[1] = event.getY();
        toPage.mapPoints(point);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                erasedThisTouch = false;
                if (ERASER.equals(tool)) {
                    erase(point[0], point[1]);
                } else {
                    current = new float[64];
                    currentLength = 0;
                    add(point[0], point[1]);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (ERASER.equals(tool)) {
                    erase(point[0], point[1]);
                } else if (current != null) {
                    // A point less than one screen pixel from the last one adds nothing, so drop it.
                    float slop = toPage.mapRadius(1);
                    // ACTION_DOWN always stores one point before any move, so the last two values
                    // are there to read.
                    if (Math.hypot(point[0] - current[currentLength - 2], point[1] - current[currentLength - 1]) >= slop) {
                        add(point[0], point[1]);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Only a pen or highlighter touch has a stroke in progress; an eraser touch ends
                // here with nothing to add. A tap without moving stores a one-point stroke.
                if (current != null) {
                    float[] verts = new float[currentLength];
                    System.arraycopy(current, 0, verts, 0, currentLength);
                    current = null;
                    remember();
                    // A new list rather than an in-place add, so the snapshot just taken and any
                    // other holder of the old list keep the old contents.
                    List<Stroke> strokes = new ArrayList<>(notes.strokes);
                    strokes.add(new Stroke(tool, verts));
                    notes.strokes = strokes;
                    listener.onChanged(notes);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch loses its unfinished stroke, but strokes already erased stay
                // erased and keep their undo step.
                cancelStroke();
                break;
        }
    }

    /** Appends one page-space point to the stroke under the finger and redraws only what that point
     * changes. */
    private void add(float x, float y) {
        // Capacity doubles from 64 floats, which is 32 points.
        if (currentLength + 2 > current.length) {
            float[] grown = new float[current.length * 2];
            System.arraycopy(current, 0, grown, 0, currentLength);
            current = grown;
        }
        current[currentLength++] = x;
        current[currentLength++] = y;
        // Only the segment from the previous point to the new one needs redrawing.
        invalidateAround(currentLength >= 4 ? currentLength - 4 : 0);
    }

    private void invalidateAround(int index) {
        RectF page = new RectF(current[index], current[index + 1], current[index], current[index + 1]);
        page.union(current[currentLength - 2], current[currentLength - 1]);
        toScreen.mapRect(page);
        // Padded by the widest stroke plus a little for anti-aliasing.
        int pad = (int) Math.ceil(toScreen.mapRadius(highlight.getStrokeWidth())) + 2;
        invalidate(new Rect((int) page.left - pad, (int) page.top - pad, (int) page.right + pad, (int) page.bottom + pad));
    }

    /** Removes every stroke within a fingertip of the rubber. */
    private void erase(float x, float y) {
        // Fingertip size turned into page units: at density 2 the reach is 24 screen pixels, which
        // is 12 page units when the page is drawn at twice its size.
        float reach = toPage.mapRadius(ERASER_DP * getResources().getDisplayMetrics().density);
        List<Stroke> kept = new ArrayList<>();
        for (Stroke stroke : notes.strokes) {
            // The highlighter is wider than the pen, so it is reached from further out.
            if (!stroke.near(x, y, reach + (Notes.HIGHLIGHT.equals(stroke.tool) ? 5 : 1))) kept.add(stroke);
        }
        // Nothing was touched, so no undo step is recorded and no change is reported.
        if (kept.size() == notes.strokes.size()) return;
        // Only the first removal of a touch is snapshotted, so one undo restores everything the
        // whole drag erased.
        if (!erasedThisTouch) remember();
        erasedThisTouch = true;
        notes.strokes = kept;
        listener.onChanged(notes);
        invalidate();
    }

    private void remember() {
        undo.add(new ArrayList<>(notes.strokes));
        // Past 30 snapshots the oldest is dropped, so undo reaches back at most 30 steps.
        if (undo.size() > UNDO_STEPS) undo.remove(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (notes == null) return;
        canvas.save();
        // The clip is in screen coordinates, so it is applied before the page matrix.
        if (clip != null) canvas.clipRect(clip);
        canvas.concat(toScreen);
        drawStrokes(canvas, notes.strokes, pen, highlight);
        if (current != null && currentLength >= 2) {
            // Only the filled part of the array belongs to the stroke.
            float[] verts = new float[currentLength];
            System.arraycopy(current, 0, verts, 0, currentLength);
            canvas.drawPath(new Stroke(tool, verts).path(), Notes.HIGHLIGHT.equals(tool) ? highlight : pen);
        }
        canvas.restore();
    }
}
