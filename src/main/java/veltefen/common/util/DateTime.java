/*
 * Extends java.util.Date with helpers for date arithmetic, yyyyMMdd formatting and field access.
 * Months are zero-based throughout, as in Calendar.MONTH, and Year adds back the 1900 offset that
 * Date stores.
 */
package veltefen.common.util;

import veltefen.common.Func;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTime extends Date {
	public DateTime() {
	}

	/**
	 * Date's constructor counts years from 1900 and months from 0, so month 0 is January.
	 */
	public DateTime(int year, int month, int day) {
		super(year - 1900, month, day);
	}

	public DateTime(Date dt) {
		super(dt.getTime());
	}

	public DateTime(long currentTimeMillis) {
		super(currentTimeMillis);
	}

	public TimeSpan Subtract(DateTime beg) {
		TimeSpan ts = new TimeSpan();
		// Each total is the whole difference truncated to its unit, so 90 minutes gives
		// TotalMinutes 90 and TotalHours 1.
		long all = this.getTime() - beg.getTime();
		ts.TotalSeconds = all / 1000;
		ts.TotalMinutes = all / (60 * 1000);
		ts.TotalHours = all / (3600 * 1000);
		ts.TotalDays = all / (60 * 60 * 24 * 1000);
		return ts;
	}

	public DateTime AddDays(int days) {
		// Multiplying by 1000.0 keeps the product in double; as an int it would overflow beyond 24
		// days. Days are fixed 24-hour spans, not calendar days.
		long dest = (long) (getTime() + days * (60 * 60 * 24 * 1000.0));
		return new DateTime(dest);
	}

	public DateTime AddYears(int years) {
		Calendar ca = Calendar();
		ca.add(Calendar.YEAR, years);
		return new DateTime(ca.getTime());
	}

	/**
	 * Calendar clamps the day of month, so the 31st plus one month lands on the last day of a
	 * shorter month.
	 */
	public DateTime AddMonths(int months) {
		Calendar ca = Calendar();
		ca.add(Calendar.MONTH, months);
		return new DateTime(ca.getTime());
	}

	public java.util.Calendar Calendar() {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime(this);
		return calendar;
	}

	public String toString() {
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		return format.format(this);
	}

	public String toString(String fmt) {
		DateFormat format = new SimpleDateFormat(fmt);
		return format.format(this);
	}

	/**
	 * Reads the yyyyMMdd string back as an int, so later dates give larger numbers.
	 */
	public int toInt() {
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		return Func.ConvertInt(format.format(this));
	}

	public int Year() {
		return this.getYear() + 1900;
	}

	public int Month() {
		return this.getMonth();
	}
	
	public int Date() {
		return this.getDate();
	}

	/**
	 * Date.getDay counts from 0 for Sunday.
	 */
	public int Day() {//DayOfWeek
		return this.getDay();
	}

	public static DateTime Today() {
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		int year = calendar.get(java.util.Calendar.YEAR);
		int month = calendar.get(java.util.Calendar.MONTH);
		int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
		// Passing Calendar's zero-based month straight through matches the constructor, giving
		// local midnight of today.
		return new DateTime(year, month, day);
	}

	public static DateTime Now() {
		return new DateTime(System.currentTimeMillis());
	}

	public static long Millis() {
		return System.currentTimeMillis();
	}
}
