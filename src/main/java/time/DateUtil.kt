/*
 * Formats dates as UTC timestamp text.
 */
package time

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object DateUtil {
    /** ISO-8601 in UTC with milliseconds, such as 2026-01-02T03:04:05.678Z. */
    @JvmStatic
    fun toTimestamp(date: Date): String {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe, and
        // Locale.ROOT keeps digits ASCII.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT)
        // The literal Z is right only because the zone is fixed to UTC.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }
}
