/*
 * Turns the span between two dates into a whole number of minutes, hours, weeks, 30-day months or
 * calendar days; a null or unknown unit code counts days.
 */
package kd.pmc.pmpd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 时间单位：两个日期之间按时间单位（编码 day/hour/minute/week/month）计的工期。
 */
public final class TimeUnitUtils {
    private static final long HOUR = 3600_000L;

    private TimeUnitUtils() {
    }

    /** 工期（向上取整），日期缺失时为 0；按天计时数日历日，首尾两天都计入。 */
    public static BigDecimal calPeriod(String timeUnitNumber, Date begin, Date end) {
        if (begin == null || end == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal millis = BigDecimal.valueOf(end.getTime() - begin.getTime());
        long unit;
        switch (timeUnitNumber == null ? "day" : timeUnitNumber) {
            case "minute":
                unit = 60_000L;
                break;
            case "hour":
                unit = HOUR;
                break;
            case "week":
                unit = 7 * 24 * HOUR;
                break;
            case "month":
                unit = 30 * 24 * HOUR;
                break;
            default:
                // Days compare the two midnights, so 23:00 Monday to 01:00 Tuesday is one day
                // apart plus one, giving 2; HALF_UP keeps a 23- or 25-hour gap across a
                // daylight-saving change at one whole day.
                millis = BigDecimal.valueOf(DateUtils.truncate(end, Calendar.DATE).getTime()
                        - DateUtils.truncate(begin, Calendar.DATE).getTime());
                return millis.divide(BigDecimal.valueOf(24 * HOUR), 0, RoundingMode.HALF_UP).add(BigDecimal.ONE);
        }
        // CEILING rounds any partial unit up: 90 minutes counted in hours gives 2.
        return millis.divide(BigDecimal.valueOf(unit), 0, RoundingMode.CEILING);
    }
}
