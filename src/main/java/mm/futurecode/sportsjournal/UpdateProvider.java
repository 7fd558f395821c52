/*
 * Serves the verified update that AppUpdate saved in the cache, read-only, to the installer that
 * AppUpdate.install starts on content://<package>.updates/update.apk.
 */
package mm.futurecode.sportsjournal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes a single path, /update.apk; every other path has no type and cannot be opened, and
 * insert, update and delete throw.
 */
public final class UpdateProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        // The package archive type is what the installer intent needs for this URI; any other path
        // gets null.
        return "/update.apk".equals(uri.getPath()) ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other path, or any mode other than "r" such as "w" or "rw", is refused with
        // FileNotFoundException.
        if (!"/update.apk".equals(uri.getPath()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
        // Opening fails with FileNotFoundException while no verified download has been saved under
        // this cache name.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "journal-update.apk"),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * There is no table to query, so no cursor is returned.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
