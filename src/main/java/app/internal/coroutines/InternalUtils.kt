/*
 * Static helpers live in one companion object, so Java code calls them through @JvmField and
 * @JvmStatic. Coroutine helpers create channels, take the first element of a flow and start
 * coroutines. When a start fails, they report the failure to the completion continuation and then
 * rethrow it. Validators check register numbers, register counts and literals, and return their
 * argument when it is in range. Other helpers turn thread-mode and annotation-visibility names
 * into integers, compute a file's CRC32 while reporting progress, and compare possibly-null
 * values. The helpers share no state except the constant sentinels and the unused counters.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.internal.coroutines

import kotlin.jvm.internal.Ref.ObjectRef
import app.zip.util.ZipUtils
import net.lingala.zip4j.progress.ProgressMonitor
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.NoSuchElementException
import java.util.zip.CRC32
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.flow.internal.AbortFlowException
import kotlinx.coroutines.flow.internal.NULL
import net.lingala.zip4j.exception.ZipException
import kotlinx.coroutines.internal.resumeCancellableWith
import core.EmptyState
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.lormerex.autojspro.v8.j2v8.V8Value
import org.jf.util.ExceptionWithContext

class InternalUtils {

    companion object {

        /**
         * Seven mutable integers, firstValue through seventhValue, start at 0 and are shared by
         * all callers; nothing in this class reads or writes them.
         */
        @JvmField
        var firstValue = 0

        @JvmField
        var secondValue = 0

        @JvmField
        var thirdValue = 0

        @JvmField
        var fourthValue = 0

        @JvmField
        var fifthValue = 0

        @JvmField
        var sixthValue = 0

        @JvmField
        var seventhValue = 0

        // "dex\n" followed by four zero bytes
        @JvmField
        val DEX_MAGIC = byteArrayOf(100, 101, 120, 10, 0, 0, 0, 0)

        /**
         * Each Symbol is a distinct object, so code that checks for these markers must compare
         * against the same instance, not a new Symbol with equal text.
         */
        @JvmField
        val REMOVED_TASK = Symbol("REMOVED_TASK")

        @JvmField
        val CLOSED_EMPTY = Symbol("CLOSED_EMPTY")

        @JvmField
        val COMPLETING_ALREADY = Symbol("COMPLETING_ALREADY")

        @JvmField
        val COMPLETING_WAITING_CHILDREN = Symbol("COMPLETING_WAITING_CHILDREN")

        @JvmField
        val COMPLETING_RETRY = Symbol("COMPLETING_RETRY")

        @JvmField
        val TOO_LATE_TO_CANCEL = Symbol("TOO_LATE_TO_CANCEL")

        @JvmField
        val SEALED = Symbol("SEALED")

        /**
         * Two shared EmptyState instances, built with false and true, that callers reuse instead
         * of creating new ones.
         */
        @JvmField
        val EMPTY_INACTIVE = EmptyState(false)

        @JvmField
        val EMPTY_ACTIVE = EmptyState(true)

        @JvmField
        val NO_DECISION = Symbol("NO_DECISION")

        // Capacity 0 is rendezvous, -1 conflated, -2 buffered and Int.MAX_VALUE unlimited
        @JvmStatic
        fun <E> createChannel(
            capacity: Int = 0,
            onBufferOverflow: BufferOverflow = BufferOverflow.SUSPEND
        ): Channel<E> {
            return Channel(capacity, onBufferOverflow)
        }

        @JvmStatic
        suspend fun Flow<Any?>.first(): Any? {
            // ObjectRef lets the anonymous collector store a value that this function reads after
            // collect returns.
            val result = ObjectRef<Any?>()
            // NULL starts as a sentinel so an empty flow can be told apart from a flow whose
            // first element is null.
            result.element = NULL

            val collector = object : FlowCollector<Any?> {
                override suspend fun emit(value: Any?) {
                    result.element = value
                    // Throwing right after storing the value stops the upstream flow, so at most
                    // one element is taken, and the exception records this collector as its owner.
                    throw AbortFlowException(this)
                }
            }
            try {
                collect(collector)
            } catch (e: AbortFlowException) {
                // Only the abort raised by this collector ends the collection normally
                if (e.owner !== collector) {
                    throw e
                }
            }

            val value = result.element

            // Still NULL means the collector never received a value, so the flow was empty.
            return if (value === NULL) {
                throw NoSuchElementException("Expected at least one element")
            } else {
                value
            }
        }

        @JvmStatic
        fun parseAnnotationVisibility(visibility: String): Int {
            // Lowercasing makes the match case-insensitive, so "Runtime" gives 1; the error
            // message shows the lowercased text.
            return when (val visibilityLower = visibility.lowercase(Locale.getDefault())) {
                "build" -> 0
                "runtime" -> 1
                "system" -> 2
                else -> throw ExceptionWithContext(
                    null as Throwable?,
                    "Invalid annotation visibility: %s",
                    visibilityLower
                )
            }
        }

        @JvmStatic
        fun toIntExact(value: Long): Int {
            // Accepts exactly the Int range: -2147483648L returns Int.MIN_VALUE, while 2147483648L
            // throws ArithmeticException.
            if (Int.MIN_VALUE <= value && value <= Int.MAX_VALUE)
                return value.toInt()
            throw ArithmeticException("Value cannot fit in an int: $value")
        }

        @JvmStatic
        fun Continuation<Unit>.startCoroutineCatching(completion: Continuation<*>) {
            try {
                // Resumes through the context interceptor, so the body may run on its dispatcher;
                // an exception thrown synchronously here is passed to completion and then
                // rethrown.
                this.intercepted().resumeCancellableWith(
                    Result.success(Unit),
                    null
                )
            } catch (e: Throwable) {
                completion.resumeWith(Result.failure(e))
                throw e
            }
        }

        @JvmStatic
        fun <T, R> (suspend T.() -> R).startCoroutineWithReceiver(
            receiver: T,
            completion: Continuation<R>
        ) {
            try {
                // Builds the coroutine from the suspend lambda and its receiver without
                // interception, then wraps it with the interceptor before the first resume with
                // Unit.
                this.createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(
                    Result.success(Unit),
                    null
                )
            } catch (e: Throwable) {
                // completion must be a BaseContinuationImpl, or the cast throws inside this handler.
                (completion as BaseContinuationImpl).resumeWith(Result.failure(e))
                throw e
            }
        }

        // Returns 1..5 for current, ui, ui-sync, io and compute; null or undefined means current
        @JvmStatic
        fun parseThreadMode(mode: Any?): Int {
            // Starts at 1 so null means current; 0 marks an unrecognized mode and is turned into
            // an exception below.
            var result = 1
            if (mode != null) {
                result = if (mode is V8Value) {
                    // A V8Value is accepted only when it is undefined, which maps to current; any
                    // defined V8Value gives 0 and is rejected.
                    if (mode.isUndefined) 1 else 0
                } else {
                    // Matching is exact and case-sensitive, so "UI" or any non-string object gives
                    // 0.
                    when (mode) {
                        "current" -> 1
                        "ui" -> 2
                        "ui-sync" -> 3
                        "io" -> 4
                        "compute" -> 5
                        else -> 0
                    }
                }
            }
            if (result == 0) {
                val modes = listOf("current", "ui", "ui-sync", "io", "compute")
                throw IllegalArgumentException("illegal thread mode `$mode`, must be one of $modes")
            }
            return result
        }

        @JvmStatic
        fun checkParamRegisterCount(n: Int): Int {
            // Returns its argument unchanged so the check can be used inline; -1 or 6 throws
            // IllegalArgumentException.
            require(n in 0..5) { "Invalid register count: %d. Must be between 0 and 5, inclusive.".format(n) }
            return n
        }

        @JvmStatic
        fun checkRegister8Bit(reg: Int): Int {
            // Masking with the inverse of 0xff keeps only bits above the low eight, so 256 leaves
            // 0x100 and fails; negative values set high bits and fail too.
            require((reg and 0xff.inv()) == 0) {
                "Invalid register: v%d. Must be between v0 and v255, inclusive.".format(
                    reg
                )
            }
            return reg
        }

        @JvmStatic
        fun checkRegister4Bit(reg: Int): Int {
            // Same mask test with 0x0f: 15 passes, while 16 leaves 0x10 and throws.
            require((reg and 0x0f.inv()) == 0) {
                "Invalid register: v%d. Must be between v0 and v15, inclusive.".format(
                    reg
                )
            }
            return reg
        }

        @JvmStatic
        fun checkParallelism(parallelism: Int) {
            require(parallelism >= 1) { "Expected positive parallelism level, but got $parallelism" }
        }

        @JvmStatic
        fun checkRegisterCount(count: Int): Int {
            // Same bit test as checkRegister8Bit, so counts 0..255 pass and negative counts fail.
            require(count and 0xff.inv() == 0) {
                "Invalid register count: %d. Must be between 0 and 255, inclusive.".format(count)
            }
            return count
        }

        @JvmStatic
        fun checkLiteral16Bit(literal: Int): Int {
            // The literal is signed, so a range check replaces the mask: -32768 passes, 32768
            // throws.
            require(literal in -32768..32767) {
                "Invalid literal value: %d. Must be between -32768 and 32767, inclusive.".format(
                    literal
                )
            }
            return literal
        }

        @JvmStatic
        fun checkRegister16Bit(register: Int): Int {
            // Allows 0..65535; 65536 leaves bit 16 set and fails.
            require(register and 0xffff.inv() == 0) {
                "Invalid register: v%d. Must be between v0 and v65535, inclusive.".format(
                    register
                )
            }
            return register
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun computeFileCrc(
            input: String?,
            listener: ProgressMonitor?
        ): Long {
            // A null or blank path fails before any file access, so no stream is opened.
            if (!ZipUtils.isNotBlank(input)) {
                throw ZipException("input file is null or empty, cannot calculate CRC for the file")
            }

            var inputStream: InputStream? = null
            var crc: Long = 0
            var thrown: Throwable? = null
            var completed = false

            try {
                // This call runs inside the try, so any exception it throws is wrapped in a
                // ZipException by the handlers below.
                ZipUtils.checkFileReadable(input)

                inputStream = FileInputStream(File(input!!))
                // Reads 16 KiB chunks, and each chunk updates the CRC and reports its size, so a
                // 40000-byte file reports 16384, 16384 and 7232.
                val buffer = ByteArray(16384)
                val crc32 = CRC32()
                var bytesRead: Int
                bytesRead = inputStream.read(buffer)
                while (bytesRead != -1) {
                    crc32.update(buffer, 0, bytesRead)
                    listener?.updateWorkCompleted(bytesRead.toLong())
                    bytesRead = inputStream.read(buffer)
                }
                crc = crc32.value
                // The finally block uses completed to choose its close path, and it is set only
                // once the loop reaches end of file.
                completed = true
            } catch (e: IOException) {
                // The error is stored rather than thrown, so the finally block can close the
                // stream first and rethrow it afterwards.
                thrown = ZipException(e)
            } catch (e: Exception) {
                thrown = ZipException(e)
            } finally {
                if (completed) {
                    try {
                        inputStream!!.close()
                    } catch (e: IOException) {
                        // A close failure throws ZipException even after the whole file was read.
                        throw ZipException("error while closing the file after calculating crc")
                    }
                } else {
                    if (inputStream != null) {
                        try {
                            inputStream.close()
                        } catch (e: IOException) {
                            throw ZipException("error while closing the file after calculating crc")
                        }
                    }

                    // Rethrown only after the close attempt; if close itself fails, that
                    // ZipException replaces the stored error.
                    if (thrown != null) {
                        throw thrown
                    }
                }
            }

            return crc
        }

        @JvmStatic
        fun safeEquals(a: Any?, b: Any?): Boolean {
            // The identity check covers two nulls and the same object; otherwise both values must
            // be non-null and equals must agree.
            return a === b || a != null && b != null && a == b
        }
    }
}
