/*
 * Fills bean properties listed in the classpath resource autofillfields.properties with the values
 * of their EL expressions. The entries are loaded once per instance in the constructor. execute
 * runs for every property because shouldExecute returns true. It evaluates the configured
 * expression against the current FacesContext through Seam Expressions, so it needs an active JSF
 * request.
 */
package ch.admin.smclient.metawidget.inspectors;

import ch.admin.smclient.schema.MinOccursVisitor;
import ch.admin.smclient.schema.reflect.Strategy;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.el.ELContext;
import javax.faces.context.FacesContext;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.jboss.seam.core.Expressions;

public class SetValueStrategy implements Strategy {

    private Logger logger = Logger.getLogger(SetValueStrategy.class.getName());

    private final Properties properties = new Properties();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SetValueStrategy() {
        InputStream inputStream = null;
        try {
            inputStream = SetValueStrategy.class.getResourceAsStream("/autofillfields.properties");
            properties.load(inputStream);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "could not load autofillfields properties.", ex);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    @Override
    public boolean shouldExecute(MinOccursVisitor visitor) throws Exception {
        return true;
    }

    @Override
    public void execute(Object object, PropertyDescriptor propertyDescriptor) throws Exception {
        String propertyName = propertyDescriptor.getName();

        // Properties without an entry, or with a blank value, are left unchanged.
        if (properties.containsKey(propertyName)) {
            String value = properties.getProperty(propertyName);
            if (StringUtils.isNotBlank(value)) {
                Object expresssionValue = evaluateELExpression(value);
                // Collection properties are refilled in place: the collection returned by the
                // getter is cleared and given the expression's elements, so the getter must return
                // a non-null collection and the expression must yield a Collection. Other types go
                // through BeanUtils.setProperty, which converts the value to the property type.
                if (Collection.class.isAssignableFrom(propertyDescriptor.getPropertyType())) {
                    Collection original = (Collection) PropertyUtils.getProperty(object, propertyName);
                    Collection toAdd = (Collection) expresssionValue;
                    original.clear();
                    original.addAll(toAdd);
                } else {
                    BeanUtils.setProperty(object, propertyName, expresssionValue);
                }
            }
        }
    }

    private Object evaluateELExpression(String value) {
        ELContext elContext = FacesContext.getCurrentInstance().getELContext();
        Expressions.ValueExpression<Object> valueExpression = Expressions.instance().createValueExpression(value);
        return valueExpression.toUnifiedValueExpression().getValue(elContext);
    }

}
