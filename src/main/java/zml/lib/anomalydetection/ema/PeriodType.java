/*
 * Maps a timestamp to a seasonal slot and to the coarser cycle that contains it, for six kinds of
 * seasonality. getIndex places a timestamp among getNoOfIndices slots, built from intervals of
 * aggregationInterval minutes within the day. getPeriod numbers the surrounding cycle, and
 * getPrevPeriod steps back one cycle to the matching moment. The remaining methods give an
 * interval's start and end or readable labels. Every switch lists all six constants; the trailing
 * throw is there because Java still requires a return or throw after a switch statement.
 */
package zml.lib.anomalydetection.ema;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

public enum PeriodType {
    INTERVAL,
    DAILY,
    DAYOFWEEK,
    DAYOFMONTH,
    MONTHLY,
    NON_SEASONAL;

    /**
     * Day/month/year with 24-hour time, used by getIntervalAsString.
     */
    private final static DateTimeFormatter DATEFORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    int getNoOfPointsMultiplier() {
        switch (this) {
            case INTERVAL:
                return 2;
            case DAILY:
            case DAYOFWEEK:
            case DAYOFMONTH:
            case MONTHLY:
            case NON_SEASONAL:
                return 1;
        }
        throw new RuntimeException("Your PeriodType is undefined");
    }

    /**
     * Minutes since midnight divided by the interval length, truncated. Example: 13:47 with
     * 15-minute intervals gives 827 / 15 = 55. An aggregationInterval of 0 throws
     * ArithmeticException.
     */
    static int getInterval(LocalDateTime date, int aggregationInterval) {
        return (date.getHour() * 60 + date.getMinute()) / aggregationInterval;
    }

    private static int getWeekNo(int day) {
        return day / 7;
    }

    /**
     * Week of the month (days 1 to 7 are week 0) times 7, plus the weekday counted from Monday as
     * 0. Example: the 10th on a Wednesday gives 1*7 + 3 - 1 = 9. Days 29 to 31 fall in week 4, so
     * values run from 0 to 34, matching the five weeks in DAILY's slot count.
     */
    public static int getDayIndex(LocalDateTime date) {
        int day = date.getDayOfMonth() - 1;
        DayOfWeek dayOfWeek = date.getDayOfWeek();
        return getWeekNo(day) * 7 + dayOfWeek.getValue() - 1;
    }

    static int getDayOfMonth(LocalDateTime date) {
        return date.getDayOfMonth() - 1;
    }

    static int getNoOfInterval(int aggregationInterval) {
        return 1440 / aggregationInterval;
    }

    /**
     * Slot counts follow getIndex's layout: one day of intervals, five weeks of days, seven days,
     * 31 days, 12 months, or a single slot.
     */
    int getNoOfIndices(int aggregationInterval) {
        switch (this) {
            case INTERVAL:
                return 1440 / aggregationInterval;
            case DAILY:
                return 1440 * 7 * 5 / aggregationInterval;
            case DAYOFWEEK:
                return 1440 * 7 / aggregationInterval;
            case DAYOFMONTH:
                return 1440 * 31 / aggregationInterval;
            case MONTHLY:
                return 12;
            case NON_SEASONAL:
                return 1;
        }
        throw new RuntimeException("Your PeriodType is undefined");
    }

    int getIndex(LocalDateTime dateTime, int aggregationInterval) {
        switch (this) {
            case INTERVAL:
                return getInterval(dateTime, aggregationInterval);
            case DAILY:
                return getDayIndex(dateTime) * getNoOfInterval(aggregationInterval) + getInterval(dateTime, aggregationInterval);
            case DAYOFWEEK:
                // DayOfWeek.ordinal() counts Monday as 0.
                return dateTime.getDayOfWeek().ordinal() * getNoOfInterval(aggregationInterval) + getInterval(dateTime, aggregationInterval);
            case DAYOFMONTH:
                return getDayOfMonth(dateTime) * getNoOfInterval(aggregationInterval) + getInterval(dateTime, aggregationInterval);
            case MONTHLY:
                // Month ordinal runs from 0 for January to 11 for December.
                return dateTime.getMonth().ordinal();
            case NON_SEASONAL:
                return 0;
        }
        throw new RuntimeException("Your PeriodType is undefined");
    }

    String getIntervalAsString(LocalDateTime dateTime, int aggregationInterval) {
        return getStartOfInterval(dateTime, aggregationInterval).format(DATEFORMATTER) + " to "
                + getEndOfInterval(dateTime, aggregationInterval).format(DATEFORMATTER);
    }

