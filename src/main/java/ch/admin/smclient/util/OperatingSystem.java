package ch.admin.smclient.util;

import java.io.File;

/**
 * Facts about the operating system the program runs on.
 */
public final class OperatingSystem {

    private OperatingSystem() {
    }

    /**
     * The directory of that name in the system's temporary directory, the same for every run,
     * created when missing.
     */
    public static File createSharedTempDir(String name) {
        File dir = new File(System.getProperty("java.io.tmpdir"), name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("could not create " + dir);
        }
        return dir;
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
