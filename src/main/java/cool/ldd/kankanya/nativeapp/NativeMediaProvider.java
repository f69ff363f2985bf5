/*
 * Serves a NativeMediaSource, looked up from the request URI, as a read-only file descriptor
 * through a content provider. openAssetFile resolves the source, takes a DescriptorLease, and on
 * Android 8+ wraps it in a StorageManager proxy descriptor whose reads go to the lease on a shared
 * background thread. Once the proxy is open it owns the lease and closes it in onRelease; if
 * opening fails, the lease is closed at once. Every write method throws, and query returns null.
 */
package cool.ldd.kankanya.nativeapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class NativeMediaProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Only mode "r" on API 26 or later; anything else is reported as a missing file.
        if (!"r".equals(mode) || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) throw missing();
        NativeMediaSource source;
        NativeMediaSource.DescriptorLease lease;
        try {
            source = NativeMediaSource.lookup(uri);
            lease = source.acquireLease();
        } catch (IOException error) {
            // A failed lookup or lease is reported as FileNotFoundException, which is what callers
            // of a provider open expect.
            throw missing();
        }
        ParcelFileDescriptor descriptor = null;
        try {
            descriptor = Api26.open(getContext(), source, lease);
            Log.i("KanbaMedia", "mediaTransport=proxy-fd opened length=" + source.length());
            // The descriptor spans the whole source, from offset 0 to its length.
            return new AssetFileDescriptor(descriptor, 0, source.length());
        } catch (IOException | RuntimeException error) {
            // The proxy never took ownership, so the lease and any half-opened descriptor are
            // closed here.
            lease.close();
            if (descriptor != null) {
                try { descriptor.close(); } catch (IOException ignored) { }
            }
            throw missing();
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Same checks and ownership rules as openAssetFile; the wrapper is dropped and only the
        // descriptor is returned.
        return openAssetFile(uri, mode).getParcelFileDescriptor();
    }

    @Override public String getType(Uri uri) { return "application/octet-stream"; }
    @Override public Cursor query(
            Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read only"); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException("Read only"); }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException("Read only");
    }

    private static FileNotFoundException missing() {
        return new FileNotFoundException("Media source unavailable");
    }

    // Serves reads through a proxy file descriptor; callbacks run on a dedicated thread.
    private static final class Api26 {
        /**
         * Being nested, this thread starts only when Api26 is first used, which openAssetFile does
         * only on Android 8+; it is shared by all descriptors.
         */
        private static final Handler CALLBACKS = createHandler();
        private static Handler createHandler() {
            HandlerThread thread = new HandlerThread("KanbaMedia-range");
            thread.start();
            return new Handler(thread.getLooper());
        }
        static ParcelFileDescriptor open(
                Context context, NativeMediaSource source, NativeMediaSource.DescriptorLease lease) throws IOException {
            StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storage == null) throw new IOException("Media bridge unavailable");
            // The length is read once here, so onGetSize reports the same size for the
            // descriptor's whole life.
            long length = source.length();
            return storage.openProxyFileDescriptor(
                    ParcelFileDescriptor.MODE_READ_ONLY,
                    new ProxyFileDescriptorCallback() {
                        @Override public long onGetSize() { return length; }
                        // Any lease failure becomes EIO, which the reading process sees as an I/O
                        // error.
                        @Override public int onRead(long offset, int size, byte[] out) throws ErrnoException {
                            try {
                                return lease.read(offset, size, out);
                            } catch (IOException | RuntimeException error) {
                                throw new ErrnoException("media read", OsConstants.EIO);
                            }
                        }
                        // Called after the descriptor is closed; this is where the lease acquired
                        // in openAssetFile is released.
                        @Override public void onRelease() { lease.close(); }
                    }, CALLBACKS);
        }
    }
}
