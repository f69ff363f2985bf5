/*
 * Shared test support. start() launches the HTTPS server process that ORIGIN refers to, and
 * nextCode() gives each caller a different activation code by counting through a codes file. Both
 * keep their state in JVM system properties rather than static fields, so it is shared by every
 * Robolectric sandbox in the process.
 */
package cool.ldd.kankanya.nativeapp;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts the server stand-in (stubs/KankanStub.java) as a child process once per test JVM, on 443
 * and 8443, and stops it when the JVM ends. System properties mark it, since each Robolectric
 * sandbox loads this class again.
 */
final class StubServer {
    static final String ORIGIN = "https://media.example";

    private StubServer() {}

    static synchronized void start() throws Exception {
        if (System.getProperty("stub.started") != null) return;
        // Uses the java launcher of the running JVM, so the child process runs the given .java
        // source file under the same Java installation.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Both ports are passed as one comma-separated argument. The keystore directory comes from
        // the stub.tls property and defaults to target/stub-tls, and all output goes to
        // target/stub.log.
        Process process = new ProcessBuilder(java, "stubs/KankanStub.java", "443,8443",
                System.getProperty("stub.tls", "target/stub-tls") + "/server.p12")
                .redirectErrorStream(true).redirectOutput(new File("target/stub.log")).start();
        // The hook ends the child process when this JVM exits, so it does not keep holding the
        // ports.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 300 times. Each attempt waits at most 200 ms to connect plus 100 ms after a
        // failure, about 90 s at worst. Only port 8443 is probed.
        for (int attempt = 0; attempt < 300; attempt++) {
            // If the child process has exited, waiting longer cannot succeed. Its output is in
            // target/stub.log.
            if (!process.isAlive()) throw new IllegalStateException("server stand-in ended");
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", 8443), 200);
                // The marker is set only after a successful connection, so a failed start leaves
                // it unset and a later call launches the process again.
                System.setProperty("stub.started", "true");
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("server stand-in did not start");
    }

    /** An activation code from stubs/codes.txt that no earlier test of this JVM has used. */
    static synchronized String nextCode() throws Exception {
        // Blank lines and lines starting with # are skipped. The counter starts at 0 and is
        // advanced before the code is returned. Once the list runs out, codes.get throws
        // IndexOutOfBoundsException.
        List<String> codes = Files.readAllLines(new File("stubs/codes.txt").toPath()).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#")).collect(Collectors.toList());
        int next = Integer.getInteger("stub.nextCode", 0);
        System.setProperty("stub.nextCode", String.valueOf(next + 1));
        return codes.get(next);
    }
}