    /**
     * Floors to the start of the interval, or to midnight on the 1st for MONTHLY. Example: 13:47
     * with 15 minutes gives 13:45, and getEndOfInterval then adds 15 minutes to reach 14:00.
     */
    LocalDateTime getStartOfInterval(LocalDateTime dateTime, int aggregationInterval) {
        switch (this) {
            case MONTHLY:
                return dateTime.toLocalDate().withDayOfMonth(1).atStartOfDay();
            default:
                int interval = getInterval(dateTime, aggregationInterval);
                return dateTime.toLocalDate().atStartOfDay().plusMinutes((long) interval * aggregationInterval);
        }
    }

    LocalDateTime getEndOfInterval(LocalDateTime dateTime, int aggregationInterval) {
        switch (this) {
            case MONTHLY:
                return getStartOfInterval(dateTime, aggregationInterval).plusMonths(1);
            default:
                LocalDateTime startOfInterval = getStartOfInterval(dateTime, aggregationInterval);
                return startOfInterval.plusMinutes(aggregationInterval);
        }
    }

    /**
     * Number of the enclosing cycle. For DAYOFWEEK the division uses the day itself, not day - 1,
     * so the 6th gives 1 and the 7th gives 2. NON_SEASONAL uses the DAYOFMONTH slot, so each
     * interval of the month is its own period.
     */
    int getPeriod(LocalDateTime dateTime, int aggregationInterval) {
        switch (this) {
            case INTERVAL:
                return dateTime.getDayOfMonth();
            case DAILY:
            case DAYOFMONTH:
                return dateTime.getMonthValue();
            case DAYOFWEEK:
                return (dateTime.getDayOfMonth() / 7) + 1;
            case MONTHLY:
                return dateTime.getYear();
            case NON_SEASONAL:
                return DAYOFMONTH.getIndex(dateTime, aggregationInterval);
        }
        throw new RuntimeException("Your PeriodType is undefined");
    }

    LocalDateTime getPrevPeriod(LocalDateTime dateTime, int aggregationInterval) {
        switch (this) {
            case INTERVAL:
                return dateTime.minusDays(1);
            case DAILY:
                LocalDateTime prevMonthDay = null;
                DayOfWeek dayOfWeek = dateTime.getDayOfWeek();
                int day = dateTime.getDayOfMonth();
                // Which occurrence of its weekday the date is within the month, ceil(day / 7).
                // Example: the 30th gives 5.
                int ordinal = (day % 7 == 0 ? ((day / 7)) : ((day / 7) + 1));
                int minusMonths = 1;
                LocalDateTime prevDate;
                while (prevMonthDay == null) {
                    prevDate = dateTime.minusMonths(minusMonths);
                    // dayOfWeekInMonth spills into the following month when a month lacks that
                    // occurrence, such as a fifth Friday in a month with only four. The month
                    // comparison catches this, and the loop tries one month further back.
                    prevMonthDay = prevDate.with(TemporalAdjusters.dayOfWeekInMonth(ordinal, dayOfWeek));
                    if (prevMonthDay.getMonth() != prevDate.getMonth()) {
                        prevMonthDay = null;
                        minusMonths++;
                    }
                }
                return prevMonthDay;
            case DAYOFWEEK:
                return dateTime.minusWeeks(1);
            case DAYOFMONTH:
                return dateTime.minusMonths(1);
            case MONTHLY:
                return dateTime.minusYears(1);
            case NON_SEASONAL:
                return dateTime.minusMinutes(aggregationInterval);
        }
        throw new RuntimeException("Your PeriodType is undefined");
    }

    /**
     * Labels are 1-based, unlike getIndex, so interval 0 prints as Interval 1. DAILY's week number
     * uses day - 1, as getDayIndex does.
     */
    public String getIndexAsString(LocalDateTime dateTime, int aggregationInterval) {
        int interval = getInterval(dateTime, aggregationInterval) + 1;
        switch (this) {
            case INTERVAL:
                return  "Interval " + interval;
            case DAILY:
                int weekNo = getWeekNo(dateTime.getDayOfMonth() - 1) + 1;
                return "Week " + weekNo + " - " + dateTime.getDayOfWeek() + " - Interval " + interval;
            case DAYOFWEEK:
                return  dateTime.getDayOfWeek() + " - Interval " + interval;
            case DAYOFMONTH:
                return  "Day " + dateTime.getDayOfMonth() + " - Interval " +interval;
            case MONTHLY:
                return dateTime.getMonth().toString();
            case NON_SEASONAL:
                return "Interval 1 (only interval)";
        }
        throw new RuntimeException("Your PeriodType is undefined");
    }
}
