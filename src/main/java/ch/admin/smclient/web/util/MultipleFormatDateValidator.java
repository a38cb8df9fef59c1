package ch.admin.smclient.web.util;

import com.sun.faces.util.MessageFactory;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.convert.ConverterException;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Date validator with respect to partial date handling. This validator is used for dateOfBirth input fields whose
 * date, month or year part can be empty.
 * <p/>
 * Valid patterns: '' or dd.MM.yyyy or MM.yyyy or yyyy
 *
 */
public class MultipleFormatDateValidator extends PartialDateHandler implements Validator {
    /**
     * Same field names as PARTIAL_DATE_FIELDNAMES, in reverse order, most precise first.
     */
    public static final String[] DATEOFBIRTH_PROPERTIES = {"yearMonthDay", "yearMonth", "year"};
    private static final List<String> EXAMPLES = Arrays.asList("28.11.1975", "11.1975", "1975");

    /**
     * Validates the object value and throws a ValidatorException if it is not valid
     *
     * @param context   FacesContext
     * @param component   UIComponent
     * @param value Object to be validated
     * @throws javax.faces.validator.ValidatorException
     *          webtier exception
     */

    public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        // Non-String values are treated as blank, which validateDate accepts.
        String dateString = valueToString(context, value);
        try {
            validateDate(dateString);
        } catch (ConverterException ex) {
            // Shape errors (too many dots or too short) list all three accepted example formats.
            throw new ValidatorException(MessageFactory.getMessage(context,
                    "javax.faces.converter.DateTimeConverter.DATE", new Object[]{value, EXAMPLES,
                            MessageFactory.getLabel(context, component)}));
        } catch (PartialDateHandler.ParseException e) {
            // Parse errors show today's date in the pattern that was tried, as a sample of the
            // expected input.
            throw new ValidatorException(MessageFactory.getMessage(context,
                    "javax.faces.converter.DateTimeConverter.DATE", new Object[]{value,
                            e.getUsedPattern().format(new Date()), MessageFactory.getLabel(context, component)}));
        }
    }

    private String valueToString(FacesContext context, Object value) {
        String dateString;        //only magic for String as value type
        //others should be implemented by a converter
        if (value instanceof String) {
            dateString = (String) value;
        }
        else {
            dateString = "";
        }

        return dateString;
    }
}
