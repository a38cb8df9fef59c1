package ch.admin.smclient.plugins;

import java.io.File;
import java.util.List;

/**
 * Plain holder for a plug-in read from the descriptor of its JAR (id, name, version), with its JAR and
 * the extensions it contributes.
 */
public class Plugin implements IPlugin
{
    private String           id;
    private String           name;
    private String           version;
    private File             file;
    private List<IExtension> extensions;

    /** {@inheritDoc} */
    @Override
    public String getId ()
    {
        return this.id;
    }

    /** {@inheritDoc} */
    @Override
    public void setId (final String _id)
    {
        this.id = _id;
    }

    /** {@inheritDoc} */
    @Override
    public String getName ()
    {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public void setName (final String _name)
    {
        this.name = _name;
    }

    /** {@inheritDoc} */
    @Override
    public List<IExtension> getExtensions ()
    {
        return this.extensions;
    }

    /** {@inheritDoc} */
    @Override
    public void setExtensions (final List<IExtension> _extensions)
    {
        this.extensions = _extensions;
    }

    /** {@inheritDoc} */
    @Override
    public File getFile ()
    {
        return this.file;
    }

    /** {@inheritDoc} */
    @Override
    public void setFile (final File _file)
    {
        this.file = _file;
    }

    /** {@inheritDoc} */
    @Override
    public String getVersion ()
    {
        return this.version;
    }

    /** {@inheritDoc} */
    @Override
    public void setVersion (final String _version)
    {
        this.version = _version;
    }
}
