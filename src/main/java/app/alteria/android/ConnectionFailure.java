/*
 * Maps a connection error to a short category code by walking at most eight levels of its cause
 * chain, testing exception types first and then lower-cased message text; the first match at any
 * level wins, and "connection" is returned when nothing matches.
 */
package app.alteria.android;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

final class ConnectionFailure {
    static String code(Throwable error) {
        Throwable cursor = error;
        for (int depth = 0; cursor != null && depth < 8; depth++, cursor = cursor.getCause()) {
            if (cursor instanceof UnknownHostException) return "dns";
            if (cursor instanceof SocketTimeoutException || cursor instanceof TimeoutException) {
                return "timeout";
            }
            if (cursor instanceof NoRouteToHostException) return "route";
            if (cursor instanceof ConnectException) {
                // String.valueOf turns a null message into "null", so the keyword checks never
                // throw on an exception without a message.
                String message = String.valueOf(cursor.getMessage()).toLowerCase(Locale.ROOT);
                return message.contains("unreachable") ? "route" : "refused";
            }
            if (cursor instanceof SSLException) return "tls";
            // Message keywords are checked only when no exception type above matched at this
            // level, so a ConnectException is never classified by these keywords.
            String text = String.valueOf(cursor.getMessage()).toLowerCase(Locale.ROOT);
            if (text.contains("connection refused")) return "refused";
            if (text.contains("network is unreachable") || text.contains("no route to host")) {
                return "route";
            }
            if (text.contains("hostkey") || text.contains("host key")) return "host-key";
            if (text.contains("auth fail") || text.contains("auth cancel")
                    || text.contains("authentication")) return "ssh-auth";
            // Two Chinese keywords are matched as well, so messages written in that language also
            // map to credentials.
            if (text.contains("privatekey") || text.contains("private key")
                    || text.contains("私钥") || text.contains("密码")) return "credentials";
            if (text.contains("timeout") || text.contains("timed out")) return "timeout";
            if (text.contains("forward") || text.contains("administratively prohibited")) {
                return "forwarding";
            }
        }
        return "connection";
    }
}
