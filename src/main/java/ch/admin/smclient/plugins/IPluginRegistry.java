/*
 * Registers plug-in jars, updates them by path and looks plug-ins up by id.
 */
package ch.admin.smclient.plugins;

import java.io.File;
import java.util.Map;

public interface IPluginRegistry
{
    public void registerPlugin(File _jar);
    public void updatePlugin(String _jarPath);
    public void initializeExistingPlugins();
    public IPlugin getPlugin(String _id);
    public Map<String, IPlugin> getPlugins();
}
