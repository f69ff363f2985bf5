/*
 * Caches poster bytes on disk under the SHA-256 hex of their URL. A read refreshes the file's
 * modified time, and a write goes to a temporary file that is then renamed. After each successful
 * write, trim deletes the files with the oldest modified time until the total fits the limit, so
 * reads keep recently used posters. All three operations synchronize on the instance.
 */
package cool.ldd.kankanya.nativeapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

final class PosterCache {
    private final File dir; private final long limitBytes;
    PosterCache(File dir, long limitBytes) { this.dir = dir; this.limitBytes = limitBytes; dir.mkdirs(); }
    static String key(String url) { try { byte[] d = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8")); StringBuilder b = new StringBuilder(); for (byte x : d) b.append(String.format("%02x", x)); return b.toString(); } catch (Exception e) { throw new IllegalStateException(e); } }
    /**
     * On a read error the file is deleted, so later reads miss instead of failing again.
     */
    synchronized byte[] read(String url) { File f = new File(dir, key(url)); if (!f.isFile()) return null; try (InputStream in = new FileInputStream(f)) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[16384]; for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n); f.setLastModified(System.currentTimeMillis()); return out.toByteArray(); } catch (IOException e) { f.delete(); return null; } }
    synchronized void write(String url, byte[] data) { File f = new File(dir, key(url)), temp = new File(dir, f.getName() + ".tmp"); try (OutputStream out = new FileOutputStream(temp)) { out.write(data); } catch (IOException e) { temp.delete(); return; } if (!temp.renameTo(f)) { temp.delete(); return; } trim(); }
    /**
     * listFiles returns null when the directory can't be listed, and then nothing is trimmed.
     */
    synchronized void trim() { File[] files = dir.listFiles(); if (files == null) return; Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified())); long total = 0; for (File f : files) total += f.length(); for (File f : files) { if (total <= limitBytes) break; long n = f.length(); if (f.delete()) total -= n; } }
}
