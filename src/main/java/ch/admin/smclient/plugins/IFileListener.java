package ch.admin.smclient.plugins;

import java.io.File;

/**
 * Receives change notifications from the file monitor.
 */
public interface IFileListener
{
    /**
     * A file was changed.
     * 
     * @param file
     *            the changed file
     */
    public void fileChanged (File file);
}
