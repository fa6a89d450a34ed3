/*
 * Runs main twice with the PATH pointing first at the local stubs directory, then reads back the
 * events written to EVENTLOG_FILE. The first run sets a custom event log and the second sets only
 * -eventlog.
 */
package unnamed

import com.dynatrace.testapps.loganalytics.app.runMain
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class EventLogSinkTest {
    @Test
    fun `events go to the custom log, else to APPLICATION`(@TempDir dir: File) {
        val events = File(dir, "events.txt")
        val env = mapOf("PATH" to File("stubs").absolutePath + File.pathSeparator + System.getenv("PATH"),
            "EVENTLOG_FILE" to events.path)
        val run = arrayOf("-file.enabled", "false", "-stop.max_entries", "2", "-generator.interval", "0.1s")
        // The first run names the log "Simulator". The second run has no custom name, so its
        // events go to APPLICATION.
        assertEquals(0, runMain(*run, "-custom_eventlog", "Simulator", env = env).first)
        assertEquals(0, runMain(*run, "-eventlog", "true", env = env).first)
        val lines = events.readLines()
        assertEquals(listOf("Simulator", "Simulator", "APPLICATION", "APPLICATION"), lines.map { it.substringBefore("\t") })
        // Each run restarts ids at 0, so line i carries the sequence number i % 2.
        lines.forEachIndexed { i, line ->
            assert(line.matches(Regex("\\w+\tKotlin\t.* INFO \\(Producer: Main\\) .*\\[entry sequence: ${i % 2}, .*target: EventLog]"))) { line }
        }
    }
}
