package com.dynatrace.testapps.loganalytics.app

import org.junit.jupiter.api.Assertions.fail
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the program's main in a child JVM on this test's class path, since main exits its process on -help and
 * bad options, and Formatter keeps the first Config for the life of the JVM. Returns the exit code and what the
 * program printed.
 */
fun runMain(vararg args: String, env: Map<String, String> = emptyMap()): Pair<Int, String> {
    val output = File.createTempFile("main", ".out")
    val builder = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "-cp", System.getProperty("java.class.path"), "com.dynatrace.testapps.loganalytics.app.MainKt", *args)
    builder.environment().putAll(env)
    val process = builder.redirectErrorStream(true).redirectOutput(output).start()
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        fail<Unit>("main did not end: " + output.readText())
    }
    return Pair(process.exitValue(), output.readText().also { output.delete() })
}

// the options that keep a run on the console and short
val consoleOnly = arrayOf("-file.enabled", "false", "-console.enabled", "true", "-generator.interval", "0.1s")
