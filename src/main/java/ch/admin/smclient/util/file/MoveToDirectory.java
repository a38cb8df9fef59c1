/*
 * Moves one file into a directory under the file's own name, within a transactional session. If
 * the directory is absent, it is created first through the session. Running the move again after
 * it has completed is tolerated: the method returns with an info log instead of failing, which
 * lets the same operation be retried.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Move a file into a directory, creating the directory if it wasn't there already.
 *
 */
public class MoveToDirectory implements FileOperation {

    private static final Logger log = LoggerFactory.getLogger(MoveToDirectory.class);
    private final File source;
    private final File directory;

    /**
     * Constructor.
     *
     * @param source the file.
     * @param directory the target directory.
     */
    public MoveToDirectory(File source, File directory) {
        this.source = source;
        this.directory = directory;
    }

    /**
     * Performs said operation.
     *
     * @param session the I/O tx session.
     *
     * @throws Exception if anything goes wrong.
     */
    @Override
    public void execute(final Session session) throws Exception {
        // check destination directory exists, create it if it is absent
        if (!session.fileExistsAndIsDirectory(directory)) {
            new CreateDirectoryOperation(directory).execute(session);
        }

        final File destination = new File(directory, source.getName());
        // A missing source with an existing destination is read as a move already done, so the
        // method returns. If both exist, or neither does, moveFile is still called and decides the
        // outcome.
        if (!source.exists() && destination.exists()) {
            log.info("{} already exists in {}. Operation 'MoveToDirectory' already done.", source.getName(), directory);
            return;
        }
        // move file in directory
        session.moveFile(source, destination);
    }

}
