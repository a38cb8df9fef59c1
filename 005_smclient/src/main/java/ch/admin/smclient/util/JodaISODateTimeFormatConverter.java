/*
 * Converts a value's string form into a java.util.Date for commons-beanutils. It tries Joda
 * ISO-8601 formatters in turn and returns the first successful parse.
 */
package ch.admin.smclient.util;

import java.util.Date;

import org.apache.commons.beanutils.converters.AbstractConverter;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

@Deprecated(
	    forRemoval = true
	)
public class JodaISODateTimeFormatConverter extends AbstractConverter {

	/**
	 * Order matters: the stricter formats are tried first, and the lenient dateTimeParser comes
	 * last as the broadest fallback.
	 */
	private DateTimeFormatter[] formatters = new DateTimeFormatter[]{
		ISODateTimeFormat.dateHourMinuteSecond(),
		ISODateTimeFormat.dateTime(),
		ISODateTimeFormat.dateHourMinuteSecondMillis(),
		ISODateTimeFormat.dateTimeParser()
	};

	@Override
	protected <T> T convertToType(Class<T> type, Object value) throws Throwable {
		for (DateTimeFormatter formater : formatters) {
			try {
				DateTime dateTime = formater.parseDateTime(value.toString());
				return (T) dateTime.toDate();
			} catch (Exception ex) {
				// try the next format
			}
		}
		throw new IllegalArgumentException("Cannot parse '" + value + "' as an ISO date/time");
	}

	@Override
	protected Class<?> getDefaultType() {
		return Date.class;
	}
}
