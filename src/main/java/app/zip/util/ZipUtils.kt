/*
 * Collects static helpers for four groups of work: zip4j archive handling, dx/dex bytecode
 * analysis, kotlinx.coroutines plumbing, and Android device property lookup. The zip helpers cover
 * header lookup by name, relative entry names, charset choice and encoded length, file attributes
 * and MS-DOS timestamps, directory walks and output folders. They chain their checks, for example
 * pathExists to fileExists, getFileHeader to getFileHeaderWithExactMatch, getEncodedStringLength
 * to detectCharset, and setFileProperties to setFileAttributes to setFileReadOnly. The bytecode
 * helpers share two encodings: LEB128 byte sequences and 32-bit-word bit sets. They also share
 * integer type tags, where the low byte selects the kind and bits 8 and up carry an index or
 * offset. The only shared mutable state is romName and romVersion, which isRom fills once and then
 * reuses.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PROPERTY_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")
@file:OptIn(kotlinx.coroutines.InternalCoroutinesApi::class)

package app.zip.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.android.dex.DexException
import com.android.dex.util.ByteInput
import com.android.dex.util.ByteOutput
import com.android.dx.cf.code.ExecutionStack
import com.android.dx.cf.code.LocalsArray
import com.android.dx.cf.code.SimException
import com.android.dx.rop.cst.CstInteger
import com.android.dx.util.BitIntSet
import com.android.dx.util.Hex
import com.android.dx.util.IntSet
import com.android.dx.util.ListIntSet
import com.google.gson.internal.ObjectConstructor
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellableContinuationImpl
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.CompletedWithCancellation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DefaultDelay
import kotlinx.coroutines.Delay
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.JobImpl
import kotlinx.coroutines.MODE_CANCELLABLE
import kotlinx.coroutines.MODE_CANCELLABLE_REUSABLE
import kotlinx.coroutines.internal.ContextScope
import kotlinx.coroutines.internal.DispatchedContinuation
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.internal.handleUncaughtCoroutineException
import kotlinx.coroutines.intrinsics.startUndispatchedOrReturn
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.CoroutineExceptionHandler
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.FileHeader
import net.lingala.zip4j.model.UnzipParameters
import net.lingala.zip4j.model.ZipModel
import net.lingala.zip4j.util.InternalZipConstants
import com.android.dx.rop.code.DexTranslationAdvice
import com.android.dx.rop.code.RegOps
import com.android.dx.rop.code.RegisterSpec
import com.android.dx.rop.code.RegisterSpecList
import com.android.dx.rop.code.Rop
import com.android.dx.rop.code.TranslationAdvice
import com.android.dx.rop.type.Type
import com.android.dx.rop.type.TypeBearer
import org.jf.smali.WithRegister
import stackmap.ConstPool

/**
 * Instances act as a Gson ObjectConstructor and as dx TranslationAdvice. They hold no fields, so
 * the INSTANCE and DEFAULT objects below behave identically.
 */
class ZipUtils : ObjectConstructor<Any>, TranslationAdvice {

    /**
     * Returns a new map on every call, so objects built through this constructor never share a
     * backing map.
     */
    override fun construct(): Any {
        return ConcurrentHashMap<Any, Any>()
    }

    /**
     * Decides whether an operation on an int register and one constant can use a literal-operand
     * form. Only the second operand may be the constant, except for SUB. For example, ADD with
     * constant 40000 is rejected because 40000 does not fit in 16 bits, while ADD with 1000 is
     * accepted.
     */
    override fun hasConstantOperation(opcode: Rop, sourceA: RegisterSpec, sourceB: RegisterSpec): Boolean {
        // Non-int first operands never qualify, whatever the second operand is.
        if (sourceA.getType() !== Type.INT) {
            return false
        }
        val bearerB = sourceB.typeBearer
        if (bearerB !is CstInteger) {
            val bearerA = sourceA.typeBearer
            // When only sourceA holds a constant, SUB is the sole case accepted.
            if (bearerA is CstInteger && opcode.opcode == RegOps.SUB) {
                return bearerA.fitsIn16Bits()
            }
            return false
        }
        // Operations outside the listed ones, such as comparisons, fall to the else branch and
        // report no constant form.
        return when (opcode.opcode) {
            RegOps.ADD, RegOps.MUL, RegOps.DIV, RegOps.REM, RegOps.AND, RegOps.OR, RegOps.XOR -> bearerB.fitsIn16Bits()
            // For SUB the negated constant is the one checked, so a value qualifies when its
            // negation fits.
            RegOps.SUB -> CstInteger.make(-bearerB.value).fitsIn16Bits()
            // A shift amount qualifies only if it survives truncation to a signed byte, so the
            // range is -128..127. For example, 200 fails because toByte gives -56.
            RegOps.SHL, RegOps.SHR, RegOps.USHR -> {
                val value = bearerB.value
                value.toByte().toInt() == value
            }
            else -> false
        }
    }

    /**
     * Source ordering and the register budget are not decided here and come unchanged from the
     * standard dex advice.
     */
    override fun requiresSourcesInOrder(opcode: Rop, sourceRegs: RegisterSpecList) =
        DexTranslationAdvice.THE_ONE.requiresSourcesInOrder(opcode, sourceRegs)

    override fun getMaxOptimalRegisterCount() = DexTranslationAdvice.THE_ONE.maxOptimalRegisterCount

