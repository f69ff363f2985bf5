/*
 * Serves a single cached update APK under one fixed content URI so a package installer can read
 * it. uri builds that URI from the package name, and apk locates the file in the cache directory.
 * openFile and query accept only that exact URI and answer with the file's data or metadata. Every
 * write operation throws.
 */
package cool.ldd.kankanya.nativeapp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Exposes the cached update APK to the package installer through a read-only content URI. */
public final class AppUpdateProvider extends ContentProvider {
    static final String MIME = "application/vnd.android.package-archive";

    static File apk(Context context) {
        return new File(context.getCacheDir(), "kanba-update.apk");
    }

    static Uri uri(Context context) {
        // The authority is the package name plus ".update", and the path is the fixed file name.
        // openFile and query compare incoming URIs against this value.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".update").appendPath("kanba-update.apk").build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", or any other URI, is reported as not found.
        if (!"r".equals(mode) || !uri.equals(uri(getContext()))) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(apk(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] requested, String selection, String[] args, String sort) {
        // Returns no cursor for a foreign URI or when the APK is not currently in the cache.
        if (!uri.equals(uri(getContext())) || !apk(getContext()).isFile()) return null;
        // With no projection, both display name and size are returned. Requested columns that are
        // not recognised get null in the single row.
        String[] columns = requested == null ? new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE } : requested;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add("kanba-update.apk");
            else if (OpenableColumns.SIZE.equals(column)) row.add(apk(getContext()).length());
            else row.add(null);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only, so insert, delete and update all reject calls.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
