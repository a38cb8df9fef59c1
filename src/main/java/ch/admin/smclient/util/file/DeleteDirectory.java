/*
 * Deletes a directory in the given session by emptying it with CleanDirectory first, so the final
 * deleteFile call meets an empty directory.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Delete the given directory with all its content.
 *
 */
public class DeleteDirectory implements FileOperation {

    private final File dir;

    public DeleteDirectory(final File dir) {
        this.dir = dir;
    }

    @Override
    public void execute(final Session session) throws Exception {
        new CleanDirectory(dir).execute(session);
        session.deleteFile(dir);
    }
}
