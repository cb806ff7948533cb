/*
 * Starts the Python release server from the stubs folder for the given APK, version name and
 * version code, and reads its first output line to learn the port it listens on. It then points
 * this JVM's HTTPS proxy at that port, so HTTPS calls to other hosts reach the server while
 * loopback hosts stay direct. Every later output line is collected for tests to read through
 * requests(). close clears the proxy host and port and destroys the process.
 */
package app.alteria.android;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the release channel stand-in (stubs/release) and points this JVM's HTTPS at it as its
 * proxy, leaving 127.0.0.1 and localhost direct; close undoes both.
 */
final class Release implements AutoCloseable {
    final Process process;
    final List<String> requests = new ArrayList<>();

    Release(File apk, String version, int versionCode, String... extra) throws Exception {
        List<String> command = new ArrayList<>(List.of("python3", Connector.STUBS + "/release/release.py",
                "--apk", apk.getPath(), "--version", version, "--version-code", Integer.toString(versionCode)));
        command.addAll(List.of(extra));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String ready = lines.readLine();
        Thread reader = new Thread(() -> lines.lines().forEach(line -> { synchronized (requests) { requests.add(line); } }));
        reader.setDaemon(true);
        reader.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The port is the text after the last colon of the first line, so a line ending in ":8443"
        // gives "8443".
        System.setProperty("https.proxyPort", ready.substring(ready.lastIndexOf(':') + 1));
        System.setProperty("http.nonProxyHosts", "127.0.0.1|localhost");
    }

    List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    @Override public void close() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        process.destroy();
    }
}
