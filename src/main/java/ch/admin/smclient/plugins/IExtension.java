package ch.admin.smclient.plugins;

import org.dom4j.Document;

/**
 * An Extension is a specific extension point implementation contributed by a
 * plug-in.
 */
public interface IExtension
{
    /**
     * @return the id of the extension point this extension implements.
     */
    public String getPoint ();

    /**
     * Set the id of the extension point this extension implements.
     * 
     * @param _point
     *            the point id
     */
    public void setPoint (String _point);

    /**
     * @return the content of this extension as a dom4j document.
     */
    public Document getContent ();

    /**
     * Set the content of this extension.
     * 
     * @param _content
     *            the content as a dom4j document
     */
    public void setContent (Document _content);
}
