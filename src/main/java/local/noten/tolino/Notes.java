package local.noten.tolino;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The annotations on one page: strokes in page coordinates, plus the part
 * of the page that is shown ([clip]).
 *
 * The document itself is {width,height,strokes}; url, version, clip and the
 * local state are stored around it. */
final class Notes {

    /** Tool names of a stroke. */
    static final String PEN = "pen";
    static final String HIGHLIGHT = "highlight";

    final String url;                 // the page the notes belong to
    String version;                   // the page version they were drawn against
    float width, height;
    float[] clip;                     // {left, top, right, bottom}
    List<Stroke> strokes;
    boolean dirty;                    // changed locally
    int edits;

    Notes(String url) { this.url = url; }

    /** One stroke: a line or, with a single point, a dot. */
    static final class Stroke {
        final String tool;
        final float[] xy;             // x0,y0, x1,y1, …

        private Path path;

        Stroke(String tool, float[] xy) { this.tool = tool; this.xy = xy; }

        /** The polyline, built once and cached. */
        Path path() {
            // Built on first use. xy must not change afterwards, or the cached path no longer
            // matches the points.
            if (path == null) {
                path = new Path();
                path.moveTo(xy[0], xy[1]);
                // A single point gets a 0.01 long segment so that there is a line to stroke.
                if (xy.length == 2) path.lineTo(xy[0] + 0.01f, xy[1]);   // a dot
                for (int i = 2; i + 1 < xy.length; i += 2) path.lineTo(xy[i], xy[i + 1]);
            }
            return path;
        }

        /** Same tool and the same points, each within 0.01. */
        boolean sameAs(Stroke other) {
            // The 0.01 tolerance covers the two-decimal rounding in body(). A point at 12.3456 is
            // written as 12.35, 0.0044 away, so the reloaded stroke still matches.
            if (!tool.equals(other.tool) || xy.length != other.xy.length) return false;
            for (int i = 0; i < xy.length; i++)
                if (Math.abs(xy[i] - other.xy[i]) > 0.01f) return false;
            return true;
        }

        /** Is this stroke within radius of page point (x, y)? */
        boolean near(float x, float y, float radius) {
            if (xy.length == 2) return Math.hypot(xy[0] - x, xy[1] - y) <= radius;
            for (int i = 0; i + 3 < xy.length; i += 2)
                if (segmentDistance(x, y, xy[i], xy[i + 1], xy[i + 2], xy[i + 3]) <= radius)
                    return true;
            return false;
        }

        private static double segmentDistance(
                float px, float py, float x1, float y1, float x2, float y2) {
            float dx = x2 - x1, dy = y2 - y1, d2 = dx * dx + dy * dy;
            // t is the projection onto the segment, clamped to [0, 1]. A d2 of 0, from two equal
            // points, avoids a division. For point (5,5) and segment (0,0)–(10,0), t is 0.5 and
            // the distance is 5.
            float t = d2 == 0 ? 0 : Math.max(0, Math.min(1,
                    ((px - x1) * dx + (py - y1) * dy) / d2));
            return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
        }
    }

    static Notes fromJson(JSONObject o) throws JSONException {
        Notes n = new Notes(o.getString("url"));
        n.version = o.optString("version");
        n.width = (float) o.optDouble("width", 595);
        n.height = (float) o.optDouble("height", 842);
        JSONArray clip = o.optJSONArray("clip");
        // Anything but exactly four values falls back to the whole page.
        n.clip = clip != null && clip.length() == 4
                ? new float[] { (float) clip.getDouble(0), (float) clip.getDouble(1),
                                (float) clip.getDouble(2), (float) clip.getDouble(3) }
                : new float[] { 0, 0, n.width, n.height };
        n.strokes = strokes(o.optJSONArray("strokes"));
        n.dirty = o.optBoolean("dirty");
        n.edits = o.optInt("edits");
        return n;
    }

    static List<Stroke> strokes(JSONArray arr) throws JSONException {
        List<Stroke> out = new ArrayList<Stroke>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject s = arr.getJSONObject(i);
            // A stroke missing points or tool throws, and the whole list fails to load.
            JSONArray pts = s.getJSONArray("points");
            if (pts.length() == 0) continue;       // strokes without points are skipped
            float[] xy = new float[pts.length() * 2];
            for (int k = 0; k < pts.length(); k++) {
                JSONArray p = pts.getJSONArray(k);
                xy[2 * k] = (float) p.getDouble(0);
                xy[2 * k + 1] = (float) p.getDouble(1);
            }
            out.add(new Stroke(s.getString("tool"), xy));
        }
        return out;
    }

    /** The full record: the body plus url, version, clip and local state. */
    JSONObject toJson() {
        try {
            JSONObject o = body();
            o.put("url", url);
            o.put("version", version);
            o.put("clip", new JSONArray()
                    .put(clip[0]).put(clip[1]).put(clip[2]).put(clip[3]));
            o.put("dirty", dirty);
            o.put("edits", edits);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);   // cannot happen with own data
        }
    }

    /** The document itself: page size and strokes. */
    JSONObject body() throws JSONException {
        JSONArray strokes = new JSONArray();
        for (Stroke s : this.strokes) {
            JSONArray points = new JSONArray();
            for (int i = 0; i + 1 < s.xy.length; i += 2)
                points.put(new JSONArray().put(round(s.xy[i])).put(round(s.xy[i + 1])));
            strokes.put(new JSONObject().put("tool", s.tool).put("points", points));
        }
        return new JSONObject().put("width", width).put("height", height)
                .put("strokes", strokes);
    }

    /**
     * Rounds to the nearest hundredth: 12.3456 becomes 12.35.
     */
    private static double round(float v) { return Math.round(v * 100) / 100.0; }  // two decimals

    /** Ours plus every stroke of theirs that ours does not already have. */
    static List<Stroke> merged(List<Stroke> ours, List<Stroke> theirs) {
        // Theirs is checked only against ours, so strokes repeated within theirs are all added.
        // Ours keep their order and come first.
        List<Stroke> out = new ArrayList<Stroke>(ours);
        for (Stroke s : theirs) {
            boolean known = false;
            for (Stroke k : ours) if (k.sameAs(s)) { known = true; break; }
            if (!known) out.add(s);
        }
        return out;
    }

    /** Maps the clip area in page coordinates onto an image of the given size. */
    Matrix toImage(int width, int height) {
        Matrix m = new Matrix();
        m.setTranslate(-clip[0], -clip[1]);
        // Example: clip {100, 200, 400, 600} on a 600×800 image moves the clip corner to the
        // origin and scales both axes by 2.
        m.postScale(width / (clip[2] - clip[0]), height / (clip[3] - clip[1]));
        return m;
    }
}
