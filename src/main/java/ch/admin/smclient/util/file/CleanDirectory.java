/*
 * Empties a directory through the transactional session without removing the directory itself. It
 * walks the session's listing of the directory and deletes every entry it names.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Recursively delete all files in the given directory.
 *
 */
public class CleanDirectory implements FileOperation {

    private final File dir;

    @Override
    public void execute(final Session session) throws Exception {
        for (String filename : session.listFiles(dir)) {
            File file = new File(dir, filename);
            if (session.fileExistsAndIsDirectory(file)) {
                // Subdirectories are emptied first, so the delete below is always issued on an
                // empty directory.
                new CleanDirectory(file).execute(session);
            }
            session.deleteFile(file);
        }
    }

    public CleanDirectory(final File dir) {
        this.dir = dir;
    }
}
