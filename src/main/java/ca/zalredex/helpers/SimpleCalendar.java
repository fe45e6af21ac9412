package ca.zalredex.helpers;

import java.util.Calendar;
import java.util.Date;

/**
 * A lightweight alternative to the {@link java.util.Calendar} class. This class
 * is tied to no timezone (timezone neutral). The dates served
 * are as int values: yyyymmdd. If you need them otherwise, you can convert them with integer arithmetic. 
 * Months are zero based.
 */
public class SimpleCalendar {
	
	/** days */
	public final static int DAY = 1;
	/** days */
	public final static int DAY_OF_MONTH = 1;
	/** month of year: jan is 0, march is 2 ... */
	public final static int MONTH = 2;
	/** calendar year */
	public final static int YEAR = 3;
	/** day of the year: jan 1 is 1 */
	public final static int DAY_OF_YEAR = 4;
	/** weeks; same as WEEK_OF_YEAR */
	public final static int WEEK = 5;
	/** this is synonymous with WEEK */
	public final static int WEEK_OF_YEAR = 5;
	/** Sunday is 0 .. Saturday is 6 */
	public final static int DAY_OF_WEEK = 6;
	public final static int NTH_WEEKDAY = 7;
	
	/** days per month */
	private final static int[] DPM = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	private final static int[] DPM_LEAP = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	/** 
	 * to get the day of the year, use this (non leap year): <pre>
	 * DOY[month-1] + day_of_month
	 * </pre>
	 */
	private final static int[] DOY = {0,31,59,90,120,151,181,212,243,273,304,334};
	private final static int[] DOY_LEAP = {0,31,60,91,121,152,182,213,244,274,305,335};
	
	public final static int SUNDAY = 0;
	public final static int MONDAY = 1;
	public final static int TUESDAY = 2;
	public final static int WEDNESDAY = 3;
	public final static int THURSDAY = 4;
	public final static int FRIDAY = 5;
	public final static int SATURDAY = 6;
	
