// Stand-in for J2V8's V8ScriptException: a JS error (thrown value, syntax or runtime error) surfaced to Java.
package org.lormerex.autojspro.v8.j2v8;

import org.mozilla.javascript.RhinoException;

/**
 * Carries a JS error's file, line, column, message, source line and stack. Unlike J2V8's
 * V8ScriptException, which keeps a start column and an end column, it keeps only one column.
 */
public class i_2 extends RuntimeException {
    private final String fileName;
    private final int lineNumber;
    private final int column;
    private final String jsMessage;
    private final String sourceLine;
    private final String jsStackTrace;
    // the Rhino exception, rethrown as is when this error goes back into JS
    final transient RhinoException rhino;

    public i_2(String fileName, int lineNumber, int column, String jsMessage, String sourceLine,
               String jsStackTrace, Throwable cause, RhinoException rhino) {
        super(fileName + ":" + lineNumber + ": " + jsMessage, cause);
        this.fileName = fileName;
        this.lineNumber = lineNumber;
        this.column = column;
        this.jsMessage = jsMessage;
        this.sourceLine = sourceLine;
        this.jsStackTrace = jsStackTrace;
        this.rhino = rhino;
    }

    public String getFileName() {
        return fileName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumn() {
        return column;
    }

    public String getJSMessage() {
        return jsMessage;
    }

    public String getJSStackTrace() {
        return jsStackTrace;
    }

    public String toJSDetailString() {
        StringBuilder sb = new StringBuilder(getMessage());
        if (sourceLine != null && !sourceLine.isEmpty()) {
            sb.append('\n').append(sourceLine);
        }
        if (jsStackTrace != null && !jsStackTrace.isEmpty()) {
            sb.append('\n').append(jsStackTrace);
        }
        return sb.toString();
    }
}
