/*
 * Converts typed date text into a bean holding it in one of three Date properties (year,
 * yearMonth, yearMonthDay), picked by the number of dots, and back. getAsObject creates a new bean
 * of the value expression's type and sets the matching property using the inherited strict
 * parsing, while getAsString formats the first property that is set.
 */
package ch.admin.smclient.web.util;

import java.util.Date;

import javax.el.ELContext;
import javax.el.ValueExpression;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.Converter;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Converts a String date value into an object holding a partial date. In case the value cannot be converted,
 * the String value itself is returned.
 * <p/>
 * Valid patterns: '' or year or month.year or day.month.year
 * 
 */
public class PartialKnowDateConverter extends PartialDateHandler implements Converter {

    public Object getAsObject(FacesContext context, UIComponent component, java.lang.String value) {
        if (StringUtils.isNotBlank(value)) {
            Object expressionValue = newInsance(context, component);
            return fillObject(expressionValue, value);
        }
        else {
            return null;
        }
    }

    private Object newInsance(FacesContext context, UIComponent component) {
        ValueExpression valueExpression = component.getValueExpression("value");

        ELContext elContext = context.getELContext();
        try {
            // The type needs a public no-argument constructor, and a failure yields null.
            return valueExpression.getType(elContext).newInstance();
        }
        catch (Exception e) {
            return null;
        }
    }

    private Object fillObject(Object object, String value) {
        try {
            // For example, "11.1975" has one dot, so yearMonth gets a date parsed strictly as
            // MM.yyyy.
            String fieldName = getFieldName(value);
            Date date = validateDate(value);
            
            PropertyUtils.setProperty(object, fieldName, date);
            return object;
        }
        catch (Exception e) {
            // Any failure, including a bad format or a null bean, returns the raw text instead.
            return value;
        }
    }

    public String getAsString(FacesContext context, UIComponent component, Object value) {
        return getObjectAsString(value);
    }

    String getObjectAsString(Object value) {
        String result = "";
        // The fields are tried in order year, yearMonth, yearMonthDay; if all three fail, the
        // result is null.
        for (int i = 0; i < PARTIAL_DATE_FIELDNAMES.length && StringUtils.isEmpty(result); i++) {
            String fieldName = PARTIAL_DATE_FIELDNAMES[i];
            result = getField(value, fieldName);
        }

        return result;
    }

    private String getField(Object value, String fieldName) {
        try{

            Date date = (Date) PropertyUtils.getProperty(value, fieldName);
            return getDateFormaterByFieldName(fieldName).format(date);
        }catch(Exception e){
            // A null or unreadable property ends up here, so the loop moves on to the next field.
            return null;
        }        
    }
        
}
