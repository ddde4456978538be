/*
 * Formats a Calendar as hours and minutes and ignores formatType. For 21:05 it prints "21:05" when
 * use24Hour is set and "9:05 pm" otherwise.
 */
package app.time

import java.util.Calendar
import java.util.Locale

class ClockFormatter(private val use24Hour: Boolean) : TimeFormatter {
    override fun format(formatType: Int, time: Calendar): String {
        return if (use24Hour)
            String.format(Locale.getDefault(), "%tk:%tM", time, time)
        else
            String.format(Locale.getDefault(), "%tl:%tM %tp", time, time, time)
    }
}
