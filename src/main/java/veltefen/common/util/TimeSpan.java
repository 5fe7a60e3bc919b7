/*
 * Result of DateTime.Subtract; each field is the whole difference truncated to its own unit, not a
 * component.
 */
package veltefen.common.util;

public class TimeSpan {
	public long TotalDays, TotalHours, TotalMinutes, TotalSeconds;
}
