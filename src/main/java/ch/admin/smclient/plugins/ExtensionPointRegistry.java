/*
 * Loads the extension point definitions from the classpath resource /extensionpoints.xml once Seam
 * has finished starting. It then answers lookups by id for the life of the application. Each child
 * element of the root becomes an ExtensionPoint built from its id, schema and handler attributes.
 * After loading, the registry raises the extensionPointsInitialized event.
 */
package ch.admin.smclient.plugins;

import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.RaiseEvent;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.log.Log;

@Name ("extensionPointRegistry")
@Scope (ScopeType.APPLICATION)
@Synchronized
public class ExtensionPointRegistry implements IExtensionPointRegistry
{
    // Null until init runs, which is why getExtensionPoint checks it before the lookup.
    private Map<String, IExtensionPoint> extensionPoints;

    @Logger
    Log                                  log;

    /** {@inheritDoc} */
    @Override
    public IExtensionPoint getExtensionPoint (final String _id)
    {
        if (this.extensionPoints != null)
        {
            return this.extensionPoints.get (_id);
        }
        else
        {
            return null;
        }
    }

    /**
     * Initialize the extension point registry.
     */
    @Observer ("org.jboss.seam.postInitialization")
    @RaiseEvent ("extensionPointsInitialized")
    public void init ()
    {
        this.log.info ("initializing extensionPointRegistry...");
        // A new map is created on each call, so running init again replaces every earlier point.
        this.extensionPoints = new HashMap<String, IExtensionPoint> ();

        try
        {
            URL extensionPointDef = getClass ().getResource ("/extensionpoints.xml");

            SAXReader builder = new SAXReader ();
            // If the resource cannot be read or parsed, the catch below logs the error and the map
            // stays empty.
            Document epDefDoc = builder.read (extensionPointDef);

            Element root = epDefDoc.getRootElement ();

            Iterator<Element> epDefIterator = root.elementIterator ();
            while (epDefIterator.hasNext ())
            {
                Element epDef = epDefIterator.next ();

                IExtensionPoint extensionPoint = new ExtensionPoint ();
                ((ExtensionPoint) extensionPoint).setLog (log);
                String id = epDef.attributeValue ("id");
                this.log.debug ("Registering extensionPoint {0}", id);
                extensionPoint.setId (id);
                extensionPoint.setSchema (epDef.attributeValue ("schema"));
                extensionPoint.setHandlerClassName (epDef.attributeValue ("handler"));

                // When two elements share an id, only the later one stays registered.
                this.extensionPoints.put (id, extensionPoint);
            }

        } catch (DocumentException e)
        {
            this.log.error ("An error occured while initializing extension points", e);
        }
    }
}
