/*
 * Drives the file sinks through runMain and inspects the files the run leaves behind. The tests
 * cover naming, log groups, the byte-order mark, clearing versus appending, both kinds of
 * rotation, entry template files and threaded writers. Entry sequence numbers read back from the
 * files show which entries each file holds.
 */
package com.dynatrace.testapps.loganalytics.logsimulator.sink

import com.dynatrace.testapps.loganalytics.app.runMain
import com.dynatrace.testapps.loganalytics.logsimulator.Config
import com.dynatrace.testapps.loganalytics.logsimulator.Formatter
import com.dynatrace.testapps.loganalytics.logsimulator.common.LogEntry
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Date

class FileSinkTest {
    /**
     * JUnit gives each test its own directory, and all runs inside one test share it. The append
     * and group tests rely on that.
     */
    @TempDir
    lateinit var dir: File

    private fun run(vararg args: String, interval: String = "0.1s") =
        assertEquals(0, runMain("-file.dir", dir.path, "-generator.interval", interval, *args).first)

    /**
     * Sorting by name puts time-stamped files in time order and numbered files in number order.
     */
    private fun files() = dir.listFiles()!!.sortedBy { it.name }

    // the entry sequence numbers in each file
    private fun sequences(files: List<File>) =
        files.map { file -> Regex("entry sequence: (\\d+)").findAll(file.readText()).map { it.groupValues[1].toInt() }.toList() }

    @Test
    fun `the default run writes the entries into the first group's file`() {
        run("-stop.max_entries", "3")
        val file = files().single()
        // Group 0 is named "a", and the name carries a 14-digit time stamp. The first file the
        // sink opens has file number 0.
        assertTrue(file.name.matches(Regex("stream_a_file\\.\\d{14}\\.log")), file.name)
        assertEquals(listOf(listOf(0, 1, 2)), sequences(listOf(file)))
        assertTrue(file.readText().contains("target: ${file.path}, file number: 0]"))
    }

    @Test
    fun `groups are named by letter or by number`() {
        run("-stop.max_entries", "1", "-file.group_count", "3")
        assertEquals(listOf("a", "b", "c"), files().map { it.name.split("_")[1] })
        // The numeric run clears only files that match its own groups' names. The lettered files
        // therefore survive, and digits sort before letters.
        run("-stop.max_entries", "1", "-file.group_count", "3", "-numeric-lgi")
        assertEquals(listOf("1", "2", "3", "a", "b", "c"), files().map { it.name.split("_")[1] })
    }

    @Test
    fun `a UTF_16LE file starts with its byte-order mark, which is not counted as an entry`() {
        // The byte-order mark resets writeCount to 0, so two entries fit under max_lines 2 and the
        // file stays single. If the mark counted, the second entry would find writeCount 2,
        // trigger a rotation and produce a second file.
        run("-stop.max_entries", "2", "-file.encoding", "UTF_16LE", "-rotation.max_lines", "2")
        val bytes = files().single().readBytes()
        assertEquals(listOf(0xFF, 0xFE), bytes.take(2).map { it.toInt() and 0xFF })
        assertEquals(2, String(bytes, 2, bytes.size - 2, Charsets.UTF_16LE).lines().count { it.contains("INFO") })
    }

    @Test
    fun `a run clears the group's old files unless it appends`() {
        // The second run appends, so both runs' entries remain (1, 1, 2, 2). The third run does
        // not append, so it deletes the group's files first and leaves only its own two entries.
        run("-stop.max_entries", "2", "-run_id", "1")
        run("-stop.max_entries", "2", "-run_id", "2", "-file.append")
        assertEquals(listOf("1", "1", "2", "2"), files().flatMap { Regex("run id: (\\d)").findAll(it.readText()).map { it.groupValues[1] } })
        run("-stop.max_entries", "2", "-run_id", "3")
        assertEquals(listOf(listOf(0, 1)), sequences(files()))
        assertTrue(files().single().readText().contains("run id: 3"))
    }

