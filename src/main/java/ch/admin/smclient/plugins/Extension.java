/*
 * Holds one plug-in contribution: the id of the extension point it targets and its XML content as
 * a dom4j document, with plain accessors and no checks.
 */
package ch.admin.smclient.plugins;

import org.dom4j.Document;

public class Extension implements IExtension
{

    private String   point;
    private Document content;

    /** {@inheritDoc} */
    @Override
    public String getPoint ()
    {
        return this.point;
    }

    /** {@inheritDoc} */
    @Override
    public void setPoint (final String _point)
    {
        this.point = _point;
    }

    /** {@inheritDoc} */
    @Override
    public Document getContent ()
    {
        return this.content;
    }

    /** {@inheritDoc} */
    @Override
    public void setContent (final Document _content)
    {
        this.content = _content;
    }
}
