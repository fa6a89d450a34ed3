package com.dynatrace.testapps.loganalytics.logsimulator.common

import java.util.Date
import java.util.TimeZone

/**
 * One generated log entry. Formatter's date templates get the entry itself as data.
 */
class LogEntry(
    val id: Long,
    val ts: Date,
    val message: String,
    val dateFormat: String,
    val producer: String,
    val severity: String
) {
    // milliseconds since the epoch, for date_format "unixepoch"
    val tsMs: Long
        get() = ts.time

    // the default time zone's offset from UTC at ts in minutes, as DB2 writes it: "+060", "-300", "+000"
    val tsDb2Zone: String
        get() = "%+04d".format(TimeZone.getDefault().getOffset(ts.time) / 60_000)
}
