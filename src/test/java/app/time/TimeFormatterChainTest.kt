/*
 * Formats one Calendar set to 21:05 through a chain of formatters and checks the text for each
 * format type. For type 2, ClockFormatter(false) gives the 12-hour form and ClockFormatter(true)
 * gives the 24-hour form.
 */
package app.time

import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class TimeFormatterChainTest {
    @Test
    fun formatsByType() {
        // Fixes the default locale so the expected text does not change with the machine that runs
        // the test.
        Locale.setDefault(Locale.US)
        val time = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 21, 5) }
        val chain = Hour12Formatter(Hour24Formatter(ClockFormatter(false)))
        assertEquals("9:05 pm", chain.format(0, time))
        assertEquals("21:05", chain.format(1, time))
        assertEquals("9:05 pm", chain.format(2, time))
        assertEquals("21:05", Hour12Formatter(ClockFormatter(true)).format(2, time))
    }
}
