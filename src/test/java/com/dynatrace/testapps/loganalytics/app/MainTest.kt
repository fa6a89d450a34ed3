/*
 * Runs main end to end through runMain, which starts it in a child JVM and returns the exit code
 * and the printed text. The tests check the exit codes for help and bad options, the console
 * entries and the read-only file. They also check the date formats, the date template and the
 * entry format.
 */
package com.dynatrace.testapps.loganalytics.app

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class MainTest {
    @Test
    fun `help prints the options and a bad argument fails with its message`() {
        val (helpCode, help) = runMain("-help")
        assertEquals(0, helpCode)
        assertTrue(help.contains("-generator.interval") && help.contains("Frequency of log entry generation"), help)

        // One case is an unknown option and the other a non-numeric value for a numeric option.
        // Each message must name the offending token, which is the last argument.
        for (bad in listOf(arrayOf("-no.such.option"), arrayOf("-stop.max_entries", "abc"))) {
            val (code, output) = runMain(*bad)
            assertNotEquals(0, code)
            assertTrue(output.contains(bad.last()) && output.contains("Usage"), output)
        }
    }

    @Test
    fun `console prints the entries and the read only file is created`(@TempDir dir: File) {
        val readOnly = File(dir, "read-only.txt")
        // The argument holds a backslash followed by n, while the expected console text has a real
        // line break between a and b.
        val (code, output) = runMain(*consoleOnly, "-stop.max_entries", "3", "-generator.message", "a\\nb",
            "-entry.severity", "WARN", "-read_only_file", readOnly.path)
        assertEquals(0, code)
        val entries = Regex("WARN \\(Producer: Main\\) a\nb \\[entry sequence: (\\d+), .*target: Console]")
            .findAll(output).map { it.groupValues[1] }.toList()
        // Three entries give the ids 0, 1 and 2, each shown once.
        assertEquals(listOf("0", "1", "2"), entries, output)
        assertTrue(readOnly.exists())
    }

    @Test
    fun `date formats, date template and entry format`() {
        // The date template reads the entry's own ts and dateFormat. With "yyyy/MM" this yields
        // something like "<2024/05>", followed by the unique component and the run id.
        val (_, pattern) = runMain(*consoleOnly, "-stop.max_entries", "1", "-date_format", "yyyy/MM",
            "-date_template", "<\${ts?string[dateFormat]}>", "-entry.unique_component", "U1", "-run_id", "42",
            "-entry.format", "\${formattedDate} \${config.uniqueComponent} \${config.runId?c}")
        assertTrue(pattern.matches(Regex("<\\d{4}/\\d{2}> U1 42\n")), pattern)

        val before = System.currentTimeMillis()
        val (_, epoch) = runMain(*consoleOnly, "-stop.max_entries", "1", "-date_format", "unixepoch",
            "-entry.format", "\${formattedDate}")
        // A unixepoch value must lie between the clock readings taken before and after the run.
        assertTrue(epoch.trim().toLong() in before..System.currentTimeMillis(), epoch)

        val (_, db2) = runMain(*consoleOnly, "-stop.max_entries", "1", "-date_format", "db2",
            "-entry.format", "\${formattedDate}", env = mapOf("TZ" to "America/Caracas"))
        // With TZ set to America/Caracas (UTC-4), LogEntry.tsDb2Zone turns -240 minutes into
        // "-240" through "%+04d".
        assertTrue(db2.matches(Regex("\\d{4}-\\d{2}-\\d{2}-\\d{2}\\.\\d{2}\\.\\d{2}\\.\\d{3}-240\n")), db2)
    }
}
