/*
 * Tests RealIpHeaderProxy end to end over loopback sockets. A helper thread plays the target: it
 * accepts one connection per case and echoes back the request head it received after a bare
 * HTTP/1.0 status line. Each case connects a visitor to the proxy and sends a request with
 * different client-address headers. The visitor then reads until the proxy closes, and the test
 * checks the rewritten request line and the address headers the target saw.
 */
package space.alvania.zrokandroid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class RealIpHeaderProxyTest {
    /**
     * The visitor's address falls back from X-Forwarded-For to X-Real-IP, Forwarded, then
     * 127.0.0.1; its path is kept below the target's, and the target closes after each answer.
     */
    @Test
    public void visitorIpFallsBackPathIsKeptAndAnAnswerWithoutLengthEnds() throws Exception {
        // Each row holds the header lines to send, the expected visitor address, the path sent and
        // the path the target should see; in the Forwarded row the last for= element wins with its
        // quotes removed, and the keep-alive must come out as Connection: close.
        String[][] headersAndVisitor = {
                {"X-Real-IP: 192.0.2.7\r\n", "192.0.2.7", "/", "/app"},
                {"Forwarded: for=192.0.2.60;proto=http, for=\"198.51.100.17\"\r\nConnection: keep-alive\r\n", "198.51.100.17", "/page?q=1", "/app/page?q=1"},
                {"", "127.0.0.1", "/", "/app"}};
        // Port 0 lets the system pick a free port, and binding to loopback keeps the target off
        // other interfaces.
        try (ServerSocket target = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // The target answers with the head it was sent and no Content-Length, then closes.
            Thread server = new Thread(() -> {
                for (int i = 0; i < headersAndVisitor.length; i++) {
                    try (Socket socket = target.accept()) {
                        String head = ZrokServiceTest.readHead(socket.getInputStream());
                        // With no Content-Length the answer ends only when this socket closes, so
                        // the visitor's readAllBytes returns only if the proxy passes that close
                        // on.
                        socket.getOutputStream().write(("HTTP/1.0 200 OK\r\n\r\n" + head).getBytes(StandardCharsets.ISO_8859_1));
                    } catch (Exception ignored) {
                    }
                }
            });
            server.start();
            // The /app suffix is a path prefix joined to every visitor path, e.g. "/page?q=1"
            // becomes "/app/page?q=1" and "/" becomes "/app", not "/app/".
            RealIpHeaderProxy proxy = new RealIpHeaderProxy("127.0.0.1:" + target.getLocalPort() + "/app", File.createTempFile("proxy", ".log"));
            URI address = new URI(proxy.start());
            try {
                for (String[] headerAndVisitor : headersAndVisitor) {
                    try (Socket visitor = new Socket(address.getHost(), address.getPort())) {
                        // A proxy that never closes then fails the test with a timeout instead of
                        // hanging it.
                        visitor.setSoTimeout(5000);
                        visitor.getOutputStream().write(("GET " + headerAndVisitor[2] + " HTTP/1.1\r\nHost: x.zroknode.example\r\n" + headerAndVisitor[0] + "\r\n")
                                .getBytes(StandardCharsets.ISO_8859_1));
                        String answer = new String(visitor.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
                        // Requires the two address headers right after Connection: close, in this
                        // order and with the same value.
                        assertTrue(answer, answer.startsWith("HTTP/1.0 200 OK\r\n\r\nGET " + headerAndVisitor[3] + " HTTP/1.1\r\n") && answer.contains(
                                "\r\nConnection: close\r\nX-Real-IP: " + headerAndVisitor[1] + "\r\nX-Forwarded-For: " + headerAndVisitor[1] + "\r\n"));
                    }
                }
            } finally {
                // Closing in finally stops the proxy's listener even when an assertion fails.
                proxy.close();
            }
        }
    }
}
