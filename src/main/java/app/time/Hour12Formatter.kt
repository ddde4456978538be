/*
 * One link in a chain of TimeFormatters, so whatever the last link does decides how unknown types
 * are handled. %tl leaves the hour unpadded, so 21:05 prints as "9:05 pm".
 */
package app.time

import java.util.Calendar
import java.util.Locale

class Hour12Formatter(private val chain: TimeFormatter): TimeFormatter {
    // Format type 0 is the 12-hour clock; any other type goes down the chain
    override fun format(formatType: Int, time: Calendar): String {
        return if(formatType == 0) String.format(Locale.getDefault(), "%tl:%tM %tp", time, time, time) else chain.format(formatType, time)
    }

    companion object {
    }

}
