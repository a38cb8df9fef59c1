package ch.admin.smclient.plugins;

/**
 * The Extension Point Registry.
 */
public interface IExtensionPointRegistry
{
    /**
     * Get an Extension Point.
     * 
     * @param _id
     *            the id of the Extension Point
     * @return the Extension Point or null if not found
     */
    public IExtensionPoint getExtensionPoint (String _id);
}
