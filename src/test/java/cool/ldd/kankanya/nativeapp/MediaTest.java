/*
 * Tests the media path under the player. NativeMediaSource fetches a file by HTTP ranges,
 * publishes it as a content Uri and serves reads through leases until it is closed.
 * RangeMediaReader must refuse a server whose ranges do not match, interruptRead must end a
 * blocked read, and the provider must refuse writes and unknown paths. ScopedHlsPlaylist must
 * accept only its two hosts and finite, unencrypted playlists. Ranges lets the tests act as a
 * media server with no network.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String MEDIA = "https://media.example/kankan/media/sample.mp4";

    /** A media server answering ranges of the given bytes, or breaking them as a faulty one would. */
    static class Ranges extends HttpURLConnection {
        /**
         * shift moves the offsets reported in Content-Range, and cut drops bytes from the end of
         * the body. With Range "bytes=100-199", shift 1 reports "bytes 101-200/…", and cut 1 sends
         * 99 bytes while Content-Length still says 100.
         */
        final byte[] file; final int shift; final int cut; long start, end;

        Ranges(URL url, byte[] file, int shift, int cut) { super(url); this.file = file; this.shift = shift; this.cut = cut; }

        @Override public void setRequestProperty(String key, String value) {
            if (key.equals("Range")) {
                String[] span = value.substring(6).split("-");
                start = Long.parseLong(span[0]);
                // The end is clamped to the last byte, so a range past the end of the file returns
                // its tail.
                end = Math.min(file.length - 1, Long.parseLong(span[1]));
            }
        }
        /**
         * Always 206, so only the headers and the body can make a response wrong.
         */
        @Override public int getResponseCode() { return 206; }
        @Override public String getHeaderField(String name) {
            if (name.equals("Content-Range")) return "bytes " + (start + shift) + "-" + (end + shift) + "/" + file.length;
            if (name.equals("Content-Length")) return String.valueOf(end - start + 1);
            return null;
        }
        @Override public InputStream getInputStream() {
            // end + 1 is the exclusive bound, and cut shortens the copy.
            return new ByteArrayInputStream(Arrays.copyOfRange(file, (int) start, (int) (end + 1 - cut)));
        }
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
    }

    @Test public void sourceReadsTheServersBytesAcrossABlockEdgeUntilClosed() throws Exception {
        StubServer.start();
        byte[] file = Files.readAllBytes(Path.of("stubs/media/sample.mp4"));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        NativeMediaSource source = new NativeMediaSource();
        source.prepare(activity, MEDIA);
        assertEquals(file.length, source.length());
        Uri uri = source.publish();
        assertEquals(NativeMediaSource.AUTHORITY, uri.getAuthority());
        NativeMediaSource.DescriptorLease lease = source.acquireLease();
        byte[] out = new byte[4096];
        // The 4096-byte read starts 1000 bytes before the 2 MiB offset, so 1000 bytes come from
        // one side of it and 3096 from the other.
        int edge = 2 * 1024 * 1024 - 1000;
        assertEquals(4096, lease.read(edge, 4096, out));
        assertArrayEquals(Arrays.copyOfRange(file, edge, edge + 4096), out);
        // Near the end a read returns only the 40 bytes left, and at the end it returns 0.
        assertEquals(40, lease.read(file.length - 40, 4096, out));
        assertEquals(0, lease.read(file.length, 10, out));
        // Closing unpublishes the source. After that, both the lease taken earlier and a lookup of
        // its Uri throw IOException.
        source.close();
        assertFalse(source.isPublished());
        try {
            lease.read(0, 10, out);
            fail("read after close");
        } catch (IOException expected) {}
        try {
            NativeMediaSource.lookup(uri);
            fail("closed source still published");
        } catch (IOException expected) {}
    }

    @Test public void readerRefusesAWrongRangeOrAShortBody() throws Exception {
        byte[] file = new byte[3 * 1024 * 1024];
        // A varying pattern, so bytes taken from the wrong offset fail the comparison.
        for (int index = 0; index < file.length; index++) file[index] = (byte) (index * 31 + 7);
        RangeMediaReader good = RangeMediaReader.open(MEDIA, url -> new Ranges(url, file, 0, 0));
        byte[] out = new byte[100];
        assertEquals(100, good.read(2 * 1024 * 1024 - 50, 100, out));
        assertArrayEquals(Arrays.copyOfRange(file, 2 * 1024 * 1024 - 50, 2 * 1024 * 1024 + 50), out);
        good.close();
        // {1, 0} reports a shifted Content-Range and {0, 1} sends one byte short; either must
        // raise IOException.
        for (int[] fault : new int[][] {{1, 0}, {0, 1}}) {
            try {
                RangeMediaReader.open(MEDIA, url -> new Ranges(url, file, fault[0], fault[1])).close();
                fail("faulty range accepted");
            } catch (IOException expected) {}
        }
        try {
            // A non-HTTP scheme is refused even though the factory would answer it.
            RangeMediaReader.open("ftp://media.example/a.mp4", url -> new Ranges(url, file, 0, 0));
            fail("non-http media accepted");
        } catch (IOException expected) {}
    }

    @Test public void interruptReadStopsAReadInFlight() throws Exception {
        byte[] file = new byte[3 * 1024 * 1024];
        java.util.concurrent.CountDownLatch hung = new java.util.concurrent.CountDownLatch(1);
        // Counts connections: the first gets normal ranges and every later one hangs.
        int[] opened = {0};
        NativeMediaSource source = new NativeMediaSource();
        // After the preflight, the server stops sending until the connection is dropped.
        source.prepare(MEDIA, url -> opened[0]++ == 0 ? new Ranges(url, file, 0, 0) : new Ranges(url, file, 0, 0) {
            final java.util.concurrent.CountDownLatch dropped = new java.util.concurrent.CountDownLatch(1);
            @Override public InputStream getInputStream() {
                return new InputStream() {
                    @Override public int read() throws IOException {
                        hung.countDown();
                        // The stream ends only when disconnect opens dropped or the reading thread
                        // is interrupted; either way the read fails with IOException.
                        try { dropped.await(); } catch (InterruptedException e) { throw new IOException(e); }
                        throw new IOException("connection dropped");
                    }
                };
            }
            @Override public void disconnect() { dropped.countDown(); }
        });
        source.publish();
        NativeMediaSource.DescriptorLease lease = source.acquireLease();
        java.util.concurrent.Future<?> read = java.util.concurrent.Executors.newSingleThreadExecutor()
                .submit(() -> lease.read(1000, 100, new byte[100]));
        hung.await();
        source.interruptRead();
        try {
            // The time limit keeps a missed interrupt from hanging the suite.
            read.get(10, java.util.concurrent.TimeUnit.SECONDS);
            fail("interrupted read returned");
        } catch (java.util.concurrent.ExecutionException expected) {
            // The executor wraps the failure of lease.read, so the cause is the IOException.
            assertTrue(expected.getCause() instanceof IOException);
        }
        source.close();
    }

    @Test public void providerRefusesWritesAndUnknownSources() throws Exception {
        ContentResolver resolver = Robolectric.buildActivity(Activity.class).get().getContentResolver();
        Uri unknown = Uri.parse("content://" + NativeMediaSource.AUTHORITY + "/unknown");
        // Read, write and read-write opens of an unpublished path all fail with
        // FileNotFoundException.
        for (String mode : new String[] {"r", "w", "rw"}) {
            try {
                resolver.openFileDescriptor(unknown, mode);
                fail("opened in " + mode);
            } catch (FileNotFoundException expected) {}
        }
        try {
            resolver.delete(unknown, null, null);
            fail("deleted");
        } catch (UnsupportedOperationException expected) {}
    }

    @Test public void scopedHlsAcceptsOnlyItsHostsAndAFiniteRestrictedPlaylist() throws Exception {
        String host = "https://" + ScopedHlsPlaylist.MANIFEST_HOST;
        // https on the manifest host with a .m3u8 path passes, even with a query.
        assertTrue(ScopedHlsPlaylist.matches(host + "/v/index.m3u8?t=1"));
        // Refused in order: plain http, an explicit port, a non-.m3u8 path, user info, a fragment,
        // and another host.
        for (String url : new String[] {"http://" + ScopedHlsPlaylist.MANIFEST_HOST + "/index.m3u8",
                host + ":8443/index.m3u8", host + "/index.mp4", "https://u@" + ScopedHlsPlaylist.MANIFEST_HOST + "/index.m3u8",
                host + "/index.m3u8#x", "https://media.example/kankan/media/index.m3u8"}) {
            assertFalse(url, ScopedHlsPlaylist.matches(url));
        }
        URI master = URI.create(host + "/v/index.m3u8");
        ScopedHlsPlaylist.Master parsed = ScopedHlsPlaylist.master(master,
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=1280x720\nhd/index.m3u8\n".getBytes(StandardCharsets.UTF_8));
        // The single variant URI is resolved against the master, so "hd/index.m3u8" under /v/
        // becomes /v/hd/index.m3u8.
        assertEquals(host + "/v/hd/index.m3u8", parsed.variant.toString());
        // Refused masters: two URI lines, a space before #EXTM3U, a variant on another host, and a
        // space inside the variant path.
        for (String bad : new String[] {"#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhd/index.m3u8\nother.m3u8\n",
                " #EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhd/index.m3u8\n",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhttps://media.example/hd/index.m3u8\n",
                "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\nhd/in dex.m3u8\n"}) {
            try {
                ScopedHlsPlaylist.master(master, bad.getBytes(StandardCharsets.UTF_8));
                fail("master accepted: " + bad);
            } catch (IOException expected) {}
        }
        String segment = "https://" + ScopedHlsPlaylist.MEDIA_HOST + "/s/0.ts";
        // An absolute segment on MEDIA_HOST in a playlist that ends with EXT-X-ENDLIST is accepted
        // and kept in the output.
        String media = new String(ScopedHlsPlaylist.media(parsed.variant,
                ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:9.5,\n" + segment + "\n#EXT-X-ENDLIST\n")
                        .getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertTrue(media, media.contains(segment));
        // Refused media playlists: no EXT-X-ENDLIST, a segment on the manifest host, an EXT-X-KEY
        // tag, two EXTINF tags for one segment, and a space in a segment path.
        for (String bad : new String[] {"#EXTM3U\n#EXTINF:9.5,\n" + segment + "\n",
                "#EXTM3U\n#EXTINF:9.5,\n" + host + "/s/0.ts\n#EXT-X-ENDLIST\n",
                "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128\n#EXTINF:9.5,\n" + segment + "\n#EXT-X-ENDLIST\n",
                "#EXTM3U\n#EXTINF:9.5,\n#EXTINF:9.5,\n" + segment + "\n#EXT-X-ENDLIST\n",
                "#EXTM3U\n#EXTINF:9.5,\ns/0 1.ts\n#EXT-X-ENDLIST\n"}) {
            try {
                ScopedHlsPlaylist.media(parsed.variant, bad.getBytes(StandardCharsets.UTF_8));
                fail("media accepted: " + bad);
            } catch (IOException expected) {}
        }
    }
}
