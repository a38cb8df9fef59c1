/*
 * Owns one xadisk file system, booted when the bean is initialized and shut down when it is
 * destroyed, and runs each file change as its own local transaction. Callers pass a FileOperation
 * to executeInTransaction. That method opens a session, lets the operation issue its file calls
 * through it, and then commits; on any failure it rolls back and rethrows unchecked. The
 * convenience methods each wrap a single such operation. The session field is shared state that is
 * only set during one synchronized executeInTransaction call, and commit, rollback and destroy all
 * read it.
 */
package ch.admin.smclient.util.file;

import ch.admin.smclient.util.OperatingSystem;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.xadisk.bridge.proxies.interfaces.Session;
import org.xadisk.bridge.proxies.interfaces.XAFileSystem;
import org.xadisk.bridge.proxies.interfaces.XAFileSystemProxy;
import org.xadisk.filesystem.exceptions.NoTransactionAssociatedException;
import org.xadisk.filesystem.standalone.StandaloneFileSystemConfiguration;

/**
 * Bridging class between a Session and/or XAFileSystem and the client. It executes file
 * operations transactionally and should be used as singleton.
 *
 */
@Name("transactionalFileResource")
@Scope(ScopeType.APPLICATION)
@AutoCreate
public class TransactionalFileResource {

    private static final Logger log = LoggerFactory.getLogger(TransactionalFileResource.class);
    /**
     * Used both to boot and to join, so joinFileSystem only finds a file system that was booted
     * under this same id.
     */
    private static final String INSTANCE_ID = "smclient";
    private XAFileSystem fileSystem;
    /**
     * Non-null only while executeInTransaction is running; it is reset to null afterwards in every
     * case.
     */
    private Session session;

    @Create
    public void init() {
        initializeFileSystem();
    }

