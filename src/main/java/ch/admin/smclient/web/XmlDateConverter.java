/*
 * Static helpers that convert Date to and from XML Schema lexical forms. Date-times are printed
 * with Joda's ISO formatter and parsed through a JAXP DatatypeFactory. Plain dates, years and
 * year-months use a new SimpleDateFormat on each call, in the default time zone.
 */
package ch.admin.smclient.web;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * 
 * Converts dates to and from their XML Schema lexical forms, e.g.
 * 2005-12-31T10:00:00 2004-02-07T00:00:00-08:00
 * 
 */
public final class XmlDateConverter {

	/**
	 * Created once in the static block. A configuration failure is rethrown as an Error, so the
	 * class fails to initialize rather than run without a factory.
	 */
	private static DatatypeFactory datatypeFactory;

	private static final DateTimeFormatter DATETIME_FORMAT = ISODateTimeFormat.dateTimeNoMillis();

	static {

		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new Error(e);
		}
	}

	public static String printDate(Date val) {
		return dateFormat().format(val);
	}

	public static String printDateTime(Date val) {
		// Output has no milliseconds but includes the offset, e.g. 2004-02-07T00:00:00-08:00.
		return DATETIME_FORMAT.print(val.getTime());
	}

	public static Date parseDateTime(String lexicalXSDDate) {
		// Malformed input throws IllegalArgumentException here, where the other parse methods
		// return null.
		return datatypeFactory.newXMLGregorianCalendar(lexicalXSDDate).toGregorianCalendar().getTime();
	}

	public static Date parseDate(String lexicalXSDDate) {
		try {
			// A failed parse returns null. The parser is lenient, so out-of-range values such as
			// month 13 roll over rather than fail.
			return dateFormat().parse(lexicalXSDDate);
		} catch (ParseException e) {
			return null;
		}

	}

	public static Date parseYear(String year) {
		try {
			return yearFormat().parse(year);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String printYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return String.valueOf(calendar.get(Calendar.YEAR));
	}

	public static Date parseYearMonth(String yearMonth) {
		try {
			return yearMonthFormat().parse(yearMonth);
		} catch (ParseException e) {
			return null;
		}
	}

	private static DateFormat yearFormat() {
		return new SimpleDateFormat("yyyy");
	}

	private static DateFormat yearMonthFormat() {
		return new SimpleDateFormat("yyyy-MM");
	}

	public static String printYearMonth(Date date) {
		return yearMonthFormat().format(date);
	}

	/**
	 * A new instance is created for each call because SimpleDateFormat is not thread-safe and
	 * these methods are static.
	 */
	private static DateFormat dateFormat() {
		return new SimpleDateFormat("yyyy-MM-dd");
	}

}
