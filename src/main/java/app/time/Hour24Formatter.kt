/*
 * One link in a chain of TimeFormatters. %tk gives the hour from 0 to 23 without padding, so 09:05
 * prints as "9:05" and 21:05 as "21:05".
 */
package app.time

import java.util.Calendar
import java.util.Locale

class Hour24Formatter(private val chain: TimeFormatter): TimeFormatter {
    // Format type 1 is the 24-hour clock; any other type goes down the chain
    override fun format(formatType: Int, time: Calendar): String {
        return if (formatType == 1) String.format(Locale.getDefault(), "%tk:%tM", time, time) else chain.format(formatType, time)
    }

    companion object

}
