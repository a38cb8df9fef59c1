package ch.admin.smclient.metawidget;

import ch.admin.smclient.metawidget.inspectors.CollectionInspector;
import ch.admin.smclient.metawidget.inspectors.SchemaInspector;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.metawidget.inspector.composite.CompositeInspector;
import org.metawidget.inspector.composite.CompositeInspectorConfig;
import org.metawidget.util.XmlUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The inspectors of the compose forms (metawidget.xml) combined into fields and actions the JSF metawidget builds:
 * the buttons of a list (CollectionInspector) and the toggle of an optional part (SchemaInspector) become actions
 * (bound by SchemaFormProcessor), the items of a list are fields of the list's item type, and the fields filled on
 * saving (autofillfields.properties) and the attachments are left out.
 */
public class SchemaFormInspector extends CompositeInspector {

    private static final Properties AUTOFILL = new Properties();

    static {
        InputStream in = SchemaFormInspector.class.getResourceAsStream("/autofillfields.properties");
        try {
            AUTOFILL.load(in);
            // the attachments are the attachment step's (AttachmentAnalyzer: header/attachment)
            AUTOFILL.setProperty("attachment", "");
        } catch (IOException e) {
            throw new IllegalStateException("could not read autofillfields.properties", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    public SchemaFormInspector(CompositeInspectorConfig config) {
        super(config);
    }

    @Override
    protected Document runInspectors(Document masterDocument, Object toInspect, String type, String... names) throws Exception {
        Document document = super.runInspectors(masterDocument, toInspect, type, names);
        Element entity = document == null ? null : XmlUtils.getChildNamed(document.getDocumentElement(), new String[] { "entity" });
        if (entity == null) {
            return document;
        }
        List<Element> elements = new ArrayList<Element>();
        Map<String, String> itemTypes = new HashMap<String, String>();
        for (Node node = entity.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                elements.add((Element) node);
                if (CollectionInspector.BUTTONS.equals(node.getNodeName())) {
                    itemTypes.put(((Element) node).getAttribute("propertyName"), ((Element) node).getAttribute("type"));
                }
            }
        }
        for (Element element : elements) {
            String name = element.getAttribute("name");
            String property = element.hasAttribute("propertyName") ? element.getAttribute("propertyName") : name.replaceAll("\\[\\d+\\]$", "");
            boolean field = "property".equals(element.getNodeName());
            if (AUTOFILL.containsKey(property) || (field && name.equals(property) && itemTypes.containsKey(name))) {
                entity.removeChild(element);
            } else if (field && !name.equals(property)) {
                element.setAttribute("type", itemTypes.get(property));
                element.removeAttribute("actual-class");
            } else if (CollectionInspector.BUTTONS.equals(element.getNodeName())) {
                toAction(element, element.getAttribute("labelButton") + " " + element.getAttribute("label"), element.getAttribute("value"));
            } else if (SchemaInspector.TOGGLE_BUTTONS.equals(element.getNodeName())) {
                boolean empty = read(toInspect, property) == null;
                Element part = XmlUtils.getChildWithAttributeValue(entity, "name", property);
                toAction(element, (empty ? "+ " : "- ") + (part == null ? property : part.getAttribute("label")),
                        empty ? "#{util.add}" : "#{util.remove}");
                // an absent part has no fields
                if (empty && part != null) {
                    entity.removeChild(part);
                }
            }
        }
        return document;
    }

    /** a button: the method (called with the object and the property name) and its label */
    private static void toAction(Element element, String label, String method) {
        Element action = element.getOwnerDocument().createElementNS(element.getNamespaceURI(), "action");
        action.setAttribute("name", element.getAttribute("name"));
        action.setAttribute("label", label);
        action.setAttribute("propertyName", element.getAttribute("propertyName"));
        action.setAttribute("method", method);
        // a part is added or removed before the fields are checked
        action.setAttribute("faces-immediate", "true");
        element.getParentNode().replaceChild(action, element);
    }

    private static Object read(Object object, String property) {
        try {
            return PropertyUtils.getProperty(object, property);
        } catch (Exception e) {
            return null;
        }
    }
}
