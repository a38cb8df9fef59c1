package ch.admin.smclient.web.util;

import ch.admin.smclient.schema.ObjectFactory;
import ch.admin.smclient.schema.SchemaParser;
import ch.admin.smclient.schema.reflect.InstantiateStrategy;
import ch.admin.smclient.schema.reflect.PropertyIterator;
import ch.admin.smclient.util.IdGenerator;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.faces.context.FacesContext;
import javax.faces.model.DataModel;

import org.apache.commons.beanutils.PropertyUtils;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.ServletLifecycle;
import org.jboss.seam.jsf.SetDataModel;

/**
 * Registered under the name "util", so EL expressions reach these methods as util.
 */
@Name("util")
public class JsfUtil {
    @SuppressWarnings("unchecked")
	public JsfUtil() {
		// One iterator per instance; add sets its schema set anew on each call.
		propertyIterator = new PropertyIterator(new InstantiateStrategy());
	}

    private final PropertyIterator propertyIterator;

    /**
     * Return a blank string.
     *
     * @return an empty string.
     */
    public String getBlank() {
        return "";
    }

    /**
     * Return the current date and time.
     *
     * @return an instance of java.util.Date
     */
    public Date getNow() {
        return new Date();
    }
    
    public String getMessageId() {
    	// A new id on every read, so each EL evaluation yields a different value.
    	return IdGenerator.generateId();
    }

    /**
     * Creates an alias within the conversation to get round the SEAM's
     * limitation not being able to access a nested property from the EL
     * expression. <br>
     * <p>
     * E.g. following EL expression will not work in SEAM:<br>
     * <code>#{messageAction.dialog.hostDialog.cid}</code>. <br>
     * The valid expression would be: <br>
     * <code><h:someComponent value="#{cid}"></h:someComponent></code> <br>
     * whereas the cid has to be created as an alias as follows: <br>
     * <code>createAlias(messageAction.dialog.hostDialog.cid, "cid")</code>
     *
     * @param object
     * @param alias
     */
    public static void createAlias(Object object, String alias) {
        // Stored in the conversation context, so the alias lives as long as the conversation
        // unless removeAlias is called.
        Contexts.getConversationContext().set(alias, object);
    }

    /**
     * Removes the previously created alias from within the conversation.
     *
     * @param alias
     */
    public static void removeAlias(String alias) {
        Contexts.getConversationContext().remove(alias);
    }

    /**
     *  adds a new instance to a list property, or sets a new instance on a simple property that is still null.
     */
    public void add(Object newInstance, String property) throws Exception {
    	// The schema is parsed again on every call so new instances follow the schema currently in
    	// use.
    	propertyIterator.setSchemaSet(getSchemaParser().parseCurrentSchema());

        PropertyDescriptor propertyDescriptor = PropertyUtils.getPropertyDescriptor(newInstance, property);
        Method getter = propertyDescriptor.getReadMethod();

        Class<?> returnType = getter.getReturnType();
        // True only for a declared type of List itself or a supertype such as Collection;
        // ArrayList-typed properties take the simple branch.
        if (returnType.isAssignableFrom(List.class)) {
            ParameterizedType type = (ParameterizedType) getter.getGenericReturnType();
            // Requires a parameterized List whose element type is a plain class; a raw List or a
            // wildcard fails the cast.
            Class<?> propertyType = (Class<?>) type.getActualTypeArguments()[0];
            Object property1 = propertyIterator.iterate(propertyType);

            //add the new property.
            List<Object> collection = (List) PropertyUtils.getProperty(newInstance, property);
            // A null list is replaced by a new one so the first add works.
            if (collection == null) {
                collection = new ArrayList<Object>();
                PropertyUtils.setProperty(newInstance, property, collection);
            }
            collection.add(property1);
        } else {
            //simple property
            if (PropertyUtils.getProperty(newInstance, property) == null) {
                // Only fills an empty property; an existing value is never overwritten.
                Object val = propertyIterator.iterate(returnType);

                PropertyUtils.setProperty(newInstance, property, val);
            }
        }
    }

    public void remove(Object object, String property) throws Exception {
        PropertyDescriptor propertyDescriptor = PropertyUtils.getPropertyDescriptor(object, property);
        Method getter = propertyDescriptor.getReadMethod();
        Class<?> returnType = getter.getReturnType();
        if (returnType.isAssignableFrom(List.class)) {
            List collection = (List) PropertyUtils.getProperty(object, property);
            // Removes the last element; an empty list throws IndexOutOfBoundsException and a null
            // list a NullPointerException.
            collection.remove(collection.size()-1);
        } else {
            //single
            PropertyUtils.setProperty(object, property, null);
        }

    }

    /**
     * Watchout: the .booleanval is NOT PART OF THE CALL PARAM
     * WRONG: instanceOf(oereb, "ch.interlis_1.DatasecExt.DatasecExt_DatasecPub.DatasecExt_Onlineservice") +".booleanval"/>
     * RIGHT: instanceOf(oereb, "ch.interlis_1.DatasecExt.DatasecExt_DatasecPub.DatasecExt_Onlineservice")/>
     * @param value
     * @param className
     * @return
     */
    public static boolean instanceOf(Object value, String className) {
        ObjectFactory objectFactory = (ObjectFactory) Component.getInstance("objectFactory");
        // The class is looked up in the schema named by "schemaFileName" in the session map.
        String schemaFileName = (String) FacesContext.getCurrentInstance().getExternalContext().getSessionMap().get("schemaFileName");
        Class<?> clazz = objectFactory.getClassByName(schemaFileName, className);
        // Fails with a NullPointerException if value is null or if no class is found for the name.
        return clazz.isAssignableFrom(value.getClass());
    }

    /**
     * @param object the object with the property
     * @param property the property name
     * @return true, if the property exists.
     */
    public static boolean hasProperty(Object object, String property) {
        try {
            PropertyDescriptor pd = PropertyUtils.getPropertyDescriptor(object, property);
            // A null descriptor or any exception both count as a missing property.
            return pd != null;
        } catch (Exception e) {
            //NoSuchMethodException
            return false;
        }
    }
    
    SchemaParser getSchemaParser() {
    	return (SchemaParser)Component.getInstance("schemaParser");
    }
    
    public String getDeploymentPath(){
        // Resolves the web root on disk; may be null where the container does not expand the
        // archive.
        return ServletLifecycle.getCurrentServletContext().getRealPath("/");
    }

    public <T> DataModel fromSet(Set<T> coll) {
		return new SetDataModel(coll);
	}

}
