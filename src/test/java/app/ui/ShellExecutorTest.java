/*
 * Tests ShellExecutor against real shell commands. getShell(false) hands out one cached shell that
 * runs queued commands one after another, and waitForCommand blocks until a given command is done.
 * The remaining tests cover appendValue, which writes a value as text, optionally through a
 * transform, and requirePositive.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import execution.Command;
import execution.Shell;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class ShellExecutorTest {
    @Test
    public void oneShellRunsCommandsInTurn() throws Exception {
        Shell shell = ShellExecutor.getShell(false);
        assertSame(shell, ShellExecutor.getShell(false));
        List<String> lines = new ArrayList<>();
        // The first command sleeps before it echoes. If commands ran in parallel, the second could
        // finish first and first.finished would still be false.
        Command first = new Command(1, "sleep 0.3", "echo one") {
            @Override
            public void commandOutput(int id, String line) {
                lines.add(line);
            }
        };
        // printf writes "two" without a newline and still counts as one output line; false makes
        // the exit code 1.
        Command second = new Command(2, "printf two; false");
        shell.add(first);
        shell.add(second);
        // Only the second command is waited on, so the first being finished shows the commands ran
        // in order.
        ShellExecutor.waitForCommand(shell, second);
        assertTrue(first.finished);
        assertEquals(List.of("one"), lines);
        assertEquals(1, second.exitCode);
        assertEquals(1, second.totalOutput);
    }

    @Test
    public void appendValueAndRequirePositive() throws Exception {
        StringBuilder sb = new StringBuilder();
        ShellExecutor.appendValue(sb, "s", null);
        ShellExecutor.appendValue(sb, 'c', null);
        ShellExecutor.appendValue(sb, 42, null);
        ShellExecutor.appendValue(sb, null, null);
        // With a transform, its result is appended in place of the value.
        ShellExecutor.appendValue(sb, 7, (Function1<Object, Object>) o -> "<" + o + ">");
        assertEquals("sc42null<7>", sb.toString());
        // The transform's result is cast, so returning the Integer itself throws
        // ClassCastException.
        assertThrows(ClassCastException.class,
                () -> ShellExecutor.appendValue(sb, 1, (Function1<Object, Object>) o -> o));
        assertEquals(1, ShellExecutor.requirePositive(1, "n"));
        // 0 is refused, and the message names the parameter and the value.
        assertEquals("n > 0 required but it was 0",
                assertThrows(IllegalArgumentException.class, () -> ShellExecutor.requirePositive(0, "n")).getMessage());
    }
}
