/*
 * Checks DateService's labels against a fixed clock. A same-day timestamp reads as Today, and the
 * previous calendar day reads as Yesterday even just past midnight or across a year end. Older
 * days show day and month, and earlier years also show the year. getDate(n) gives midnight n days
 * ahead.
 */
package com.fentarel.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.SystemClock;

import java.text.ParseException;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateServiceTest {
	private final DateService _dateService = new DateService(RuntimeEnvironment.getApplication());

	/** Robolectric's clock only moves forward. */
	private static void setNow(String aDate) throws ParseException {
		// Changes the JVM-wide default zone, which stays set for code run afterwards; the shared
		// format follows it so parsing and the clock agree.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
		DateService.JSON_DATE_FORMAT.setTimeZone(TimeZone.getDefault());
		// Tests call setNow only in rising order, since the clock can't go back.
		SystemClock.setCurrentTimeMillis(DateService.JSON_DATE_FORMAT.parse(aDate).getTime());
	}

	private String format(String aTimestamp) throws ParseException {
		return _dateService.getFormatedDate(aTimestamp);
	}

	@Test
	public void formatsTimestampByDay() throws ParseException {
		setNow("2026-03-01T00:30:00");
		assertEquals("Yesterday 10:00", format("2026-02-28T10:00:00"));
		setNow("2026-03-15T12:00:00");
		assertEquals("Today 09:30", format("2026-03-15T09:30:00"));
		assertEquals("13 Mar\n 10:00", format("2026-03-13T10:00:00"));
		assertEquals("2025 14 Mar\n 10:00", format("2025-03-14T10:00:00"));
		setNow("2027-01-01T08:00:00");
		assertEquals("Yesterday 22:15", format("2026-12-31T22:15:00"));
		assertThrows(ParseException.class, () -> format("31 Dec 2026"));
	}

	@Test
	public void givesDateDaysFromToday() throws ParseException {
		setNow("2026-01-31T15:00:00");
		assertEquals("2026-02-01T00:00:00", _dateService.getDate(1));
	}
}
