package app.v8.bridge

import android.util.Log
import assembler.SmaliLexer
import assembler.SmaliParser
import assembler.SmaliTreeWalker
import dexbuilder.DexFileBuilder
import dexgen.ConstructorFormatter
import dexgen.DexClassGenerator
import dexgen.DexFileOutput
import dexgen.InterfaceFormatter
import dexgen.OverrideMethodFormatter
import dexgen.SuperMethodFormatter
import dexgen.collectMethods
import dexgen.internalNameOf
import java.io.File
import java.io.StringReader
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import opcodes.OpcodeTable
import org.lormerex.autojspro.v8.V8GeneratedClass
import parsing.TokenBuffer
import trees.TreeNodeStream
import util.superClasses

class DefineClassCoroutine(
    private val className: String,
    private val owner: V8JavaClasses,
    private val superClassName: String,
    private val interfaces: List<String>,
    private val overrideMethods: List<String>?,
    private val outFile: String
) {
    /**
     * Loads the super class and interfaces, writes smali for a subclass that implements
     * V8GeneratedClass, assembles it into a dex at outFile, then loads that dex.
     */
    fun run() {
            Log.i("",
            "start building dex " + this.className + ": out file = " + this.outFile + ", thread = " + Thread.currentThread())

            // Classes are resolved through the dex loader, so earlier generated classes can serve
            // as the super class; an unknown name throws ClassNotFoundException.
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

            val srcMethods = ArrayList<Method>()
            val methodSet = HashSet<Method>()

            // Declared methods are gathered from every ancestor and the super class itself, then
            // interface methods; collectMethods receives the shared list and set for each group.
            superClass.superClasses().plus(superClass)
                .map { it.declaredMethods.asSequence() }
                .forEach {
                    collectMethods(it, srcMethods, methodSet)
                }

            interfaces.map { clazz->
                    clazz.methods.asSequence()
                }
                .forEach {
                    collectMethods(it, srcMethods, methodSet)
                }



            // 过滤出需要重写的方法
            val overriddenMethods =
                srcMethods.filter { methodNames.contains(it.name) }
            // Abstract methods have no body to call, so only concrete overrides get a
            // super-calling method.
            val superMethods =
                overriddenMethods.filter { !Modifier.isAbstract(it.modifiers) }

            // 构造 smali 代码
            val srcText = StringBuilder("\n")
                .append(
                    """
.class public L${className};
.super L${internalNameOf(superClass)};
.source ""

.implements L${internalNameOf(V8GeneratedClass::class.java)};
${interfaces.joinToString("\n", transform = InterfaceFormatter)}

.field private final delegates:L${DexClassGenerator.delegatesType};
            """.trimIndent()
                )
                .append("\n\n")
                .append(constructors.joinToString("\n", transform = ConstructorFormatter(className, superClass)))
                .append("\n\n")
                .append(superMethods.joinToString("\n", transform = SuperMethodFormatter))
                .append("\n\n")
                .append(overriddenMethods.joinToString("\n", transform = OverrideMethodFormatter(className)))
                .append("\n            ")
                .toString()
                .trimIndent()


            // This value is read but not used in this method.
            val availableProcessors =
                Runtime.getRuntime().availableProcessors()


            val dexFilePath = dexFile.path

            val generated = generateDex(
                srcText,
                dexFilePath
            )

            // A failed assembly becomes a RuntimeException, which fails the promise returned by
            // defineClass.
            if (!generated) {
                throw RuntimeException("Cannot generate class ${this.className}")
            }

            Log.i("",
                "start loading dex " + this.outFile + ": thread = " + Thread.currentThread()
            )
            // Loading happens only after the dex file is fully written and closed.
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
        val dexBuilder = DexFileBuilder(OpcodeTable())
        val lexer = SmaliLexer(StringReader(source))
        val tokens = TokenBuffer(lexer)
        val parser = SmaliParser(tokens)
        parser.verbose = false
        parser.allowExtensions = false
        parser.opcodes = OpcodeTable()
        // Assembly targets API level 15, matching the ICE_CREAM_SANDWICH minimum on the owning
        // class.
        parser.apiLevel = 15
        val parsed = parser.parseFile()
        // Lexer and parser errors are both checked, because either one leaves a tree unfit to
        // walk.
        if (parser.state.syntaxErrors > 0 || lexer.syntaxErrors > 0) {
            return false
        }
        val nodes = TreeNodeStream(parsed.tree)
        nodes.tokenStream = tokens
        val walker = SmaliTreeWalker(nodes)
        walker.opcodes = OpcodeTable()
        walker.verbose = false
        walker.dexBuilder = dexBuilder
        walker.walkFile()
        if (walker.state.syntaxErrors != 0) {
            return false
        }
        // The output is written only after both parsing and tree walking report no errors.
        val output = DexFileOutput(File(dexFilePath))
        dexBuilder.writeTo(output)
        output.close()

        return true
    }
}
