package ch.admin.smclient.util.file;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Interface representing a single I/O operation to be executed within the context of a transactional file resource.
 *
 */
public interface FileOperation {

    /**
     * Performs said operation.
     *
     * @param session the I/O tx session.
     *
     * @throws Exception if anything goes wrong.
     */
    void execute(final Session session) throws Exception;
}
