package ch.admin.smclient.plugins;

import java.io.File;
import java.util.List;

/**
 * Represents a plug-in.
 */
public interface IPlugin
{
    /**
     * @return the id (name) of the plug-in
     */
    public String getId ();

    /**
     * Set the id (name) of the plug-in.
     * 
     * @param _id
     *            the id of the plug-in
     */
    public void setId (String _id);

    /**
     * @return the human-readable name of the plug-in
     */
    public String getName ();

    /**
     * Set the human-readable name of the plug-in.
     * 
     * @param _name
     *            the name of the plug-in
     */
    public void setName (String _name);

    /**
     * @return the extensions contributed by this plug-in to other Extension
     *         Points
     */
    public List<IExtension> getExtensions ();

    /**
     * Set the Extensions contributed by this plug-in to other Extension Points.
     * 
     * @param _extensions
     *            the list of extensions
     */
    public void setExtensions (List<IExtension> _extensions);

    /**
     * @return the plug-in file
     */
    public File getFile ();

    /**
     * Set the file for this plug-in
     * 
     * @param _file
     *            the plug-in file
     */
    public void setFile (File _file);

    /**
     * @return the version of this plug-in
     */
    public String getVersion ();

    /**
     * Set the version of this plug-in.
     * 
     * @param _version
     *            the version
     */
    public void setVersion (String _version);
}
