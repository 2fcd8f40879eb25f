/*
 * A source names the engine that runs it. Every JavaScript source maps to "js", the key
 * ScriptEngineManager uses to pick a supplier, and a file source rereads its file on each script
 * access.
 */
package com.pridavo.lormerex.script

import java.io.File

abstract class ScriptSource(val name: String) {
    abstract val engineName: String
}

abstract class JavaScriptSource(name: String) : ScriptSource(name) {
    override val engineName: String
        get() = ENGINE

    abstract val script: String

    companion object {
        const val ENGINE = "js"
    }
}

class JavaScriptFileSource(val file: File) : JavaScriptSource(file.name) {
    override val script: String
        get() = file.readText()

    override fun toString(): String = file.path
}
