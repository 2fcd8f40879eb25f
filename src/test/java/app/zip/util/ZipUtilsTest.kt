/*
 * Tests the helpers collected in ZipUtils: finding file headers and building entry names in zip4j
 * models, dex LEB128 encoding, merging dx verifier frames, searching by register, and coroutine
 * plumbing that takes raw continuations. Each test builds small inputs by hand and checks exact
 * results or the exception type.
 */
package app.zip.util

import com.android.dex.DexException
import com.android.dex.util.ByteInput
import com.android.dex.util.ByteOutput
import com.android.dx.cf.code.ExecutionStack
import com.android.dx.cf.code.OneLocalsArray
import com.android.dx.cf.code.SimException
import com.android.dx.rop.type.Type
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.yield
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.CentralDirectory
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.ZipModel
import org.jf.smali.WithRegister
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ZipUtilsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A header with only its file name set, which is all the name lookups read.
     */
    private fun header(name: String) = FileHeader().apply { fileName = name }

    @Test
    fun fileHeaderLookupTriesEitherSeparator() {
        val model = ZipModel().apply {
            centralDirectory = CentralDirectory().apply {
                // The empty-named header at index 0 shifts the other indexes to 1 and 2.
                fileHeaders = arrayListOf<Any?>(header(""), header("dir/A.txt"), header("win\\b.txt"))
            }
        }
        // Lookup ignores case and treats / and \ as the same separator, so "DIR\\a.txt" finds
        // "dir/A.txt".
        assertEquals("dir/A.txt", ZipUtils.getFileHeader(model, "DIR\\a.txt")!!.fileName)
        assertEquals("win\\b.txt", ZipUtils.getFileHeader(model, "win/b.txt")!!.fileName)
        assertNull(ZipUtils.getFileHeader(model, "other.txt"))
        // Index lookup uses the same loose matching; "win\\b.txt" sits at index 2.
        assertEquals(2, ZipUtils.getIndexOfFileHeader(model, header("WIN\\B.TXT")))
        assertEquals(-1, ZipUtils.getIndexOfFileHeader(model, header("x")))
        // A null model, a blank name, and a model without a central directory each throw
        // ZipException.
        assertThrows(ZipException::class.java) { ZipUtils.getFileHeader(null, "a") }
        assertThrows(ZipException::class.java) { ZipUtils.getFileHeader(model, " \t") }
        assertThrows(ZipException::class.java) { ZipUtils.getFileHeaderWithExactMatch(ZipModel(), "a") }
    }

    @Test
    fun namesAndPathsInsideTheZip() {
        val root = tmp.newFolder("in")
        val sub = File(root, "sub").apply { mkdirs() }
        val file = File(sub, "a.txt").apply { writeText("abc") }
        // Names are relative to the root folder and use /, and a directory gets a trailing /.
        assertEquals("sub/a.txt", ZipUtils.calculateRelativeName(file.path, null, root.path))
        assertEquals("sub/", ZipUtils.calculateRelativeName(sub.path, null, root.path))
        // Without a root folder, the prefix is joined to the file's base name.
        assertEquals("pre/a.txt", ZipUtils.calculateRelativeName(file.path, "pre/", null))
        assertThrows(ZipException::class.java) { ZipUtils.calculateRelativeName("", null, null) }
        // Only the last extension is removed.
        assertEquals("out.tar", ZipUtils.zipBaseName("out.tar.gz"))
        // ".jar" counts as a zip name, but the upper-case "a.ZIP" does not.
        assertTrue(ZipUtils.isZipFileName("a.jar") && !ZipUtils.isZipFileName("a.ZIP"))
        assertTrue(ZipUtils.checkFileReadable(file.path))
        // A missing file throws instead of returning false.
        assertThrows(ZipException::class.java) { ZipUtils.checkFileReadable(File(root, "no").path) }
    }

    @Test
    fun leb128RoundTripsAndRejectsOverlongInput() {
        // Negative values are encoded as unsigned 32-bit, so -1 and Int.MIN_VALUE take five bytes.
        // For example, 300 encodes as 0xAC then 0x02.
        for (value in listOf(0, 1, 63, 64, 127, 128, 300, -1, -64, -65, -128, Int.MAX_VALUE, Int.MIN_VALUE)) {
            val bytes = mutableListOf<Byte>()
            ZipUtils.writeUnsignedLeb128(ByteOutput { bytes += it.toByte() }, value)
            // The predicted size must match the number of bytes written.
            assertEquals(ZipUtils.unsignedLeb128Size(value), bytes.size)
            var i = 0
            // A cursor over the collected bytes feeds the reader, so the value must round-trip.
            assertEquals(value, ZipUtils.readUnsignedLeb128(ByteInput { bytes[i++] }))
        }
        val signed = mutableListOf<Int>()
        ZipUtils.writeSignedLeb128(ByteOutput { signed += it and 0xff }, 64)
        ZipUtils.writeSignedLeb128(ByteOutput { signed += it and 0xff }, -128)
        // 64 needs two bytes (0xC0, 0x00): as one byte, bit 6 would read as a sign. -128 is 0x80,
        // 0x7F.
        assertEquals(listOf(0xc0, 0x00, 0x80, 0x7f), signed)
        // An input of nothing but continuation bytes is rejected with DexException instead of
        // being read without end.
        assertThrows(DexException::class.java) { ZipUtils.readUnsignedLeb128(ByteInput { 0x80.toByte() }) }
    }

    @Test
    fun mergesVerifierFramesAndSearchesByRegister() {
        val locals1 = OneLocalsArray(3).apply { set(0, Type.INT); set(1, Type.STRING); set(2, Type.INT) }
        val locals2 = OneLocalsArray(3).apply { set(0, Type.BYTE); set(1, Type.INTEGER_CLASS); set(2, Type.FLOAT) }
        val merged = ZipUtils.mergeLocals(locals1, locals2)
        // Slot by slot, INT and BYTE merge to INT, and STRING and Integer widen to Object. INT and
        // FLOAT cannot merge, so that slot is left unset.
        assertEquals(listOf(Type.INT, Type.OBJECT, null), (0..2).map { merged.getOrNull(it) })
        assertTrue(merged.isImmutable)
        // The inputs are left unchanged, and the merged result is immutable.
        assertEquals(Type.STRING, locals1.getOrNull(1))
        // When the merge changes nothing, the first array itself is returned.
        assertSame(locals1, ZipUtils.mergeLocals(locals1, locals1.copy()))
        // Arrays of different sizes cannot be merged.
        assertThrows(SimException::class.java) { ZipUtils.mergeLocals(locals1, OneLocalsArray(2)) }

        // Pushes the types from bottom to top onto a stack that holds at most two.
        fun stack(vararg types: Type) = ExecutionStack(2).apply { types.forEach { push(it) } }
        val widened = ZipUtils.mergeStack(stack(Type.INT, Type.STRING), stack(Type.INT, Type.INTEGER_CLASS))
        // peek(0) is the top slot, where STRING and Integer widen to Object.
        assertEquals(Type.OBJECT, widened.peek(0))
        val e = assertThrows(SimException::class.java) {
            ZipUtils.mergeStack(stack(Type.INT, Type.STRING), stack(Type.FLOAT, Type.STRING))
        }
        // The bottom slots, INT and FLOAT, cannot merge, and the error context names that slot
        // stack[0001].
        assertTrue(e.context, e.context.contains("stack[0001]"))

        val items = listOf(1, 3, 5).map { WithRegister { it } }
        // The registers are 1, 3 and 5. A found item gives its index. Otherwise the result is
        // minus the insertion point minus one: 4 inserts at 2, giving -3, and 0 inserts at 0,
        // giving -1.
        assertEquals(1, ZipUtils.searchNear(items, WithRegister { 3 }, 2))
        assertEquals(-3, ZipUtils.searchNear(items, WithRegister { 4 }, 0))
        assertEquals(-1, ZipUtils.searchNear(items, WithRegister { 0 }, 2))
    }

    @Test
    fun coroutinePlumbing(): Unit = runBlocking {
        val start = System.nanoTime()
        // The helpers take the raw continuation as their last argument, so they are called through
        // suspendCoroutineUninterceptedOrReturn. At least 20 ms must pass.
        suspendCoroutineUninterceptedOrReturn<Any?> { ZipUtils.delay(20, it) }
        assertTrue(System.nanoTime() - start >= 20_000_000)
        val block: suspend CoroutineScope.() -> Any? = { yield(); 42 }
        @Suppress("UNCHECKED_CAST")
        assertEquals(42, suspendCoroutineUninterceptedOrReturn<Any?> {
            // The block is cast to the untyped two-argument function shape; it yields once, then
            // its 42 is returned.
            ZipUtils.coroutineScope(block as Function2<Any?, Any?, Any?>, it)
        })

        var disposed = false
        val job = launch {
            suspendCancellableCoroutine<Unit> { ZipUtils.disposeOnCancellation(it, DisposableHandle { disposed = true }) }
        }
        // Lets the launched coroutine reach its suspension before cancelling, so the handle gets
        // registered.
        yield()
        job.cancelAndJoin()
        assertTrue(disposed)

        val scope = ZipUtils.createScope(EmptyCoroutineContext)
        ZipUtils.cancelScope(scope)
        assertFalse(scope.isActive)
        // GlobalScope has no Job, so there is nothing to cancel and an IllegalStateException is
        // thrown.
        assertThrows(IllegalStateException::class.java) { ZipUtils.cancelScope(GlobalScope) }
    }
}
