/*
 * Runs a loopback HTTP proxy that forwards each incoming connection to one configured target,
 * rewriting only the first request head so the target sees the visitor's address in X-Real-IP and
 * X-Forwarded-For. start binds an ephemeral port and starts an accept thread. Each accepted socket
 * gets a handler thread, which reads the head up to the blank line, picks the visitor IP, rewrites
 * the path and the Host and Connection headers, and opens a plain or TLS upstream socket. Two pipe
 * threads then copy bytes both ways until either side ends. The running flag is shared by start,
 * close and the accept loop.
 */
package space.alvania.zrokandroid;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

class RealIpHeaderProxy implements Closeable {
    private final URI targetUri;
    private final File logFile;
    /**
     * Set by start before the accept thread exists and cleared by close; the loop checks it both
     * to stop and to keep quiet about the accept error caused by closing the socket.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private ServerSocket serverSocket;
    private Thread acceptThread;
    private int port;

    RealIpHeaderProxy(String targetAddress, File logFile) throws Exception {
        targetUri = new URI(normalizeTarget(targetAddress));
        this.logFile = logFile;

        String scheme = scheme();
        if (!"http".equals(scheme) && !"ws".equals(scheme) && !"https".equals(scheme) && !"wss".equals(scheme)) {
            throw new IllegalArgumentException("Real-IP proxy supports http/ws/https/wss targets, got: " + targetAddress);
        }
        if (targetUri.getHost() == null || targetUri.getHost().trim().isEmpty()) {
            throw new IllegalArgumentException("Real-IP proxy target must include a host: " + targetAddress);
        }
    }

    String start() throws Exception {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        port = serverSocket.getLocalPort();
        // Must be true before the thread starts, or acceptLoop would see false and exit at once.
        running.set(true);
        acceptThread = new Thread(this::acceptLoop, "real-ip-ws-proxy");
        acceptThread.start();
        appendLog("Real-IP header proxy listening on 127.0.0.1:" + port + " -> " + targetUri);
        // The local address is always http; TLS, when the target needs it, is used only on the
        // upstream socket.
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() {
        // Clearing the flag first makes the exception that accept throws when the socket closes
        // end the loop silently; connections already handed to handler threads are not closed
        // here.
        running.set(false);
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Exception e) {
            // Ignore.
        }
    }

    private void acceptLoop() {
        while (running.get()) {
            try {
                Socket client = serverSocket.accept();
                Thread handler = new Thread(() -> handleClient(client), "real-ip-ws-proxy-client");
                handler.start();
            } catch (Exception e) {
                if (running.get()) {
                    appendLog("Real-IP proxy accept error: " + e.getMessage());
                }
            }
        }
    }

    private void handleClient(Socket client) {
        Socket target = null;
        try {
            client.setTcpNoDelay(true);
            // Only the head is consumed here; any body bytes stay in the client stream and reach
            // the target through the request pipe.
            RequestHead request = readRequestHead(client.getInputStream());
            // A connection that closes before sending any byte is dropped without contacting the
            // target.
            if (request == null || request.requestLine == null || request.requestLine.trim().isEmpty()) {
                closeQuietly(client);
                return;
            }

            String visitorIp = chooseVisitorIp(request.headers);
            final String rewrittenHead = rewriteRequest(request, visitorIp);
            target = openUpstreamSocket();
            target.setTcpNoDelay(true);

            OutputStream targetOut = target.getOutputStream();
            // ISO-8859-1 maps each char to exactly one byte, so header bytes read with the same
            // charset go out unchanged apart from the rewritten parts.
            targetOut.write(rewrittenHead.getBytes(StandardCharsets.ISO_8859_1));
            if (request.bodyRemainder.size() > 0) {
                request.bodyRemainder.writeTo(targetOut);
            }
            targetOut.flush();

            appendLog("Real-IP proxy forwarded request with X-Real-IP=" + visitorIp);

            // From here bytes pass through untouched, so WebSocket frames after an upgrade and any
            // later requests on the connection are not rewritten.
            Thread requestPipe = pipe(client.getInputStream(), target.getOutputStream(), "client->target");
            Thread responsePipe = pipe(target.getInputStream(), client.getOutputStream(), "target->client");
            // Each pipe closes its output when its input ends, and closing a socket stream closes
            // the socket, so the opposite pipe's read fails and both joins return.
            requestPipe.join();
            responsePipe.join();
        } catch (Exception e) {
            appendLog("Real-IP proxy connection error: " + e.getMessage());
        } finally {
            closeQuietly(target);
            closeQuietly(client);
        }
    }

    private Thread pipe(final InputStream input, final OutputStream output, final String direction) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, read);
                    // Flushing each chunk keeps interactive traffic such as WebSocket frames from
                    // waiting in a buffer.
                    output.flush();
                }
            } catch (Exception e) {
                // Connection shutdown during teardown is expected.
            }
            // Passes the end of one side on to the other, which also ends the opposite pipe.
            closeQuietly(output);
        }, "real-ip-ws-proxy-" + direction);
        thread.start();
        return thread;
    }

    private Socket openUpstreamSocket() throws Exception {
        String scheme = scheme();
        int port = targetUri.getPort();
        if (port < 0) {
            port = "https".equals(scheme) || "wss".equals(scheme) ? 443 : 80;
        }

        if ("https".equals(scheme) || "wss".equals(scheme)) {
            SocketFactory factory = SSLSocketFactory.getDefault();
            return factory.createSocket(targetUri.getHost(), port);
        }

        return new Socket(targetUri.getHost(), port);
    }

    private String rewriteRequest(RequestHead request, String visitorIp) {
        StringBuilder out = new StringBuilder();
        String requestLine = request.requestLine;
        String targetPath = targetPath();
        // Trailing slashes are stripped so joining does not double them: "/app/" becomes "/app".
        String basePath = targetUri.getRawPath() == null ? "" : targetUri.getRawPath().replaceAll("/+$", "");
        // Only the first request of a connection is rewritten, so a plain request asks the target
        // to close after its answer; the visitor's next request comes on a new connection.
        boolean upgrade = firstHeaderValue(request.headers, "upgrade") != null;

        String[] parts = requestLine.split(" ", 3);
        if (parts.length == 3) {
            // The visitor's path is kept below the target's path; the root is the target itself.
            String path = "/".equals(parts[1]) ? targetPath : basePath + parts[1];
            out.append(parts[0]).append(' ').append(path).append(' ').append(parts[2]).append("\r\n");
        } else {
            out.append(requestLine).append("\r\n");
        }

        String host = targetUri.getHost();
        int targetPort = targetUri.getPort();
        // Only a non-default port is added: 8080 gives "h:8080", while -1, 80 and 443 leave the
        // bare host.
        if (targetPort > 0 && targetPort != 80 && targetPort != 443) {
            host += ":" + targetPort;
        }

        boolean foundHost = false;
        for (String header : request.headers) {
            String lower = header.toLowerCase(Locale.US);
            // Incoming forwarding headers are dropped so only the values added below reach the
            // target; Connection is kept for upgrades because the handshake depends on it.
            if (lower.startsWith("x-real-ip:")
                    || lower.startsWith("x-forwarded-for:")
                    || lower.startsWith("x-forwarded-proto:")
                    || lower.startsWith("x-forwarded-host:")
                    || (!upgrade && lower.startsWith("connection:"))) {
                continue;
            }
            if (lower.startsWith("host:")) {
                foundHost = true;
                out.append("Host: ").append(host).append("\r\n");
            } else {
                out.append(header).append("\r\n");
            }
        }
        if (!foundHost) {
            out.append("Host: ").append(host).append("\r\n");
        }
        if (!upgrade) {
            out.append("Connection: close\r\n");
        }

        out.append("X-Real-IP: ").append(visitorIp).append("\r\n");
        out.append("X-Forwarded-For: ").append(visitorIp).append("\r\n");
        out.append("X-Forwarded-Proto: https\r\n");
        // The Host the visitor sent is read from the original headers, before it was replaced, and
        // the target host is used when it is absent or blank.
        String originalHost = firstHeaderValue(request.headers, "host");
        String forwardedHost = originalHost == null || originalHost.trim().isEmpty()
                ? host.trim()
                : originalHost.trim();
        out.append("X-Forwarded-Host: ").append(forwardedHost).append("\r\n");
        out.append("\r\n");
        return out.toString();
    }

    /**
     * Reads one byte at a time so nothing past the blank line is taken from the socket. matched
     * counts progress through CR LF CR LF, and a mismatching CR restarts it at 1: in "\r\r\n\r\n"
     * the second CR sets it to 1 and the rest completes it. A head over 64 KiB throws, which the
     * handler logs before closing both sockets.
     */
    private RequestHead readRequestHead(InputStream input) throws Exception {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int matched = 0;
        while (true) {
            int value = input.read();
            if (value < 0) {
                break;
            }
            raw.write(value);
            if ((matched == 0 && value == '\r')
                    || (matched == 1 && value == '\n')
                    || (matched == 2 && value == '\r')
                    || (matched == 3 && value == '\n')) {
                matched++;
                if (matched == 4) {
                    break;
                }
            } else {
                matched = value == '\r' ? 1 : 0;
            }
            if (raw.size() > 64 * 1024) {
                throw new IllegalStateException("HTTP header too large");
            }
        }
        if (raw.size() == 0) {
            return null;
        }

        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(raw.toByteArray()),
                StandardCharsets.ISO_8859_1));
        RequestHead request = new RequestHead();
        request.requestLine = reader.readLine();
        String line;
        // The last line is empty, and readLine strips the CR LF, so the loop stops at the blank
        // line; request.headers keeps the header lines without endings.
        while ((line = reader.readLine()) != null && !line.isEmpty()) {
            request.headers.add(line);
        }
        return request;
    }

    private String chooseVisitorIp(List<String> headers) {
        String forwardedFor = firstHeaderValue(headers, "x-forwarded-for");
        if (forwardedFor != null && !forwardedFor.trim().isEmpty()) {
            String[] hops = forwardedFor.split(",");
            for (int i = hops.length - 1; i >= 0; i--) {
                String hop = hops[i].trim();
                if (!hop.isEmpty()) {
                    return hop;
                }
            }
        }

        String realIp = firstHeaderValue(headers, "x-real-ip");
        if (realIp != null && !realIp.trim().isEmpty()) {
            return realIp.trim();
        }

        String forwarded = firstHeaderValue(headers, "forwarded");
        if (forwarded != null) {
            String[] parts = forwarded.split("[;,]");
            String lastFor = null;
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.toLowerCase(Locale.US).startsWith("for=")) {
                    lastFor = trimmed.substring(4).replace("\"", "").trim();
                }
            }
            if (lastFor != null) {
                return lastFor;
            }
        }

        return "127.0.0.1";
    }

    /**
     * The name matches without regard to case, the value after the first colon is trimmed, and
     * null means the header is absent.
     */
    private String firstHeaderValue(List<String> headers, String name) {
        String prefix = name.toLowerCase(Locale.US) + ":";
        for (String header : headers) {
            String lower = header.toLowerCase(Locale.US);
            if (lower.startsWith(prefix)) {
                return header.substring(header.indexOf(':') + 1).trim();
            }
        }
        return null;
    }

    private String targetPath() {
        String path = targetUri.getRawPath();
        String query = targetUri.getRawQuery();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (query != null && !query.isEmpty()) {
            path += "?" + query;
        }
        return path;
    }

    private String scheme() {
        return targetUri.getScheme() == null ? "http" : targetUri.getScheme().toLowerCase(Locale.US);
    }

    private String normalizeTarget(String targetAddress) {
        String trimmed = targetAddress == null ? "" : targetAddress.trim();
        if (trimmed.startsWith("ws://")) {
            return "http://" + trimmed.substring("ws://".length());
        }
        if (trimmed.startsWith("wss://")) {
            return "https://" + trimmed.substring("wss://".length());
        }
        if (!trimmed.contains("://")) {
            return "http://" + trimmed;
        }
        return trimmed;
    }

    /**
     * The file is opened in append mode for each message, and a failed write does not disturb the
     * proxy.
     */
    private void appendLog(String message) {
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(message);
            writer.write('\n');
        } catch (Exception e) {
            // Logging failures are ignored.
        }
    }

    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Ignore close failures in best-effort proxy cleanup.
        }
    }

    /**
     * Holds the parsed request line and header lines for one connection.
     */
    private static class RequestHead {
        String requestLine;
        final List<String> headers = new ArrayList<>();
        final ByteArrayOutputStream bodyRemainder = new ByteArrayOutputStream();
    }
}
