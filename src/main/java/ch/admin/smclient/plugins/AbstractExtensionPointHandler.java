/*
 * Lets extension point handlers check an extension's XML against the XML Schema that its extension
 * point names. It looks the point up in the application-scoped extensionPointRegistry and resolves
 * the point's schema path against the deployment directory from the util component. It then parses
 * the serialized content with a schema-aware SAX parser, and SimpleErrorHandler receives any
 * problems the parser reports.
 */
package ch.admin.smclient.plugins;

import ch.admin.smclient.web.util.JsfUtil;

import java.io.File;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.io.IOUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public abstract class AbstractExtensionPointHandler implements IExtensionPointHandler
{
    protected void validateExtension(final IExtension _extension) throws Exception
    {
        JsfUtil util = (JsfUtil) Component.getInstance ("util");

        SAXParserFactory factory = SAXParserFactory.newInstance ();

        // DTD validation is off; the checking comes from the XSD schema set on the factory below.
        factory.setValidating (false);
        factory.setNamespaceAware (true);
        // do not resolve external entities of the plug-in content
        factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);

        SchemaFactory schemaFactory = SchemaFactory.newInstance ("http://www.w3.org/2001/XMLSchema");

        IExtensionPointRegistry registry = (IExtensionPointRegistry) Contexts.getApplicationContext ().get ("extensionPointRegistry");
        // The extension's point id has to name a registered point, because the registry returns
        // null for an unknown id.
        IExtensionPoint extensionPoint = registry.getExtensionPoint (_extension.getPoint ());
        String schema = extensionPoint.getSchema ();

        // The point's schema value is taken as a path relative to the deployment directory.
        File schemaFile = new File (util.getDeploymentPath (), schema);

        factory.setSchema (schemaFactory.newSchema (new Source[] { new StreamSource (schemaFile) }));

        SAXParser parser = factory.newSAXParser ();

        // The dom4j document is turned back into text so that the SAX parser can read it from a
        // stream.
        String content = _extension.getContent ().asXML ();

        XMLReader reader = parser.getXMLReader ();
        reader.setErrorHandler (new SimpleErrorHandler ());
        reader.parse (new InputSource (IOUtils.toInputStream (content)));
    }

    /**
     * Logs warnings, errors and fatal errors at matching levels; none of its methods throws.
     */
    public class SimpleErrorHandler implements ErrorHandler
    {
        Log log = Logging.getLog (AbstractExtensionPointHandler.class);

        @Override
        public void warning (final SAXParseException _exception) throws SAXException
        {
            log.warn (_exception.getMessage ());
        }

        @Override
        public void error (final SAXParseException _exception) throws SAXException
        {
            log.error (_exception.getMessage (), _exception);
        }

        @Override
        public void fatalError (final SAXParseException _exception) throws SAXException
        {
            log.fatal (_exception.getMessage (), _exception);
        }
    }
}