    /**
     * Rolls back any session still open, then shuts the file system down and clears the reference.
     * An IOException from either step is rethrown unchecked.
     */
    @Destroy
    public void destroy() {
        log.info("Shutting down transactional file system");
        try {
            if (session != null) {
                try {
                    session.rollback();
                } catch (NoTransactionAssociatedException e) {
                    log.warn("Tried to rollback tx when there is no tx associated");
                }
            }
            if (fileSystem != null) {
                fileSystem.shutdown();
                fileSystem = null;
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed closing transactional resource", e);
        }
    }

    /**
     * Prepare a transactional context and execute the given file operation within.
     *
     * @param operation the transaction to execute.
     */
    public synchronized void executeInTransaction(final FileOperation operation) {
        // The method is synchronized because the session sits in a single shared field, and
        // concurrent calls would overwrite each other's session. Each call gets a fresh
        // local-transaction session, which is committed only if execute returns normally.
        try {
            session = fileSystem.createSessionForLocalTransaction();
            operation.execute(session);
            commit();
        } catch (Exception e) {
            // Any exception, including one thrown by commit, leads to a rollback and is wrapped
            // unchecked. If the rollback itself throws, that exception is logged and the original
            // one is still rethrown.
            try {
                rollback();
            } catch (RuntimeException rollbackFailure) {
                log.error("Failed rolling back transactional I/O operations.", rollbackFailure);
            }
            throw new RuntimeException("Failed performing transactional I/O operations.", e);
        } finally {
            session = null;
        }
    }

    /**
     * Delete the given file in a transactional context.
     *
     * @param file the file to delete.
     */
    public void delete(final File file) {
        // Each helper runs in its own transaction, so two separate helper calls are never atomic
        // together. To group several file calls into one unit, pass a single FileOperation to
        // executeInTransaction.
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(final Session session) throws Exception {
                session.deleteFile(file);
            }
        });
    }

    /**
     * Clean the content of a given directory in a transactional context.
     *
     * @param dir the directory to clean.
     */
    public void cleanDirectory(final File dir) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                new CleanDirectory(dir).execute(session);
            }
        });
    }

    /**
     * Delete the given directory in a transactional context.
     *
     * @param dir the directory to delete.
     */
    public void deleteDirectory(final File dir) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                new DeleteDirectory(dir).execute(session);
            }
        });
    }

    /**
     * Copy a single file in a direct fashion in a transactional context.
     *
     * @param source the file to copy.
     * @param destination the destination.
     */
    public void copy(final File source, final File destination) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(final Session session) throws Exception {
                session.copyFile(source, destination);
            }
        });
    }

    /**
     * Copy a single file in a direct fashion in a transactional context and preserve last modification date.
     *
     * @param source the file to copy.
     * @param destination the destination.
     */
    public void copyWithPreservedDate(final File source, final File destination) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(final Session session) throws Exception {
                session.copyFile(source, destination);
            }
        });
        // The date is set on the File directly, not through the session, once the copy has been
        // committed and is on disk.
        destination.setLastModified(source.lastModified());
    }

    /**
     * Copy a file into a destination directory in a transactional context.
     *
     * @param source the file to copy.
     * @param directory the destination directory.
     */
    public void copyToDirectory(final File source, final File directory) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(final Session session) throws Exception {
                // The directory is created with java.io rather than through the session, so this
                // step is not part of the transaction.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                session.copyFile(source, new File(directory, source.getName()));
            }
        });
    }

    /**
     * Move a file in a transactional context.
     *
     * @param source the file to move.
     * @param destination the destination.
     */
    public void move(final File source, final File destination) {
        executeInTransaction(new FileOperation() {
            @Override
            public void execute(final Session session) throws Exception {
                session.moveFile(source, destination);
            }
        });
    }

    /**
     * Move a file into the given directory in a transactional context.
     *
     * @param source the file to move.
     * @param directory the destination directory.
     */
    public void moveToDirectory(final File source, final File directory) {
        executeInTransaction(new MoveToDirectory(source, directory));
    }

    /**
     * Joins an already running/booted file system identified by a specific tx instance id.
     */
    public void joinFileSystem() {
        // Replaces the file system reference with the one registered under INSTANCE_ID, instead of
        // booting a new one.
        setFileSystem(XAFileSystemProxy.getNativeXAFileSystemReference(INSTANCE_ID));
    }

    /**
     * Attempt committing a tx if available.
     */
    private void commit() {
        // A missing session only logs a warning. A session without an associated transaction
        // becomes an unchecked exception, which executeInTransaction catches and answers with a
        // rollback.
        try {
            if (session != null) {
                session.commit();
            } else {
                log.warn("Tried to commit i/o tx when there is no session associated");
            }
        } catch (NoTransactionAssociatedException e) {
            throw new RuntimeException("Tried to commit i/o tx when there is no session associated", e);
        }
    }

    /**
     * Attempt rolling back a tx if available.
     */
    private void rollback() {
        // When called from executeInTransaction's catch block, an exception thrown here is logged
        // there and the original failure is still rethrown.
        try {
            if (session != null) {
                session.rollback();
            } else {
                log.warn("Tried to rollback tx when there is no session associated");
            }
        } catch (NoTransactionAssociatedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes the file system by creating a configuration and booting it.
     */
    private void initializeFileSystem() {
        // Boots at most once; a file system already set, for example through setFileSystem, is
        // kept as it is.
        if (fileSystem == null) {
            final File xaDiskHome = OperatingSystem.createSharedTempDir("smc_xa_disk");
            final StandaloneFileSystemConfiguration config = new StandaloneFileSystemConfiguration(
                xaDiskHome.getAbsolutePath(), INSTANCE_ID);
            // The argument is in seconds: 60 * 60 = 3600.
            config.setTransactionTimeout(60 * 60); // 1h

            if (deactivateSyncDirectoryChanges()) {
                log.info("xa config: setSynchronizeDirectoryChanges(FALSE)");
                config.setSynchronizeDirectoryChanges(Boolean.FALSE);
            }

            // fileSystem is assigned before the wait. So if the wait is interrupted,
            // initialization fails with IllegalStateException, yet a later init call would skip
            // the boot because the field is already set.
            try {
                fileSystem = XAFileSystemProxy.bootNativeXAFileSystem(config);
                fileSystem.waitForBootup(10000L); // i.e. Wait for 10 sec.
            } catch (InterruptedException e) {
                log.error("Failed to boot XADisk", e);
                throw new IllegalStateException("Failed to boot XADisk", e);
            }
        }
    }

    /**
     * Determines whether xadisk should synchronize directory changes. Always deactivated on Windows.
     *
     * @return true if xadisk should NOT sync directories.
     */
    private static boolean deactivateSyncDirectoryChanges() {
        // On Windows, sync is always off. Elsewhere the property decides: "false" makes toBoolean
        // false, so this method returns true and sync is turned off. Any value that toBoolean does
        // not read as true, a misspelled one for example, also turns sync off.
        if (OperatingSystem.isWindows()) {
            return true;
        } else {
            // use default (true) except overwritten by -Dsmclient.xadisk.syncDirectoryChanges=false
            return !BooleanUtils.toBoolean(System.getProperty("smclient.xadisk.syncDirectoryChanges", "true"));
        }
    }

    /**
     * Null until init or setFileSystem has run, and null again after destroy.
     */
    public XAFileSystem getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(final XAFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }
}
