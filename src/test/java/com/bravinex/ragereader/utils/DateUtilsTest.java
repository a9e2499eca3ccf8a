/*
 * Tests DateUtils, which turns date strings into relative "ago" text and display text, and into
 * database forms. The ago helper builds input strings for a moment a given number of minutes in
 * the past, in any pattern. Other tests check which patterns parse, and what comes back when a
 * string does not parse.
 */
package com.bravinex.ragereader.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * Five extra seconds keep the elapsed time inside the bucket being tested rather than on its
     * edge; for 1 minute the time is 65 seconds back.
     */
    private static String ago(long minutes, String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - minutes * 60 * 1000 - 5000));
    }

    @Test
    public void dateDifferenceBucketsInWholeUnits() {
        String pattern = "EEE MMM dd HH:mm:ss Z yyyy";
        assertEquals("1 minute ago", DateUtils.getDateDifference(ago(1, pattern)));
        // 90 minutes rounds down to whole hours, giving 1.
        assertEquals("1 hour ago", DateUtils.getDateDifference(ago(90, pattern)));
        // 49 hours rounds down to 2 whole days.
        assertEquals("2 days ago", DateUtils.getDateDifference(ago(49 * 60, pattern)));
        assertEquals("a long time ago..", DateUtils.getDateDifference(ago(30 * 24 * 60, pattern)));
        // A second pattern with no time zone is also read, in local time.
        assertEquals("3 hours ago", DateUtils.getDateDifference(ago(3 * 60, "yyyy-MM-dd HH:mm:ss")));
        assertEquals("", DateUtils.getDateDifference("yesterday"));
    }

    @Test
    public void dateFromStringTriesBothPatterns() {
        // clear() zeroes the milliseconds so the parsed Date can match exactly.
        Calendar noon = Calendar.getInstance();
        noon.clear();
        noon.set(2013, Calendar.MARCH, 5, 12, 30, 0);
        assertEquals(noon.getTime(), DateUtils.getDateFromString("2013-03-05 12:30:00"));
        assertNull(DateUtils.getDateFromString("yesterday"));
        // English day and month names are read whatever the device's language
        Locale given = Locale.getDefault();
        // The expected instant is given in epoch milliseconds so it does not change with the
        // default locale or zone; finally puts the locale back for the tests that follow.
        Locale.setDefault(Locale.FRENCH);
        try {
            assertEquals(new Date(1362486600000L), DateUtils.getDateFromString("Tue Mar 05 12:30:00 +0000 2013"));
        } finally {
            Locale.setDefault(given);
        }
    }

    @Test
    public void niceDateIsRelative() {
        String pattern = "yyyy-MM-dd'T'HH:mm:ssZ";
        // ago(0) is five seconds back, within the seconds bucket.
        assertEquals("a few seconds ago", DateUtils.getNiceDate(ago(0, pattern)));
        assertEquals("5 minutes ago", DateUtils.getNiceDate(ago(5, pattern)));
        // A string without the T and the offset is not read here and gives an empty string.
        assertEquals("", DateUtils.getNiceDate("2026-12-16 08:00:00"));
    }

    @Test
    public void displayAndDatabaseDates() {
        // 15:07 is shown on a 12-hour clock as 3:07 PM.
        assertEquals("Mar 05 3:07 PM", DateUtils.getDisplayDate("2013-03-05 15:07:00"));
        assertEquals("", DateUtils.getDisplayDate("not a date"));
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss aa", Locale.ENGLISH);
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2013, Calendar.MARCH, 5, 15, 7, 0);
        // Input carries a numeric offset and the expected output is the same instant in local
        // time, so the check holds in any time zone.
        assertEquals(local.format(c.getTime()),
                DateUtils.getDBDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).format(c.getTime())));
        // Unlike the other methods, a string that does not parse comes back unchanged.
        assertEquals("not a date", DateUtils.getDBDate("not a date"));
    }

    @Test
    public void parseThisReadsRssAndIsoDates() {
        assertEquals("2013-03-05 12:00:07.250", DateUtils.parseThis("2013-03-05 12:00:07.250"));
        assertEquals("", DateUtils.parseThis("not a date"));
        // an RSS date in CDT is moved back a day
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        SimpleDateFormat cdt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        String rss = "Tue, 05 Mar 2013 12:00:00 CDT";
        try {
            Date parsed = cdt.parse(rss);
            // The expected value is exactly 24 hours (86,400,000 ms) before the parsed instant,
            // formatted with millis.
            assertEquals(out.format(new Date(parsed.getTime() - 24 * 60 * 60 * 1000L)), DateUtils.parseThis(rss));
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }
}
