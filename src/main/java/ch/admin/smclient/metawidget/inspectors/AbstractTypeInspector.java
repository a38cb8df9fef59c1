/*
 * Turns JAXB-annotated properties into labels from the Seam resource bundle, for the inspectors
 * built on it. A bundle key joins the class's XmlType namespace, cut down to its last two path
 * segments, with the property name. getLabel and convertKeysToLabels look up keys through
 * findInBundle, which returns a given fallback text when the key is missing. parseSchema fetches
 * the current schema set from the Seam component registered as schemaParser.
 */
package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.schema.SchemaParser;

import com.sun.xml.xsom.XSSchemaSet;

import java.util.List;
import java.util.MissingResourceException;

import javax.xml.bind.annotation.XmlType;

import org.jboss.seam.Component;
import org.jboss.seam.core.SeamResourceBundle;
import org.metawidget.inspector.impl.BaseObjectInspectorConfig;
import org.metawidget.inspector.impl.propertystyle.Property;
import org.metawidget.inspector.propertytype.PropertyTypeInspector;

public abstract class AbstractTypeInspector extends PropertyTypeInspector {

    public AbstractTypeInspector() {
    }

    public AbstractTypeInspector(BaseObjectInspectorConfig config) {
        super(config);
    }

    /**
     * Takes the last two path segments of the namespace uri and joins them with '-'.
     */
    private String changeToVersionNumber(String uri) {
        // Example: a namespace ending in /foo/5 puts index before 5 and index2 before foo, so base
        // is foo/5 and the result is foo-5. With no slash both indexes are -1 and the whole uri is
        // kept.
        int index = uri.lastIndexOf("/");
        int index2 = uri.lastIndexOf("/", index - 1);
        String base = uri.substring(index2 + 1, uri.length());
        return base.replace('/', '-');
    }

    String getLabel(XmlType xmlType, Property property) {
        // ##default is the JAXB value for an unset namespace; the plain property name then serves
        // as both bundle key and fallback.
        if (xmlType.namespace().equals("##default")) {
            return findInBundle(property.getName(), property.getName());
        }

        String key = getKey(xmlType, property);
        return findInBundle(property.getName(), key);
    }

    String convertKeysToLabels(List<String> keysAsList, String propertytKey) {
        StringBuilder newMap = new StringBuilder();
        for (String e : keysAsList) {
            // Each key is looked up under the property key plus a dot, so key A of foo-5|prop
            // reads foo-5|prop.A. Commas in a label are escaped so the joined text keeps one entry
            // per key.
            String label = findInBundle(e, propertytKey + "." + e);
            String key = label.replace(",", "\\,");
            newMap.append(key).append(",");
        }
        // Cutting off the trailing comma needs at least one key; both callers pass only non-empty
        // lists.
        return newMap.substring(0, newMap.length() - 1);
    }

    String getKey(XmlType xmlType, Property property) {
        return changeToVersionNumber(xmlType.namespace()) + '|' + property.getName();
    }

    /**
     * looks whether there is a bundle entry. if not return fallback
     */
    String findInBundle(String fallback, String propertytKey) {
        try {
            return SeamResourceBundle.getBundle().getString(propertytKey);
        } catch (MissingResourceException e) {
            return fallback;
        }
    }

    XSSchemaSet parseSchema() {
        return ((SchemaParser) Component.getInstance("schemaParser")).parseCurrentSchema();
    }

}
