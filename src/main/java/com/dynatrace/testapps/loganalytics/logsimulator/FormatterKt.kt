@file:JvmName("FormatterKt")

package com.dynatrace.testapps.loganalytics.logsimulator

import freemarker.template.Template
import java.io.StringWriter

/**
 * Renders the template into a string rather than a writer.
 */
fun Template.process(data: Any): String {
    val stringOut = StringWriter()
    this.process(data, stringOut)
    return stringOut.toString()
}

/**
 * lower_abc maps 1 to "a" and 2 to "b". Because lgi arrives already incremented, the first stream
 * is "a".
 */
fun getPrefix(numericLgi: Boolean) = if (numericLgi) "stream_\${lgi}_file." else "stream_\${lgi?lower_abc}_file."

/**
 * "increment" names each file by the current timestamp. Every other type uses fileNumber.
 */
fun getFileNameFromRotationType(name: String, numericLgi: Boolean) =
    when (name) {
        "increment" -> getPrefix(numericLgi) + "\${.now?string[\"yyyyMMddHHmmss\"]}.log"
        else -> getPrefix(numericLgi) + "\${fileNumber?string.computer}.log"
    }
