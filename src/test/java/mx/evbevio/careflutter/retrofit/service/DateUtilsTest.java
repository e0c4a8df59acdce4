/*
 * Tests for DateUtils formatting, parsing, comparisons, week and day spans and rounding to
 * midnight, plus the date parsing of the Gson instance in ServiceGenerator. Dates are built with
 * Joda in the default time zone, so the expected values follow that zone.
 */
package mx.evbevio.careflutter.retrofit.service;

import static org.junit.Assert.*;

import org.joda.time.DateTime;
import org.junit.Test;

import java.util.Date;

public class DateUtilsTest {

    private final Date night = new DateTime(2026, 12, 17, 22, 5).toDate();
    private final Date later = new DateTime(2027, 1, 1, 8, 0).toDate();

    @Test
    public void datesAreFormattedParsedComparedAndRounded() {
        assertEquals("17/12/2026 10:05 PM", DateUtils.formatDate(night, "dd/MM/yyyy hh:mm a"));
        assertEquals(night, DateUtils.getDateFromString("17/12/2026 22:05", "dd/MM/yyyy HH:mm"));
        // Text that does not fit the pattern yields null rather than an exception.
        assertNull(DateUtils.getDateFromString("17/12/2026", "HH:mm"));
        assertTrue(DateUtils.lt(night, later) && DateUtils.le(night, night) && DateUtils.ge(later, night));
        assertTrue(DateUtils.gt(later, night) && DateUtils.eq(night, new Date(night.getTime())));
        assertFalse(DateUtils.gt(night, later) || DateUtils.lt(night, night));
        // The two dates are 14 days and about 10 hours apart. That counts as 2 weeks and fits
        // within 15 days but not 14; with the arguments reversed it does not fit.
        assertEquals(2, DateUtils.weeksBetween(night, later));
        assertTrue(DateUtils.betweenNumberOfDays(night, later, 15));
        assertFalse(DateUtils.betweenNumberOfDays(later, night, 15) || DateUtils.betweenNumberOfDays(night, later, 14));
        // false rounds down to the same day's midnight, and true rounds up to the next one.
        assertEquals(new DateTime(2026, 12, 17, 0, 0).toDate(), DateUtils.dayRound(night, false));
        assertEquals(new DateTime(2026, 12, 18, 0, 0).toDate(), DateUtils.dayRound(night, true));
    }

    @Test
    public void replyDatesParseInEveryListedFormat() {
        // The cases cover a day-first date, a month-first date with a one-digit hour, and a
        // time-only value that falls on the epoch day.
        String[][] cases = {
                {"17/12/2026 10:05:30 PM", "2026-12-17T22:05:30"},
                {"12/31/2026 9:05:30 PM", "2026-12-31T21:05:30"},
                {"9:05 PM", "1970-01-01T21:05"},
        };
        for (String[] c : cases) {
            assertEquals(c[0], DateTime.parse(c[1]).toDate(), ServiceGenerator.gson.fromJson("\"" + c[0] + "\"", Date.class));
        }
        // An unparseable string deserializes to null instead of failing.
        assertNull(ServiceGenerator.gson.fromJson("\"mañana\"", Date.class));
    }
}
