package ch.admin.smclient.metawidget;

import ch.admin.smclient.metawidget.inspectors.SchemaInspector;
import ch.admin.smclient.metawidget.validators.PatternValidator;

import java.util.Map;

import javax.faces.component.ActionSource2;
import javax.faces.component.EditableValueHolder;
import javax.faces.context.FacesContext;

import org.metawidget.faces.FacesUtils;
import org.metawidget.faces.component.UIMetawidget;
import org.metawidget.widgetprocessor.iface.WidgetProcessor;

/**
 * Binds the widgets of the compose forms (metawidget.xml, before the standard binding): an action of
 * SchemaFormInspector calls its method with the metawidget's object and the property name (e.g.
 * util.add(messageObject.header, 'recipientId')), and a field with a pattern facet gets the PatternValidator.
 */
// metawidget 1.x is served built for Java 1.4, so its interfaces are raw (no generics)
public class SchemaFormProcessor implements WidgetProcessor {

    @SuppressWarnings("rawtypes")
    public Object processWidget(Object widget, String elementName, Map attributes, Object metawidget) {
        FacesContext context = FacesContext.getCurrentInstance();
        String method = (String) attributes.get("method");
        if (method != null && widget instanceof ActionSource2) {
            String object = FacesUtils.unwrapExpression(((UIMetawidget) metawidget).getValueBinding("value").getExpressionString());
            String expression = method.substring(0, method.lastIndexOf('}')) + "(" + object + ", '" + attributes.get("propertyName") + "')}";
            ((ActionSource2) widget).setActionExpression(context.getApplication().getExpressionFactory()
                    .createMethodExpression(context.getELContext(), expression, Object.class, new Class[0]));
        }
        String pattern = (String) attributes.get(SchemaInspector.PATTERN);
        if (pattern != null && widget instanceof EditableValueHolder) {
            PatternValidator validator = (PatternValidator) context.getApplication().createValidator(PatternValidator.class.getName());
            validator.setPattern(pattern);
            ((EditableValueHolder) widget).addValidator(validator);
        }
        return widget;
    }
}
