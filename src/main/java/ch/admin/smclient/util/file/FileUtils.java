/*
 * Probes whether a file can currently be written by renaming it onto itself. It tries up to five
 * times with a one-second pause between attempts, and logs the file's last modification time once
 * every attempt has failed.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FileUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

    public static boolean isFileWritable(File file) {
        boolean result = false;
        // The loop stops at the first success, but the sleep runs after every attempt, including a
        // successful one. A first-try success therefore still takes about one second, and five
        // failures take about five.
        for (int retry = 5; !result && retry > 0; retry--) {
            result = internalIsFileWritable(file);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // continue
            }
        }
        if (!result) {
            LOGGER.info("File: {} still busy or deleted. lastModified: {}", file, String.format("%1$tF %1$tR",
                file.lastModified()));
        }
        return result;
    }

    private static boolean internalIsFileWritable(File file) {
        try {
            // A missing file counts as not writable, and no rename is tried for it. The
            // self-rename leaves the path unchanged, so only its boolean result serves as the
            // probe.
            return file.exists() && file.renameTo(file);
        } catch (SecurityException e) {
            LOGGER.info("File: {} is not accessible", file);
            LOGGER.debug("File: {} is not accessible", file, e);
        }
        return false;
    }

}
