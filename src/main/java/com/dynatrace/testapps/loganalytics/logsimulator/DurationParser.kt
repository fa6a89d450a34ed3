/*
 * Turns a command-line period such as "90s" into milliseconds: "PT90S" parses to 90000.
 */
package com.dynatrace.testapps.loganalytics.logsimulator

import com.beust.jcommander.IStringConverter
import java.time.Duration

class DurationParser : IStringConverter<Long> {
    override fun convert(period: String): Long {
        return Duration.parse("PT${period.toUpperCase()}").toMillis()
    }
}
