package ch.admin.smclient.web.util;

import com.sun.faces.util.MessageFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.faces.component.StateHolder;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.validator.Validator;
import javax.faces.validator.ValidatorException;

/**
 * Validator checking that a date lies within the range given by 'minDate' and 'maxDate'.
 * @see javax.faces.validator.Validator
 */
public class DateRangeValidator implements Validator, StateHolder {

    /**
     * Date format, specified as parameter 'pattern' in converter tag.
     * Default format is dd.MM.yyyy
     */
    private String pattern = "dd.MM.yyyy";
    /**
     * Built from the default pattern only; validate rebuilds it from the current pattern, so
     * setPattern has no effect here until validate runs.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);

    /**
     * Minmum date, specified as parameter 'minDate' in converter tag.
     * This date is considered to validate the date.
     * This date must be in the same date format as pattern.
     * If not specified, default value is 01.01.1980.
     *
     */
    private String minDate = "01.01.1980";

    /**
     * Maximum date, specified as parameter 'maxDate' in converter tag.
     * This date is considered to validate the date.
     * This date must be in the same date format as pattern.
     * If not specified, default value is 31.12.2099.
     *
     */
    private String maxDate = "31.12.2099";

    /**
     * The message id of error message
     */
    private static final String DATE_RANGE_ERROR_ID = "ch.admin.smclient.web.util.DateRangeValidator.NOT_VALID";

    /**
     * Validates the object value and throws a ValidatorException if it is not valid
     * @param context
     * @param component
     * @param value Object to be validated
     * @throws javax.faces.validator.ValidatorException
     *
     */
    public void validate(FacesContext context, UIComponent component, Object value) throws ValidatorException {
        // The value must be a Date; any other type fails this cast with a ClassCastException
        // before the range check.
        Date validatedDate = (Date) value;
        if (!validate(validatedDate)) {

            // The message arguments are the rejected date in the current pattern, then the raw
            // minDate and maxDate strings as configured.
            throw new ValidatorException(MessageFactory.getMessage(context, DATE_RANGE_ERROR_ID, new Object[]{
                    dateFormat.format(value), minDate, maxDate}));
        }
    }

    /**
     * validation logic, returning true/false in case of the date is within/without the given span
     */
    public boolean validate(Date date) {
        // Rebuilt on every call so a pattern changed by setPattern or restored by restoreState is
        // used for parsing the bounds.
        dateFormat = new SimpleDateFormat(pattern);
        Date min = null;
        Date max = null;
        try {
            min = dateFormat.parse(minDate);
            max = dateFormat.parse(maxDate);
        } catch (ParseException e) {
            // If a bound does not parse, the date is reported as outside the range.
            assert e == null;
            return false;
        }
        // Both bounds are inclusive: with the defaults, 01.01.1980 00:00 and 31.12.2099 00:00
        // pass, but any time later on 31.12.2099 fails because max is parsed at midnight.
        if (date.compareTo(min) < 0 || date.compareTo(max) > 0) {
            return false;
        }
        return true;
    }

    /**
     * @return  date format pattern
     */
    public String getPattern() {
        return pattern;
    }

    /**
     * Sets the date format pattern to be used by validator.
     * @param pattern
     */
    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    /**
     * @return The minimum date.
     */
    public String getMinDate() {
        return minDate;
    }

    /**
     * Sets the minimum date to be used by validator.
     * @param minDate  Minimum date, specified as parameter 'minDate' in DateRangeValidator tag.
     */
    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    /**
     * @return The maximum date.
     */
    public String getMaxDate() {
        return maxDate;
    }

    /**
     * Sets the 'maxDate' to be used by validator.
     * @param maxDate The maximum date, specified as parameter 'maxDate' in DateRangeValidator tag.
     */
    public void setMaxDate(String maxDate) {
        this.maxDate = maxDate;
    }

    /**
     * Saves the state of <code>DateRangeValidator</code> in an object.
     * @param context
     * @return Object instance containing the state of <code>DateRangeValidator</code>
     */
    public Object saveState(FacesContext context) {
        // The order pattern, minDate, maxDate must match the indexes read back in restoreState.
        Object[] state = new Object[3];
        state[0] = pattern;
        state[1] = minDate;
        state[2] = maxDate;
        return state;
    }

    /**
     * Restores the state in <code>Object</code> of <code>DateRangeValidator</code> object for the specified context.
     * @param context the <code>FacesContext</code> for the current request
     * @param state <code>Object</code> containing the state to restore
     *
     */
    public void restoreState(FacesContext context, Object state) {
        Object[] values = (Object[]) state;

        // Expects the three-element array written by saveState, in the same order.
        pattern = (String) values[0];
        minDate = (String) values[1];
        maxDate = (String) values[2];
    }

    /** Is the instance transient. */
    private boolean isTransient = false;

    /**
     * check if instance is transient.
     * @return  the isTransient property.
     */
    public boolean isTransient() {
        return isTransient;
    }

    /**
     * Sets if instance is transient.
     * @param newTransientValue the new isTransient property.
     */
    public void setTransient(boolean newTransientValue) {
        isTransient = newTransientValue;
    }
}
