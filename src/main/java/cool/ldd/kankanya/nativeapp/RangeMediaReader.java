/*
 * Reads an HTTP or HTTPS media resource by byte ranges and serves random-access reads from a small
 * cache of fixed-size blocks. open checks the URL and fetches one byte, which proves the server
 * answers with 206 and records the total length from Content-Range. read splits each request into
 * block-aligned pieces and calls fetch for blocks not cached; fetch sends Range GETs with up to
 * three attempts, validates every header strictly, and resumes a partial body from where the last
 * attempt stopped. interruptRead and close share the cancellation epoch and the active Transfer
 * with these paths, so work in progress fails with an IOException.
 */
package cool.ldd.kankanya.nativeapp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RangeMediaReader implements AutoCloseable {
  private static final long DEADLINE_MS = 30_000;
  private static final long CACHE_IDLE_NS = TimeUnit.SECONDS.toNanos(60);
  /**
   * 2 << 20 is 2,097,152 bytes; cached blocks start at multiples of this.
   */
  private static final int BLOCK = 2 << 20;
  private static final int ATTEMPTS = 3;
  /**
   * A total other than digits, such as "*", does not match, so such responses are rejected.
   */
  private static final Pattern CONTENT_RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)");
  /**
   * Daemon threads run connection disconnects and factory closes away from the calling thread.
   */
  private static final ExecutorService CLEANUP = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "media-range-close");
    t.setDaemon(true);
    return t;
  });
  /**
   * One daemon thread fires the per-fetch deadlines.
   */
  private static final ScheduledThreadPoolExecutor CLOCK =
      new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "media-range-deadline");
        t.setDaemon(true);
        return t;
      });
  static {
    // Cancelled deadline tasks leave the queue at once instead of waiting there for 30 seconds.
    CLOCK.setRemoveOnCancelPolicy(true);
  }
  private final URL url;
  private final SourceClient.ConnectionFactory factory;
  private final AtomicBoolean closed = new AtomicBoolean();
  private final AtomicReference<Transfer> active = new AtomicReference<>();
  /**
   * readLock serializes read calls, cacheLock guards the cache, and operationLock orders epoch
   * checks against aborts and against publishing results.
   */
  private final Object readLock = new Object();
  private final Object cacheLock = new Object();
  private final Object operationLock = new Object();
  /**
   * interruptRead and close increment this; an operation keeps the value it started with and fails
   * once the value changes.
   */
  private final AtomicLong cancellationEpoch = new AtomicLong();
  // Access-ordered, holds at most two blocks.
  private final LinkedHashMap<Long, Cached> cache =
      new LinkedHashMap<>(2, 0.75f, true);
  /**
   * Written only by the preflight fetch; read clips every request to it.
   */
  private long length;
  private long requests, retryAttempts, retrySuccesses;
  private final Object statsLock = new Object();

  private RangeMediaReader(URL url, SourceClient.ConnectionFactory factory) {
    this.url = url;
    this.factory = factory;
  }

  static RangeMediaReader open(
      String media,
      SourceClient.ConnectionFactory factory
  ) throws IOException {
    if (factory == null) throw new IOException("Media transport unavailable");
    RangeMediaReader reader = null;
    try {
      URI uri = new URI(media);
      String scheme = uri.getScheme();
      // Only http or https with a host and without user info or a fragment is accepted; the bare
      // exception is replaced by the generic message below.
      if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))
          || uri.getRawUserInfo() != null
          || uri.getRawFragment() != null || uri.getHost() == null) {
        throw new IOException();
      }
      reader = new RangeMediaReader(new URL(media), factory);
      // Preflight: one byte at offset 0 with expectedLength -1, so fetch records the server's
      // total into length.
      reader.fetch(0, new byte[1], -1,
          reader.cancellationEpoch.get());
      return reader;
    } catch (Exception ignored) {
      if (reader != null) {
        reader.close();
      } else {
        CLEANUP.execute(() -> {
          try {
            factory.close();
          } catch (RuntimeException ignoredClose) {
          }
        });
      }
      throw new IOException("Media range preflight failed");
    }
  }

  long length() {
    return length;
  }

  public Stats snapshotStats() {
    synchronized (statsLock) {
      return new Stats(requests, retryAttempts, retrySuccesses);
    }
  }

  /**
   * Copies into out from index 0 and returns the count, which is short only at the end of the
   * resource and 0 for a zero length or an offset at or past the end.
   */
  int read(long offset, int length, byte[] out) throws IOException {
    if (offset < 0 || length < 0 || out == null || length > out.length) {
      throw new IOException("Invalid media read bounds");
    }
    synchronized (readLock) {
      long operation = cancellationEpoch.get();
      requireOperation(operation);
      if (length == 0 || offset >= this.length) return 0;
      // Example: length 5,000,000, offset 4,999,000, request 4,096 gives target 1,000.
      int target = (int) Math.min(length, this.length - offset);
      int copied = 0;
      while (copied < target) {
        requireOperation(operation);
        long position = offset + copied;
        // Example: position 3,000,000 lies in block 2,097,152 at index 902,848.
        long block = position - (position % BLOCK);
        Cached cached;
        synchronized (cacheLock) {
          long now = System.nanoTime();
          // Entries idle for 60 seconds are dropped before the lookup.
          for (Iterator<Cached> entries = cache.values().iterator(); entries.hasNext();) {
            if (now - entries.next().accessed >= CACHE_IDLE_NS) entries.remove();
          }
          cached = cache.get(block);
          if (cached != null) {
            cached.accessed = now;
          } else {
            // Access order makes the first key the least recently used; removing it before the
            // fetch keeps at most two entries after the put.
            if (cache.size() >= 2) {
              Iterator<Long> oldest = cache.keySet().iterator();
              oldest.next();
              oldest.remove();
            }
          }
        }
        if (cached == null) {
          // The last block can be shorter: for length 5,000,000 the block at 4,194,304 holds
          // 805,696 bytes.
          byte[] bytes = new byte[(int) Math.min(BLOCK, this.length - block)];
          fetch(block, bytes, this.length, operation);
          cached = new Cached(bytes);
          // An interrupted or closed operation must not cache its block, since close may already
          // have cleared the cache.
          synchronized (operationLock) {
            requireOperation(operation);
            synchronized (cacheLock) {
              cache.put(block, cached);
            }
          }
        }
        int at = (int) (position - block);
        // A block may cover the whole rest of the request or only its tail, in which case the loop
        // moves on to the next block.
        int count = Math.min(target - copied, cached.bytes.length - at);
        System.arraycopy(cached.bytes, at, out, copied, count);
        copied += count;
      }
      // An interrupt during the last copy still fails the read.
      requireOperation(operation);
      return copied;
    }
  }

  private void requireOpen() throws IOException {
    if (closed.get()) throw new IOException("Media reader closed");
  }

  private void requireOperation(long expected) throws IOException {
    requireOpen();
    if (cancellationEpoch.get() != expected) {
      throw new IOException("Media read interrupted");
    }
  }

  /**
   * Unlike close, this leaves the reader usable; later reads capture the new epoch.
   */
  public void interruptRead() {
    synchronized (operationLock) {
      cancellationEpoch.incrementAndGet();
      Transfer transfer = active.get();
      if (transfer != null) transfer.abort();
    }
  }

  /**
   * Runs on CLEANUP, so callers holding operationLock do not wait for the disconnect.
   */
  private static void disconnect(HttpURLConnection connection) {
    if (connection == null) return;
    CLEANUP.execute(() -> {
      try {
        connection.disconnect();
      } catch (RuntimeException ignored) {
      }
    });
  }

  /**
   * Fills out with bytes offset through offset + out.length - 1; expectedLength -1 means the total
   * is unknown, and any other value must equal the reported total.
   */
  private void fetch(
      long offset,
      byte[] out,
      long expectedLength,
      long operation
  ) throws IOException {
    Transfer transfer = new Transfer();
    synchronized (operationLock) {
      requireOperation(operation);
      active.set(transfer);
    }
    // One 30-second deadline covers all attempts together.
    ScheduledFuture<?> deadline = CLOCK.schedule(
        transfer::abort, DEADLINE_MS, TimeUnit.MILLISECONDS);
    // Once a response has been validated, retries must report the same total.
    long expectedTotal = expectedLength;
    // copied survives failed attempts, so a block that broke after 1,000,000 bytes is retried from
    // offset + 1,000,000.
    int copied = 0;
    try {
      for (int attempt = 0; attempt < ATTEMPTS; attempt += 1) {
        HttpURLConnection connection = null;
        try {
          requireOperation(operation);
          transfer.check();
          synchronized (operationLock) {
            requireOperation(operation);
            transfer.check();
            synchronized (statsLock) {
              requests += 1;
              if (attempt > 0) retryAttempts += 1;
            }
          }
          connection = factory.open(url);
          transfer.connection.set(connection);
          requireOperation(operation);
          transfer.check();
          // The remaining time is clamped to 1..10,000 ms: 25 s left gives 10,000, 400 ms left
          // gives 400.
          int timeout = (int) Math.max(1, Math.min(
              10_000, TimeUnit.NANOSECONDS.toMillis(transfer.expires - System.nanoTime())));
          connection.setConnectTimeout(timeout);
          connection.setReadTimeout(timeout);
          // A 3xx answer is therefore not followed and fails the 206 check.
          connection.setInstanceFollowRedirects(false);
          connection.setUseCaches(false);
          connection.setRequestMethod("GET");
          connection.setRequestProperty("Range", "bytes=" + (offset + copied)
              + "-" + (offset + out.length - 1));
          // Identity encoding keeps body bytes equal to range bytes, which the length checks rely
          // on.
          connection.setRequestProperty("Accept-Encoding", "identity");
          int code = connection.getResponseCode();
          requireOperation(operation);
          transfer.check();
          if (code != HttpURLConnection.HTTP_PARTIAL) {
            throw new InvalidRange();
          }
          String encoding = connection.getHeaderField("Content-Encoding");
          if (encoding != null && !"identity".equalsIgnoreCase(encoding.trim())) {
            throw new InvalidRange();
          }
          String contentRange = connection.getHeaderField("Content-Range");
          Matcher range = CONTENT_RANGE
              .matcher(contentRange == null ? "" : contentRange);
          if (!range.matches()) {
            throw new InvalidRange();
          }
          long rangeOffset;
          long lastOffset;
          long total;
          try {
            rangeOffset = Long.parseLong(range.group(1));
            lastOffset = Long.parseLong(range.group(2));
            total = Long.parseLong(range.group(3));
          } catch (NumberFormatException ignored) {
            throw new InvalidRange();
          }
          // The server must return exactly the requested remainder with a total beyond it, and
          // retries must keep the same total.
          if (rangeOffset != offset + copied || lastOffset != offset + out.length - 1
              || total <= lastOffset || rangeOffset > lastOffset
              || (expectedTotal != -1 && expectedTotal != total)) {
            throw new InvalidRange();
          }
          expectedTotal = total;
          String contentLength = connection.getHeaderField("Content-Length");
          if (contentLength != null) {
            try {
              // A Content-Length, when present, must equal the bytes still missing.
              if (Long.parseLong(contentLength) != out.length - copied) {
                throw new InvalidRange();
              }
            } catch (NumberFormatException ignored) {
              throw new InvalidRange();
            }
          }
          InputStream input = connection.getInputStream();
          while (copied < out.length) {
            requireOperation(operation);
            transfer.check();
            int count = input.read(out, copied, out.length - copied);
            if (count <= 0) throw new IOException("Incomplete media range");
            if (count > out.length - copied) {
              throw new InvalidRange();
            }
            copied += count;
          }
          requireOperation(operation);
          transfer.check();
          // Any byte past the requested range counts as an invalid response.
          if (input.read() != -1) {
            throw new InvalidRange();
          }
          requireOperation(operation);
          transfer.check();
          synchronized (operationLock) {
            requireOperation(operation);
            transfer.check();
            if (expectedLength == -1) length = total;
            if (attempt > 0) {
              synchronized (statsLock) {
                retrySuccesses += 1;
              }
            }
          }
          return;
        } catch (InvalidRange invalid) {
          throw invalid;
        } catch (IOException ignored) {
          requireOperation(operation);
          transfer.check();
          if (copied == out.length || attempt == ATTEMPTS - 1) {
            throw new IOException("Media range transfer failed");
          }
        } catch (RuntimeException ignored) {
          throw new IOException("Media range transfer failed");
        } finally {
          // compareAndSet leaves the slot alone if abort has already taken the connection.
          if (connection != null) transfer.connection.compareAndSet(connection, null);
          disconnect(connection);
        }
      }
      throw new IOException("Media range transfer failed");
    } finally {
      // Marking ended makes a late deadline harmless, and active is cleared only if it still holds
      // this transfer.
      transfer.ended.set(true);
      deadline.cancel(false);
      active.compareAndSet(transfer, null);
    }
  }

  @Override
  public void close() {
    // Repeated calls return early; holding operationLock keeps any fetch from publishing a
    // transfer or cache entry between setting the flag and clearing the cache.
    synchronized (operationLock) {
      if (!closed.compareAndSet(false, true)) return;
      cancellationEpoch.incrementAndGet();
      Transfer transfer = active.get();
      if (transfer != null) transfer.abort();
      synchronized (cacheLock) {
        cache.clear();
      }
    }
    CLEANUP.execute(() -> {
      try {
        factory.close();
      } catch (RuntimeException ignored) {
      }
    });
  }

  /**
   * Immutable snapshot of the counters, taken under statsLock.
   */
  public static final class Stats {
    public final long requests, retryAttempts, retrySuccesses;

    private Stats(long requests, long attempts, long successes) {
      this.requests = requests;
      this.retryAttempts = attempts;
      this.retrySuccesses = successes;
    }
  }

  /**
   * Cancellation state of one fetch call, shared by its attempts; expires is fixed when the fetch
   * starts.
   */
  private static final class Transfer {
    final AtomicBoolean ended = new AtomicBoolean();
    final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
    final long expires = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(DEADLINE_MS);

    /**
     * Taking the connection with getAndSet means only one of abort and the fetch's finally clears
     * it.
     */
    void abort() {
      ended.set(true);
      disconnect(connection.getAndSet(null));
    }

    void check() throws IOException {
      if (ended.get() || System.nanoTime() >= expires) {
        throw new IOException("Media range cancelled or timed out");
      }
    }
  }

  /**
   * read updates accessed under cacheLock on every hit.
   */
  private static final class Cached {
    final byte[] bytes;
    long accessed = System.nanoTime();

    Cached(byte[] bytes) {
      this.bytes = bytes;
    }
  }

  /**
   * Separates protocol violations, which are never retried, from other I/O failures.
   */
  private static final class InvalidRange extends IOException {
    InvalidRange() {
      super("Invalid media range response");
    }
  }
}
