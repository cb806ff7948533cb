/*
 * Runs an in-process SSH server on a loopback port picked by the system, for use in tests. Each
 * shell or exec channel becomes a ProcessCommand that runs /bin/sh -c behind a prefix exporting
 * HOME and TMUX_TMPDIR as a fresh temporary folder. Remote commands, the SFTP root,
 * authorized_keys and tmux sockets therefore all live under home. A global request handler counts
 * keepalive requests before passing them on. profile and trustedProfile save ServerProfiles
 * entries that point at this server, dropConnections ends live sessions, and close stops the
 * server.
 */
package app.alteria.android;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An SSH host on 127.0.0.1 for the tests (Apache MINA SSHD, in process): password and public-key
 * login, shell and exec through /bin/sh with HOME in a temporary folder, SFTP rooted there, and
 * TCP forwarding allowed.
 */
final class SshHost implements AutoCloseable {
    /**
     * These are the only credentials the password authenticator accepts.
     */
    static final String USER = "pocket", PASSWORD = "secret";
    final SshServer server;
    final File home;
    /**
     * Read from the server after start, because port 0 asks the system for any free port.
     */
    final int port;
    /** Keepalive requests the clients have sent. */
    final java.util.concurrent.atomic.AtomicInteger keepalives = new java.util.concurrent.atomic.AtomicInteger();

    SshHost() throws Exception { this(null); }

    SshHost(String path) throws Exception { this(path, "", true); }

    /**
     * path, when given, replaces PATH for shell and exec (a host without some tool); environment
     * is more shell assignments; forwarding false refuses TCP forwarding.
     */
    SshHost(String path, String environment, boolean forwarding) throws Exception {
        // Each instance gets its own temporary home, so two hosts in one run share no files.
        home = Files.createTempDirectory("ssh-home").toFile();
        new File(home, ".ssh").mkdirs();
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        // The host key is generated on first use and stored under home; trustedProfile reads it
        // back to pin its fingerprint.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(home, ".hostkey").toPath()));
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        // Password and public key only, as Debian's OpenSSH offers them by default.
        server.setKeyboardInteractiveAuthenticator(null);
        // Public-key login checks .ssh/authorized_keys under home, the same file a key install
        // writes to.
        server.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(new File(home, ".ssh/authorized_keys").toPath()));
        // This prefix runs before every shell and command. home and path go inside single quotes,
        // environment is added as it stands after them, and the cd puts each command in HOME.
        String setup = "export HOME='" + home + "' TMUX_TMPDIR='" + home + "'"
                + (path == null ? "" : " PATH='" + path + "'") + " " + environment + "; cd \"$HOME\"; ";
        // The interactive shell merges stderr into stdout, so a terminal sees both on one stream.
        server.setShellFactory(channel -> new ProcessCommand(setup + "exec /bin/sh -i 2>&1"));
        server.setCommandFactory((channel, command) -> new ProcessCommand(setup + command));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.setForwardingFilter(forwarding ? AcceptAllForwardingFilter.INSTANCE
                : org.apache.sshd.server.forward.RejectAllForwardingFilter.INSTANCE);
        // Copied into a new list so the keepalive counter can be placed first, ahead of the
        // default handlers.
        List<RequestHandler<ConnectionService>> handlers = new java.util.ArrayList<>(server.getGlobalRequestHandlers());
        handlers.add(0, (connection, request, wantReply, buffer) -> {
            // Any request name starting with keepalive@ is counted. Returning Unsupported leaves
            // the request to the handlers after this one, so the count does not change the reply
            // the client gets.
            if (request.startsWith("keepalive@")) keepalives.incrementAndGet();
            return RequestHandler.Result.Unsupported;
        });
        server.setGlobalRequestHandlers(handlers);
        server.start();
        port = server.getPort();
    }

    /** Runs /bin/sh -c with the channel's streams; the exit status goes back when it ends. */
    private static final class ProcessCommand implements Command {
        private final String script;
        /**
         * The server hands in the streams and the exit callback through the setters before it
         * calls start.
         */
        private java.io.InputStream in;
        private java.io.OutputStream out, err;
        private ExitCallback exit;
        private Process process;

        ProcessCommand(String script) { this.script = script; }
        @Override public void setInputStream(java.io.InputStream in) { this.in = in; }
        @Override public void setOutputStream(java.io.OutputStream out) { this.out = out; }
        @Override public void setErrorStream(java.io.OutputStream err) { this.err = err; }
        @Override public void setExitCallback(ExitCallback exit) { this.exit = exit; }

        @Override public void start(ChannelSession channel, Environment environment) throws java.io.IOException {
            // The channel's Environment is not passed to the process; the script prefix sets HOME
            // and the other variables itself.
            process = new ProcessBuilder("/bin/sh", "-c", script).start();
            // Only the input pump closes its target, so the process sees end of input when the
            // channel's input ends.
            Thread input = pump(in, process.getOutputStream(), true);
            Thread output = pump(process.getInputStream(), out, false), error = pump(process.getErrorStream(), err, false);
            Thread waiter = new Thread(() -> {
                try {
                    // The output and error pumps are joined before onExit, so all output reaches
                    // the channel before the exit status does; only then is the input pump
                    // interrupted.
                    int status = process.waitFor();
                    output.join();
                    error.join();
                    input.interrupt();
                    exit.onExit(status);
                } catch (InterruptedException ignored) {}
            });
            waiter.setDaemon(true);
            waiter.start();
        }

        /**
         * Copies in 8192-byte chunks and flushes after each one so terminal output shows up at
         * once. A read or write error ends the copy quietly.
         */
        private static Thread pump(java.io.InputStream from, java.io.OutputStream to, boolean closeAtEnd) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    for (int read; (read = from.read(buffer)) != -1;) { to.write(buffer, 0, read); to.flush(); }
                } catch (java.io.IOException ignored) {
                } finally {
                    if (closeAtEnd) try { to.close(); } catch (java.io.IOException ignored) {}
                }
            });
            // Daemon threads keep a hanging process from holding the test JVM open.
            thread.setDaemon(true);
            thread.start();
            return thread;
        }

        @Override public void destroy(ChannelSession channel) {
            // Killing the process ends its streams, which lets the pumps and the waiter finish.
            if (process != null) process.destroy();
        }
    }

    /** A saved profile for this host with password login; its host key is not trusted yet. */
    String profile(Context context, String name) throws Exception {
        ServerProfiles.save(context, new JSONObject().put("name", name).put("host", "127.0.0.1").put("port", port)
                .put("username", USER).put("auth", "password").put("password", PASSWORD));
        JSONArray profiles = ServerProfiles.list(context).getJSONArray("profiles");
        // The new profile is taken to be the last one in the list, which relies on save appending.
        return profiles.getJSONObject(profiles.length() - 1).getString("id");
    }

    /** The same, with the host key already pinned, as after sshTrust. */
    String trustedProfile(Context context, String name) throws Exception {
        String id = profile(context, name);
        // Pins the fingerprint of the first key the provider loads, the generated host key stored
        // under home.
        ServerProfiles.update(context, id, "fingerprint", org.apache.sshd.common.config.keys.KeyUtils.getFingerPrint(
                server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()));
        return id;
    }

    /** Drops every connection, as a broken network would. */
    void dropConnections() {
        // close(true) closes each session at once rather than gracefully, so clients see the link
        // fail.
        server.getActiveSessions().forEach(session -> session.close(true));
    }

    @Override public void close() throws Exception {
        // stop(true) shuts the server down immediately instead of waiting for sessions to end.
        server.stop(true);
    }
}
