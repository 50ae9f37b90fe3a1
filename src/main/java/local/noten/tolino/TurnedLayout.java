package local.noten.tolino;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A frame that shows its children turned by a multiple of 90 degrees.
 * Children are laid out in the turned box, rotated about their top-left
 * corner and then shifted back into view.
 */
final class TurnedLayout extends FrameLayout {

    private int degrees;

    TurnedLayout(Context ctx) {
        super(ctx);
    }

    void setDegrees(int value) {
        // Negative and large angles map into 0–359: -90 becomes 270, 450 becomes 90. Values are
        // expected to be multiples of 90.
        int norm = ((value % 360) + 360) % 360;
        // An unchanged angle skips the relayout.
        if (norm == degrees)
            return;
        degrees = norm;
        requestLayout();
        invalidate();
    }

    int degrees() {
        return degrees;
    }

    private boolean sideways() {
        return degrees == 90 || degrees == 270;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int h = MeasureSpec.getSize(heightSpec);
        // The frame always takes the full size offered. Sideways, children get the swapped size: a
        // 600×800 frame measures its children at 800×600.
        setMeasuredDimension(w, h);
        int lw = sideways() ? h : w, lh = sideways() ? w : h;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(lw, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(lh, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Rotation is about the top-left corner, and the translations below depend on that.
            child.setPivotX(0);
            child.setPivotY(0);
            child.setRotation(degrees);
            // Sideways, the child box is h wide and w tall, so after the turn it covers the
            // frame's w × h.
            if (sideways())
                child.layout(0, 0, h, w);
            else
                child.layout(0, 0, w, h);
            // rotating about the top-left corner moves the child out of
            // the frame; shift it back into view
            child.setTranslationX(degrees == 90 || degrees == 180 ? w : 0);
            // At 90 the child spans x from -w to 0 and is shifted right by w. At 270 it spans y
            // from -h to 0 and is shifted down by h.
            child.setTranslationY(degrees == 180 || degrees == 270 ? h : 0);
        }
    }
}
