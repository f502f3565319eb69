/*
 * Writes the export bytes to output, replacing any existing contents.
 */
package art.lazying.westicker

import java.io.File

suspend fun writeExport(output: File, data: ByteArray) {
    output.writeBytes(data)
}
