/*
 * Tests the disk cache of poster bytes: a missing entry reads as null, entries are stored under
 * fixed-length names derived from the URL, and writing beyond the byte limit deletes the least
 * recently used files first. File modification times are set by hand so the eviction order does
 * not depend on how quickly the writes run.
 */
package cool.ldd.kankanya.nativeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PosterCacheTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test public void writesReadsAndTrimsLeastRecentlyUsedFirst() throws Exception {
        File dir = folder.newFolder("posters");
        // A limit of 250 bytes: two 100-byte entries fit, and a third brings the total to 300 and
        // forces one out.
        PosterCache cache = new PosterCache(dir, 250);
        assertNull(cache.read("https://media.example/a.png"));
        cache.write("https://media.example/a.png", new byte[100]);
        cache.write("https://media.example/b.png", new byte[100]);
        // Explicit times give a distinct order even when both writes fall within the same clock
        // tick.
        new File(dir, PosterCache.key("https://media.example/a.png")).setLastModified(1_000);
        new File(dir, PosterCache.key("https://media.example/b.png")).setLastModified(2_000);
        // Reading a touches it, so b is now the oldest and goes first.
        assertArrayEquals(new byte[100], cache.read("https://media.example/a.png"));
        // At this point a has just been read and b still has time 2000, so b is the one removed.
        cache.write("https://media.example/c.png", new byte[100]);
        assertNull(cache.read("https://media.example/b.png"));
        assertEquals(100, cache.read("https://media.example/c.png").length);
        assertEquals(100, cache.read("https://media.example/a.png").length);
        String[] names = dir.list();
        assertEquals(2, names.length);
        // Only the two entries remain, with no temporary file left behind by a write.
        for (String name : names) assertFalse(name, name.endsWith(".tmp"));
    }

    @Test public void unreadableEntryIsDroppedAsAMiss() throws Exception {
        File dir = folder.newFolder("posters");
        PosterCache cache = new PosterCache(dir, 1000);
        File entry = new File(dir, PosterCache.key("https://media.example/a.png"));
        // A directory sits where the entry file belongs, so the read cannot get bytes; the test
        // expects a miss instead of an exception.
        assertTrue(entry.mkdir());
        Files.createFile(new File(entry, "x").toPath());
        assertNull(cache.read("https://media.example/a.png"));
        // Keys are 64 characters long, even for a one-letter input.
        assertEquals(64, PosterCache.key("x").length());
    }
}
