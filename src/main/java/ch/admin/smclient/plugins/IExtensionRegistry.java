/*
 * Stores extensions by extension point id and returns them per point.
 */
package ch.admin.smclient.plugins;

import java.util.List;

public interface IExtensionRegistry
{
    public void registerExtension(IExtension _extension);
    public List<IExtension> getExtensions(String _point);
}
