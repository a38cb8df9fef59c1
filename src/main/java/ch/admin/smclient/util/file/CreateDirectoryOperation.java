/*
 * Creates a directory in the given xadisk session, first creating each missing ancestor by
 * recursion, so the outermost one is made first.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Create a directory, and the parent directories that are not there yet.
 *
 */
public class CreateDirectoryOperation implements FileOperation {

    private final File directory;

    public CreateDirectoryOperation(final File directory) {
        // Made absolute so that getParentFile climbs to the filesystem root.
        this.directory = directory.getAbsoluteFile();
    }

    @Override
    public void execute(final Session session) throws Exception {
        final File parent = directory.getParentFile();
        if (parent != null && !session.fileExists(parent)) {
            new CreateDirectoryOperation(parent).execute(session);
        }
        session.createFile(directory, true);
    }
}
