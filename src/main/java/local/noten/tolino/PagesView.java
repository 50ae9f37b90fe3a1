package local.noten.tolino;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the sheet as pieces of page bitmaps, each with its notes, through one shared zoom matrix, so a
 * pinch scales them all together. A piece without a bitmap is drawn as a grey box.
 */
final class PagesView extends View {

    /** One piece of page as drawn: the crop it comes from and where it goes, in unscrolled coordinates. */
    static final class Shown {
        final Bitmap bitmap;
        final float top;
        final float bottom;
        final RectF dst;
        /** The pen notes drawn over this crop, or null when there are none. */
        final Notes notes;

        Shown(Bitmap bitmap, float top, float bottom, RectF dst, Notes notes) {
            this.bitmap = bitmap;
            this.top = top;
            this.bottom = bottom;
            this.dst = dst;
            this.notes = notes;
        }

        /** This crop's notes mapped onto it: the crop is the bitmap's full width and a band of its
         * height, so both axes scale independently. */
        Matrix matrix() {
            Matrix m = new Matrix();
            if (bitmap == null) return m;
            // top and bottom are fractions of the bitmap height: 0.25 and 0.5 on a 2000-pixel
            // bitmap give rows 500 to 1000.
            RectF src = new RectF(0, top * bitmap.getHeight(), bitmap.getWidth(), bottom * bitmap.getHeight());
            m.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
            return m;
        }
    }

    /**
     * Smooths the bitmap as it is scaled to its piece and by the zoom.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint missing = new Paint();
    private final Paint divider = new Paint();
    private final Paint pen = NotesView.penPaint();
    private final Paint highlight = NotesView.highlightPaint();

    private final Matrix zoom = new Matrix();
    private List<Shown> shown = new ArrayList<Shown>();
    private float dividerY = -1;

    PagesView(Context context) {
        super(context);
        missing.setColor(Color.rgb(230, 230, 230));
        divider.setColor(Color.BLACK);
        divider.setStrokeWidth(Ui.dp(context, 1));
    }

    /** Installs exactly what is on screen; a negative {@code boundary} draws no divider. */
    void set(List<Shown> pieces, float boundary) {
        shown = pieces;
        dividerY = boundary;
        invalidate();
    }

    List<Shown> shown() {
        return shown;
    }

    void setZoom(Matrix matrix) {
        zoom.set(matrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.concat(zoom);
        for (Shown piece : shown) {
            canvas.save();
            // Also keeps each piece's notes from spilling onto its neighbours.
            canvas.clipRect(piece.dst);
            if (piece.bitmap == null) {
                // A missing bitmap shows as a grey box.
                canvas.drawRect(piece.dst, missing);
            } else {
                // The crop rows are rounded to whole pixels here; the notes matrix uses the
                // unrounded fractions.
                Rect src = new Rect(0, Math.round(piece.top * piece.bitmap.getHeight()), piece.bitmap.getWidth(), Math.round(piece.bottom * piece.bitmap.getHeight()));
                canvas.drawBitmap(piece.bitmap, src, piece.dst, bitmapPaint);
                if (piece.notes != null) {
                    // The notes are drawn inside the zoom, so they scale and pan with the page.
                    canvas.concat(piece.matrix());
                    // Concatenated last, so this map is applied to the strokes first and the
                    // crop's bitmap-to-piece map after it.
                    canvas.concat(piece.notes.toImage(piece.bitmap.getWidth(), piece.bitmap.getHeight()));
                    NotesView.drawStrokes(canvas, piece.notes.strokes, pen, highlight);
                }
            }
            canvas.restore();
        }
        // Drawn inside the zoom, in the same unscrolled coordinates as the pieces, so it moves and
        // scales with them.
        if (dividerY >= 0) {
            canvas.drawLine(0, dividerY, getWidth(), dividerY, divider);
        }
        canvas.restore();
    }
}
