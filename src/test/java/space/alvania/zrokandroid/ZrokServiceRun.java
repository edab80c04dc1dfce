package space.alvania.zrokandroid;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the host's part for ZrokService under Robolectric. It installs stubs/zrok as
 * the app's libzrokbin.so, sends ACTION_START with the extras taken from the system properties
 * of the same names, prints the state for -Dseconds (default 5), then sends ACTION_STOP.
 */
@RunWith(RobolectricTestRunner.class)
public class ZrokServiceRun {
    private static final String[] STRING_EXTRAS = {
            ZrokService.EXTRA_API_ENDPOINT, ZrokService.EXTRA_ENABLE_TOKEN, ZrokService.EXTRA_LOCAL_TARGET,
            ZrokService.EXTRA_PUBLIC_NAME, ZrokService.EXTRA_TUNNEL_MODE, ZrokService.EXTRA_EXTRA_SHARES};

    @Test
    public void run() throws Exception {
        installNativeLibrary();
        Intent start = new Intent(ZrokService.ACTION_START);
        for (String extra : STRING_EXTRAS) {
            if (System.getProperty(extra) != null) start.putExtra(extra, System.getProperty(extra));
        }
        if (System.getProperty(ZrokService.EXTRA_OPEN_SHARE) != null) {
            start.putExtra(ZrokService.EXTRA_OPEN_SHARE, Boolean.parseBoolean(System.getProperty(ZrokService.EXTRA_OPEN_SHARE)));
        }
        ServiceController<ZrokService> controller = Robolectric.buildService(ZrokService.class, start).create().startCommand(0, 1);

        long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "5"));
        String shown = "";
        while (System.currentTimeMillis() < end) {
            String status = state("status.txt");
            if (!status.isEmpty() && !status.equals(shown)) System.out.print("status: " + status);
            shown = status;
            Thread.sleep(100);
        }
        System.out.print("share_url.txt:\n" + state("share_url.txt"));
        System.out.print("active_share_token.txt:\n" + state("active_share_token.txt"));
        String log = state("service.log");
        System.out.print("service.log:\n" + log);

        controller.withIntent(new Intent(ZrokService.ACTION_STOP)).startCommand(0, 2);
        while (!state("status.txt").equals("Stopped\n")) Thread.sleep(100);
        System.out.print("status: " + state("status.txt"));
        System.out.print("service.log after the stop:\n" + state("service.log").substring(log.length()));
    }

    /** Installs stubs/zrok as the package installer installs libzrokbin.so. */
    static void installNativeLibrary() throws Exception {
        File libDir = Files.createTempDirectory("zrok-native-lib").toFile();
        Files.copy(Paths.get("stubs", "zrok"), new File(libDir, "libzrokbin.so").toPath());
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = libDir.getAbsolutePath();
    }

    /** A file under the app's files/state/, or "" while it is missing. */
    static String state(String name) throws Exception {
        return appFile("state/" + name);
    }

    /** A file under the app's files/, or "" while it is missing. */
    static String appFile(String path) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
