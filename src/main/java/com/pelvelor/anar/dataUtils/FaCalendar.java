package com.pelvelor.anar.dataUtils;

import android.content.Context;

import java.util.Calendar;

/**
 * Solar Hijri (Jalali) dates and Persian digits. The conversion is the break-table algorithm of
 * the Jalali calendar (Borkowski), valid for Jalali years -61 to 3177.
 */
public class FaCalendar {

	private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};
	private static final String[] MONTHS = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

	public FaCalendar(Context context) {
	}

	/** Latin digits become Persian digits (۰-۹); everything else is kept. */
	public String translateNumber(String number) {
		StringBuilder sb = new StringBuilder(number);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (c >= '0' && c <= '9')
				sb.setCharAt(i, (char) ('\u06F0' + c - '0'));
		}
		return sb.toString();
	}

	/** The local date of epochMillis as "day month year" in the Jalali calendar, e.g. "۲۲ بهمن ۱۳۵۷". */
	public String getCurrentShamsidate(long epochMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(epochMillis);
		int[] j = toJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		return translateNumber(j[2] + " " + MONTHS[j[1] - 1] + " " + j[0]);
	}

	/** {year, month 1-12, day} of a Gregorian date. */
	static int[] toJalali(int gy, int gm, int gd) {
		int jy = gy - 621, jump = 0, jp = BREAKS[0], leapJ = -14;
		for (int i = 1; i < BREAKS.length; i++) {
			jump = BREAKS[i] - jp;
			if (jy < BREAKS[i])
				break;
			leapJ += jump / 33 * 8 + jump % 33 / 4;
			jp = BREAKS[i];
		}
		int n = jy - jp;
		leapJ += n / 33 * 8 + (n % 33 + 3) / 4;
		if (jump % 33 == 4 && jump - n == 4)
			leapJ++;
		int march = 20 + leapJ - (gy / 4 - (gy / 100 + 1) * 3 / 4 - 150);
		if (jump - n < 6)
			n = n - jump + (jump + 4) / 33 * 33;
		int leap = ((n + 1) % 33 - 1) % 4;
		if (leap == -1)
			leap = 4;
		int k = dayNumber(gy, gm, gd) - dayNumber(gy, 3, march);
		if (k >= 0) {
			if (k <= 185)
				return new int[] {jy, 1 + k / 31, k % 31 + 1};
			k -= 186;
		} else {
			jy--;
			k += 179;
			if (leap == 1)
				k++;
		}
		return new int[] {jy, 7 + k / 30, k % 30 + 1};
	}

	/** Julian day number of a Gregorian date. */
	private static int dayNumber(int gy, int gm, int gd) {
		int d = (gy + (gm - 8) / 6 + 100100) * 1461 / 4 + (153 * ((gm + 9) % 12) + 2) / 5 + gd - 34840408;
		return d - (gy + 100100 + (gm - 8) / 6) / 100 * 3 / 4 + 752;
	}
}
