/*
 * Starts the Python connector script found under the pocket.stubs system property as a child
 * process. It gives the script a fresh temporary root holding demo/src/hello.txt and a store file,
 * and points TMUX_TMPDIR into that root. The constructor reads the first two output lines for the
 * pairing code and the listening address, which give port and url(), then drains the rest. call()
 * sends raw HTTP requests with an optional bearer token; pairDirectly, session and projectId build
 * on it. pairedProfile records the connector as a ServerProfiles profile, and close() destroys the
 * process.
 */
package app.alteria.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runs the connector stand-in (stubs/connector) over HTTPS on 127.0.0.1 for one test class. */
final class Connector implements AutoCloseable {
    /**
     * Null when the property isn't set, which makes every script path below start with "null".
     */
    static final String STUBS = System.getProperty("pocket.stubs");
    final Process process;
    final File root;
    final String code;
    final int port;
    private final String listening;

    /**
     * HTTPS with the stub certificate and no token given, so pairing goes through the printed
     * code.
     */
    Connector() throws Exception { this(true); }

    /** Plain HTTP with a token already paired: the connector as deploy starts it on a host. */
    static Connector plain(String token) throws Exception { return new Connector(false, "--token", token); }

    /**
     * "--port 0" leaves the port choice to the script; the chosen port is read back from its
     * output.
     */
    private Connector(boolean https, String... extra) throws Exception {
        root = Files.createTempDirectory("connector").toFile();
        new File(root, "demo/src").mkdirs();
        Files.writeString(new File(root, "demo/src/hello.txt").toPath(), "你好，Pocket");
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("python3",
                STUBS + "/connector/server/connector.py", "--port", "0", "--root", root.getPath(),
                "--store", new File(root, ".store.json").getPath()));
        // Only the HTTPS variant passes the stub certificate and key.
        if (https) command.addAll(java.util.List.of("--cert", STUBS + "/connector/connector-cert.pem",
                "--key", STUBS + "/connector/connector-key.pem"));
        command.addAll(java.util.List.of(extra));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("TMUX_TMPDIR", root.getPath());
        process = builder.start();
        BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // The first line must carry the pairing code and the second the listening address.
        // readLine blocks until the script prints them, so the constructor returns only after the
        // script reports that it is listening.
        code = lines.readLine().replace("pairing code: ", "");
        listening = lines.readLine();
        port = Integer.parseInt(listening.substring(listening.lastIndexOf(':') + 1));
        // The rest of its output is drained, so a full pipe never stalls it.
        Thread drain = new Thread(() -> lines.lines().forEach(line -> {}));
        drain.setDaemon(true);
        drain.start();
    }

    String url() { return listening.substring("listening on ".length()); }

    /** A request made by the test itself, as an agent or a second client would. */
    String call(String method, String path, String body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url() + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // Below 400 the body is returned. Otherwise the error stream is read and thrown as the
        // status followed by the body, such as "401 " plus the text.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400) throw new java.io.IOException(status + " " + text);
            return text;
        }
    }

    /**
     * Pairs with the printed code and no token, and returns the token the connector issues.
     */
    String pairDirectly() throws Exception {
        return new JSONObject(call("POST", "/pair", new JSONObject().put("code", code).toString(), null)).getString("token");
    }

    /** A new profile for this connector, paired and active; returns its id. */
    String pairedProfile(Context context, String token) throws Exception {
        ServerProfiles.save(context, new JSONObject().put("name", "连接服务").put("apiUrl", url()).put("token", token)
                .put("host", "127.0.0.1").put("port", 1));
        // save gives a profile without an id a fresh one and appends it, so the last listed entry
        // is the profile just saved.
        JSONArray profiles = ServerProfiles.list(context).getJSONArray("profiles");
        String id = profiles.getJSONObject(profiles.length() - 1).getString("id");
        ServerProfiles.activate(context, id);
        return id;
    }

    JSONObject session(String token, String title) throws Exception {
        return new JSONObject(call("POST", "/sessions", new JSONObject().put("title", title).toString(), token));
    }

    String projectId(String token) throws Exception {
        // The id of the first project the connector lists for this token.
        return new JSONArray(call("GET", "/projects", null, token)).getJSONObject(0).getString("id");
    }

    @Override public void close() {
        process.destroy();
    }
}
