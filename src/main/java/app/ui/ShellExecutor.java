/*
 * Collects shell helpers: waiting for a queued Command to finish, getting a root shell or a shared
 * plain shell, appending a value to an Appendable, and checking that an int is positive. It also
 * builds empty ConcurrentSkipListMaps for Gson and holds named Symbol markers. Every log method
 * funnels into log, whose body is empty, so the log lines build strings but print nothing.
 */
package app.ui;

import kotlin.jvm.functions.Function1;

import com.pridavo.lormerex.core.pref.TraySharedPreference;

import com.google.gson.internal.ObjectConstructor;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeoutException;

import kotlinx.coroutines.internal.Symbol;

import exceptions.ShellException;

import execution.Command;
import execution.Shell;

public class ShellExecutor implements ObjectConstructor<Object> {

	public static final Symbol EMPTY;
	public static TraySharedPreference prefs = null;
    public static final Symbol OFFER_SUCCESS = new Symbol("OFFER_SUCCESS");
    public static final Symbol OFFER_FAILED = new Symbol("OFFER_FAILED");
    public static final Symbol POLL_FAILED = new Symbol("POLL_FAILED");
    public static final Symbol ENQUEUE_FAILED = new Symbol("ENQUEUE_FAILED");
    public static final Symbol ON_CLOSE_HANDLER_INVOKED = new Symbol("ON_CLOSE_HANDLER_INVOKED");

    static {
        EMPTY = new Symbol("EMPTY");
    }

    @Override
    public Object construct() {
        // Each call returns a new empty sorted concurrent map.
        return new ConcurrentSkipListMap<>();
    }

    public static void waitForCommand(Shell shell, Command command) {

        // Blocks the caller until command.finished is set, waking at most every 2 seconds to
        // recheck. Waking sooner depends on the code that sets finished calling notify on the
        // command.
        while (!command.finished) {

            Objects.requireNonNull(shell);
            log("Command is in position " + shell.commands.indexOf(command) + " currently executing command at position " + shell.currentIndex + " and the number of commands is " + shell.commands.size());
            log("Processed " + command.processedOutput + " of " + command.totalOutput + " output from command.");

            synchronized (command) {
                try {
                    // Rechecking while holding the command's lock skips the wait when the command
                    // finished after the loop test.
                    if (!command.finished) {
                        command.wait(2000);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop keeps waiting.
                    e.printStackTrace();
                }
            }

            // If a command has not yet started after the wait, the waiting thread's stack trace is
            // printed, with a log note chosen by whether the shell is executing and reading.
            if (!command.started && !command.finished) {
                Exception trace;
                if (shell.executing || shell.reading) {
                    if (shell.executing && !shell.reading) {
                        log("Waiting for a command to be executed in a shell that is executing but not reading! \n\n Command: " + command.getCommand());
                        trace = new Exception();
                        trace.setStackTrace(Thread.currentThread().getStackTrace());

                    } else {
                        log("Waiting for a command to be executed in a shell that is not reading! \n\n Command: " + command.getCommand());
                        trace = new Exception();
                        trace.setStackTrace(Thread.currentThread().getStackTrace());

                    }
                } else {
                    log("Waiting for a command to be executed in a shell that is not executing and not reading! \n\n Command: " + command.getCommand());
                    trace = new Exception();
                    trace.setStackTrace(Thread.currentThread().getStackTrace());

                }
                trace.printStackTrace();
            }
        }
    }

    public static Shell getShell(boolean useRoot) throws IOException, TimeoutException, ShellException {
        Shell shell;

        // Root asks Shell.getShell for index 0. Otherwise one plain shell is created on first use
        // and kept in Shell.shell for later calls.
        if (useRoot) {

            shell = Shell.getShell(0);

        } else {

            try {

                if (Shell.shell == null) {

                    log("Starting Shell!");

                    Shell.shell = new Shell("/system/bin/sh", 1, 0);

                } else {

                    log("Using Existing Shell!");

                }
                shell = Shell.shell;

            } catch (ShellException ex) {
                // A failure to start the shell surfaces as an IOException with no message or
                // cause.
                throw new IOException();
            }
        }
        return shell;
    }

    public static final void appendValue(Appendable appendable, Object element, Function1 transform) throws IOException {

        CharSequence s;
        // With a transform, its result must be a CharSequence or the cast fails. Without one, a
        // Character is appended as a single char, other non-text objects go through
        // String.valueOf, and text or null is appended as is; Appendable.append(null) appends
        // "null".
        if (transform != null) {

            element = transform.invoke(element);
            s = (CharSequence) element;

        } else {

            boolean needsConversion = element != null && !(element instanceof CharSequence);

            if (needsConversion) {

                if (!(element instanceof Character)) {

                    s = String.valueOf(element);

                } else {

                    appendable.append(((Character) element).charValue());
                    return;

                }

            } else {

                s = (CharSequence) element;

            }
        }
        appendable.append(s);

    }

    public static void logInfo(String text) {
        log(text);
    }

    /**
     * The tag is ignored.
     */
    public static void logWithTag(String tag, String text) {
        log(text);
    }

    public static void log(String text) {
    }

    public static int requirePositive(int value, String errorParamName) {

        // Zero counts as invalid: for value 0 and name "count", the message is "count > 0 required
        // but it was 0".
        if (value <= 0) {

            StringBuilder sb = new StringBuilder();
            throw new IllegalArgumentException(sb.append(errorParamName).append(" > 0 required but it was ").append(value).toString());

        }
        return value;

    }

}
