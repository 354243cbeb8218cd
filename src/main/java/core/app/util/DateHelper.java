/*
 * Compares two instants by calendar day and formats times and dates with the device's own date and
 * time settings, shown in the time zone the caller passes.
 */
package core.app.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateHelper {
    public static boolean isSameDay(Date first, Date second) {
        // isSameDay reads both dates in the default time zone, not in any zone passed elsewhere;
        // 23:30 and 00:10 the next day give false.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        // Day of year alone would match the same date in different years, so the year is compared
        // too.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    public static String formatTime(Context context, Date date, TimeZone timeZone) {
        // getTimeFormat follows the device's 12- or 24-hour setting.
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        // A new formatter is made on each call, so setting its zone touches no shared state.
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    public static String formatDate(Context context, Date date, TimeZone timeZone) {
        java.text.DateFormat format = DateFormat.getDateFormat(context);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
