/*
 * Tests for a set of helpers in InternalUtils: building channels from a capacity and overflow
 * policy, taking the first element of a flow, and parsing thread modes. They also cover range
 * checks on dex registers and literals, exact long-to-int conversion, parsing annotation
 * visibility, and a file CRC that reports progress chunk by chunk.
 */
package app.internal.coroutines

import java.io.File
import java.util.zip.CRC32
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.progress.ProgressMonitor
import org.jf.util.ExceptionWithContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class InternalUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun createChannelFollowsCapacityAndOverflow() = runBlocking {
        // Capacity 0 is the rendezvous channel, so trySend fails when no receiver is waiting.
        assertFalse(InternalUtils.createChannel<Int>(0).trySend(1).isSuccess)
        // With DROP_LATEST a zero capacity still accepts sends, but the later value is discarded,
        // so 1 is received rather than 2.
        val dropLatest = InternalUtils.createChannel<Int>(0, BufferOverflow.DROP_LATEST)
        assertTrue(dropLatest.trySend(1).isSuccess && dropLatest.trySend(2).isSuccess)
        assertEquals(1, dropLatest.receive())
        // -1 is the conflated capacity: only the newest value is kept, so 2 replaces 1.
        val conflated = InternalUtils.createChannel<Int>(-1)
        conflated.trySend(1)
        conflated.trySend(2)
        assertEquals(2, conflated.receive())
        // A conflated capacity combined with an overflow policy other than the default is refused.
        assertThrows(IllegalArgumentException::class.java) {
            InternalUtils.createChannel<Int>(-1, BufferOverflow.DROP_OLDEST)
        }
        // -2 is the default buffered capacity: 64 of the 100 sends succeed before the buffer is
        // full.
        val buffered = InternalUtils.createChannel<Int>(-2)
        assertEquals(64, (0 until 100).count { buffered.trySend(it).isSuccess })
        // Int.MAX_VALUE means unlimited, so every send succeeds.
        val unlimited = InternalUtils.createChannel<Int>(Int.MAX_VALUE)
        assertEquals(1000, (0 until 1000).count { unlimited.trySend(it).isSuccess })
        // A buffer of 2 with DROP_OLDEST evicts 1 when 3 arrives, leaving 2 and 3.
        val dropOldest = InternalUtils.createChannel<Int>(2, BufferOverflow.DROP_OLDEST)
        (1..3).forEach { dropOldest.trySend(it) }
        assertEquals(listOf(2, 3), listOf(dropOldest.receive(), dropOldest.receive()))
    }

    @Test
    fun firstStopsAtFirstElementAndRejectsEmptyFlow() = runBlocking {
        with(InternalUtils) {
            // A null first element is returned as the result, not treated as absent.
            assertEquals(null, flowOf(null, 2).first())
            // The fail after emit shows that collection stops as soon as the first value is taken.
            assertEquals(1, flow { emit(1); fail("collected past the first element") }.first())
            try {
                emptyFlow<Any?>().first()
                fail()
            } catch (e: NoSuchElementException) {
                assertEquals("Expected at least one element", e.message)
            }
        }
    }

    @Test
    fun parseThreadModeAndRangeChecks() {
        // null parses to the same code as "current" (1). The other names map to 2 through 5, in
        // the order listed in the error message.
        assertEquals(listOf(1, 1, 2, 3, 4, 5),
            listOf(null, "current", "ui", "ui-sync", "io", "compute").map { InternalUtils.parseThreadMode(it) })
        // Matching is case-sensitive, so "UI" is refused even though "ui" is valid.
        val bad = assertThrows(IllegalArgumentException::class.java) { InternalUtils.parseThreadMode("UI") }
        assertEquals("illegal thread mode `UI`, must be one of [current, ui, ui-sync, io, compute]", bad.message)

        // Asserts that the check throws IllegalArgumentException for every value given.
        fun rejects(check: (Int) -> Int, vararg values: Int) = values.forEach { v ->
            assertThrows(IllegalArgumentException::class.java) { check(v) }
        }
        // Each check returns its argument unchanged at the edge of its range: 15, 255, 65535, 255
        // and 5 for the unsigned checks, and both ends of the signed 16-bit literal range.
        assertEquals(listOf(15, 255, 65535, 255, 5, -32768, 32767), listOf(
            InternalUtils.checkRegister4Bit(15), InternalUtils.checkRegister8Bit(255),
            InternalUtils.checkRegister16Bit(65535), InternalUtils.checkRegisterCount(255),
            InternalUtils.checkParamRegisterCount(5), InternalUtils.checkLiteral16Bit(-32768),
            InternalUtils.checkLiteral16Bit(32767)))
        // Each range is rejected one past its top and at -1; the literal check is rejected one
        // past each signed end.
        rejects(InternalUtils.Companion::checkRegister4Bit, 16, -1)
        rejects(InternalUtils.Companion::checkRegister8Bit, 256, -1)
        rejects(InternalUtils.Companion::checkRegister16Bit, 65536, -1)
        rejects(InternalUtils.Companion::checkRegisterCount, 256, -1)
        rejects(InternalUtils.Companion::checkParamRegisterCount, 6, -1)
        rejects(InternalUtils.Companion::checkLiteral16Bit, 32768, -32769)
        assertEquals("Invalid register: v16. Must be between v0 and v15, inclusive.",
            assertThrows(IllegalArgumentException::class.java) { InternalUtils.checkRegister4Bit(16) }.message)

        // Int.MAX_VALUE + 1L is 2147483648, which does not fit in an int, so an
        // ArithmeticException is thrown instead of a wrapped value.
        assertEquals(Int.MAX_VALUE, InternalUtils.toIntExact(Int.MAX_VALUE.toLong()))
        assertThrows(ArithmeticException::class.java) { InternalUtils.toIntExact(Int.MAX_VALUE + 1L) }
        assertThrows(ArithmeticException::class.java) { InternalUtils.toIntExact(Int.MIN_VALUE - 1L) }
        // "RunTime" is accepted in mixed case. The error text for "Odd" shows the lower-cased
        // name, so input is lower-cased before matching.
        assertEquals(1, InternalUtils.parseAnnotationVisibility("RunTime"))
        val e = assertThrows(ExceptionWithContext::class.java) { InternalUtils.parseAnnotationVisibility("Odd") }
        assertTrue(e.message!!.contains("Invalid annotation visibility: odd"))
    }

    @Test
    fun computeFileCrcMatchesCrc32AndReportsEachChunk() {
        // 40000 bytes make two full 16384-byte chunks plus a remainder.
        val bytes = ByteArray(40000) { (it * 31).toByte() }
        val file = tmp.newFile("data.bin").apply { writeBytes(bytes) }
        val chunks = mutableListOf<Long>()
        // Records each value the CRC routine reports as work completed.
        val monitor = object : ProgressMonitor() {
            override fun updateWorkCompleted(workCompleted: Long) {
                chunks += workCompleted
            }
        }
        assertEquals(CRC32().apply { update(bytes) }.value, InternalUtils.computeFileCrc(file.path, monitor))
        // 16384 + 16384 + 7232 = 40000, so each report is the size of one chunk, not a running
        // total.
        assertEquals(listOf(16384L, 16384L, 7232L), chunks)
        // An empty file gives CRC 0, and a null monitor is allowed.
        assertEquals(0L, InternalUtils.computeFileCrc(tmp.newFile("empty").path, null))

        assertThrows(ZipException::class.java) { InternalUtils.computeFileCrc("", null) }
        // A missing file surfaces as a ZipException that wraps another ZipException as its cause.
        val missing = assertThrows(ZipException::class.java) {
            InternalUtils.computeFileCrc(File(tmp.root, "missing").path, null)
        }
        assertTrue(missing.cause is ZipException)
        // A directory path is also refused.
        assertThrows(ZipException::class.java) { InternalUtils.computeFileCrc(tmp.root.path, null) }
    }
}
