/*
 * Drives ZrokService under Robolectric with the intents the host sends, and observes it only
 * through files: status, URL, token and local target under files/state/, service.log, and the
 * records under files/home/.zrok2. The service's work runs on other threads, so each test sends
 * its intents through one ServiceController kept in a field and polls the files with await. The
 * stub binary is installed before each test, and a stop is sent afterwards whenever the controller
 * is still set. Share processes are found among the JVM's live descendants by their arguments.
 */
package space.alvania.zrokandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static space.alvania.zrokandroid.ZrokServiceRun.state;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Each job of ZrokService, started as the host starts it, with stubs/zrok as libzrokbin.so. */
@RunWith(RobolectricTestRunner.class)
public class ZrokServiceTest {
    private ServiceController<ZrokService> controller;

    @Before
    public void installZrok() throws Exception {
        ZrokServiceRun.installNativeLibrary();
    }

    @After
    public void stopService() throws Exception {
        if (controller != null) stop();
    }

    @Test
    public void publicHttpShareRunsAndStopDeletesIt() throws Exception {
        assertEquals("space.alvania.zrokandroid", RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = start("localTarget", "localhost:8080", "enableToken", "T0K3N", "publicName", "demo");
        // Without this extra the record says "permission": "open", as the second start below
        // shows.
        intent.putExtra(ZrokService.EXTRA_OPEN_SHARE, false);
        send(intent);
        String token = awaitShare();
        assertEquals("https://demo.zroknode.example\n", state("share_url.txt"));
        // (?s) lets .* cross newlines; the token must come before the closed permission in the
        // records.
        assertTrue(records().matches("(?s).*\"token\": \"" + token + "\".*\"permission\": \"closed\".*"));
        // The notification is updated off the test thread, so it is polled rather than read once.
        await(() -> "https://demo.zroknode.example".equals(notificationText()));

        stop();
        assertFalse(state("service.log"), state("service.log").contains("ERROR"));
        assertFalse(records().contains(token));
        // Concatenating both files checks in one assertion that each was emptied.
        assertEquals("", state("share_url.txt") + state("active_share_token.txt"));

        // The second start finds the environment enabled and the name already reserved.
        send(start("localTarget", "localhost:8080", "publicName", "demo"));
        // No enable token is sent here, so the run must reuse the enabled environment and get past
        // the existing name.
        awaitShare();
        assertTrue(state("service.log").contains("Ignoring existing/conflict result"));
        assertTrue(records().contains("\"permission\": \"open\""));
    }

    @Test
    public void repeatedStartReplacesSharesAndNullIntentStops() throws Exception {
        Intent intent = start("localTarget", "localhost:8080", "enableToken", "T0K3N", "publicName", "demo");
        send(intent);
        String first = awaitShare();
        // The same start again must tear down the first share and create a new one; the next line
        // waits until the token file no longer begins with the old token.
        send(intent);
        await(() -> !state("active_share_token.txt").startsWith(first));
        String second = awaitShare();
        assertFalse(records().contains(first));
        assertTrue(records().contains(second));
        // Exactly one live share process shows the first one was ended, not left beside the
        // second.
        assertEquals(1, shareProcesses().count());

        // ServiceController cannot deliver a null intent, so it is handed in as the system does.
        controller.get().onStartCommand(null, 0, 3);
        await(() -> state("status.txt").equals("Stopped\n"));
        assertFalse(records().contains(second));
        assertEquals(0, shareProcesses().count());
        // The service is already stopped, so the @After stop is skipped.
        controller = null;
    }

    @Test
    public void webSocketShareSendsVisitorThroughRealIpProxy() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Holds the head the target received, so it can be compared after the visitor's socket
            // is closed.
            CompletableFuture<String> head = new CompletableFuture<>();
            new Thread(() -> {
                try (Socket socket = target.accept()) {
                    head.complete(readHead(socket.getInputStream()));
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    // After the 101 answer the target echoes every byte back, so the visitor gets
                    // its frame returned.
                    socket.getInputStream().transferTo(out);
                } catch (Exception ignored) {
                }
            }).start();
            send(start("localTarget", "ws://127.0.0.1:" + target.getLocalPort(), "enableToken", "T0K3N",
                    "publicName", "chat", "tunnelMode", "publicWebSocket"));
            awaitShare();
            assertEquals("wss://chat.zroknode.example\n", state("share_url.txt"));
            int proxyPort = Integer.parseInt(state("active_local_target.txt").trim().replaceAll(".*:", ""));

            try (Socket visitor = new Socket("127.0.0.1", proxyPort)) {
                visitor.setSoTimeout(5000);
                visitor.getOutputStream().write(("GET /chat HTTP/1.1\r\nHost: chat.zroknode.example\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
                        + "X-Forwarded-For: 198.51.100.1, 203.0.113.9\r\nX-Real-IP: 192.0.2.1\r\nX-Forwarded-Proto: http\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                // readHead stops at the blank line, so no byte past the head is consumed before
                // the frame is read.
                assertTrue(readHead(visitor.getInputStream()).startsWith("HTTP/1.1 101"));
                visitor.getOutputStream().write("frame".getBytes(StandardCharsets.ISO_8859_1));
                // readNBytes blocks until all five echoed bytes arrive, showing that the upgraded
                // connection relays raw bytes both ways.
                assertEquals("frame", new String(visitor.getInputStream().readNBytes(5), StandardCharsets.ISO_8859_1));
            }
            // The target must see its own Host, the last X-Forwarded-For entry as both address
            // headers in place of the sent X-Real-IP, https as the protocol, and the visitor's
            // Host moved to X-Forwarded-Host.
            assertEquals("GET /chat HTTP/1.1\r\nHost: 127.0.0.1:" + target.getLocalPort() + "\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n"
                    + "X-Real-IP: 203.0.113.9\r\nX-Forwarded-For: 203.0.113.9\r\nX-Forwarded-Proto: https\r\n"
                    + "X-Forwarded-Host: chat.zroknode.example\r\n\r\n", head.get(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void webSocketTargetWithoutHttpSchemeOrHostIsAnError() throws Exception {
        // Each pair is a target and the text the log must then contain.
        String[][] targetsAndErrors = {{"ftp://127.0.0.1:21", "supports http/ws/https/wss targets"}, {"ws:///chat", "must include a host"}};
        for (String[] targetAndError : targetsAndErrors) {
            send(start("localTarget", targetAndError[0], "enableToken", "T0K3N", "tunnelMode", "publicWebSocket"));
            await(() -> state("service.log").contains(targetAndError[1]));
            assertEquals("Error\n", state("status.txt"));
        }
        // No "token" key in the records means neither bad target created a share.
        assertFalse(records().contains("token"));
    }

    @Test
    public void privateTunnelIgnoresPublicNameAndSharesAccessCommand() throws Exception {
        send(start("localTarget", "127.0.0.1:5353", "enableToken", "T0K3N", "publicName", "demo", "tunnelMode", "privateUdp"));
        String token = awaitShare();
        // A private tunnel has no public URL, so the URL file holds the command that reaches it.
        assertEquals("zrok access private " + token + "\n", state("share_url.txt"));
        assertTrue(state("service.log").contains("Ignoring public name for private TCP/UDP tunnel mode"));
        // The record keeps no names and uses the UDP tunnel backend.
        assertTrue(records().matches("(?s).*\"names\": \\[\\].*\"backend_mode\": \"udpTunnel\".*"));

        stop();
        assertFalse(records().contains(token));
    }

    @Test
    public void extraSharesFollowTheMainShareNumberedFromTwo() throws Exception {
        // Of these lines, the ws line becomes share #2, the blank and # lines are skipped, the ftp
        // line is logged as invalid, and the tcp line becomes private share #3 with its name
        // dropped.
        send(start("localTarget", "localhost:8080", "enableToken", "T0K3N", "publicName", "main",
                "extraShares", "ws|127.0.0.1:9000|chat\n\n# comment\nftp|localhost:21\ntcp|localhost:2222|ignored"));
        // Three lines in both files means the main share plus the two valid extras.
        await(() -> state("share_url.txt").split("\n").length == 3 && state("active_share_token.txt").split("\n").length == 3);
        String urls = state("share_url.txt");
        assertTrue(urls, urls.startsWith("https://main.zroknode.example\n"));
        assertTrue(urls, urls.contains("#2 wss://chat.zroknode.example\n"));
        assertTrue(urls, urls.matches("(?s).*#3 zrok access private \\w+\n.*"));
        assertTrue(state("service.log").contains("Skipping invalid extra connection line: ftp|localhost:21"));
        assertTrue(records().contains("tcpTunnel"));

        stop();
        assertFalse(records().contains("token"));
        assertEquals(0, shareProcesses().count());
    }

    @Test
    public void startChecksStopBeforeAnyZrokCommand() throws Exception {
        // Each check must stop the run before any zrok command, so the .zrok2 directory stays
        // empty or missing.
        send(start("enableToken", "T0K3N"));
        await(() -> state("status.txt").equals("Missing local target\n"));
        send(start("localTarget", "localhost:8080"));
        await(() -> state("status.txt").equals("Need enable token for first run\n"));
        String[] zrokFiles = new File(RuntimeEnvironment.getApplication().getFilesDir(), "home/.zrok2").list();
        assertEquals(0, zrokFiles == null ? 0 : zrokFiles.length);
    }

    @Test
    public void shareProcessThatExitsOnItsOwnIsReported() throws Exception {
        send(start("localTarget", "localhost:8080", "enableToken", "T0K3N"));
        awaitShare();
        // The share process is ended from outside the service, which must then report its exit
        // code; on Unix destroy sends SIGTERM, giving the shell code 128 + 15.
        shareProcesses().forEach(ProcessHandle::destroy);
        await(() -> state("status.txt").equals("Exited with code 143\n"));
    }

    @Test
    public void stopRunsOffTheMainThreadAndEndsARunStillReservingItsName() throws Exception {
        // libzrokbin.so now exits at once for `create name` and `delete share`, but their output
        // only ends after files/gate-create or files/gate-delete appears (or 10 s pass).
        File zrok = new File(RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir, "libzrokbin.so");
        // Moves the real stub aside as "zrok" and builds a command that runs it with python3 and
        // the same arguments.
        String stub = "python3 " + Files.move(zrok.toPath(), zrok.toPath().resolveSibling("zrok")) + " \"$@\"";
        // For create and delete, the script exits 0 at once while a background subshell waits up
        // to 100 × 0.1 s for the gate file, looked up relative to its working directory, before
        // running the real stub.
        Files.writeString(zrok.toPath(), "#!/bin/sh\ncase $1 in create|delete) (for i in $(seq 100); do [ -e gate-$1 ] && break; sleep 0.1; done; "
                + stub + ") & exit 0;; esac\nexec " + stub + "\n");
        File files = RuntimeEnvironment.getApplication().getFilesDir();

        send(start("localTarget", "localhost:8080", "enableToken", "T0K3N", "publicName", "demo"));
        // Stops while the name reservation's output is still held open by its gate.
        await(() -> state("status.txt").equals("Ensuring reserved name exists\n"));
        stop();
        assertTrue(new File(files, "gate-create").createNewFile());
        // Once no zrok-worker thread remains, the late create output has been handled; the checks
        // below show it did not revive the run or start a share.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("zrok-worker")));
        assertEquals("Stopped\n", state("status.txt"));
        assertEquals(0, shareProcesses().count());
        assertFalse(records().contains("token"));

        send(start("localTarget", "localhost:8080", "publicName", "demo"));
        String token = awaitShare();
        // send returns while delete share is still held, so the status cannot yet be Stopped; the
        // stop must not block the caller.
        send(new Intent(ZrokService.ACTION_STOP));
        assertFalse(state("status.txt").equals("Stopped\n"));
        assertTrue(new File(files, "gate-delete").createNewFile());
        await(() -> state("status.txt").equals("Stopped\n"));
        assertFalse(records().contains(token));
    }

    /**
     * Extras come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Intent start(String... extras) {
        Intent intent = new Intent(ZrokService.ACTION_START);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    private void send(Intent intent) {
        if (controller == null) {
            // create() runs only once; later sends reuse the same service instance.
            controller = Robolectric.buildService(ZrokService.class, intent).create();
        }
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void stop() throws Exception {
        send(new Intent(ZrokService.ACTION_STOP));
        await(() -> state("status.txt").equals("Stopped\n"));
    }

    /** Waits for the share's URL and token; returns the token. */
    private static String awaitShare() throws Exception {
        await(() -> state("status.txt").equals("Running\n") && !state("share_url.txt").isEmpty()
                && !state("active_share_token.txt").isEmpty());
        // trim drops the trailing newline; with extra shares the file would hold one token per
        // line.
        return state("active_share_token.txt").trim();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Gives each condition 20 s, checked every 50 ms; exceptions from the condition propagate,
        // and a timeout reports the service log.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; log:\n" + state("service.log"));
            Thread.sleep(50);
        }
    }

    /** The stand-in service's records of reserved names and shares. */
    private static String records() throws Exception {
        return ZrokServiceRun.appFile("home/.zrok2/service.json");
    }

    /** The running `libzrokbin.so share …` processes. */
    private static Stream<ProcessHandle> shareProcesses() {
        // Processes whose arguments the system does not expose yield an empty Optional and are not
        // counted.
        return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
                .filter(p -> p.info().arguments().map(a -> a.length > 1 && "share".equals(a[1])).orElse(false));
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with this id is posted.
        Notification notification = shadowOf(manager).getNotification(10042);
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /**
     * Reads one byte at a time, mapping each to a char, until a blank line ends the head or the
     * stream ends; on end of stream it returns the partial head.
     */
    static String readHead(InputStream in) throws Exception {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) {
            int value = in.read();
            if (value < 0) break;
            head.append((char) value);
        }
        return head.toString();
    }
}
