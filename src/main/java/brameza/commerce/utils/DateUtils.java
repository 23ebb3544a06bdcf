/*
 * Shortens server timestamps for display by trying each known input pattern in turn.
 */
package brameza.commerce.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Tried in order; a value with minutes only fails the first two patterns and matches the
     * third.
     */
    private static final String[] SERVER_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm"};

    /**
     * Server time ("yyyy-MM-dd HH:mm:ss") -> "MM-dd HH:mm"; text in no known form is returned as it is.
     */
    public static String format(String time) {
        if (time == null) {
            return "";
        }
        for (String f : SERVER_FORMATS) {
            try {
                // Fresh formatters on each call, so no formatter is shared between threads.
                Date d = new SimpleDateFormat(f, Locale.US).parse(time);
                return new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(d);
            } catch (ParseException ignored) {
            }
        }
        return time;
    }
}
