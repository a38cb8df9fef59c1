package ch.admin.smclient.plugins;

/**
 * Represents an Extension Point that can be implemented by a plug-in.
 */
public interface IExtensionPoint
{
    
    /**
     * @return the id of this extension point
     */
    public String getId();
    
    /**
     * Set the id of this extension point.
     * @param _id the id
     */
    public void setId(String _id);
    
    /**
     * @return the path to the schema that plug-in contributions to this extension point must adhere to 
     */
    public String getSchema();
    
    /**
     * Set the path to the schema.
     * @param _schema the relative path to the schema
     */
    public void setSchema(String _schema);
    
    /**
     * @return the fully qualified class name of the handler
     */
    public String getHandlerClassName();
    
    /**
     * Set the handler class name
     * @param _handlerClassName the class name
     */
    public void setHandlerClassName(String _handlerClassName);

    /**
     * @return the handler responsible for the extension point
     */
    public IExtensionPointHandler getHandler();
}
