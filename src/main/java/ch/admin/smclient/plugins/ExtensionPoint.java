/*
 * Describes one configured extension point: its id, the schema that contributions must satisfy,
 * and the name of its handler class. The handler is created by reflection on the first request and
 * then reused.
 */
package ch.admin.smclient.plugins;

import org.jboss.seam.log.Log;

public class ExtensionPoint implements IExtensionPoint
{
    private String             id;
    private String             schema;
    private String             handlerClassName;
    /**
     * Cached handler instance; null until getHandler first succeeds.
     */
    private IExtensionPointHandler handler;
    
    /**
     * The registry sets this right after construction; getHandler uses it when instantiation
     * fails.
     */
    private Log log;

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
    public String getSchema ()
    {
        return this.schema;
    }

    /** {@inheritDoc} */
    @Override
    public void setSchema (final String _schema)
    {
        this.schema = _schema;
    }

    /** {@inheritDoc} */
    @Override
    public String getHandlerClassName ()
    {
        return this.handlerClassName;
    }

    /** {@inheritDoc} */
    @Override
    public void setHandlerClassName (final String _handlerClassName)
    {
        this.handlerClassName = _handlerClassName;
    }

    public void setLog (Log log)
    {
        this.log = log;
    }
    
    /** {@inheritDoc} */
    @Override
    public IExtensionPointHandler getHandler ()
    {
        if (this.handler == null)
        {
            Class<?> handlerClass;
            IExtensionPointHandler handler;
            try
            {
                // An unknown class name fails at once with a RuntimeException that wraps the
                // ClassNotFoundException.
                handlerClass = Class.forName (this.handlerClassName);
                handler = null;
            } catch (ClassNotFoundException e)
            {
                throw new RuntimeException (e);
            }
            
            try
            {
                // Needs a public no-argument constructor and a class that implements
                // IExtensionPointHandler; a missing constructor, an abstract class, a failed cast
                // or a constructor exception each ends in a RuntimeException.
                handler = (IExtensionPointHandler) handlerClass.getConstructor ().newInstance ();
            } catch (Exception e)
            {
                log.info ("NullPointerException in extension");
                throw new RuntimeException (e);
            }
            
            if (this.handler == null || handler != null) this.handler = handler;
        }
        return this.handler;
    }
}
