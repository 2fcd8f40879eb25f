/*
 * Holds console output settings as public mutable fields with defaults; nothing in this class
 * reads or validates them.
 */
package app.console;

import java.io.PrintStream;

public final class ConsoleOptions {
    public int level = 2;

    public boolean verbose = false;
    public boolean colored = true;

    public boolean quiet = false;

    public String tag = null;
    public String prefix = null;

    public PrintStream errorStream = System.err;

    public boolean ready;
}
