/*
 * Converts between strings and the values push data models hold: timestamps in the DATE_FORMAT
 * pattern become Calendars and back, and integer strings become Optional values. Bad input is
 * logged and mapped to a fallback instead of being thrown.
 */
package jp.zenvanex.omotenashi.push;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

import jp.zenvanex.omotenashi.core.OmoteLog;

final class UtilDataModelHelper {
    /**
     * Z takes a numeric offset such as +0900, so parsing accepts and formatting produces only
     * strings with that offset shape.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private UtilDataModelHelper() {
    }

    /**
     * Null or unparsable input yields the epoch calendar (millis 0), so callers always get a
     * non-null Calendar.
     */
    public static Calendar getCreatedAtFromString(final String date) {
        if (date == null) {
            return getEpoch();
        }

        final Calendar calendar = Calendar.getInstance();
        final DateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);

        try {
            calendar.setTime(df.parse(date));
            return calendar;
        } catch (ParseException e) {
            OmoteLog.w("created_at: %s is not valid format.", date);
            return getEpoch();
        }
    }

    private static Calendar getEpoch() {
        final Calendar epoch = Calendar.getInstance();

        epoch.setTimeInMillis(0L);

        return epoch;
    }

    static String getFormattedDate(final Calendar calendar) {
        final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return sdf.format(calendar.getTime());
    }

    /**
     * "42" gives Optional.of(42); null, "", "4.2" and the overflowing "3000000000" all give empty,
     * and the non-null ones are logged.
     */
    static Optional<Integer> safeParseInt(final String str) {
        if (str == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(Integer.parseInt(str));
        } catch (NumberFormatException e) {
            OmoteLog.w("value: %s is not valid format.", str);
            return Optional.empty();
        }
    }
}
