package ch.admin.smclient.web.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.faces.convert.ConverterException;

import org.apache.commons.lang.StringUtils;

/**
 * Converts a String date value a Date value. In case the value has a wrong format an ConverterException with the correct
 * error Message will be thrown. Converter is used as part of a webtier converter.
 * <p/>
 * Valid patterns: '' or year or month.year or day.month.year
 *
 */

public abstract class PartialDateHandler {
    /**
     * The index equals the number of dots: "1975" uses index 0, "11.1975" index 1, "28.11.1975"
     * index 2.
     */
    static final String[] PARTIAL_DATE_PATTERNS = {"yyyy", "MM.yyyy", "dd.MM.yyyy"};
    static final String[] PARTIAL_DATE_FIELDNAMES = {"year", "yearMonth", "yearMonthDay"};
    /**
     * Template SimpleDateFormat instances, cloned before each use; SimpleDateFormat is not thread-safe.
     */
    private static SimpleDateFormat[] DATE_PROPERTY_FORMAT_MAP = {new SimpleDateFormat(
            PARTIAL_DATE_PATTERNS[0]), new SimpleDateFormat(PARTIAL_DATE_PATTERNS[1]),
            new SimpleDateFormat(PARTIAL_DATE_PATTERNS[2])};


    /**
     * Do the conversion for patterns listed above.
     *
     * @param dateString valueToValidate
     * @return useable date
     * @throws javax.faces.convert.ConverterException
     *          if the Date format is not valid.
     */
    Date validateDate(String dateString) throws ConverterException, ParseException {

        // Blank input is valid and yields null, not an error.
        if (StringUtils.isBlank(dateString)) {
            return null;
        }

        checkRightFormat(dateString);

        // Rejects input shorter than the pattern, e.g. "1.1975" against "MM.yyyy" (6 chars against
        // 7).
        checkRightLength(dateString);

        Date result = parseDate(dateString);

        return result;
    }

    private void checkRightFormat(String dateString) {
        DateFormat pattern = getDateFormater(dateString);
        if (pattern == null)
            throw new ConverterException();
    }

    private void checkRightLength(String dateString) {
        String dateFormat = getDateFormat(dateString);
        if (dateString.length() < dateFormat.length())
            throw new ConverterException();

    }

    @SuppressWarnings("serial")
	public static class ParseException extends Exception {
        public DateFormat usedPattern;

        public ParseException(DateFormat usedPattern) {
            super();
            this.usedPattern = usedPattern;
        }

        public DateFormat getUsedPattern() {
            return usedPattern;
        }
    }

    private Date parseDate(String dateString) throws ParseException {
        DateFormat dateFormat = getDateFormater(dateString);
        Date result = null;
        try {
            // Strict parsing so "31.02.2000" fails instead of rolling into March.
            dateFormat.setLenient(false);
            result = dateFormat.parse(dateString);
        } catch (java.text.ParseException ex) {
            throw new ParseException(dateFormat);
        }

        return result;
    }

    private DateFormat getDateFormater(String dateString) {
        int key = getConvertKey(dateString);
        // more dots than any known pattern has
        if (key >= DATE_PROPERTY_FORMAT_MAP.length) {
            return null;
        }
        return (DateFormat) DATE_PROPERTY_FORMAT_MAP[key].clone();
    }
    
    DateFormat getDateFormaterByFieldName(String fieldname) {
    	// An unknown field name gives index -1 and an ArrayIndexOutOfBoundsException.
    	return (DateFormat) DATE_PROPERTY_FORMAT_MAP[getConvertKeyByFieldName(fieldname)].clone();
    }

    private String getDateFormat(String dateString) {
        return PARTIAL_DATE_PATTERNS[getConvertKey(dateString)];
    }
    
    String getFieldName(String dateString) {
    	return PARTIAL_DATE_FIELDNAMES[getConvertKey(dateString)];
    }

    int getConvertKey(String value) {
        return StringUtils.countMatches(value, ".");
    }
    
    int getConvertKeyByFieldName(String fieldname) {
    	return Arrays.asList(PARTIAL_DATE_FIELDNAMES).indexOf(fieldname);
    }
}
