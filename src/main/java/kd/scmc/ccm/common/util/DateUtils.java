/*
 * Static date helpers in the JVM default zone, built on Calendar and java.time: cutting a date to
 * the start or end of its day, shifting it by years, building a date from a 1-based year, month
 * and day, reading single fields, and counting calendar days between two dates. Each call creates
 * its own Calendar, so no state is shared between calls.
 */
package kd.scmc.ccm.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具，按系统默认时区计算。月份从 1 开始（1 = 一月），getDateMonth 与 getSpecialDate 一致。
 */
public class DateUtils {

	private DateUtils() {
	}

	/**
	 * 当天 00:00:00.000
	 */
	public static Date getStartOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The fields are set on a new Calendar, so the Date passed in is not modified.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * 当天 23:59:59.999
	 */
	public static Date getEndOfDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		return calendar.getTime();
	}

	/**
	 * years 年后的同一时刻（2月29日在非闰年落到2月28日）
	 */
	public static Date getYearsLaterDate(Date date, int years) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(Calendar.YEAR, years);
		return calendar.getTime();
	}

	/**
	 * 指定年月日的 00:00:00，month 从 1 开始
	 */
	public static Date getSpecialDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Calendar months are 0-based, hence month - 1, and clear() zeroes the time fields and
		// milliseconds. Example: month 3 sets MONTH to 2; month 13 rolls into the first month of
		// the next year because Calendar is lenient by default.
		calendar.set(year, month - 1, day);
		return calendar.getTime();
	}

	public static int getDateYear(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR);
	}

	/**
	 * 月份，从 1 开始
	 */
	public static int getDateMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Adding 1 undoes Calendar's 0-based month, so a March date returns 3.
		return calendar.get(Calendar.MONTH) + 1;
	}

	public static int getDateDay(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 从 from 到 to 相隔的天数，按日历日计（不看时分秒）；to 早于 from 时为负数
	 */
	public static int getDiffDays(Date from, Date to) {
		ZoneId zone = ZoneId.systemDefault();
		// Both instants are reduced to local dates first, so 23:59 on one day to 00:01 on the next
		// counts as 1 and two times on the same day count as 0; the long result is narrowed to
		// int.
		return (int) ChronoUnit.DAYS.between(from.toInstant().atZone(zone).toLocalDate(),
				to.toInstant().atZone(zone).toLocalDate());
	}
}
