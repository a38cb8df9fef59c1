/*
 * Checks that a directory can be read and written and has enough free space, logging the outcome.
 * Either check that fails logs an error and ends the JVM with System.exit(0) instead of returning,
 * so callers only get true back.
 */
package ch.admin.smclient.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;

@Name("directoryUtilities")
@AutoCreate
public class DirectoryUtilities {

    Log log = Logging.getLog(DirectoryUtilities.class);


    public boolean verifyAccessRights(File location) {
        Path path = location.toPath();
        boolean readable = Files.isReadable(path);
        boolean writable = Files.isWritable(path);
        boolean status;
        // Both permissions must hold. Each missing one is logged on its own line before the exit,
        // so a directory lacking both gives two error entries.
        if (readable && writable) {
            log.debug("Directory {0} is accessible to read and write", location);
            status = true;
        } else {
            if (!readable) {
                log.error("Directory {0} is not readable", location);
            }
            if (!writable) {
                log.error("Directory {0} is not writable", location);
            }
            status = false;
            System.exit(0);
        }

        return status;
    }


    public boolean verifyDirectorySize(File location, long minSize) {
        boolean status=false;
        // getFreeSpace returns bytes, and dividing by 1024 gives kilobytes, so minSize is in
        // kilobytes. For example, 5242880 free bytes becomes 5120, which passes a minSize of 5120
        // but fails 5121.
        long freeSpace = location.getFreeSpace() / 1024;


        log.debug("Directory {0} size is {1} Kilo bytes", location, freeSpace);
        if (freeSpace < minSize) {
            log.error("Free space of directory {0} is not enough (required size: {1})", location, minSize);
            System.exit(0);
        } else {
            status=true;
        }

        return status;
    }


}
