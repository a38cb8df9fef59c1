package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Copy a file into a directory under its own name, creating the directory if it wasn't there already.
 *
 */
public class CopyToDirectory implements FileOperation {

    private final File source;
    private final File directory;

    public CopyToDirectory(final File source, final File directory) {
        this.source = source;
        this.directory = directory;
    }

    @Override
    public void execute(final Session session) throws Exception {
        if (!session.fileExistsAndIsDirectory(directory)) {
            new CreateDirectoryOperation(directory).execute(session);
        }
        session.copyFile(source, new File(directory, source.getName()));
    }
}