    @Test
    fun `rotation by lines keeps the newest max_files files of both types`() {
        // With 7 entries and 2 lines each, the sink opens files numbered 0 to 3: {0,1}, {2,3},
        // {4,5} and {6}. After the fourth file opens, dropLast(3) deletes the oldest one. The
        // increment type also waits for the time-stamped name to change, which makes each rotation
        // last up to a second.
        run("-stop.max_entries", "7", "-rotation.max_lines", "2", "-rotation.max_files", "3")
        assertEquals(listOf(listOf(2, 3), listOf(4, 5), listOf(6)), sequences(files()))
        assertTrue(files().last().readText().contains("file number: 3]"))

        dir.listFiles()!!.forEach { it.delete() }
        // With rename, file 0 is always the one being written. Each rotation deletes .2 and moves
        // .1 to .2 and .0 to .1. After three rotations, .0 holds {6}, .1 holds {4,5} and .2 holds
        // {2,3}.
        run("-stop.max_entries", "7", "-rotation.max_lines", "2", "-rotation.max_files", "3", "-rotation.type", "rename")
        assertEquals(listOf("stream_a_file.0.log", "stream_a_file.1.log", "stream_a_file.2.log"), files().map { it.name })
        assertEquals(listOf(listOf(6), listOf(4, 5), listOf(2, 3)), sequences(files()))
        assertTrue(files().first().readText().contains("file number: 3]"))
    }

    @Test
    fun `rotation by age, and no rotation when it is disabled`() {
        // Entries arrive at about 0, 0.9, 1.8 and 2.7 s. Only the entry at 1.8 s finds more than
        // 1.5 s since the file was created, so exactly one rotation happens and two files remain.
        run("-stop.max_entries", "4", "-rotation.interval", "1.5s", "-rotation.type", "rename", interval = "0.9s")
        assertEquals(2, files().size)
        dir.listFiles()!!.forEach { it.delete() }
        // With rotation disabled, max_lines 1 has no effect and all three entries go into one
        // file.
        run("-stop.max_entries", "3", "-rotation.max_lines", "1", "-rotation.enabled", "false")
        assertEquals(listOf(listOf(0, 1, 2)), sequences(files()))
    }

    @Test
    fun `entry template files are used in turn, and a template directory is not left open`(@TempDir templates: File) {
        val first = File(templates, "a.ftl").apply { writeText("A \${entry.id}") }
        val second = File(templates, "b.ftl").apply { writeText("B \${entry.id}") }
        fun lines() = files().single().readLines()

        run("-stop.max_entries", "2", "-entry.template_file", first.path)
        assertEquals(listOf("A 0", "A 1"), lines())
        // A "|"-separated list of template files is used in turn, one file per entry.
        run("-stop.max_entries", "4", "-entry.template_file", "${first.path}|${second.path}")
        assertEquals(listOf("A 0", "B 1", "A 2", "B 3"), lines())
        // A directory supplies all of its files in turn. The test fixes only that the two letters
        // alternate, not which one comes first.
        run("-stop.max_entries", "4", "-entry.template_file", templates.path)
        val letters = lines().map { it[0] }
        assertEquals(setOf('A', 'B'), letters.take(2).toSet())
        assertEquals(letters.take(2) + letters.take(2), letters)

        // Counts the entries in /proc/self/fd before and after 20 format calls. One handle left
        // open per call would add about 20, so fewer than 10 new entries passes.
        val formatter = Formatter(Config(entry_template_file = templates.path))
        fun openFiles() = File("/proc/self/fd").list()!!.size
        val before = openFiles()
        repeat(20) { formatter.format(LogEntry(0, Date(), "m", "unixepoch", "Main", "INFO"), "t") }
        assertTrue(openFiles() < before + 10, "the template directory is left open")
    }

    @Test
    fun `threaded writers each write in their own date format and severity, and stop with the program`() {
        // Each comma-separated spec gives a date format and a severity for one writer thread. The
        // producer names "Thread [0]" and "Thread [1]" follow the order of the specs, and no entry
        // comes from Main.
        run("-stop.max_entries", "5", "-generator.threaded", "true",
            "-generator.threads_set", "unixepoch|DEBUG|2,yyyy-MM-dd|ERROR|1", interval = "0.2s")
        val lines = files().single().readLines()
        assertTrue(lines.any { it.matches(Regex("\\d{13} DEBUG \\(Producer: Thread \\[0]\\) .*")) }, lines.toString())
        assertTrue(lines.any { it.matches(Regex("\\d{4}-\\d{2}-\\d{2} ERROR \\(Producer: Thread \\[1]\\) .*")) }, lines.toString())
        assertTrue(lines.none { it.contains("Producer: Main") })

        // If a spec lacks its third "|" field, the run ends with exit code 1 and an
        // IndexOutOfBoundsException in the output.
        val (code, output) = runMain("-file.dir", dir.path, "-generator.threaded", "true", "-generator.threads_set", "unixepoch|DEBUG|2,yyyy|ERROR")
        assertEquals(1, code)
        assertTrue(output.contains("IndexOutOfBoundsException"), output)
    }
}