	int y,m,d;
	private static long lastDateCheckStamp = -1;
	private static SimpleCalendar today = new SimpleCalendar();
	static {
		lastDateCheckStamp = System.currentTimeMillis();
	}
	public SimpleCalendar() {
		Calendar cal = Calendar.getInstance();
		
		set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
	}
	public SimpleCalendar(SimpleCalendar sc) {
		set(sc.y,sc.m,sc.d);
	}
	public SimpleCalendar(SimpleCalendar sc, int date) {
		set(sc.y,sc.m,date);
	}
	public SimpleCalendar(SimpleCalendar sc, int month, int day) {
		set(sc.y,month,day);
	}
	public SimpleCalendar(long dateMillis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateMillis);
		set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE));
	}
	
	public SimpleCalendar(int date) {
		set(date);
	}
	public SimpleCalendar(int y, int m, int d) {
		set(y,m,d);
	}
	public SimpleCalendar(Calendar cal) {
		set(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
	}
	
	public Object clone() {
		return new SimpleCalendar(y,m,d);
	}
	public static int now() {
		return SimpleCalendar.getToday().getDate();
	}
	public int get(int field) {
		switch(field) {
		case DAY_OF_MONTH:
			return d;
		case MONTH:
			return m;
		case YEAR:
			return y;
		case DAY_OF_YEAR:
			return getDayOfYear();
		case DAY_OF_WEEK:
			return getDayOfWeek();
		}
		throw new IllegalArgumentException("Illegal field value "+field);
	}
	public int getDay() { return d; }
	public int getMonth() { return m; }
	public int getYear() { return y; }
	public int getYM() { return y*100+m; }
	/**
	 * This can be used to get the date as an integer value of the format:<br>
	 * <tt>yyyymmdd</tt>.<br>
	 * to get the y, m, and d back, use
	 * <pre>
	 * int date = sc.getDate();
	 * int year = date/10000;
	 * int month = date / 100 % 100; // this is one-based
	 * int day = date % 100;
	 * </pre>
	 * an easier way to get these is to create a <tt>SimpleCalendar</tt> with the
	 * date: <pre>
	 * SimpleCalendar sc = new SimpleCalendar(date);
	 * int m = sc.getMonth(); // month here has been made zero-based
	 * m++; // make it non zero-based:
	 * int y = sc.getYear();
	 * int d = sc.getDay();
	 * </pre>
	 */
	public int getDate() {
		// m is zero-based, so it is raised by one: 2010, m=5, d=13 gives 20100613.
		return y*10000+(m+1)*100+d;
	}
	/**
	 * Static version of SimpleCalendar.getYear().
	 * <pre>
	 * SimpleCalendar.getYear(20100613); // gives 2010
	 * </pre>
	 */
	public static int getYear(int date) {
		return date/10000;
	}
	/**
	 * Gets the month, and makes it zero-based.
	 */
	public static int getMonth(int date) {
		return date/100%100-1;
	}
	public static int getDay(int date) {
		return date%100;
	}
	/**
	 * returns the y and zero-based m from date, combined as a single int: 20100313 returns 201002
	 */
	public static int getYM(int date) {
		// A one-based month is never 00, so subtracting 1 makes it zero-based without borrowing
		// from the year: 20100313 gives 201002.
		return date/100-1;
	}
	/**
	 * turns ym int, with its zero-based month as getYM gives it, into the yyyymmdd int of that
	 * month's first day: 201002 gives 20100301
	 */
	public static int YM2date(int ym) {
		return (ym+1)*100+01;
	}
	/**
	 * An alias for getDate()
	 */
	public int get(){
		return y*10000+(m+1)*100+d;
	}
	/**
	 * An alias for getDate()
	 */
	public int getYMD(){
		return y*10000+(m+1)*100+d;
	}
	/**
	 * January 1st is day 1
	 */
	public int getDayOfYear() {
		return d+((y%4==0&&y%100!=0)||y%400==0 ? DOY_LEAP[m] : DOY[m]);
	}

	/**
	 * Returns the number of days from <tt>fromc</tt> to <tt>toc</tt>; the result is
	 * zero for the same day and negative when <tt>fromc</tt> is after <tt>toc</tt>.
	 */
	public static int getDiff(SimpleCalendar fromc, SimpleCalendar toc) {
		int multiplier = 1;
		// The dates are swapped so from is never after to; multiplier restores the sign.
		if (fromc.after(toc)) {
			multiplier = -1;
			SimpleCalendar temp = toc;
			toc=fromc;
			fromc=temp;
		}
		if (fromc.getYear() == toc.getYear()) {
			return (toc.getDayOfYear()-fromc.getDayOfYear())*multiplier;
		}
		// Remaining days of the first year plus days into the last; December 31 2009 to January 1
		// 2010 gives (365-365)+1 = 1.
		int diff = (fromc.getMaximumDayOfYear()-fromc.getDayOfYear())+toc.getDayOfYear();
		for (int year=fromc.getYear()+1,endyear=toc.getYear();year<endyear;year++) {
			diff+=isLeapYear(year)?366:365;
		}
		return diff*multiplier;
	}
	/**
	 * returns this date as a Date. The time will be noon.
	 */
	public Date getTime() {
		Calendar c = Calendar.getInstance();
		c.set(y,m,this.d,12,0,0);
		c.set(Calendar.MILLISECOND,0);
		return c.getTime();
	}
	/**
	 * Sunday=0 .. Saturday=6
	 */
	public int getDayOfWeek() {
		int doy = getDayOfYear();
		// Days since 1 January of year 1, taken mod 7; 365 leaves remainder 1, so each past year
		// adds 1 plus one per leap year. For 2010-01-01: (2009+502-20+5+1)%7 = 5, Friday.
		return ((y-1)+(y-1)/4-(y-1)/100+(y-1)/400+doy)%7;
	}
	public int getWeekOfMonth() {
		return (d-1)/7;
	}
	public boolean isWeekend() {
		int dow = getDayOfWeek();
		return dow == SATURDAY || dow == SUNDAY;
	}
	public int getMaximumDayOfMonth() {
		return y%4==0&&y%100!=0||y%400==0?DPM_LEAP[m]:DPM[m];
	}
	public int getMaximumDayOfYear() {
		return y%4==0&&y%100!=0||y%400==0?366:365;
	}
	public int getActualMaximum(int field) {
		switch (field) {
		case DAY_OF_MONTH:
			return getMaximumDayOfMonth();
		case MONTH:
			return 12-1;
		case YEAR:
			return 2400;
		case DAY_OF_YEAR:
			return getMaximumDayOfYear();
		case DAY_OF_WEEK:
			return 6;
		}
		throw new IllegalArgumentException("Illegal field value "+field);
	}
	public static boolean isLeapYear(int y) {
		return (y%4==0&&y%100!=0||y%400==0);
	}
	private void adjustDay() {
		int max = y%4==0&&y%100!=0||y%400==0?DPM_LEAP[m]:DPM[m];
		if (d > max) {
			d = max;
		}
	}
	private void adjustMonth() {
		if (m<0) {
			// Java division truncates toward zero, hence (m+1)/12-1: m=-1 gives y-1 and month 11,
			// m=-13 gives y-2 and month 11.
			y+=(m+1)/12-1;
			if ((m%=12)<0)
				m+=12;
		} else if (m > 11) {
			y+=m/12;
			m=m%12;
		}
		// Clamps the day to the new month's length: January 31 plus one month gives February 28 or
		// 29.
		int max = y%4==0&&y%100!=0||y%400==0?DPM_LEAP[m]:DPM[m];
		if (d > max) {
			d = max;
		}
	}
	public SimpleCalendar nextDay() {
		// A day below 28 always has a successor in the same month, so only later days need
		// rollover.
		if (d<28) {
			d++;
		} else {
			add(DAY_OF_MONTH,1);
		}
		return this;
	}
	public SimpleCalendar prevDay() {
		if (d>1) {
			d--;
		} else {
			add(DAY_OF_MONTH,-1);
		}
		return this;
	}
	public SimpleCalendar nextMonth() {
		return add(MONTH,1);
	}
	public SimpleCalendar prevMonth() {
		return add(MONTH,-1);
	}
	public SimpleCalendar add(int field, int amount) {
		switch (field) {
		case WEEK_OF_YEAR:
			// continue to next step
			amount *= 7;
		case DAY_OF_MONTH:
			set(DAY_OF_MONTH,d+amount);
			break;
		case MONTH:
			set(MONTH,m+amount);
			break;
		case YEAR:
			set(YEAR,y+amount);
			break;
		case NTH_WEEKDAY:
			set(NTH_WEEKDAY,m+amount);
			break;
		default:
			throw new IllegalArgumentException("Invalid field value "+field);
		}
		return this;
	}
	public SimpleCalendar set(int y, int m, int d) {
		this.y = y;
		// y is stored first because month normalization and day clamping read it.
		if (m<0||m>11) {
			set(MONTH,m);
			set(DAY_OF_MONTH,d);
		} else {
			this.m=m;
			// Days 1 to 28 exist in every month and are stored directly; others roll over, so day
			// 0 of March becomes the last day of February and day 32 of January becomes February
			// 1.
			if (d<1||d>28)
				set(DAY_OF_MONTH,d);
			else
				this.d=d;
		}
		return this;
	}
	public SimpleCalendar set(int date){
		return set(date/10000,date/100%100-1,date%100);
	}
	public SimpleCalendar set(SimpleCalendar c) {
		return set(c.getDate());
	}
	/**
	 * Use this when you've called next or previous month and want to go back to the first day of the month
	 */
	public SimpleCalendar setDayOne() {
		d=1;
		return this;
	}
	/**
	 * similar to setDayOne. Use this when you've called next or previous month and want to go to the last day of the month
	 */
	public SimpleCalendar setDayLast() {
		d=getMaximumDayOfMonth();
		return this;
	}
	public SimpleCalendar set(int field, int amount) {
		switch (field) {
		case DAY_OF_MONTH:
			d = amount;
			if (d < 1) {
				// Borrows whole previous months until d is positive, stepping the year back when
				// wrapping to December.
				do {
					m = m == 0 ? 11 : m-1;
					if (11 == m) {
						// this avoids calls to the getMax function
						y--;
					}
					d += y%4==0&&y%100!=0||y%400==0?DPM_LEAP[m]:DPM[m];
				} while (d < 1);
			} else if (d > 28) {
				// this will be faster than calling getMaximumDayOfMonth
				int dpm = y%4==0&&y%100!=0||y%400==0?DPM_LEAP[m]:DPM[m];
				// Carries surplus days into later months; dpm is recomputed because month and year
				// change.
				while (d > dpm) {
					d -= dpm;
					m = m==11 ? 0 : m+1;
					if (0 == m) {
						y++;
					}
					dpm = y%4==0&&y%100!=0||y%400==0?DPM_LEAP[m]:DPM[m];
				}
			}
			break;
		case MONTH:
			m = amount;
			adjustMonth();
			break;
		case YEAR:
			y = amount;
			adjustDay();
			break;
		// The weekday and its zero-based week in the month are kept, the target month's first such
		// weekday is found, nth weeks are added, and the result is clamped to the month end, where
		// the weekday may differ. Tuesday with the 1st on a Thursday gives 1+7-4+2 = 6.
		case NTH_WEEKDAY:
			// this formula works when changing the month or year
			// but might not work for smaller diff like changing just weeks
			int day = getDayOfWeek();
			int nth = getWeekOfMonth();
			d = 1;
			m = amount;
			adjustMonth();
			int day1 = getDayOfWeek();
			if (day1 <= day) {
				d = 1 + day - day1;
			} else {
				// the first such weekday falls in the following week
				d = 1+7-day1 + day;
			}
			d += nth*7;
			adjustDay();
			break;
		default:
			throw new IllegalArgumentException("Invalid field value "+field);
		}
		return this;
	}
	public boolean equals(SimpleCalendar c) {
		// This overloads rather than overrides Object.equals, so equals(Object) and hash-based
		// collections still compare identity.
		return y == c.y && m == c.m && d == c.d;
	}
	public boolean eq(SimpleCalendar c) {
		return equals(c);
	}
	/**
	 * Gets today's date. It is refreshed on a 60 second timer, so day changes
	 * will be caught up to a minute later.
	 */
	public final static SimpleCalendar getToday() {
		if (lastDateCheckStamp+60*1000l < System.currentTimeMillis()) {
			// The shared instance is updated in place, so a caller changing the returned object
			// changes what getToday() returns until the next refresh.
			today.set(new SimpleCalendar());
			lastDateCheckStamp = System.currentTimeMillis();
		}
		return today;
	}
	public boolean before(SimpleCalendar c) {
		// Packing with the zero-based month still orders correctly since m*100 stays below 10000
		// and d below 100.
		return y*10000+m*100+d < c.y*10000+c.m*100+c.d;
	}
	/**
	 * @param date an int value like 20100323
	 */
	public boolean before(int date) {
		return y*10000+(m+1)*100+d < date;
	}
	public boolean lt(SimpleCalendar c) {
		return before(c);
	}
	public boolean after(SimpleCalendar c) {
		return y*10000+m*100+d > c.y*10000+c.m*100+c.d;
	}
	public boolean gt(SimpleCalendar c) {
		return after(c);
	}
	// not greater
	public boolean le(SimpleCalendar c) {
		return equals(c) || before(c);
	}
	// not less
	public boolean ge(SimpleCalendar c) {
		return equals(c) || after(c);
	}
	public boolean ne(SimpleCalendar c) {
		return !equals(c);
	}
	/**
	 * @param begin not null
	 * @param end not null
	 */
	public boolean inRange(SimpleCalendar begin, SimpleCalendar end) {
		int me = y*10000+m*100+d;
		int be = begin.y*10000+begin.m*100+begin.d;
		int end2 = end.y*10000+end.m*100+end.d;
		return be <= me && me <= end2;
	}
	/**
	 * returns true if this is any day from begin to day count away
	 * @param begin not null
	 * @param daycount non-zero integer
	 */
	public boolean inRange(SimpleCalendar begin, int daycount) {
		// Both ends are inclusive and the end day rolls over: January 30 with 5 days ends at day
		// 34, February 3.
		return this.inRange(begin, new SimpleCalendar(begin, begin.getDay()+daycount-1));
	}
	/**
	 * example output: "2004-5-10"
	 */
	public String toString() {
		return y+"-"+(m+1)+"-"+d;
	}
	/**
	 * @param from not null
	 * @param to not null
	 */
	public static int getMonthsDiff(SimpleCalendar from, SimpleCalendar to) {
		return (to.getYear()*12+to.getMonth()+1 - 
				(from.getYear()*12+from.getMonth()+1));
	}
}
