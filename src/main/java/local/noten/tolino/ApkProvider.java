/*
 * Lets another app read the downloaded update file as a content stream. uri puts only the file
 * name into a content URI, and openFile looks that last path segment up again in the cache's
 * "update" folder, so both sides depend on the same folder. Queries return no cursor and every
 * write method throws, so only reading a file and asking its MIME type work.
 */
package local.noten.tolino;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the downloaded update from the cache's update folder to the system installer, read-only
// (see Updater.install). Not exported: the installer reaches it through the granted URI.
public final class ApkProvider extends ContentProvider {
    static final String AUTHORITY = "local.noten.tolino.apk";

    // The content URI of a file in the cache's update folder.
    static Uri uri(File apk) {
        // Only apk.getName() goes into the path and the folder is not encoded, so openFile finds
        // only files that sit directly in the cache's update folder.
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(apk.getName()).build();
    }

    /**
     * Returns true at once because nothing is prepared ahead of time: openFile builds its path
     * from the context on each call.
     */
    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return Updater.MIME; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // If the file is absent, ParcelFileDescriptor.open throws FileNotFoundException, and that
        // exception goes back to the reader.
        File apk = new File(new File(getContext().getCacheDir(), "update"), uri.getLastPathSegment());
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sort) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("read-only");
    }
}
