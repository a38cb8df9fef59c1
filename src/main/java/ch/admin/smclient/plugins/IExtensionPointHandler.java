package ch.admin.smclient.plugins;

/**
 * A handler of a Extension Point. An Extension Point Handler is responsible of
 * the processing of an extension.
 */
public interface IExtensionPointHandler
{
    /**
     * Process the given extension.
     * 
     * @param extension
     *            the extension to process
     */
    public void handle(IExtension extension) throws Exception;
}
