/*
 * Turns a timestamp string read as GMT into a short label relative to the current day, and builds
 * the current date shifted by a number of days in the same "yyyy-MM-dd'T'HH:mm:ss" layout. Both
 * methods lock on the shared Time instance and reset it to now before use, so no state carries
 * over between calls.
 */
package com.fentarel.android.core;

import android.content.Context;
import android.text.format.Time;

import com.fentarel.guide.newzealand.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateService {
	/**
	 * The pattern has no zone marker, so getFormatedDate sets the zone to GMT just before each
	 * parse.
	 */
	public static final SimpleDateFormat JSON_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	Date dd;
	
	StringBuilder sb;

    private final Context _context;

    private final Time _now;
	
	
	public DateService(Context context) {
		_context = context;
		_now = new Time();
	}
	
	
	/**
	 * An input on the current day gives the today string plus HH:mm, the previous day gives the
	 * yesterday string, other days this year give day and month, and older ones add the year.
	 */
	public String getFormatedDate(String stringDate) throws ParseException {
        synchronized (_now) {
        	_now.setToNow();
        	_now.normalize(true);
        	Date nowDate = new Date(_now.toMillis(false));
        	// Date normalizes day 0 to the last day of the prior month, so on the first of a month
        	// this rolls back a month or a year.
        	Date dayBefore = new Date(nowDate.getYear(), nowDate.getMonth(), nowDate.getDate() - 1);
        	JSON_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
        	Date parsedDate = JSON_DATE_FORMAT.parse(stringDate); 
        	
        	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        	// Parsing reads GMT but the time is printed in the device zone.
        	timeFormat.setTimeZone(TimeZone.getDefault());
        	
        	String formated;
        	boolean isYesterday = dayBefore.getYear() == parsedDate.getYear()
        			&& dayBefore.getMonth() == parsedDate.getMonth() && dayBefore.getDate() == parsedDate.getDate();
        	if (nowDate.getYear() == parsedDate.getYear() || isYesterday) {
        		if (nowDate.getMonth() == parsedDate.getMonth() && nowDate.getDate() == parsedDate.getDate()) {
        			formated = _context.getString(R.string.today) + " " + timeFormat.format(parsedDate);
        		}
        		else {
        			// The day before may fall in the previous month or year.
        			if (isYesterday) {
        				formated = _context.getString(R.string.yesterday) + " " + timeFormat.format(parsedDate);
        			}
        			else {
        				// This formatter keeps the default zone and puts the time on a second
        				// line.
        				SimpleDateFormat dayMonthFormat = new SimpleDateFormat("d MMM\n HH:mm");
        				formated = dayMonthFormat.format(parsedDate);
        			}
        		}
        	} 
        	else {
        		SimpleDateFormat yearDayMonthFormat = new SimpleDateFormat("yyyy d MMM\n HH:mm");
        		formated = yearDayMonthFormat.format(parsedDate);
        	}
        	return formated;
        }
	}
	
	public String getDate(int offset) {
		synchronized (_now) {
            _now.setToNow();
            // Adding the offset can leave the month, and normalize carries it over, so day 30 plus
            // 5 in a 31-day month becomes day 4 of the next month; this set overload also clears
            // the time of day, so the string ends in T00:00:00.
            _now.set(_now.monthDay + offset, _now.month, _now.year);
            _now.normalize(true);
            return _now.format("%Y-%m-%dT%H:%M:%S");
        }
	}
}
