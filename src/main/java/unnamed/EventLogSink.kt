/*
 * Writes each log entry to the Windows event log by running EventCreate, naming the config's
 * custom log or APPLICATION when that is empty.
 */
package unnamed

import com.dynatrace.testapps.loganalytics.app.LogSink
import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.Formatter
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry

class EventLogSink(private val config: Config) : LogSink {

    private val formatter: Formatter = Formatter.instance(config)

    override fun nextEntry(logEntry: LogEntry) {
        //create the command to write into the Windows event log
        val command = "EventCreate /t INFORMATION /id 123 /l " + config.custom_eventlog.ifEmpty { "APPLICATION" } + " /so Kotlin /d \"" + formatter.format(logEntry, "EventLog") + "\""
        val result: Process = Runtime.getRuntime().exec(command)
        // Waits for EventCreate to exit before returning, so entries are written in call order.
        result.waitFor()
    }

    override fun close() {

    }
}
