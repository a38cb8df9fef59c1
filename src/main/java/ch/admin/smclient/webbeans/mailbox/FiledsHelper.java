/*
 * Holds two nested enums, one of sort keys and one of date intervals, with no behavior.
 */
package ch.admin.smclient.webbeans.mailbox;

public class FiledsHelper {

	public static enum SortByFileds {
		FROM, SUBJECT, MSG_TYPE, RECEIVED
	}

	public static enum DateInterval {
		DAY, WEEK, WEEK2, MONTH, YEAR, ALL
	}
}
