/*
 * Generates, assembles and loads a proxy class at run time. run loads the superclass and
 * interfaces, then collects candidate methods from the class hierarchy and the interfaces. It
 * writes smali source that extends the superclass, implements V8GeneratedClass plus the given
 * interfaces, copies public and protected constructors, and emits code for every method whose name
 * is listed. generateDex assembles that text into a dex file at outFile, and only then is the file
 * loaded through the owner's dexClassLoader. Every step runs on the caller's thread, and any
 * failure is thrown to the caller.
 */
package app.v8.bridge

import android.os.Build
import android.util.Log
import dexgen.OverrideMethodFormatter
import dexgen.collectMethods
import java.io.File
import java.io.StringReader
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import lantato.ConstructorSmaliGenerator
import lantato.ImplementsDescriptor
import lantato.MethodSmaliGenerator
import lantato.ProxyClassGenerator
import lantato.RandomAccessFileStore
import org.antlr.runtime.CommonTokenStream
import org.antlr.runtime.tree.CommonTreeNodeStream
import org.jf.dexlib2.Opcodes
import org.jf.dexlib2.writer.builder.DexBuilder
import org.jf.smali.smaliFlexLexer
import org.jf.smali.smaliParser
import org.jf.smali.smaliTreeWalker
import org.lormerex.autojspro.v8.V8GeneratedClass
import app.zip.util.ZipUtils

class DefineClassCoroutine(
    private val className: String,
    private val owner: V8JavaClasses,
    private val superClassName: String,
    private val interfaces: List<String>,
    private val overrideMethods: List<String>?,
    private val outFile: String
) {
    fun run() {
            Log.i("",
            "start building dex " + this.className + ": out file = " + this.outFile + ", thread = " + Thread.currentThread())

            // An unknown superclass or interface makes loadClass throw here, before any source is
            // built or any file is written.
            val superClass = this.owner.loadClass(this.superClassName)
            val interfaces = this.interfaces.map { owner.loadClass(it) }.toTypedArray()

            val dexFile = File(this.outFile)

            // 转换类名
            val className = this.className.replace('.', '/')

            // 获取构造函数
            val constructors = superClass.declaredConstructors
                .filter { Modifier.isPublic(it.modifiers) or Modifier.isProtected(it.modifiers) }

            // 需要重写的方法名
            val methodNames = this.overrideMethods?.toSet() ?: emptySet()

            // Both collections are filled together by collectMethods across every source below, so
            // the list accumulates candidates from the whole hierarchy and all interfaces.
            val srcMethods = ArrayList<Method>()
            val methodSet = HashSet<Method>()

            // The declared methods of each class that superclassesOf returns, followed by those of
            // the superclass itself, are used, so non-public declarations are candidates too.
            ZipUtils.superclassesOf(superClass).plus(superClass)
                .map { it.declaredMethods.asSequence() }
                .forEach {
                    collectMethods(it, srcMethods, methodSet)
                }

            // For interfaces only the public methods reported by getMethods are used.
            interfaces.map { clazz->
                    clazz.methods.asSequence()
                }
                .forEach {
                    collectMethods(it, srcMethods, methodSet)
                }



            // 过滤出需要重写的方法
            val overriddenMethods =
                srcMethods.filter { methodNames.contains(it.name) }
            // Matching is by name alone, so listing "run" selects every overload named run. Only
            // the non-abstract matches get an extra MethodSmaliGenerator block. Abstract ones,
            // such as interface methods, get only the override block.
            val superMethods =
                overriddenMethods.filter { !Modifier.isAbstract(it.modifiers) }

            // 构造 smali 代码
            val srcText = StringBuilder("\n")
                .append(
                    """
.class public L${className};
.super L${ProxyClassGenerator.internalName(superClass)};
.source ""

.implements L${ProxyClassGenerator.internalName(V8GeneratedClass::class.java)};
${interfaces.joinToString("\n") { ImplementsDescriptor.INSTANCE.invoke(it) as String }}

.field private final delegates:L${ProxyClassGenerator.delegateClassName};
            """.trimIndent()
                )
                .append("\n\n")
                .append(constructors.joinToString("\n") { ConstructorSmaliGenerator(className, superClass).invoke(it) as String })
                .append("\n\n")
                .append(superMethods.joinToString("\n") { MethodSmaliGenerator.INSTANCE.invoke(it) as String })
                .append("\n\n")
                .append(overriddenMethods.joinToString("\n", transform = OverrideMethodFormatter(className)))
                .append("\n            ")
                .toString()
                .trimIndent()


            val dexFilePath = dexFile.path

            val generated = generateDex(
                srcText,
                dexFilePath
            )

            // generateDex returns false only on lexer, parser or tree-walker syntax errors. Other
            // failures, such as an I/O error, throw on their own.
            if (!generated) {
                throw RuntimeException("Cannot generate class ${this.className}")
            }

            Log.i("",
                "start loading dex " + this.outFile + ": thread = " + Thread.currentThread()
            )
            // Loading must come after generateDex has closed the file, because the dex is read
            // from outFile.
            owner.dexClassLoader.load(this.outFile)
            Log.i("",
                "loaded dex " + this.outFile + ": thread = " + Thread.currentThread()
            )
        }

    // 将 smali 源码汇编为 dex 文件，有语法错误时返回 false
    private fun generateDex(
        source: String,
        dexFilePath: String
    ): Boolean {
        // Assembly happens in two passes. The parser builds a tree and reports errors. The tree
        // walker then fills dexBuilder. Nothing is written unless both passes report zero errors.
        val dexBuilder = DexBuilder(Opcodes.forApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1))
        val lexer = smaliFlexLexer(StringReader(source), Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        val tokens = CommonTokenStream(lexer)
        val parser = smaliParser(tokens)
        parser.setVerboseErrors(false)
        parser.setAllowOdex(false)
        // Assembly targets API level 15, one above the ICE_CREAM_SANDWICH minimum on the owning
        // class.
        parser.setApiLevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        val parsed = parser.smali_file()
        // Errors are counted rather than thrown, so both the parser and the lexer counts must be
        // checked after parsing.
        if (parser.numberOfSyntaxErrors > 0 || lexer.numberOfSyntaxErrors > 0) {
            return false
        }
        val nodes = CommonTreeNodeStream(parsed.tree)
        // The tree walker is given the parser's token stream together with the tree it walks.
        nodes.tokenStream = tokens
        val walker = smaliTreeWalker(nodes)
        walker.setApiLevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        walker.setVerboseErrors(false)
        walker.setDexBuilder(dexBuilder)
        walker.smali_file()
        if (walker.numberOfSyntaxErrors != 0) {
            return false
        }
        // The store is closed in finally even if writeTo throws, and that exception then
        // propagates instead of producing a false return.
        val output = RandomAccessFileStore(File(dexFilePath))
        try {
            dexBuilder.writeTo(output)
        } finally {
            output.close()
        }

        return true
    }
}
