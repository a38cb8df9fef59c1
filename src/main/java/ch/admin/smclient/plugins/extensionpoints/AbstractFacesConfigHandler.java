package ch.admin.smclient.plugins.extensionpoints;

import ch.admin.smclient.plugins.AbstractExtensionPointHandler;
import ch.admin.smclient.plugins.IExtension;

import java.io.StringReader;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.faces.config.DocumentInfo;
import com.sun.faces.config.InitFacesContext;
import com.sun.faces.config.processor.ConfigProcessor;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jboss.seam.contexts.ServletLifecycle;
import org.xml.sax.InputSource;

/**
 * Base handler for extension points that contribute faces-config entries. The extension's nodes named by
 * getFacesConfigNodeName() are put into a faces-config document, which the Mojarra ConfigProcessor of
 * getConfigProcessor() adds to the running JSF application.
 */
public abstract class AbstractFacesConfigHandler extends AbstractExtensionPointHandler {

  protected abstract ConfigProcessor getConfigProcessor();

  protected abstract String getFacesConfigNodeName();

  @SuppressWarnings("unchecked")
  @Override
  public void handle(IExtension extension) throws Exception {
    validateExtension(extension);

    Document facesConfig = DocumentHelper.createDocument(DocumentHelper.createElement("faces-config"));
    for (Element node : (Iterable<Element>) extension.getContent().getRootElement().elements(getFacesConfigNodeName())) {
      facesConfig.getRootElement().add(node.createCopy());
    }

    // the processors read the nodes by their local names
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    org.w3c.dom.Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(facesConfig.asXML())));

    ServletContext servletContext = ServletLifecycle.getCurrentServletContext();
    // Plug-ins are handled at start and from the file monitor, outside any JSF request: the processors
    // get a faces context of their own, as JSF gives them while it reads faces-config.xml.
    InitFacesContext context = new InitFacesContext(servletContext);
    try {
      getConfigProcessor().process(servletContext, new DocumentInfo[] { new DocumentInfo(document, null) });
    } finally {
      context.removeServletContextEntryForInitContext();
      context.release();
    }
  }
}
