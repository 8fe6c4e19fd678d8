/*
 * Runs main on a temporary file while capturing System.out, and restores the console even if main
 * throws. It then checks the four report names in sorted order and the final clear line.
 */
package app.cache

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class ExampleTest {
    @Test
    fun `the example prints the four reports and clears one`(@TempDir dir: Path) {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            main(arrayOf(dir.resolve("example.db").toString()))
        } finally {
            System.setOut(console)
        }
        val lines = out.toString().lines().filter { it.isNotBlank() }
        // Each report prints as a data class toString, so the name sits between "name=" and the
        // next comma.
        assertEquals(listOf("answers", "pages", "reports", "users"), lines.dropLast(1).map { it.substringAfter("name=").substringBefore(",") })
        assertEquals("cleared 1 cache", lines.last())
    }
}
