/*
 * Opens a remote media URL through a RangeMediaReader, publishes it under a random content URI
 * held in a static registry, and serves byte reads through leases. The calls must come in order:
 * prepare succeeds first, then publish, then acquireLease, and lookup maps a published URI back to
 * its source. Every lease read holds the reads lock, so only one read runs at a time, and
 * activeRead records it so interruptRead, releasing its lease or closing the source can cancel it.
 * Cancelling the read also makes the wrapped connection factory refuse new connections. close
 * removes the registry entry and closes the reader, or closes the factory of a preparation that
 * has not finished.
 */
package cool.ldd.kankanya.nativeapp;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class NativeMediaSource implements AutoCloseable {
    static final String AUTHORITY = "cool.ldd.kankanya.nativeapp.media";

    /**
     * Maps each published URI string to its source. publish adds the entry, and close removes it
     * only while it still maps to this instance.
     */
    private static final ConcurrentHashMap<String, NativeMediaSource> SOURCES = new ConcurrentHashMap<>();
    /**
     * Serialises reads across all leases. It is always taken before this instance's monitor, never
     * while holding it.
     */
    private final Object reads = new Object();

    private RangeMediaReader reader;
    /**
     * Factory of a preparation still in progress, kept so close can release it before any reader
     * exists.
     */
    private SourceClient.ConnectionFactory opening;
    private boolean preparing;
    private long length;
    private String key;
    private boolean closed;
    private int leases;
    private ReadInvocation activeRead;

    /**
     * Checking here avoids building a transport for a source that is closed or already preparing.
     * The overload below repeats the check under the same monitor.
     */
    void prepare(Context context, String sourceUrl) throws IOException {
        synchronized (this) {
            if (closed || preparing) throw unavailable();
        }
        prepare(sourceUrl, new NoCookieTransport(context.getApplicationContext()));
    }

    /**
     * preparing is set here and never cleared, so each instance accepts at most one prepare call,
     * even when that call fails.
     */
    void prepare(String sourceUrl, SourceClient.ConnectionFactory factory) throws IOException {
        boolean rejected;
        synchronized (this) {
            rejected = closed || preparing;
            if (!rejected) {
                preparing = true;
                opening = factory;
            }
        }
        // A rejected call still owns the factory it was given, so it closes that factory before
        // throwing.
        if (rejected) {
            factory.close();
            throw unavailable();
        }

        RangeMediaReader candidate = null;
        boolean accepted = false;
        try {
            // Connections are refused once the source is closed or the active read is cancelled.
            candidate = RangeMediaReader.open(sourceUrl, new SourceClient.ConnectionFactory() {
                @Override
                public HttpURLConnection open(URL url) throws IOException {
                    synchronized (NativeMediaSource.this) {
                        requireExchange();
                    }
                    // factory.open may block, and close or cancellation can happen meanwhile.
                    // State is therefore checked again afterwards, and a connection that arrives
                    // too late is disconnected instead of returned.
                    HttpURLConnection connection = factory.open(url);
                    boolean alive;
                    synchronized (NativeMediaSource.this) {
                        alive = !closed && !readCancelled();
                    }
                    if (!alive) {
                        connection.disconnect();
                        throw unavailable();
                    }
                    return connection;
                }

                @Override
                public void close() { factory.close(); }
            });
            long value = candidate.length();
            // A length of zero or less rejects the source before anything is stored.
            if (value <= 0) throw unavailable();
            synchronized (this) {
                // If close ran during opening, accepted stays false and the finally block closes
                // the candidate.
                if (closed) throw unavailable();
                reader = candidate;
                length = value;
                opening = null;
                accepted = true;
            }
        } finally {
            // On any failure the candidate reader and the factory are closed here. opening is
            // cleared only if it still holds this factory.
            if (!accepted) {
                if (candidate != null) candidate.close();
                synchronized (this) { if (opening == factory) opening = null; }
                factory.close();
            }
            synchronized (this) { if (accepted && opening == factory) opening = null; }
        }
    }

    synchronized Uri publish() throws IOException {
        if (closed || reader == null) throw unavailable();
        if (key == null) {
            // The key is created once, so repeated publish calls return the same URI.
            key = "content://" + AUTHORITY + "/" + UUID.randomUUID();
            SOURCES.put(key, this);
        }
        return Uri.parse(key);
    }

    static NativeMediaSource lookup(Uri uri) throws IOException {
        NativeMediaSource source = uri == null ? null : SOURCES.get(uri.toString());
        if (source == null) throw unavailable();
        return source;
    }

    synchronized DescriptorLease acquireLease() throws IOException {
        if (closed || reader == null || key == null) throw unavailable();
        leases++;
        return new DescriptorLease();
    }
    synchronized long length() { return length; }
    synchronized boolean isPublished() { return !closed && key != null && reader != null; }

    RangeMediaReader.Stats snapshotStats() {
        RangeMediaReader snapshot;
        synchronized (this) { snapshot = reader; }
        return snapshot == null ? null : snapshot.snapshotStats();
    }

    /**
     * Flags the current invocation as cancelled so its next check throws, and asks the reader to
     * break off a blocking read.
     */
    synchronized void interruptRead() { if (activeRead != null) activeRead.cancelled = true; if (reader != null) reader.interruptRead(); }

    @Override public void close() {
        RangeMediaReader toClose = null; SourceClient.ConnectionFactory factoryToClose = null;
        synchronized (this) {
            // Closing twice does nothing. Only the fields change under the monitor; the reader or
            // factory is closed after leaving it.
            if (closed) return;
            closed = true;
            if (key != null) SOURCES.remove(key, this);
            toClose = reader;
            reader = null;
            factoryToClose = opening;
            opening = null;
        }
        if (toClose != null) toClose.close();
        else if (factoryToClose != null) factoryToClose.close();
    }

    private void requireExchange() throws IOException { if (closed || readCancelled()) throw unavailable(); }
    /**
     * A read counts as cancelled when it has been flagged or when its lease has been released.
     * Either case also blocks new connections.
     */
    private boolean readCancelled() { return activeRead != null && (activeRead.cancelled || activeRead.lease.released); }
    private final class ReadInvocation {
        boolean cancelled;
        final DescriptorLease lease;
        ReadInvocation(DescriptorLease value) { lease = value; }
    }

    final class DescriptorLease implements AutoCloseable {
        private boolean released;
        /**
         * Copies up to count bytes starting at offset into output, clamped to the remaining
         * length. It calls the reader repeatedly until the clamped amount is filled. An offset at
         * or past the end, or a count of zero, returns 0. Liveness and cancellation are checked
         * before every reader call and once more before returning.
         */
        int read(long offset, int count, byte[] output) throws IOException {
            synchronized (reads) {
                RangeMediaReader current; long currentLength; ReadInvocation invocation;
                synchronized (NativeMediaSource.this) {
                    requireLive();
                    current = reader; currentLength = length;
                    invocation = new ReadInvocation(this); activeRead = invocation;
                }
                try {
                    if (offset < 0 || count < 0 || output == null || count > output.length) throw unavailable();
                    if (offset >= currentLength || count == 0) {
                        synchronized (NativeMediaSource.this) { requireInvocation(invocation); }
                        return 0;
                    }
                    // Example: with length 1000, offset 900 and count 256, end is 100, so at most
                    // 100 bytes are read.
                    int end = (int) Math.min(count, currentLength - offset); int copied = 0;
                    while (copied < end) {
                        synchronized (NativeMediaSource.this) { requireInvocation(invocation); }
                        // The first reader call writes straight into output. Later partial reads
                        // use a fresh buffer that is then copied in at position copied.
                        byte[] target = copied == 0 ? output : new byte[end - copied];
                        int read = current.read(offset + copied, end - copied, target);
                        // A zero, negative or oversized reader result throws instead of looping
                        // forever.
                        if (read <= 0 || read > end - copied) throw unavailable();
                        if (copied != 0) System.arraycopy(target, 0, output, copied, read);
                        copied += read;
                    }
                    synchronized (NativeMediaSource.this) { requireInvocation(invocation); }
                    return copied;
                } finally {
                    // Clears activeRead only if it still refers to this invocation.
                    synchronized (NativeMediaSource.this) { if (activeRead == invocation) activeRead = null; }
                }
            }
        }
        private void requireInvocation(ReadInvocation invocation) throws IOException { requireLive(); if (invocation.cancelled) throw unavailable(); }
        private void requireLive() throws IOException { if (released || closed || reader == null) throw unavailable(); }
        @Override public void close() {
            synchronized (NativeMediaSource.this) {
                if (released) return;
                // Releasing a lease cancels its own in-flight read, so a blocked read ends
                // promptly.
                released = true; leases--;
                if (activeRead != null && activeRead.lease == this) {
                    activeRead.cancelled = true;
                    if (reader != null) reader.interruptRead();
                }
            }
        }
    }
    private static IOException unavailable() { return new IOException("Media source unavailable"); }
}
