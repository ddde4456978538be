/*
 * One link of a formatter chain: formats a Calendar by a format type.
 */
package app.time

import java.util.Calendar

interface TimeFormatter {
    fun format(formatType: Int, time: Calendar): String
}
