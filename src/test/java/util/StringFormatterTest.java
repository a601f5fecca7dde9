/*
 * Pins what StringFormatter's static methods return: remaining and relative times, dates, same-day
 * keys, names and Hangul initial-consonant matching. Instants come from at(), which uses local
 * calendar fields, so day boundaries follow the JVM's default zone. Every relative-time and date
 * check passes a fixed now, so none depends on the clock.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The date, relative-time, remaining-time and name formats that the lists and details show. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StringFormatterTest {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private final Context context = RuntimeEnvironment.getApplication();

    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the seconds and milliseconds that getInstance() takes from the current
        // time, so each instant falls exactly on the hour.
        calendar.clear();
        calendar.set(year, month, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    @Test
    public void remainingTimeIsEndedMinutesHoursOrDays() {
        assertEquals("Ended", StringFormatter.formatRemainingTime(context, 0));
        // Twenty seconds reads 1 min, yet HOUR - 1 (59.99 minutes) reads 59 min. So anything under
        // an hour stays in minutes, and a partial first minute still counts as one.
        assertEquals("1 min left", StringFormatter.formatRemainingTime(context, 20 * 1000L));
        assertEquals("59 min left", StringFormatter.formatRemainingTime(context, HOUR - 1));
        assertEquals("23 h left", StringFormatter.formatRemainingTime(context, DAY - 1));
        // Two days plus an hour reads 2 days, so the leftover hour is dropped.
        assertEquals("2 days left", StringFormatter.formatRemainingTime(context, 2 * DAY + HOUR));
    }

    @Test
    public void relativeTimeIsJustNowMinutesTimeOfDayOrDate() {
        long now = at(2024, Calendar.MAY, 10, 15);
        assertEquals("Just now", StringFormatter.formatRelativeTime(context, now - 30 * 1000L, now));
        assertEquals("5 min ago", StringFormatter.formatRelativeTime(context, now - 5 * MINUTE, now));
        long morning = at(2024, Calendar.MAY, 10, 9);
        // Six hours earlier on the same day is checked against formatTime itself, so the test does
        // not pin a clock format.
        assertEquals(StringFormatter.formatTime(context, morning), StringFormatter.formatRelativeTime(context, morning, now));
        long lastWeek = at(2024, Calendar.MAY, 3, 9);
        assertEquals(StringFormatter.formatDate(context, lastWeek, now), StringFormatter.formatRelativeTime(context, lastWeek, now));
    }

    @Test
    public void dateShowsTheYearOnlyForAnotherYear() {
        long now = at(2024, Calendar.MAY, 10, 15);
        assertFalse(StringFormatter.formatDate(context, at(2024, Calendar.MARCH, 2, 9), now).contains("2024"));
        assertTrue(StringFormatter.formatDate(context, at(2023, Calendar.MARCH, 2, 9), now).contains("2023"));
    }

    @Test
    public void sameDayKeyOnlyForTheSameCalendarDay() {
        Calendar calendar = Calendar.getInstance();
        // Midnight and 23:00 of one day share a key, while 23:00 and the next midnight, an hour
        // apart, do not. The key follows the calendar day, not a 24-hour window.
        assertEquals(StringFormatter.toDayKey(calendar, at(2024, Calendar.MAY, 10, 0)),
                StringFormatter.toDayKey(calendar, at(2024, Calendar.MAY, 10, 23)));
        assertTrue(StringFormatter.toDayKey(calendar, at(2024, Calendar.MAY, 10, 23))
                != StringFormatter.toDayKey(calendar, at(2024, Calendar.MAY, 11, 0)));
    }

    @Test
    public void nameJoinsItsPartsOrKeepsTheOneGiven() {
        assertEquals("Ann (Manager)", StringFormatter.formatName("Ann", "Manager"));
        // An empty second part counts as absent. A null first part leaves the second alone,
        // without parentheses.
        assertEquals("Ann", StringFormatter.formatName("Ann", ""));
        assertEquals("Manager", StringFormatter.formatName(null, "Manager"));
    }

    @Test
    public void initialConsonantsMatchHangulNames() {
        // ㄱ and ㄷ are the initial consonants of 길 and 동. A whole syllable may stand in for one,
        // and ㄷㄱ fails, so the order matters.
        assertTrue(StringFormatter.ContactMatcher.match("홍길동", "ㄱㄷ"));
        assertTrue(StringFormatter.ContactMatcher.match("홍길동", "길ㄷ"));
        assertFalse(StringFormatter.ContactMatcher.match("홍길동", "ㄷㄱ"));
    }
}
