/*
 * Runs a foreground Android service that launches a bundled zrok executable as child processes, to
 * expose a local target through one main share plus optional extra shares. A START intent tears
 * down any previous run; then a worker thread deletes shares recorded in state files, enables the
 * environment if needed, reserves a public name, starts the share process and scans its output for
 * a URL or access command. Progress reaches the rest of the app only through plain text files
 * under files/state: status, log, URL, and active-share metadata and tokens. stopShareProcess is
 * the common teardown: it sets stopRequested, destroys tracked processes and proxies, and
 * interrupts the worker. Each list has its own lock, so a worker can check runEnded and register a
 * process as one step.
 */
package space.alvania.zrokandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZrokService extends Service {
    /**
     * Only STOP is matched by name; an intent with any other action, or with no action, is handled
     * as a start by onStartCommand.
     */
    public static final String ACTION_START = "space.alvania.zrokandroid.action.START";
    public static final String ACTION_STOP = "space.alvania.zrokandroid.action.STOP";
    /**
     * String extras pass through safeExtra, so a missing extra becomes an empty string and a
     * present one is trimmed. EXTRA_EXTRA_SHARES holds newline-separated "mode|target|name" lines
     * that startAdditionalShares parses.
     */
    public static final String EXTRA_API_ENDPOINT = "apiEndpoint";
    public static final String EXTRA_ENABLE_TOKEN = "enableToken";
    public static final String EXTRA_LOCAL_TARGET = "localTarget";
    public static final String EXTRA_PUBLIC_NAME = "publicName";
    public static final String EXTRA_TUNNEL_MODE = "tunnelMode";
    public static final String EXTRA_OPEN_SHARE = "openShare";
    public static final String EXTRA_EXTRA_SHARES = "extraShares";

    /**
     * One channel and one notification id serve every notification, so each updateNotification
     * call replaces the foreground notification in place.
     */
    private static final String CHANNEL_ID = "zrok-forwarding";
    private static final int NOTIFICATION_ID = 10042;

    /**
     * Set by stopShareProcess and cleared only in startWorker. Worker and reader loops read it to
     * stop reading output and to skip exit messages after a requested stop.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * The main share process of the current run. The worker sets it and clears it once the process
     * exits.
     */
    private Process shareProcess;
    /**
     * Volatile because runEnded reads it on the worker thread, while startWorker and
     * stopShareProcess write it from other threads.
     */
    private volatile Thread worker;
    /**
     * Holds every share process, main and extra. Its monitor also makes "check runEnded, then
     * start" atomic against stopShareProcess.
     */
    private final List<Process> shareProcesses = new ArrayList<>();
    /**
     * Reader threads for extra shares. They are only forgotten on stop and end by themselves when
     * their process output closes.
     */
    private final List<Thread> readerThreads = new ArrayList<>();
    /**
     * Proxies started for WebSocket mode, kept so that stopShareProcess can close them.
     */
    private final List<RealIpHeaderProxy> realIpProxies = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The state directory must exist before any writeFile call, because writeFile swallows the
        // failure of writing into a missing directory.
        ensureStateDir();
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can deliver when it restarts a START_STICKY service, is
        // treated as a stop, so a restart tears down instead of resuming.
        String action = intent == null ? ACTION_STOP : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            // The stop waits for processes and runs zrok commands, so it runs off the main thread.
            new Thread(() -> {
                writeStatus("Stopping");
                appendLog("Stopping service on request");
                stopShareProcess();
                cleanupActiveShareFromState();
                writeStatus("Stopped");
                // Removing the foreground state before stopSelf also removes the notification.
                stopForeground(true);
                stopSelf();
            }, "zrok-stop").start();
            return START_NOT_STICKY;
        }

        String apiEndpoint = safeExtra(intent, EXTRA_API_ENDPOINT);
        String enableToken = safeExtra(intent, EXTRA_ENABLE_TOKEN);
        String localTarget = safeExtra(intent, EXTRA_LOCAL_TARGET);
        String publicName = safeExtra(intent, EXTRA_PUBLIC_NAME);
        String tunnelMode = safeExtra(intent, EXTRA_TUNNEL_MODE);
        String extraShares = safeExtra(intent, EXTRA_EXTRA_SHARES);
        // An empty mode falls back to a public HTTP proxy share.
        if (tunnelMode.isEmpty()) tunnelMode = "publicProxy";
        boolean openShare = intent == null || intent.getBooleanExtra(EXTRA_OPEN_SHARE, true);

        // The service is made foreground before the worker starts, so it is kept running while the
        // shares are up.
        startForegroundCompat(buildNotification("Starting zrok forwarding"));
        startWorker(apiEndpoint, enableToken, localTarget, publicName, tunnelMode, extraShares, openShare);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only local processes and proxies are ended here. Remote shares are deleted only on the
        // STOP path or by the next run's cleanup.
        stopShareProcess();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startWorker(String apiEndpoint, String enableToken, String localTarget, String publicName, String tunnelMode, String extraShares, boolean openShare) {
        // A repeated START replaces the running shares instead of stacking them: the previous
        // run's shares are ended here and deleted by the new worker. stopRequested is reset only
        // afterwards, because stopShareProcess sets it.
        stopShareProcess();
        stopRequested.set(false);
        // The thread is assigned to worker before it starts, so runEnded inside the new thread
        // sees itself as the current worker.
        worker = new Thread(() -> runWorkflow(apiEndpoint, enableToken, localTarget, publicName, tunnelMode, extraShares, openShare), "zrok-worker");
        worker.start();
    }

    private void runWorkflow(String apiEndpoint, String enableToken, String localTarget, String publicName, String tunnelMode, String extraShares, boolean openShare) {
        try {
            // Shares left by an earlier run are deleted using the tokens in the state files. This
            // must happen before resetStateFiles, which erases those tokens.
            cleanupActiveShareFromState();
            // The cleanup runs zrok commands and can take a while. A stop or a new start in that
            // time makes this worker return.
            if (runEnded()) {
                return;
            }
            // The log is wiped as well, so each run's log starts empty. Status is written
            // separately.
            resetStateFiles();

            if (localTarget.isEmpty()) {
                writeStatus("Missing local target");
                appendLog("Local target is required");
                updateNotification("Missing local target");
                return;
            }

            // zrok gets files/home as HOME, so its data lives in files/home/.zrok2. There,
            // environment.json marks an environment that is already enabled.
            File homeDir = new File(getFilesDir(), "home");
            File zrokHome = new File(homeDir, ".zrok2");
            if (!zrokHome.exists() && !zrokHome.mkdirs()) {
                throw new IllegalStateException("Unable to create zrok home: " + zrokHome);
            }

            File zrokBinary = new File(getApplicationInfo().nativeLibraryDir, "libzrokbin.so");
            // The binary is made executable for all users; the boolean result is ignored.
            zrokBinary.setExecutable(true, false);

            if (!apiEndpoint.isEmpty()) {
                // The endpoint is not written with `zrok config set`; it reaches every zrok
                // subprocess through the environment instead.
                appendLog("Using API endpoint from environment: " + apiEndpoint);
                appendLog("Skipping 'zrok config set apiEndpoint' because the Android binary crashes on Android.");
            }

            File environmentJson = new File(zrokHome, "environment.json");
            // The enable token is needed only on the first run, before environment.json exists.
            if (!environmentJson.exists()) {
                if (enableToken.isEmpty()) {
                    writeStatus("Need enable token for first run");
                    appendLog("Environment is not enabled yet and no enable token was provided");
                    updateNotification("Need enable token");
                    return;
                }
                writeStatus("Enabling zrok environment");
                // Enabling passes false for allowAlreadyExists, so any non-zero exit throws and
                // ends the run as Error.
                runOneShot(zrokBinary, homeDir, apiEndpoint, false, "enable", enableToken, "--headless", "-d", "android-device");
            } else {
                appendLog("Environment already enabled, skipping enable step");
            }

            // Only publicProxy and publicWebSocket are public. privateTcp, privateUdp and any
            // unknown string become a private share, and an unknown string gets the proxy backend.
            boolean publicMode = "publicProxy".equals(tunnelMode) || "publicWebSocket".equals(tunnelMode);
            String backendMode = backendModeForTunnelMode(tunnelMode);
            String shareTarget = localTarget;
            if ("publicWebSocket".equals(tunnelMode)) {
                // In WebSocket mode, zrok shares the address returned by the proxy's start instead
                // of the user's target.
                shareTarget = startRealIpHeaderProxy(localTarget);
                appendLog("Public WebSocket real-IP forwarding is enabled; zrok target is " + shareTarget);
            }
            if (publicMode && !publicName.isEmpty()) {
                writeStatus("Ensuring reserved name exists");
                // Passing true lets a rerun with a name that is already reserved carry on past an
                // "already exists" or "conflict" failure.
                runOneShot(zrokBinary, homeDir, apiEndpoint, true, "create", "name", publicName);
            } else if (!publicMode && !publicName.isEmpty()) {
                appendLog("Ignoring public name for private TCP/UDP tunnel mode");
            }

            String statusLabel = "publicWebSocket".equals(tunnelMode) ? "public WebSocket" : "public HTTP";
            writeStatus(publicMode ? "Starting " + statusLabel + " share" : "Starting private " + backendMode + " share");
            updateNotification("Starting share");

            // For example, publicProxy with target localhost:8080, name demo and openShare true
            // builds: share public localhost:8080 --headless --backend-mode proxy --open
            // --name-selection public:demo.
            List<String> command = new ArrayList<>();
            command.add(zrokBinary.getAbsolutePath());
            command.add("share");
            command.add(publicMode ? "public" : "private");
            command.add(shareTarget);
            command.add("--headless");
            command.add("--backend-mode");
            command.add(backendMode);
            if (publicMode && openShare) {
                command.add("--open");
            }
            if (publicMode && !publicName.isEmpty()) {
                command.add("--name-selection");
                command.add("public:" + publicName);
            }

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(getFilesDir());
            // Merging stderr into stdout lets one reader see every line.
            pb.redirectErrorStream(true);
            applyZrokEnvironment(pb, homeDir, apiEndpoint);
            // Kept both in the field and in shareProcesses, so stopShareProcess reaches it by
            // either path; this worker reads its own copy, since a stop clears the field.
            Process process;
            synchronized (shareProcesses) {
                if (runEnded()) {
                    return;
                }
                // The process starts under the same lock that stopShareProcess uses to destroy
                // processes. A stop therefore either finds it in the list or makes runEnded true
                // before it starts.
                process = pb.start();
                shareProcess = process;
                shareProcesses.add(process);
            }
            appendLog("Started zrok share process");
            // The metadata is written right after the start, so a later cleanup can find this
            // share. The token is looked up now and again when output reveals a URL, because the
            // share may not yet appear in "list shares".
            writeActiveShareMetadata(apiEndpoint, shareTarget, publicName, tunnelMode);
            captureActiveShareToken(zrokBinary, homeDir, apiEndpoint, shareTarget, publicName, tunnelMode);
            // Extra shares start only after the main share, and each is read on its own thread.
            startAdditionalShares(zrokBinary, homeDir, apiEndpoint, extraShares, openShare);

            // urlPattern stops at whitespace, quotes and a closing brace, so URLs inside JSON-like
            // log lines end cleanly. privateAccessPattern captures a whole "zrok access private
            // <token>" command. domainPattern is used only against whole lines.
            Pattern urlPattern = Pattern.compile("(?:https?|wss?)://[^\\s\\\"'}]+", Pattern.CASE_INSENSITIVE);
            Pattern frontendHostPattern = Pattern.compile("(?i)\\b([a-z0-9][-a-z0-9]*\\.)*zroknode\\.example\\b");
            Pattern domainPattern = Pattern.compile("(?i)\\b([a-z0-9][-a-z0-9]*\\.)+[a-z]{2,}\\b");
            Pattern privateAccessPattern = Pattern.compile("(?i)(zrok2?\\s+access\\s+private\\s+[^\\s\\\"'}]+)");

            writeStatus("Running");
            updateNotification(publicMode ? "Public share running" : "Private tunnel running");

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // The flag is checked only between lines. A blocked readLine returns null once the
                // process is destroyed and its output ends.
                while (!stopRequested.get() && (line = reader.readLine()) != null) {
                    appendLog(line);
                    String found = extractShareOutput(urlPattern, frontendHostPattern, domainPattern, privateAccessPattern, line, tunnelMode);
                    if (found != null) {
                        // The main share overwrites share_url.txt, so it holds the latest value
                        // found. Extra shares append to it instead.
                        writeShareUrl(found);
                        captureActiveShareToken(zrokBinary, homeDir, apiEndpoint, shareTarget, publicName, tunnelMode);
                        // A stop that came during the capture has written its own status.
                        if (runEnded()) {
                            break;
                        }
                        writeStatus("Running");
                        updateNotification(found);
                    }
                }
            }

            // After end of output, waitFor collects the exit code.
            int exitCode = process.waitFor();
            shareProcess = null;
            // After a requested stop, no exit status is written, because the stop path writes its
            // own status.
            if (!stopRequested.get()) {
                writeStatus(String.format(Locale.US, "Exited with code %d", exitCode));
                appendLog("zrok exited with code " + exitCode);
                updateNotification("Exited with code " + exitCode);
            }
        } catch (InterruptedException e) {
            // Interrupted by stopShareProcess, whose caller writes the status.
        } catch (Exception e) {
            writeStatus("Error");
            appendLog("ERROR: " + e);
            updateNotification("Error");
        }
    }

    /**
     * Checks in order: a private access command, then any URL, then (only on lines mentioning the
     * access text, "endpoint" or "frontend") the last matching host under the fixed domain other
     * than the three excluded ones, then a line that is a bare domain and nothing else. Returns
     * null if none match.
     */
    private String extractShareOutput(Pattern urlPattern, Pattern frontendHostPattern, Pattern domainPattern, Pattern privateAccessPattern, String line, String tunnelMode) {
        // Replaces the two-character sequences backslash-n and backslash-r, as found in escaped
        // output, with spaces so that matches end there.
        String normalized = line == null ? "" : line.replace("\\n", " ").replace("\\r", " ");
        Matcher privateAccessMatcher = privateAccessPattern.matcher(normalized);
        if (privateAccessMatcher.find()) {
            // The access command is returned as it is, with no scheme added.
            return cleanupDiscovered(privateAccessMatcher.group(1).trim());
        }

        Matcher urlMatcher = urlPattern.matcher(normalized);
        if (urlMatcher.find()) {
            String discovered = cleanupDiscovered(urlMatcher.group());
            return publicUrlForMode(discovered, tunnelMode);
        }

        String lower = normalized.toLowerCase(Locale.US);
        if (lower.contains("access your zrok share") || lower.contains("endpoint") || lower.contains("frontend")) {
            Matcher frontendHostMatcher = frontendHostPattern.matcher(normalized);
            String found = null;
            // The loop keeps the last allowed host on the line, not the first.
            while (frontendHostMatcher.find()) {
                String host = cleanupDiscovered(frontendHostMatcher.group());
                if (!host.equalsIgnoreCase("zrok2.zroknode.example")
                        && !host.equalsIgnoreCase("portal.zroknode.example")
                        && !host.equalsIgnoreCase("www.zroknode.example")) {
                    found = host;
                }
            }
            if (found != null) {
                return publicUrlForMode(found, tunnelMode);
            }
        }

        String trimmed = normalized.trim();
        // matches() needs the whole trimmed line to be a domain, e.g. "abc.example.org", so
        // ordinary log text with dotted words is not taken.
        if (domainPattern.matcher(trimmed).matches()) {
            return publicUrlForMode(cleanupDiscovered(trimmed), tunnelMode);
        }
        return null;
    }


    private String publicUrlForMode(String discovered, String tunnelMode) {
        String value = cleanupDiscovered(discovered);
        boolean wsMode = "publicWebSocket".equals(tunnelMode);
        String result;
        if (value.regionMatches(true, 0, "http://", 0, 7)) {
            result = (wsMode ? "ws://" : "http://") + value.substring(7);
        } else if (value.regionMatches(true, 0, "https://", 0, 8)) {
            result = (wsMode ? "wss://" : "https://") + value.substring(8);
        } else if (value.regionMatches(true, 0, "ws://", 0, 5) || value.regionMatches(true, 0, "wss://", 0, 6)) {
            result = value;
        } else {
            result = wsMode ? "wss://" + value : "https://" + value;
        }
        return result;
    }

    private String cleanupDiscovered(String discovered) {
        String value = discovered == null ? "" : discovered.trim();
        while (value.endsWith("\\n") || value.endsWith("\\r")) {
            value = value.substring(0, value.length() - 2).trim();
        }
        while (value.endsWith(".") || value.endsWith(",") || value.endsWith(";") || value.endsWith(":")) {
            value = value.substring(0, value.length() - 1).trim();
        }
        return value;
    }

    /**
     * publicProxy, publicWebSocket and any unknown mode map to proxy. Only the two private names
     * select a tunnel backend.
     */
    private String backendModeForTunnelMode(String tunnelMode) {
        if ("publicWebSocket".equals(tunnelMode)) return "proxy";
        if ("privateTcp".equals(tunnelMode)) return "tcpTunnel";
        if ("privateUdp".equals(tunnelMode)) return "udpTunnel";
        return "proxy";
    }

    /**
     * The check and the start share the realIpProxies lock with stopShareProcess, so a proxy is
     * either closed by a stop or never started. The thrown InterruptedException is silent in
     * runWorkflow but is logged by startOneAdditionalShare's catch.
     */
    private String startRealIpHeaderProxy(String localTarget) throws Exception {
        File logFile = new File(getFilesDir(), "state/service.log");
        RealIpHeaderProxy proxy = new RealIpHeaderProxy(localTarget, logFile);
        String zrokTarget;
        synchronized (realIpProxies) {
            if (runEnded()) {
                throw new InterruptedException("Stopped before the real-IP proxy started");
            }
            zrokTarget = proxy.start();
            realIpProxies.add(proxy);
        }
        return zrokTarget;
    }

    /**
     * True once a stop or a repeated start has ended the run of the calling worker: a stop that
     * came while it was still setting up has already emptied the lists, so it starts nothing more.
     */
    private boolean runEnded() {
        // stopShareProcess sets worker to null and startWorker replaces it, so either one makes
        // this comparison fail for the old thread.
        return stopRequested.get() || worker != Thread.currentThread();
    }

    /**
     * Numbering starts at 2 because the main share is #1, and only valid lines use up a number.
     * For example, "http|localhost:3000|blog", then "# note", then "tcp|localhost:22" gives #2, a
     * public proxy named blog, and #3, a private TCP share.
     */
    private void startAdditionalShares(File zrokBinary, File homeDir, String apiEndpoint, String extraShares, boolean openShare) {
        if (extraShares == null || extraShares.trim().isEmpty()) {
            return;
        }
        int index = 2;
        String[] lines = extraShares.split("\\n");
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A line with fewer than two fields has an empty target and is skipped. Fields after
            // the third are ignored.
            String[] parts = line.split("\\|");
            String shortMode = parts.length > 0 ? parts[0].trim().toLowerCase(Locale.US) : "";
            String target = parts.length > 1 ? parts[1].trim() : "";
            String publicName = parts.length > 2 ? parts[2].trim() : "";
            String tunnelMode = tunnelModeFromShortMode(shortMode);
            if (target.isEmpty() || tunnelMode.isEmpty()) {
                appendLog("Skipping invalid extra connection line: " + line);
                continue;
            }
            startOneAdditionalShare(zrokBinary, homeDir, apiEndpoint, target, publicName, tunnelMode, openShare, index);
            index++;
        }
    }

    /**
     * An unknown short mode returns an empty string, which makes startAdditionalShares skip the
     * line.
     */
    private String tunnelModeFromShortMode(String shortMode) {
        if ("http".equals(shortMode) || "https".equals(shortMode) || "proxy".equals(shortMode)) return "publicProxy";
        if ("ws".equals(shortMode) || "wss".equals(shortMode) || "websocket".equals(shortMode)) return "publicWebSocket";
        if ("tcp".equals(shortMode)) return "privateTcp";
        if ("udp".equals(shortMode)) return "privateUdp";
        return "";
    }

    /**
     * Follows the main share's setup. Any failure is logged and skips only this connection. The
     * process goes only into shareProcesses, never into the shareProcess field.
     */
    private void startOneAdditionalShare(File zrokBinary, File homeDir, String apiEndpoint, String localTarget, String publicName, String tunnelMode, boolean openShare, int index) {
        try {
            boolean publicMode = "publicProxy".equals(tunnelMode) || "publicWebSocket".equals(tunnelMode);
            String backendMode = backendModeForTunnelMode(tunnelMode);
            String shareTarget = localTarget;
            if ("publicWebSocket".equals(tunnelMode)) {
                shareTarget = startRealIpHeaderProxy(localTarget);
                appendLog("Extra connection #" + index + " real-IP forwarding enabled; zrok target is " + shareTarget);
            }
            if (publicMode && !publicName.isEmpty()) {
                runOneShot(zrokBinary, homeDir, apiEndpoint, true, "create", "name", publicName);
            }

            List<String> command = new ArrayList<>();
            command.add(zrokBinary.getAbsolutePath());
            command.add("share");
            command.add(publicMode ? "public" : "private");
            command.add(shareTarget);
            command.add("--headless");
            command.add("--backend-mode");
            command.add(backendMode);
            if (publicMode && openShare) {
                command.add("--open");
            }
            if (publicMode && !publicName.isEmpty()) {
                command.add("--name-selection");
                command.add("public:" + publicName);
            }

            ProcessBuilder pb = new ProcessBuilder(command);
            pb.directory(getFilesDir());
            pb.redirectErrorStream(true);
            applyZrokEnvironment(pb, homeDir, apiEndpoint);
            Process process;
            synchronized (shareProcesses) {
                // This uses the same lock-guarded check as the main share, so a stop during setup
                // prevents the start.
                if (runEnded()) {
                    return;
                }
                process = pb.start();
                shareProcesses.add(process);
            }
            appendLog("Started extra connection #" + index + ": " + localTarget);
            final String finalTarget = shareTarget;
            // Each extra share gets its own reader thread, named by its index.
            Thread thread = new Thread(() -> readAdditionalShareOutput(process, zrokBinary, homeDir, apiEndpoint, finalTarget, publicName, tunnelMode, index), "zrok-extra-" + index);
            synchronized (readerThreads) {
                readerThreads.add(thread);
            }
            thread.start();
        } catch (Exception e) {
            appendLog("Unable to start extra connection #" + index + ": " + e);
        }
    }

    private void readAdditionalShareOutput(Process process, File zrokBinary, File homeDir, String apiEndpoint, String localTarget, String publicName, String tunnelMode, int index) {
        Pattern urlPattern = Pattern.compile("(?:https?|wss?)://[^\\s\\\"'}]+", Pattern.CASE_INSENSITIVE);
        Pattern frontendHostPattern = Pattern.compile("(?i)\\b([a-z0-9][-a-z0-9]*\\.)*zroknode\\.example\\b");
        Pattern domainPattern = Pattern.compile("(?i)\\b([a-z0-9][-a-z0-9]*\\.)+[a-z]{2,}\\b");
        Pattern privateAccessPattern = Pattern.compile("(?i)(zrok2?\\s+access\\s+private\\s+[^\\s\\\"'}]+)");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while (!stopRequested.get() && (line = reader.readLine()) != null) {
                appendLog("[#" + index + "] " + line);
                String found = extractShareOutput(urlPattern, frontendHostPattern, domainPattern, privateAccessPattern, line, tunnelMode);
                if (found != null) {
                    appendShareUrl("#" + index + " " + found);
                    // The target passed in is the proxy's address in WebSocket mode, which is what
                    // the target column of "list shares" shows.
                    captureActiveShareToken(zrokBinary, homeDir, apiEndpoint, localTarget, publicName, tunnelMode);
                    updateNotification("Multiple tunnels running");
                }
            }
            int exitCode = process.waitFor();
            if (!stopRequested.get()) {
                appendLog("Extra connection #" + index + " exited with code " + exitCode);
            }
        } catch (Exception e) {
            // Errors are logged only when no stop was requested, since destroying the process
            // during a stop can also raise one.
            if (!stopRequested.get()) appendLog("Extra connection #" + index + " error: " + e);
        }
    }

    /**
     * appendUniqueLine keeps repeated captures of the same token from adding duplicate lines. A
     * failure is only logged, because the share may not be listed yet.
     */
    private void captureActiveShareToken(File zrokBinary, File zrokHome, String apiEndpoint, String localTarget, String publicName, String tunnelMode) {
        try {
            String shareToken = resolveActiveShareToken(zrokBinary, zrokHome, apiEndpoint, localTarget, publicName, tunnelMode);
            if (shareToken == null || shareToken.isEmpty()) {
                return;
            }
            appendUniqueLine(new File(getFilesDir(), "state/active_share_token.txt"), shareToken);
            appendLog("Captured active share token " + shareToken);
        } catch (Exception e) {
            appendLog("Unable to capture active share token yet: " + e.getMessage());
        }
    }

    /**
     * Parses the table from "list shares" by splitting on the box-drawing separator. Column 0 is
     * the text before the first border, so 1 is the token, 2 the frontend, 4 the access and 6 the
     * target. Returns the first row that passes all filters, or null.
     */
    private String resolveActiveShareToken(File zrokBinary, File zrokHome, String apiEndpoint, String localTarget, String publicName, String tunnelMode) throws Exception {
        String output = runCapture(zrokBinary, zrokHome, apiEndpoint, "list", "shares");
        boolean publicMode = "publicProxy".equals(tunnelMode) || "publicWebSocket".equals(tunnelMode);
        // A private share ignores the public name, so its name gives no host filter either.
        String expectedHost = publicMode ? expectedFrontendHost(publicName) : null;
        for (String line : output.split("\\n")) {
            if (!line.contains("│")) {
                continue;
            }
            String[] cols = line.split("│");
            if (cols.length < 7) {
                continue;
            }
            String token = cols[1].trim();
            String frontendHost = cols[2].trim();
            String access = cols[4].trim();
            String target = cols[6].trim();
            // Skips the header row and rows without a token.
            if (token.equalsIgnoreCase("SHARE TOKEN") || token.isEmpty()) {
                continue;
            }
            if (!target.equals(localTarget)) {
                continue;
            }
            if (publicMode && !"public".equalsIgnoreCase(access)) {
                continue;
            }
            if (expectedHost != null && !frontendHost.contains(expectedHost)) {
                continue;
            }
            return token;
        }
        return null;
    }

    /**
     * A bare name gets the fixed domain added, e.g. "demo" becomes "demo.zroknode.example". A
     * dotted name is used as given, and an empty one gives no filter. The caller checks
     * containment, not equality.
     */
    private String expectedFrontendHost(String publicName) {
        String name = publicName == null ? "" : publicName.trim();
        if (name.isEmpty()) return null;
        if (name.contains(".")) return name;
        return name + ".zroknode.example";
    }

    private void writeActiveShareMetadata(String apiEndpoint, String localTarget, String publicName, String tunnelMode) {
        writeFile(new File(getFilesDir(), "state/active_api_endpoint.txt"), (apiEndpoint == null ? "" : apiEndpoint) + "\n");
        writeFile(new File(getFilesDir(), "state/active_local_target.txt"), (localTarget == null ? "" : localTarget) + "\n");
        writeFile(new File(getFilesDir(), "state/active_public_name.txt"), (publicName == null ? "" : publicName) + "\n");
        writeFile(new File(getFilesDir(), "state/active_tunnel_mode.txt"), (tunnelMode == null ? "" : tunnelMode) + "\n");
    }

    /**
     * Deletes the remote shares recorded by the previous run. If no token was saved but a target
     * is known, it asks "list shares" for one. Any failure, including an interrupt raised by
     * runOneShot, skips clearActiveShareState, so the tokens stay for the next attempt.
     */
    private void cleanupActiveShareFromState() {
        try {
            File homeDir = new File(getFilesDir(), "home");
            File zrokBinary = new File(getApplicationInfo().nativeLibraryDir, "libzrokbin.so");
            zrokBinary.setExecutable(true, false);
            String apiEndpoint = readSmallFile(new File(getFilesDir(), "state/active_api_endpoint.txt"), "").trim();
            String localTarget = readSmallFile(new File(getFilesDir(), "state/active_local_target.txt"), "").trim();
            String publicName = readSmallFile(new File(getFilesDir(), "state/active_public_name.txt"), "").trim();
            String tunnelMode = readSmallFile(new File(getFilesDir(), "state/active_tunnel_mode.txt"), "").trim();
            String shareToken = readSmallFile(new File(getFilesDir(), "state/active_share_token.txt"), "").trim();

            if (apiEndpoint.isEmpty()) {
                // When no endpoint was recorded, the one stored in preferences is used, or the
                // fixed default host.
                apiEndpoint = getSharedPreferences("zrok_prefs", MODE_PRIVATE).getString("apiEndpoint", "https://zrok2.zroknode.example");
            }
            if (shareToken.isEmpty() && !localTarget.isEmpty()) {
                String resolved = resolveActiveShareToken(zrokBinary, homeDir, apiEndpoint, localTarget, publicName, tunnelMode);
                if (resolved != null) shareToken = resolved;
            }
            if (shareToken == null || shareToken.trim().isEmpty()) {
                appendLog("No active share token found; nothing to delete");
                clearActiveShareState();
                return;
            }

            // The token file can hold several tokens, one per line, because appendUniqueLine adds
            // one for each share found.
            String[] tokens = shareToken.split("\\n");
            for (String token : tokens) {
                String clean = token.trim();
                if (clean.isEmpty()) continue;
                appendLog("Deleting active zrok share " + clean);
                // Passing true lets an "already exists" or "conflict" result count as done instead
                // of stopping the loop.
                runOneShot(zrokBinary, homeDir, apiEndpoint, true, "delete", "share", clean);
                appendLog("Deleted active zrok share " + clean);
            }
            clearActiveShareState();
        } catch (Exception e) {
            appendLog("Unable to delete active zrok share: " + e);
        }
    }

    /**
     * Status and log are left alone; only share-related files are emptied.
     */
    private void clearActiveShareState() {
        writeFile(new File(getFilesDir(), "state/active_share_token.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_api_endpoint.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_local_target.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_public_name.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_tunnel_mode.txt"), "");
        writeFile(new File(getFilesDir(), "state/share_url.txt"), "");
    }

    /**
     * Joins lines with '\n' and adds no trailing newline. A missing or unreadable file gives the
     * fallback.
     */
    private String readSmallFile(File file, String fallback) {
        if (!file.exists()) return fallback;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(line);
            }
            return builder.toString();
        } catch (Exception e) {
            return fallback;
        }
    }

    /**
     * Output is not logged here. It appears only inside the exception text on a non-zero exit,
     * which the callers catch and log.
     */
    private String runCapture(File zrokBinary, File zrokHome, String apiEndpoint, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(zrokBinary.getAbsolutePath());
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(getFilesDir());
        pb.redirectErrorStream(true);
        applyZrokEnvironment(pb, zrokHome, apiEndpoint);
        Process process = pb.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0) {
            throw new IllegalStateException("Command failed: " + join(command) + "\n" + output);
        }
        return output.toString();
    }

    /**
     * Every output line goes to the log. With allowAlreadyExists, a non-zero exit whose output
     * mentions "already exists" or "conflict" is treated as success.
     */
    private void runOneShot(File zrokBinary, File zrokHome, String apiEndpoint, boolean allowAlreadyExists, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(zrokBinary.getAbsolutePath());
        for (String arg : args) {
            command.add(arg);
        }
        ProcessBuilder pb = new ProcessBuilder(command);
        pb.directory(getFilesDir());
        pb.redirectErrorStream(true);
        applyZrokEnvironment(pb, zrokHome, apiEndpoint);
        Process process = pb.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append('\n');
                appendLog(line);
            }
        }
        int exitCode = process.waitFor();
        // waitFor only sees an interrupt while the process still runs; a stop ends the worker here.
        if (Thread.interrupted()) {
            throw new InterruptedException("Interrupted by stopShareProcess");
        }
        String text = output.toString();
        if (exitCode != 0) {
            String lower = text.toLowerCase(Locale.US);
            if (allowAlreadyExists && (lower.contains("already exists") || lower.contains("conflict"))) {
                appendLog("Ignoring existing/conflict result for idempotent setup step");
                return;
            }
            throw new IllegalStateException("Command failed: " + join(command) + "\n" + text);
        }
    }

    /**
     * Setting HOME makes zrok keep its data under homeDir. The endpoint is set under three
     * variable names with the same value, and only when it is non-blank.
     */
    private void applyZrokEnvironment(ProcessBuilder pb, File homeDir, String apiEndpoint) {
        pb.environment().put("HOME", homeDir.getAbsolutePath());
        pb.environment().put("TMPDIR", getCacheDir().getAbsolutePath());
        pb.environment().put("TERM", "dumb");
        if (apiEndpoint != null && !apiEndpoint.trim().isEmpty()) {
            String endpoint = apiEndpoint.trim();
            pb.environment().put("ZROK_API_ENDPOINT", endpoint);
            pb.environment().put("ZROK2_API_ENDPOINT", endpoint);
            pb.environment().put("ZROK_APIENDPOINT", endpoint);
        }
    }

    /**
     * Order matters: the flag is set first, so reader loops and runEnded see it before processes
     * die. Processes are destroyed and awaited under the list lock, then proxies are closed, and
     * last the worker is interrupted. It runs on the main thread from startWorker and onDestroy,
     * and on the zrok-stop thread.
     */
    private void stopShareProcess() {
        stopRequested.set(true);
        synchronized (shareProcesses) {
            for (Process process : shareProcesses) {
                if (process != null) {
                    process.destroy();
                    try {
                        process.waitFor();
                    } catch (Exception ignored) {
                    }
                }
            }
            shareProcesses.clear();
        }
        if (shareProcess != null) {
            shareProcess.destroy();
            try {
                shareProcess.waitFor();
            } catch (Exception ignored) {
            }
            shareProcess = null;
        }
        synchronized (readerThreads) {
            // Reader threads are not joined. They finish on their own once their destroyed
            // process's output ends.
            readerThreads.clear();
        }
        synchronized (realIpProxies) {
            for (RealIpHeaderProxy proxy : realIpProxies) {
                if (proxy != null) proxy.close();
            }
            realIpProxies.clear();
        }
        if (worker != null && worker.isAlive()) {
            // The interrupt wakes a worker blocked in waitFor. Clearing worker makes runEnded true
            // for that thread from then on.
            worker.interrupt();
            worker = null;
        }
    }

    private void createNotificationChannel() {
        // Low importance keeps the channel silent.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Zrok forwarding", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Keeps local zrok forwarding alive");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification buildNotification(String text) {
        // The notification is ongoing and alerts only once, so the frequent text updates do not
        // keep alerting.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setContentTitle("Zrok Tunnel")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOngoing(true)
                .setOnlyAlertOnce(true);
        return builder.build();
    }

    private void startForegroundCompat(Notification notification) {
        // From Android Q on, the foreground start names the data sync service type; older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    private void updateNotification(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(text));
        }
    }

    /**
     * A missing extra, or a null intent, gives an empty string, so callers check isEmpty and never
     * null.
     */
    private String safeExtra(Intent intent, String key) {
        return intent == null || intent.getStringExtra(key) == null ? "" : intent.getStringExtra(key).trim();
    }

    /**
     * The mkdirs result is ignored; a failure shows up only as writes that silently do nothing.
     */
    private File ensureStateDir() {
        File stateDir = new File(getFilesDir(), "state");
        if (!stateDir.exists()) {
            stateDir.mkdirs();
        }
        return stateDir;
    }

    /**
     * status.txt is not included; the caller sets status separately.
     */
    private void resetStateFiles() {
        ensureStateDir();
        writeFile(new File(getFilesDir(), "state/share_url.txt"), "");
        writeFile(new File(getFilesDir(), "state/service.log"), "");
        writeFile(new File(getFilesDir(), "state/active_share_token.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_api_endpoint.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_local_target.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_public_name.txt"), "");
        writeFile(new File(getFilesDir(), "state/active_tunnel_mode.txt"), "");
    }

    private void writeStatus(String status) {
        writeFile(new File(getFilesDir(), "state/status.txt"), status + "\n");
    }

    private void writeShareUrl(String shareUrl) {
        writeFile(new File(getFilesDir(), "state/share_url.txt"), shareUrl + "\n");
    }

    private void appendShareUrl(String shareUrl) {
        appendUniqueLine(new File(getFilesDir(), "state/share_url.txt"), shareUrl);
    }

    /**
     * Reads the whole file and compares trimmed lines, so a blank value or an existing line adds
     * nothing. Otherwise the value is appended with a newline.
     */
    private void appendUniqueLine(File file, String value) {
        String trimmedValue = value == null ? "" : value.trim();
        if (trimmedValue.isEmpty()) return;
        String current = readSmallFile(file, "");
        for (String line : current.split("\\n")) {
            if (trimmedValue.equals(line.trim())) return;
        }
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
            writer.write(trimmedValue);
            writer.newLine();
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized on the service, so lines from the worker, the reader threads and the stop
     * thread are written one whole line at a time.
     */
    private synchronized void appendLog(String line) {
        File logFile = new File(getFilesDir(), "state/service.log");
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(line);
            writer.newLine();
        } catch (Exception ignored) {
        }
    }

    /**
     * Always overwrites the file. Errors are swallowed, so a missing state directory leads to a
     * silent no-op.
     */
    private void writeFile(File file, String contents) {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
            writer.write(contents);
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins arguments with single spaces and no quoting; it is used only to build error messages.
     */
    private String join(List<String> values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(value);
        }
        return builder.toString();
    }
}
