/*
 * Converts a value's string form to a java.util.Date for Commons BeanUtils by trying four Joda ISO
 * formatters in turn and returning the first successful parse.
 */
package ch.admin.smclient.util;

import java.util.Date;

import org.apache.commons.beanutils.converters.AbstractConverter;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class JodaISODateTimeFormatConverter extends AbstractConverter {
    /**
     * The first formatter that parses the whole string wins, and dateTimeParser comes last as the
     * broadest fallback.
     */
    private DateTimeFormatter[] formatters = { ISODateTimeFormat.dateHourMinuteSecond(), ISODateTimeFormat.dateTime(), 
                                               ISODateTimeFormat.dateHourMinuteSecondMillis(), ISODateTimeFormat.dateTimeParser()};
    
    @Override
    protected Object convertToType(Class type, Object value) throws Throwable {
        for (DateTimeFormatter formater : formatters) {
            try {
                DateTime dateTime = formater.parseDateTime(value.toString());
                return dateTime.toDate();
            } catch (Exception e) {
                // try the next formatter
            }
        }
        // Reached when every formatter throws, e.g. for "tomorrow"; a null value also ends here,
        // because its toString call throws inside the try.
        throw new IllegalArgumentException("Cannot parse '" + value + "' as an ISO date/time");
    }
    @Override
    protected Class getDefaultType() {
        return Date.class;
    }

}
