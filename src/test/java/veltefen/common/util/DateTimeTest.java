package veltefen.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DateTimeTest {

	@Test
	public void arithmeticKeepsCalendarRules() {
		// months are zero-based: 1 is February
		DateTime day = new DateTime(2016, 1, 28);
		assertEquals(20160229, day.AddDays(1).toInt());
		// day counts beyond the int range of milliseconds (about 24 days)
		assertEquals(20170227, day.AddDays(365).toInt());
		// month ends are clamped by the calendar
		assertEquals(20160229, new DateTime(2016, 0, 31).AddMonths(1).toInt());
		assertEquals(20170228, new DateTime(2016, 1, 29).AddYears(1).toInt());
	}

	@Test
	public void subtractTruncatesEachTotal() {
		DateTime beg = new DateTime(2016, 1, 28);
		DateTime end = new DateTime(beg.getTime() + 90 * 60 * 1000L);
		TimeSpan ts = end.Subtract(beg);
		assertEquals(90, ts.TotalMinutes);
		assertEquals(1, ts.TotalHours);
		// toward zero when negative: the login's clock check takes the absolute value
		assertEquals(-1, beg.Subtract(end).TotalHours);
		assertEquals(-90, beg.Subtract(end).TotalMinutes);
	}
}