    /**
     * Levels map as follows: 1 logs nothing, 2 is info, 3 is warning, 4 is error, and 5 is wtf
     * followed by an AssertionError. Level 0 throws NullPointerException and levels above 5 throw
     * NoWhenBranchMatchedException.
     */
    fun log(level: Int, message: String) {
        if (level == 0) {
            throw NullPointerException()
        }
        when (level - 1) {
            0 -> {}
            1 -> Log.i("", message)
            2 -> Log.w("", message)
            3 -> Log.e("", message)
            4 -> {
                // The message is written to the log before the AssertionError is thrown, so it is
                // recorded even if a caller catches the error.
                Log.wtf("", message)
                throw AssertionError(message)
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    companion object {
        /**
         * Cached result of isRom detection. Null means detection has not yet run, and once set it
         * is never cleared.
         */
        @JvmField
        var romName: String? = null

        /**
         * Property value read by the detection branch that matched in isRom, or "unknown" when
         * only the manufacturer name was used.
         */
        @JvmField
        var romVersion: String? = null

        /**
         * Shared zero-length array returned by collectionToArray for empty input. Having no slots,
         * it cannot carry writes between callers.
         */
        @JvmField
        val EMPTY: Array<Any?> = arrayOfNulls<Any>(0)

        /**
         * A Symbol is matched by identity, so only this exact object acts as the token.
         */
        @JvmField
        val RESUME_TOKEN = Symbol("RESUME_TOKEN")

        @JvmField
        val INSTANCE = ZipUtils()

        @JvmField
        val DEFAULT = ZipUtils()

        @JvmStatic
        fun delay(timeMillis: Long, continuation: Continuation<Any?>): Any? {
            if (timeMillis <= 0L) {
                return Unit
            }
            val cancellable = CancellableContinuationImpl<Any?>(continuation.intercepted(), MODE_CANCELLABLE)
            // Must run before scheduling so the continuation is attached to the parent job and a
            // cancellation during the wait reaches it.
            cancellable.initCancellability()
            if (timeMillis < Long.MAX_VALUE) {
                val context = cancellable.context
                val interceptor = context[ContinuationInterceptor]
                // The dispatcher's own Delay is used when the interceptor implements it; otherwise
                // DefaultDelay does the timing.
                val delay: Delay? = if (interceptor is Delay) interceptor else null
                (delay ?: DefaultDelay).scheduleResumeAfterDelay(timeMillis, cancellable)
            }
            val result = cancellable.getResult()
            // While the timer is pending, getResult yields COROUTINE_SUSPENDED, and that marker
            // must be passed up unchanged rather than replaced by Unit.
            if (result === COROUTINE_SUSPENDED) {
                return result
            }
            return Unit
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun getFileHeader(zipModel: ZipModel?, fileName: String?): FileHeader? {
            if (zipModel == null) {
                throw ZipException("zip model is null, cannot determine file header for fileName: " + fileName)
            }
            if (!isNotBlank(fileName)) {
                throw ZipException("file name is null, cannot determine file header for fileName: " + fileName)
            }
            var fileHeader = getFileHeaderWithExactMatch(zipModel, fileName)
            if (fileHeader == null) {
                // The pattern is a single escaped backslash, so each backslash becomes one '/'.
                val slashName = fileName!!.replace("\\\\".toRegex(), "/")
                fileHeader = getFileHeaderWithExactMatch(zipModel, slashName)
                if (fileHeader == null) {
                    fileHeader = getFileHeaderWithExactMatch(zipModel, slashName.replace("/".toRegex(), "\\\\"))
                }
            }
            return fileHeader
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun getFileHeaderWithExactMatch(zipModel: ZipModel?, fileName: String?): FileHeader? {
            if (zipModel == null) {
                throw ZipException("zip model is null, cannot determine file header with exact match for fileName: " + fileName)
            }
            if (!isNotBlank(fileName)) {
                throw ZipException("file name is null, cannot determine file header with exact match for fileName: " + fileName)
            }
            val centralDirectory = zipModel.centralDirectory
                ?: throw ZipException("central directory is null, cannot determine file header with exact match for fileName: " + fileName)
            val fileHeaders = centralDirectory.fileHeaders
                ?: throw ZipException("file Headers are null, cannot determine file header with exact match for fileName: " + fileName)
            // An empty header list is a normal no-match, not an error.
            if (fileHeaders.size <= 0) {
                return null
            }
            val headers = zipModel.centralDirectory.fileHeaders
            for (i in 0 until headers.size) {
                val fileHeader = headers[i] as FileHeader
                val headerName = fileHeader.fileName
                if (isNotBlank(headerName) && fileName!!.equals(headerName, ignoreCase = true)) {
                    return fileHeader
                }
            }
            return null
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun getIndexOfFileHeader(zipModel: ZipModel?, fileHeader: FileHeader?): Int {
            if (zipModel == null || fileHeader == null) {
                throw ZipException("input parameters is null, cannot determine index of file header")
            }
            val centralDirectory = zipModel.centralDirectory
                ?: throw ZipException("central directory is null, ccannot determine index of file header")
            val fileHeaders = centralDirectory.fileHeaders
                ?: throw ZipException("file Headers are null, cannot determine index of file header")
            // This check comes before the blank-name check, so an empty directory returns -1 even
            // when the given header's name is blank.
            if (fileHeaders.size <= 0) {
                return -1
            }
            val fileName = fileHeader.fileName
            if (!isNotBlank(fileName)) {
                throw ZipException("file name in file header is empty or null, cannot determine index of file header")
            }
            val headers = zipModel.centralDirectory.fileHeaders
            for (i in 0 until headers.size) {
                val headerName = (headers[i] as FileHeader).fileName
                if (isNotBlank(headerName) && fileName.equals(headerName, ignoreCase = true)) {
                    return i
                }
            }
            return -1
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun calculateRelativeName(
            fileName: String?,
            fileNameInZip: String?,
            rootFolderInZip: String?
        ): String {
            var reformattedFileNameInZip: String? = null
            if (!isNotBlank(fileName)) {
                throw ZipException("input file path/name is empty, cannot calculate relative file name")
            } else {
                var reformattedFileName: String?
                if (isNotBlank(rootFolderInZip)) {
                    val rootFolderPathTemp = File(rootFolderInZip).path
                    // Appending the separator makes the cut drop the separator too. For example,
                    // root "/data/in" and file "/data/in/sub/a.txt" give "sub/a.txt". fileName
                    // must begin with this root path for the cut to land on a path boundary.
                    val rootFolderPath: String = if (!rootFolderPathTemp.endsWith(InternalZipConstants.FILE_SEPARATOR)) {
                        rootFolderPathTemp + InternalZipConstants.FILE_SEPARATOR
                    } else {
                        rootFolderPathTemp
                    }
                    reformattedFileName = fileName!!.substring(rootFolderPath.length)
                    // Covers a root that was already given with a trailing separator, which would
                    // otherwise leave a leading one in the entry name.
                    if (reformattedFileName.startsWith(System.getProperty("file.separator"))) {
                        reformattedFileName = reformattedFileName.substring(1)
                    }
                    val file = File(fileName)
                    reformattedFileName = if (file.isDirectory) {
                        reformattedFileName.replace("\\\\".toRegex(), "/") + "/"
                    } else {
                        // Only the directory part before the file's own name is normalised. The
                        // name is then appended unchanged, so for "sub\a.txt" the result is "sub/"
                        // + "a.txt".
                        reformattedFileName.substring(0, reformattedFileName.lastIndexOf(file.name))
                            .replace("\\\\".toRegex(), "/") + file.name
                    }
                } else {
                    // Without a root folder, no directory structure is kept. For example,
                    // "/data/in/sub/a.txt" becomes just "a.txt", and a directory becomes "name/".
                    val file1 = File(fileName)
                    if (file1.isDirectory) {
                        reformattedFileName = file1.name + "/"
                    } else {
                        var file2 = File(fileName)
                        reformattedFileName = if (file2.isDirectory) null else file2.name
                    }
                }

                // The prefix is joined directly, so prefix "docs" with "a.txt" yields "docsa.txt"
                // unless the caller ends the prefix with '/'.
                if (isNotBlank(fileNameInZip)) {
                    reformattedFileNameInZip = fileNameInZip + reformattedFileName
                } else {
                    reformattedFileNameInZip = reformattedFileName
                }

                if (!isNotBlank(reformattedFileNameInZip)) {
                    throw ZipException("Error determining file name")
                } else {
                    return reformattedFileNameInZip!!
                }
            }
        }

        @JvmStatic
        fun handleCoroutineException(context: CoroutineContext, exception: Throwable) {
            var error = exception
            try {
                val handler = context[CoroutineExceptionHandler]
                if (handler != null) {
                    handler.handleException(context, error)
                    return
                }
            } catch (handlerError: Throwable) {
                // If the handler rethrew the very same exception, it is passed on unwrapped,
                // because an exception cannot be added as suppressed to itself.
                if (error !== handlerError) {
                    val wrapped = RuntimeException("Exception while trying to handle coroutine exception", handlerError)
                    wrapped.addSuppressed(error)
                    error = wrapped
                }
                handleUncaughtCoroutineException(context, error)
                return
            }
            handleUncaughtCoroutineException(context, error)
        }

        @JvmStatic
        fun isPossiblyAssignableFrom(supertypeBearer: TypeBearer, subtypeBearer: TypeBearer): Boolean {
            var supertype = supertypeBearer.getType()
            var subtype = subtypeBearer.getType()
            if (supertype.equals(subtype)) {
                return true
            }
            var superBasicType = supertype.basicType
            var subBasicType = subtype.basicType
            // an address is handled like an object type
            if (superBasicType == Type.BT_ADDR) {
                supertype = Type.OBJECT
                superBasicType = Type.BT_OBJECT
            }
            if (subBasicType == Type.BT_ADDR) {
                subtype = Type.OBJECT
                subBasicType = Type.BT_OBJECT
            }
            // For references, a known-null supertype accepts nothing, a known-null subtype fits
            // anything, and Object accepts every reference.
            if (superBasicType == Type.BT_OBJECT && subBasicType == Type.BT_OBJECT) {
                if (supertype === Type.KNOWN_NULL) {
                    return false
                }
                if (subtype === Type.KNOWN_NULL) {
                    return true
                }
                if (supertype === Type.OBJECT) {
                    return true
                }
                // Matching array dimensions are peeled off, then the remaining types are compared.
                // For example, Object[] and String[][] reduce to Object and String[], which is
                // true. Object[][] and String[] reduce to Object[] and String, which is false
                // because a non-array cannot fill an array type.
                if (supertype.isArray()) {
                    if (!subtype.isArray()) {
                        return false
                    }
                    do {
                        supertype = supertype.getComponentType()
                        subtype = subtype.getComponentType()
                    } while (supertype.isArray() && subtype.isArray())
                    return isPossiblyAssignableFrom(supertype, subtype)
                }
                // A non-array class supertype accepts an array only if it is Serializable or
                // Cloneable.
                return !subtype.isArray() || supertype === Type.SERIALIZABLE || supertype === Type.CLONEABLE
            }
            return supertype.isIntlike() && subtype.isIntlike()
        }

        @JvmStatic
        fun createScope(context: CoroutineContext): CoroutineScope {
            val scopeContext = if (context[Job.Key] == null) context.plus(JobImpl(null)) else context
            return ContextScope(scopeContext)
        }

        @JvmStatic
        fun searchNear(list: List<*>, key: Any?, start: Int): Int {
            var index = start
            // A hint past the end is clamped to the last element. The list must not be empty and
            // the start must not be negative.
            if (index >= list.size) {
                index = list.size - 1
            }
            val item = list[index] as WithRegister
            val target = key as WithRegister
            val comparison = item.register.compareTo(target.register)
            if (comparison == 0) {
                return index
            }
            if (comparison < 0) {
                var next: Int
                do {
                    index++
                    if (index >= list.size) {
                        // Every element is smaller than the key, so the insertion point is the
                        // list size.
                        return -(list.size + 1)
                    }
                    next = (list[index] as WithRegister).register.compareTo((key as WithRegister).register)
                    if (next == 0) {
                        return index
                    }
                } while (next <= 0)
                // index now points at the first larger element, which is the insertion point, and
                // the result is built from index + 1.
                index++
                return -index
            }
            for (i in index - 1 downTo 0) {
                val result = (list[i] as WithRegister).register.compareTo((key as WithRegister).register)
                if (result == 0) {
                    return i
                }
                if (result < 0) {
                    // Element i is smaller than the key, so the insertion point is i + 1 and the
                    // encoded result is -(i + 2).
                    return -(i + 2)
                }
            }
            return -1
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun setFileProperties(fileHeader: FileHeader?, file: File?, parameters: UnzipParameters?) {
            if (fileHeader == null) {
                throw ZipException("cannot set file properties: file header is null")
            }
            if (!fileExists(file)) {
                throw ZipException("cannot set file properties: file doesnot exist")
            }
            var setReadOnly = false
            // A stored time of zero or less is treated as absent, and the file's own time is left
            // alone.
            if ((parameters == null || !parameters.isIgnoreDateTimeAttributes) && fileHeader.lastModFileTime > 0 && file!!.exists()) {
                // unpack the MS-DOS date/time fields
                val dosTime = fileHeader.lastModFileTime
                val calendar = Calendar.getInstance()
                // Field layout from high bits to low: bits 25-31 are years since 1980, bits 21-24
                // the month, 16-20 the day, 11-15 the hour, 5-10 the minute, and 0-4 seconds
                // halved. The month is reduced by one because Calendar months start at 0, and the
                // seconds are doubled back, so odd seconds cannot be restored.
                calendar.set(
                    ((dosTime shr 25) and 0x7f) + 1980, ((dosTime shr 21) and 0xf) - 1, (dosTime shr 16) and 0x1f,
                    (dosTime shr 11) and 0x1f, (dosTime shr 5) and 0x3f, (dosTime and 0x1f) * 2
                )
                calendar.set(Calendar.MILLISECOND, 0)
                file.setLastModified(calendar.time.time)
            }
            if (parameters == null) {
                setFileAttributes(fileHeader, file!!, true)
            } else {
                if (!parameters.isIgnoreAllFileAttributes) {
                    setReadOnly = !parameters.isIgnoreReadOnlyFileAttribute
                }
                setFileAttributes(fileHeader, file!!, setReadOnly)
            }
        }

        @JvmStatic
        fun mergeLocals(locals1: LocalsArray, locals2: LocalsArray): LocalsArray {
            if (locals1 === locals2) {
                return locals1
            }
            val maxLocals = locals1.maxLocals
            if (locals2.maxLocals != maxLocals) {
                throw SimException("mismatched maxLocals values")
            }
            var result: LocalsArray? = null
            for (i in 0 until maxLocals) {
                val type1 = locals1.getOrNull(i)
                val merged = mergeType(type1, locals2.getOrNull(i))
                if (merged !== type1) {
                    if (result == null) {
                        result = locals1.copy()
                    }
                    if (merged == null) {
                        result!!.invalidate(i)
                    } else {
                        result!!.set(i, merged)
                    }
                }
            }
            if (result == null) {
                return locals1
            }
            // A merged frame is frozen before being handed out, so callers cannot mutate a shared
            // result.
            result.setImmutable()
            return result
        }

        @JvmStatic
        fun mergeStack(stack1: ExecutionStack, stack2: ExecutionStack): ExecutionStack {
            if (stack1 === stack2) {
                return stack1
            }
            val size = stack1.size()
            var result: ExecutionStack? = null
            if (stack2.size() != size) {
                throw SimException("mismatched stack depths")
            }
            for (i in 0 until size) {
                val type1 = stack1.peek(i)
                val type2 = stack2.peek(i)
                val merged = mergeType(type1, type2)
                if (merged !== type1) {
                    if (result == null) {
                        result = stack1.copy()
                    }
                    try {
                        if (merged == null) {
                            throw SimException("incompatible: " + type1 + ", " + type2)
                        }
                        result!!.change(i, merged)
                    } catch (ex: SimException) {
                        // The same exception object is rethrown with context appended, so outer
                        // frames can keep adding context to it.
                        ex.addContext(StringBuilder("...while merging stack[").append(Hex.u2(i)).append("]").toString())
                        throw ex
                    }
                }
            }
            if (result == null) {
                return stack1
            }
            result.setImmutable()
            return result
        }

        @JvmStatic
        fun checkElementNotNull(element: Any?, index: Int): Any {
            if (element == null) {
                throw NullPointerException("at index " + index)
            }
            return element
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun checkFileReadable(path: String?): Boolean {
            if (!isNotBlank(path)) {
                throw ZipException("path is null")
            }
            if (!pathExists(path)) {
                throw ZipException("file does not exist: " + path)
            }
            try {
                return File(path).canRead()
            } catch (e: Exception) {
                throw ZipException("cannot read zip file")
            }
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun setFileAttributes(fileHeader: FileHeader?, file: File, setReadOnly: Boolean) {
            if (fileHeader == null) {
                throw ZipException("invalid file header. cannot set file attributes")
            }
            val externalAttributes = fileHeader.externalFileAttr ?: return
            // only these attribute values carry the read-only flag
            when (externalAttributes[0].toInt()) {
                InternalZipConstants.FILE_MODE_READ_ONLY, InternalZipConstants.FILE_MODE_READ_ONLY_HIDDEN, InternalZipConstants.FILE_MODE_READ_ONLY_ARCHIVE,
                InternalZipConstants.FILE_MODE_READ_ONLY_HIDDEN_ARCHIVE, InternalZipConstants.FILE_MODE_SYSTEM -> if (setReadOnly) {
                    setFileReadOnly(file)
                }
            }
        }

        @JvmStatic
        fun checkRadix(radix: Int): Int {
            if (!IntRange(2, 36).contains(radix)) {
                throw IllegalArgumentException("radix " + radix + " was not in valid range " + IntRange(2, 36))
            }
            return radix
        }

        @JvmStatic
        fun writeSignedLeb128(out: ByteOutput, value: Int) {
            var current = value
            var remaining = current shr 7
            val end = if ((current and Int.MIN_VALUE) == 0) 0 else -1
            var hasMore = true
            while (hasMore) {
                // Without the bit-6 test, 64 would be written as the single byte 0x40, which a
                // decoder sign-extends to -64.
                hasMore = remaining != end || (remaining and 1) != ((current shr 6) and 1)
                out.writeByte(((current and 0x7f) or (if (hasMore) 0x80 else 0)).toByte().toInt())
                current = remaining
                remaining = remaining shr 7
            }
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun detectCharset(fileName: String?): String {
            if (fileName == null) {
                throw ZipException("input string is null, cannot detect charset")
            } else {
                try {
                    val arr = fileName.toByteArray(charset("Cp850"))
                    if (fileName == String(arr, charset("Cp850"))) {
                        return "Cp850"
                    }
                    val arr1 = fileName.toByteArray(charset("UTF8"))
                    if (fileName == String(arr1, charset("UTF8"))) {
                        return "UTF8"
                    }
                } catch (e: UnsupportedEncodingException) {
                    return InternalZipConstants.CHARSET_DEFAULT
                } catch (e: Exception) {
                    return InternalZipConstants.CHARSET_DEFAULT
                }
                return InternalZipConstants.CHARSET_DEFAULT
            }
        }

        @JvmStatic
        fun writeUnsignedLeb128(out: ByteOutput, value: Int) {
            var current = value
            var remaining = current ushr 7
            while (remaining != 0) {
                out.writeByte(((current and 0x7f) or 0x80).toByte().toInt())
                current = remaining
                remaining = remaining ushr 7
            }
            out.writeByte((current and 0x7f).toByte().toInt())
        }

        @JvmStatic
        fun disposeOnCancellation(continuation: CancellableContinuation<*>, handle: DisposableHandle) {
            val disposeOnCancel: (Throwable?) -> Unit = { handle.dispose() }
            (continuation as CancellableContinuationImpl<*>).invokeOnCancellation(disposeOnCancel)
        }

        @JvmStatic
        fun equal(first: Any?, second: Any?): Boolean {
            return first === second || first != null && first.equals(second)
        }

        @JvmStatic
        fun charEquals(first: Char, second: Char, ignoreCase: Boolean): Boolean {
            if (first == second) {
                return true
            }
            if (!ignoreCase) {
                return false
            }
            val upper1 = Character.toUpperCase(first)
            val upper2 = Character.toUpperCase(second)
            return upper1 == upper2 || Character.toLowerCase(upper1) == Character.toLowerCase(upper2)
        }

        @JvmStatic
        fun findFirst(bits: IntArray, startIndex: Int): Int {
            val length = bits.size
            var bitIndex = startIndex and 0x1f
            var wordIndex = startIndex shr 5
            while (true) {
                var found = -1
                if (wordIndex >= length) {
                    return -1
                }
                val word = bits[wordIndex]
                if (word != 0) {
                    // When bitIndex is 0, (1 shl 0) - 1 is 0 and its inverse keeps the whole word.
                    // numberOfTrailingZeros returns 32 only when nothing is left after masking.
                    val trailingZeros = Integer.numberOfTrailingZeros(((1 shl bitIndex) - 1).inv() and word)
                    if (trailingZeros != 32) {
                        found = trailingZeros
                    }
                    if (found >= 0) {
                        return (wordIndex shl 5) + found
                    }
                }
                bitIndex = 0
                wordIndex++
            }
        }

        @JvmStatic
        fun verificationTypeOf(descriptor: String, pool: ConstPool): Int {
            if (descriptor.length == 1) {
                return when (descriptor[0]) {
                    'F' -> 2
                    'S', 'Z', 'I', 'B', 'C' -> 1
                    'J' -> 4
                    'D' -> 3
                    else -> throw IllegalArgumentException("bad type")
                }
            }
            return objectTag(pool.addClassInfo(descriptor))
        }

        @JvmStatic
        fun getBit(bits: IntArray, index: Int): Boolean {
            return (bits[index shr 5] and (1 shl (index and 0x1f))) != 0
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun getEncodedStringLength(text: String?): Int {
            if (!isNotBlank(text)) {
                throw ZipException("input string is null, cannot calculate encoded String length")
            }
            return getEncodedStringLengthInCharset(text, detectCharset(text))
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun getEncodedStringLengthInCharset(text: String?, charset: String?): Int {
            if (!isNotBlank(text)) {
                throw ZipException("input string is null, cannot calculate encoded String length")
            }
            if (!isNotBlank(charset)) {
                throw ZipException("encoding is not defined, cannot calculate string length")
            }
            // Viewing the text as java.lang.String allows getBytes with a charset name, which
            // raises UnsupportedEncodingException for unknown names; that is caught below.
            val javaText = text as java.lang.String
            val buffer: Buffer = try {
                if (charset == "Cp850") {
                    ByteBuffer.wrap(javaText.getBytes("Cp850"))
                } else if (charset == "UTF8") {
                    ByteBuffer.wrap(javaText.getBytes("UTF8"))
                } else {
                    ByteBuffer.wrap(javaText.getBytes(charset))
                }
            } catch (e: UnsupportedEncodingException) {
                ByteBuffer.wrap(text.toByteArray(Charset.defaultCharset()))
            } catch (e: Exception) {
                throw ZipException(e)
            }
            return buffer.limit()
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun getFileLength(file: File?): Long {
            // Directories report -1 so callers can tell them apart from files. For a missing file,
            // File.length gives 0.
            if (file == null) {
                throw ZipException("input file is null, cannot calculate file length")
            }
            if (file.isDirectory) {
                return -1L
            }
            return file.length()
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun listFilesRecursive(path: File?, includeHiddenFiles: Boolean): ArrayList<File> {
            if (path == null) {
                throw ZipException("input path is null, cannot read files in the directory")
            } else {
                val result = ArrayList<File>()
                val fileHeaders = ArrayList(Arrays.asList(*(path.listFiles() ?: arrayOf<File>())))

                // An unreadable directory contributes nothing even if listFiles returned entries.
                if (!path.canRead()) {
                    return result
                } else {
                    for (i in 0 until fileHeaders.size) {
                        val file = fileHeaders[i]
                        if (file.isHidden && !includeHiddenFiles) continue
                        result.add(file)
                        if (file.isDirectory) {
                            result.addAll(listFilesRecursive(file, includeHiddenFiles))
                        }
                    }
                }

                return result
            }
        }

        @JvmStatic
        fun getOrCreateCancellableContinuation(delegate: Continuation<Any?>): CancellableContinuationImpl<*> {
            if (delegate !is DispatchedContinuation<*>) {
                return CancellableContinuationImpl(delegate, MODE_CANCELLABLE)
            }
            var reusable = delegate.claimReusableCancellableContinuation()
            if (reusable === null || !reusable.resetStateReusable()) {
                reusable = null
            }
            return reusable ?: CancellableContinuationImpl(delegate, MODE_CANCELLABLE_REUSABLE)
        }

        @JvmStatic
        fun objectTypeName(tag: Int, pool: ConstPool): String {
            if ((tag and 0xff) != 7) {
                throw IllegalArgumentException("expecting object type")
            }
            return pool.getClassInfo(tag ushr 8) as String
        }

        @JvmStatic
        fun getSystemProperty(name: String): String? {
            var reader: BufferedReader? = null
            try {
                val process = Runtime.getRuntime().exec("getprop " + name)
                reader = BufferedReader(InputStreamReader(process.inputStream), 1024)
                val line = reader.readLine()
                reader.close()
                return line
            } catch (e: IOException) {
                Log.e("RomUtil", "Unable to read prop " + name, e)
                return null
            } finally {
                if (reader != null) {
                    try {
                        reader.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun zipBaseName(zipFileName: String?): String {
            var fileName = zipFileName
            if (!isNotBlank(fileName)) {
                throw ZipException("zip file name is empty or null, cannot determine zip file name")
            } else {
                if (fileName!!.indexOf(System.getProperty("file.separator")) >= 0) {
                    fileName = fileName.substring(fileName.lastIndexOf(System.getProperty("file.separator")))
                }

                return if (fileName.indexOf(".") > 0) {
                    fileName.substring(0, fileName.lastIndexOf("."))
                } else {
                    fileName
                }
            }
        }

        @JvmStatic
        fun isZipFileName(fileName: String): Boolean {
            return fileName.endsWith(".zip") || fileName.endsWith(".jar") || fileName.endsWith(".apk")
        }

        @JvmStatic
        fun isNotBlank(argString: String?): Boolean {
            return argString != null && argString.trim { it <= ' '}.isNotEmpty()
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun isCharsetSupported(charset: String?): Boolean {
            if (!isNotBlank(charset)) {
                throw ZipException("charset is null or empty, cannot check if it is supported")
            } else {
                return try {
                    java.lang.String("a".toByteArray(), charset)
                    true
                } catch (e: UnsupportedEncodingException) {
                    false
                } catch (e: Exception) {
                    throw ZipException(e)
                }
            }
        }

        @JvmStatic
        fun isWideType(tag: Int): Boolean {
            return tag == 3 || tag == 4
        }

        @JvmStatic
        fun isCompactValue(value: Int): Boolean {
            if (value < -1) {
                return false
            }
            if (value == -1) {
                return true
            }
            val lowByte = value and 0xff
            if (lowByte != 0 && lowByte != 255) {
                return (value and 0xff00) == 0
            }
            return true
        }

        @JvmStatic
        fun objectTag(index: Int): Int {
            return ((index and 0xffff) shl 8) or 7
        }

        @JvmStatic
        fun isWhitespace(c: Char): Boolean {
            return Character.isWhitespace(c) || Character.isSpaceChar(c)
        }

        @JvmStatic
        fun objectTypeOf(className: String, pool: ConstPool): Int {
            return objectTag(pool.addClassInfo(className))
        }

        // packs the time into MS-DOS date/time format; earlier years map to 1980-01-01
        @JvmStatic
        fun javaToDosTime(time: Long): Long {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = time
            val year = calendar.get(Calendar.YEAR)
            if (year < 1980) {
                return 2162688L
            }
            val packed = ((year - 1980) shl 25) or
                ((calendar.get(Calendar.MONTH) + 1) shl 21) or
                (calendar.get(Calendar.DATE) shl 16) or
                (calendar.get(Calendar.HOUR_OF_DAY) shl 11) or
                (calendar.get(Calendar.MINUTE) shl 5)
            return ((calendar.get(Calendar.SECOND) shr 1) or packed).toLong()
        }

        @JvmStatic
        fun uninitializedTag(offset: Int): Int {
            return ((offset and 0xffff) shl 8) or 8
        }

        // adds to the counter, capping at Long.MAX_VALUE; returns the previous value
        @JvmStatic
        fun addCapped(requested: AtomicLong, amount: Long): Long {
            var current: Long
            var next: Long
            do {
                current = requested.get()
                next = Long.MAX_VALUE
                if (current == Long.MAX_VALUE) {
                    return Long.MAX_VALUE
                }
                val sum = current + amount
                if (sum >= 0L) {
                    next = sum
                }
            } while (!requested.compareAndSet(current, next))
            return current
        }

        @JvmStatic
        fun makeBitSet(max: Int): IntArray {
            return IntArray((max + 31) shr 5)
        }

        @JvmStatic
        fun findActivity(context: Context): Activity? {
            var current: Context? = context
            while (current !is Activity) {
                if (current !is ContextWrapper) {
                    return null
                }
                current = current.baseContext
            }
            return current
        }

        @JvmStatic
        fun makeIntSet(max: Int): IntSet {
            return if (max <= 3072) BitIntSet(max) else ListIntSet()
        }

        @JvmStatic
        fun callUndeliveredElementCatchingException(
            onUndeliveredElement: (Any?) -> Unit,
            element: Any?,
            undeliveredElementException: UndeliveredElementException?
        ): UndeliveredElementException? {
            try {
                onUndeliveredElement(element)
            } catch (ex: Throwable) {
                // A new exception is also made when the passed-in one already has this throwable
                // as its cause, rather than attaching it to that exception a second time.
                if (undeliveredElementException === null || undeliveredElementException.cause === ex) {
                    return UndeliveredElementException("Exception in undelivered element handler for " + element, ex)
                }
                undeliveredElementException.addSuppressed(ex)
            }
            return undeliveredElementException
        }

        @JvmStatic
        fun cancelScope(scope: CoroutineScope) {
            val job = scope.coroutineContext[Job.Key]
                ?: throw IllegalStateException("Scope cannot be cancelled because it does not have a job: " + scope)
            job.cancel(null)
        }

        @JvmStatic
        fun isRom(rom: String?): Boolean {
            val cached = romName
            if (cached != null) {
                return cached == rom
            }
            // Each probe stores its value in romVersion before testing it, so after detection
            // romVersion holds the value from the branch that matched.
            if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name").also { romVersion = it })) {
                romName = "MIUI"
            } else if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.emui").also { romVersion = it })) {
                romName = "EMUI"
            } else if (!TextUtils.isEmpty(getSystemProperty("ro.build.version.opporom").also { romVersion = it })) {
                romName = "OPPO"
            } else if (!TextUtils.isEmpty(getSystemProperty("ro.vivo.os.version").also { romVersion = it })) {
                romName = "VIVO"
            } else if (!TextUtils.isEmpty(getSystemProperty("ro.smartisan.version").also { romVersion = it })) {
                romName = "SMARTISAN"
            } else if (Build.DISPLAY.also { romVersion = it }.uppercase(Locale.getDefault()).contains("FLYME")) {
                romName = "FLYME"
            } else {
                romVersion = "unknown"
                // Fallback: the upper-cased manufacturer name becomes the ROM name, so callers
                // compare against upper-case names.
                romName = Build.MANUFACTURER.uppercase(Locale.getDefault())
            }
            return romName == rom
        }

        @JvmStatic
        fun mergeType(type1: TypeBearer?, type2: TypeBearer?): TypeBearer? {
            if (type1 == null || type1.equals(type2)) {
                return type1
            }
            if (type2 == null) {
                return null
            }
            val first = type1.getType()
            val second = type2.getType()
            if (first === second) {
                return first
            }
            // For references, known-null yields the other type, and other unrelated classes merge
            // to Object.
            if (first.isReference() && second.isReference()) {
                if (first === Type.KNOWN_NULL) {
                    return second
                }
                if (second === Type.KNOWN_NULL) {
                    return first
                }
                // Arrays merge their component types. For example, String[] and Integer[] give
                // Object[]. If the components cannot merge, as with int[] and long[], the result
                // is Object.
                if (first.isArray() && second.isArray()) {
                    val merged = mergeType(first.getComponentType(), second.getComponentType())
                    if (merged == null) {
                        return Type.OBJECT
                    }
                    return (merged as Type).getArrayType()
                }
                return Type.OBJECT
            }
            if (first.isIntlike() && second.isIntlike()) {
                return Type.INT
            }
            return null
        }

        @JvmStatic
        fun checkArgument(expression: Boolean) {
            if (!expression) {
                throw IllegalArgumentException()
            }
        }

        // holds one element directly and switches to a list for more
        @JvmStatic
        fun addToList(holder: Any?, element: Any?): Any? {
            var result = holder
            if (result == null) {
                result = element
            } else if (result is ArrayList<*>) {
                @Suppress("UNCHECKED_CAST")
                (result as ArrayList<Any?>).add(element)
            } else {
                val list = ArrayList<Any?>(4)
                list.add(result)
                list.add(element)
                result = list
            }
            return result
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun containsOnlyFiles(list: ArrayList<*>?): Boolean {
            if (list == null) {
                throw ZipException("input arraylist is null, cannot check types")
            }
            if (list.size <= 0) {
                return true
            }
            var invalid = false
            for (i in 0 until list.size) {
                if (list[i] !is File) {
                    invalid = true
                    break
                }
            }
            return !invalid
        }

        @JvmStatic
        fun readFile(file: File): ByteArray {
            if (!file.exists()) {
                throw RuntimeException("$file: file not found")
            }
            if (!file.isFile) {
                throw RuntimeException("$file: not a file")
            }
            if (!file.canRead()) {
                throw RuntimeException("$file: file not readable")
            }
            val length = file.length()
            var remaining = length.toInt()
            if (remaining.toLong() != length) {
                throw RuntimeException("$file: file too long")
            }
            val bytes = ByteArray(remaining)
            try {
                FileInputStream(file).use { stream ->
                    var offset = 0
                    // read may return fewer bytes than asked, so the loop continues until the
                    // expected length is filled. Hitting end of file first, for example because
                    // the file shrank, is an error.
                    while (remaining > 0) {
                        val read = stream.read(bytes, offset, remaining)
                        if (read == -1) {
                            throw RuntimeException("$file: unexpected EOF")
                        }
                        offset += read
                        remaining -= read
                    }
                }
                return bytes
            } catch (e: IOException) {
                throw RuntimeException("$file: trouble reading", e)
            }
        }

        @JvmStatic
        fun readUnsignedLeb128(input: ByteInput): Int {
            var result = 0
            var count = 0
            var continuation: Int
            do {
                // Masking with 0xff undoes the sign extension of the byte.
                val current = input.readByte().toInt() and 0xff
                result = result or ((current and 0x7f) shl (count * 7))
                count++
                continuation = current and 0x80
            } while (continuation == 128 && count < 5)
            if (continuation == 128) {
                throw DexException("invalid LEB128 sequence")
            }
            return result
        }

        @JvmStatic
        fun checkElementsNotNull(vararg elements: Any?): Array<out Any?> {
            val length = elements.size
            for (i in 0 until length) {
                checkElementNotNull(elements[i], i)
            }
            return elements
        }

        @JvmStatic
        fun recoverResult(state: Any?): Result<Any?> {
            return if (state is CompletedExceptionally) Result.failure(state.cause) else Result.success(state)
        }

        @JvmStatic
        fun checkEntryNotNull(key: Any?, value: Any?) {
            if (key == null) {
                throw NullPointerException("null key in entry: null=" + value)
            }
            if (value == null) {
                throw NullPointerException("null value in entry: " + key + "=null")
            }
        }

        @JvmStatic
        fun roundUpToPowerOfTwo(value: Int): Int {
            return 1 shl (32 - Integer.numberOfLeadingZeros(value - 1))
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun fileExists(file: File?): Boolean {
            if (file == null) {
                throw ZipException("cannot check if file exists: input file is null")
            } else {
                return file.exists()
            }
        }

        @JvmStatic
        fun setBit(bits: IntArray, index: Int) {
            val wordIndex = index shr 5
            bits[wordIndex] = (1 shl (index and 0x1f)) or bits[wordIndex]
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun pathExists(path: String?): Boolean {
            if (!isNotBlank(path)) {
                throw ZipException("path is null")
            } else {
                return fileExists(File(path))
            }
        }

        @JvmStatic
        fun markBit(bits: IntArray, index: Int) {
            val wordIndex = index shr 5
            bits[wordIndex] = (1 shl (index and 0x1f)) or bits[wordIndex]
        }

        @JvmStatic
        fun checkNonnegative(value: Int, name: String): Int {
            if (value < 0) {
                throw IllegalArgumentException(name + " cannot be negative but was: " + value)
            }
            return value
        }

        @JvmStatic
        fun setFileReadOnly(file: File) {
            if (file.exists()) {
                file.setReadOnly()
            }
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun ensureOutputDir(path: String?) {
            if (isNotBlank(path)) {
                val file = File(path)
                if (!file.exists()) {
                    try {
                        file.mkdirs()
                        if (!file.isDirectory) {
                            throw ZipException("output folder is not valid")
                        }

                        if (!file.canWrite()) {
                            throw ZipException("no write access to destination folder")
                        }
                    } catch (e: Exception) {
                        throw ZipException("Cannot create destination folder")
                    }
                } else if (!file.isDirectory) {
                    throw ZipException("output folder is not valid")
                } else if (!file.canWrite()) {
                    throw ZipException("no write access to output folder")
                }
            } else {
                throw ZipException(NullPointerException("output path is null"))
            }
        }

        @JvmStatic
        fun superclassesOf(type: Class<*>): LinkedList<Class<*>> {
            val list = LinkedList<Class<*>>()
            var current: Class<*>? = type
            while (true) {
                current = current!!.superclass
                if (current == null) {
                    return list
                }
                list.add(current)
            }
        }

        @JvmStatic
        fun collectionToArray(collection: Collection<*>): Array<Any?> {
            val size = collection.size
            if (size != 0) {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    var result = arrayOfNulls<Any?>(size)
                    var index = 0
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // grow by half, capped just below Int.MAX_VALUE
                            var newSize = (next * 3 + 1) ushr 1
                            // Covers growth that would overflow; failing once next reaches the cap
                            // avoids endless tiny growth.
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            return Arrays.copyOf(result, next)
                        }
                        index = next
                    }
                }
            }
            return EMPTY
        }

        @JvmStatic
        fun clearBit(bits: IntArray, index: Int) {
            val wordIndex = index shr 5
            bits[wordIndex] = (1 shl (index and 0x1f)).inv() and bits[wordIndex]
        }

        @JvmStatic
        fun collectionToTypedArray(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
            val size = collection.size
            var index = 0
            if (size == 0) {
                if (array.size > 0) {
                    array[0] = null
                }
            } else {
                val iterator = collection.iterator()
                if (iterator.hasNext()) {
                    @Suppress("UNCHECKED_CAST")
                    var result: Array<Any?> = if (size <= array.size) {
                        array
                    } else {
                        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
                    }
                    while (true) {
                        val next = index + 1
                        result[index] = iterator.next()
                        if (next >= result.size) {
                            if (!iterator.hasNext()) {
                                return result
                            }
                            // grow by half, capped just below Int.MAX_VALUE
                            var newSize = (next * 3 + 1) ushr 1
                            if (newSize <= next) {
                                if (next >= 2147483645) {
                                    throw OutOfMemoryError()
                                }
                                newSize = 2147483645
                            }
                            result = Arrays.copyOf(result, newSize)
                        } else if (!iterator.hasNext()) {
                            // Only the caller's own array gets the null marker; an array that grew
                            // is trimmed to the exact count instead.
                            if (result === array) {
                                array[next] = null
                                return array
                            }
                            return Arrays.copyOf(result, next)
                        }
                        index = next
                    }
                }
                // Reached when size was positive but the iterator was already empty, which is
                // treated like an empty collection.
                if (array.size > 0) {
                    array[0] = null
                }
            }
            return array
        }

        @JvmStatic
        @Throws(ZipException::class)
        fun encodeWithDetectedCharset(text: String): ByteArray {
            try {
                val charset = detectCharset(text)
                val javaText = text as java.lang.String
                return if (charset == "Cp850") {
                    javaText.getBytes("Cp850")
                } else if (charset == "UTF8") {
                    javaText.getBytes("UTF8")
                } else {
                    text.toByteArray(Charset.defaultCharset())
                }
            } catch (e: UnsupportedEncodingException) {
                return text.toByteArray(Charset.defaultCharset())
            } catch (e: Exception) {
                throw ZipException(e)
            }
        }

        @JvmStatic
        @JvmName("toState")
        fun toState(result: Result<Any?>, onCancellation: ((Throwable) -> Unit)?): Any? {
            val exception = result.exceptionOrNull()
            if (exception == null) {
                val value = result.getOrNull()
                return if (onCancellation != null) CompletedWithCancellation(value, onCancellation) else value
            }
            return CompletedExceptionally(exception)
        }

        @JvmStatic
        fun coroutineScope(block: Function2<Any?, Any?, Any?>, continuation: Continuation<Any?>): Any? {
            val coroutine = ScopeCoroutine<Any?>(continuation.context, continuation)
            @Suppress("UNCHECKED_CAST")
            return coroutine.startUndispatchedOrReturn(coroutine, block as suspend ScopeCoroutine<Any?>.() -> Any?)
        }

        @JvmStatic
        fun typeTagToString(tag: Int, pool: ConstPool): String {
            return when (tag and 0xff) {
                0 -> "top"
                1 -> "int"
                2 -> "float"
                3 -> "double"
                4 -> "long"
                5 -> "null"
                6 -> "uninitialized_this"
                7 -> objectTypeName(tag, pool)
                8 -> "uninitialized"
                else -> throw IllegalArgumentException("bad type")
            }
        }

        @JvmStatic
        fun decodeString(bytes: ByteArray, isUtf8: Boolean): String {
            if (isUtf8) {
                return try {
                    java.lang.String(bytes, "UTF8") as String
                } catch (e: UnsupportedEncodingException) {
                    String(bytes, Charset.defaultCharset())
                }
            }
            val text: String = try {
                java.lang.String(bytes, "Cp850") as String
            } catch (e: UnsupportedEncodingException) {
                String(bytes, Charset.defaultCharset())
            }
            return text
        }

        @JvmStatic
        fun unsignedLeb128Size(value: Int): Int {
            var remaining = value ushr 7
            var count = 0
            while (remaining != 0) {
                remaining = remaining ushr 7
                count++
            }
            count++
            return count
        }
    }
}
